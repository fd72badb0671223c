/*
 * Builds the one-level URI of an ISC ticket's usage record, keyed by isc_ticket at the store root
 * rather than under an account or a user.
 */
package com.zoho.accounts;

import com.zoho.resource.URI;

/** URIs of the server's internal records: the usage of ISC tickets, keyed by the ticket. */
public class AccountsInternal
{
    public static class ISCUserTicketUsageURI extends URI<ISCUserTicketUsageURI, AccountsInternalProto.ISCUserTicketUsage>
    {
        public ISCUserTicketUsageURI(String... path) { super(AccountsInternalProto.ISCUserTicketUsage.getDefaultInstance(), path); }
    }

    public static ISCUserTicketUsageURI getISCUserTicketUsageURI(String iscTicket) { return new ISCUserTicketUsageURI("ISCUSERTICKETUSAGE", "isc_ticket", iscTicket); }
}
