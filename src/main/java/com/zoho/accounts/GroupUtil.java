/*
 * Writes groups and their membership to the store through URIs from Accounts, turning every
 * ResourceException into an IAMException with code Z101. Single-item helpers build one protobuf
 * record and hand it to the array methods. Members added by zuid therefore pass the duplicate and
 * member-limit checks of addGroupMembers, and invitations go through addGroupInvitations. The
 * owner posted by createGroup and the sub-group posted by addSubGroup skip those checks. The limit
 * reads two settings on every call, and only members of type 1 count toward it.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.zoho.resource.Column;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

/**
 * Writes groups, their members (type 1: user, type 2: sub-group) and invitations to the store.
 * A member that is already in the group, or one beyond the member limit, is refused with the
 * soft failure API109.
 */
public class GroupUtil {

	/**
	 * Values of the member record's type: only USER_MEMBER rows are counted, so sub-group links
	 * never use up the member limit.
	 */
	private static final int USER_MEMBER = 1;
	private static final int SUBGROUP_MEMBER = 2;
	/**
	 * Columns of the GROUP table used by createGroup's name-clash criteria.
	 */
	private static final Column GROUP_NAME = new Column("GROUP", "group_name");
	private static final Column CREATED_BY = new Column("GROUP", "created_by");

	public static void addGroupInvitation(String zaid, String zgid, String zuid, String emailId) throws IAMException {
		// A new invitation starts with invite status 0; the zuid is set only when known, so an
		// invitation to an address with no user carries just the email id.
		AccountsProto.Account.Group.GroupInvitation.Builder invitation = AccountsProto.Account.Group.GroupInvitation.newBuilder()
				.setInviteEmailId(emailId).setInviteStatus(0);
		if (zuid != null) {
			invitation.setInviteZuid(zuid);
		}
		addGroupInvitations(zaid, zgid, new AccountsProto.Account.Group.GroupInvitation[] { invitation.build() });
	}

	public static void addGroupInvitations(String zaid, String zgid, AccountsProto.Account.Group.GroupInvitation[] invitations) throws IAMException {
		// Null or empty arrays are a no-op, which lets addGroupMembers pass its optional
		// invitations straight through.
		if (invitations == null || invitations.length == 0) {
			return;
		}
		try {
			Accounts.getGroupInvitationURI(zaid, zgid).POST(invitations);
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	/**
	 * Passes null invitations, so a zuid already in the group makes addGroupMembers throw API109
	 * rather than do nothing.
	 */
	public static void addGroupMember(String zaid, String zgid, String zuid, int isModerator, int isActive) throws IAMException {
		AccountsProto.Account.Group.GroupMember member = AccountsProto.Account.Group.GroupMember.newBuilder()
				.setZuid(zuid).setIsModerator(isModerator).setIsActive(isActive).build();
		addGroupMembers(zaid, zgid, new AccountsProto.Account.Group.GroupMember[] { member }, null);
	}

	/** Adds the members (those already in the group are skipped; API109 when none is left) and stores the invitations. */
	public static void addGroupMembers(String zaid, String zgid, AccountsProto.Account.Group.GroupMember[] members, AccountsProto.Account.Group.GroupInvitation[] invitations) throws IAMException {
		try {
			if (members != null && members.length > 0) {
				// The user-member count is read once before the loop; -1 means the limit is off,
				// and the number added so far is added to it instead of querying again.
				long count = isEnabledGroupMemberLimitCheck() ? memberCount(zaid, zgid) : -1;
				int added = 0;
				for (AccountsProto.Account.Group.GroupMember member : members) {
					// Members already in the group are skipped before the limit test, so they
					// neither count against the limit nor trip it.
					if (Accounts.getGroupMemberURI(zaid, Long.parseLong(zgid), member.getZuid()).GET() != null) {
						continue;
					}
					// Example with a limit of 1000 and 998 user members, adding three new ones:
					// the first passes at 998, the second at 999, the third reaches 1000 and
					// throws API109; this method does not remove the two already posted.
					if (count != -1 && count + added >= getMaxAllowedGroupsMembersCount()) {
						throw new IAMException(IAMException.IAMErrorCode.API109, "Group " + zgid + " has reached its member limit");
					}
					// Every member is stored as type 1 whatever type the caller set, since
					// toBuilder copies the record and setType overrides it.
					Accounts.getGroupMemberURI(zaid, zgid).POST(member.toBuilder().setType(USER_MEMBER).build());
					added++;
				}
				// With nothing added, the call fails only when there are also no invitations; a
				// call that only repeats existing members but carries invitations still stores the
				// invitations.
				if (added == 0 && (invitations == null || invitations.length == 0)) {
					throw new IAMException(IAMException.IAMErrorCode.API109, "Already members of group " + zgid);
				}
			}
			addGroupInvitations(zaid, zgid, invitations);
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	/** Links the sub-group as a member (type 2) of the parent; the store lists the parent among the sub-group's ParentGroup records. */
	public static void addSubGroup(String zaid, long parentZgid, long subZgid) throws IAMException {
		try {
			// The sub-group's zgid goes in the zuid field with type 2; this bypasses the duplicate
			// and limit checks of addGroupMembers, and memberCount leaves it out.
			Accounts.getGroupMemberURI(zaid, parentZgid).POST(AccountsProto.Account.Group.GroupMember.newBuilder()
					.setZuid(String.valueOf(subZgid)).setIsModerator(0).setIsActive(1).setType(SUBGROUP_MEMBER).build());
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	public static String createOrgGroup(String zaid, String name, String description, AccountsConstants.GroupType type, String ownerZuid) throws IAMException {
		return createGroup(zaid, name, description, type, ownerZuid);
	}

	public static String createPersonalGroup(String name, String description, AccountsConstants.GroupType type, String ownerZuid) throws IAMException {
		// Personal groups share the one space PERSONAL_GROUP_SPACE, so createGroup checks name
		// clashes there per owner.
		return createGroup(AccountsConstants.PERSONAL_GROUP_SPACE, name, description, type, ownerZuid);
	}

	/** Maximum number of user members of a group: setting group.member.max.count, default 1000. */
	public static long getMaxAllowedGroupsMembersCount() {
		// The cast requires the setting to come back as a Long, matching the Long default.
		return (Long) AccountsConfiguration.getConfigurationTyped("group.member.max.count", 1000L);
	}

	/** Whether the member limit is applied: setting group.member.limit.check, default false. */
	public static boolean isEnabledGroupMemberLimitCheck() {
		return (Boolean) AccountsConfiguration.getConfigurationTyped("group.member.limit.check", Boolean.FALSE);
	}

	/**
	 * Creates the group (a duplicate name in the account, or of the same owner in the personal
	 * space, fails with a "Duplicate" message naming it in lower case) and makes the owner its
	 * moderator.
	 */
	private static String createGroup(String zaid, String name, String description, AccountsConstants.GroupType type, String ownerZuid) throws IAMException {
		try {
			// In an org account any group with the same name clashes; in the personal space only
			// one created by the same owner does, so two owners may each hold a group of that
			// name.
			Criteria sameName = new Criteria(GROUP_NAME, name);
			if (AccountsConstants.PERSONAL_GROUP_SPACE.equals(zaid)) {
				sameName = sameName.and(CREATED_BY, ownerZuid);
			}
			AccountsProto.Account.Group[] existing = Accounts.getGroupURI(zaid).getQueryString().setCriteria(sameName).build().GETS();
			if (existing != null && existing.length > 0) {
				// An IllegalStateException, not an IAMException, so the ResourceException catch
				// below does not wrap it and callers receive it unchanged.
				throw new IllegalStateException("Duplicate group name " + name.toLowerCase());
			}
			// Groups start active, with the creation time taken from the local clock in
			// milliseconds.
			AccountsProto.Account.Group.Builder group = AccountsProto.Account.Group.newBuilder()
					.setGroupName(name).setGroupType(type.getType()).setIsActive(1).setCreatedTime(System.currentTimeMillis());
			if (description != null) {
				group.setGroupDescription(description);
			}
			if (ownerZuid != null) {
				group.setCreatedBy(ownerZuid);
			}
			// The new group's id is the resource instance the store returns for the POST; the
			// owner membership below is keyed on it.
			String zgid = Accounts.getGroupURI(zaid).POST(group.build()).getResourceInstance();
			if (ownerZuid != null) {
				// Without an owner the group starts with no members; with one, the owner becomes
				// an active type-1 moderator, posted directly so the member limit is not checked.
				Accounts.getGroupMemberURI(zaid, zgid).POST(AccountsProto.Account.Group.GroupMember.newBuilder()
						.setZuid(ownerZuid).setIsModerator(1).setIsActive(1).setType(USER_MEMBER).build());
			}
			return zgid;
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	private static long memberCount(String zaid, String zgid) throws ResourceException {
		// Counts in the store with a type criterion, so only user members (type 1) count and
		// sub-group links are left out.
		return Accounts.getGroupMemberURI(zaid, zgid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, USER_MEMBER)).build().COUNT();
	}
}
