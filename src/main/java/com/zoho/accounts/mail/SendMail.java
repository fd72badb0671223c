/*
 * Sends a mail in UTF-8 through the mail service and turns a false result from the send into an
 * IllegalStateException that names the recipient.
 */
package com.zoho.accounts.mail;

/** Sends the server's own mails (alarms, notices) through the mail service. */
public class SendMail {

	public static void sendMAIL(String from, String to, String subject, String body) throws Exception {
		if (!com.adventnet.zoho.SendMail.DO(from, to, subject, body, "UTF-8")) {
			throw new IllegalStateException("Mail to " + to + " could not be sent");
		}
	}
}
