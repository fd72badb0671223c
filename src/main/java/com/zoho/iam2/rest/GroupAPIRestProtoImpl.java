/*
 * Manages groups against a REST accounts backend that speaks protobuf: creating org or personal
 * groups, adding and removing members and invitations, linking sub groups, attaching group email
 * addresses and properties, and reading groups and members back. Most methods first resolve the
 * account id (zaid) that owns a group id through RestProtoUtil. They then build a partial protobuf
 * message and send GET, PUT, POST or DELETE to an Accounts or AgentResource URI. Many steps call
 * back through Util.GROUPAPI, Util.USERAPI, Util.ORGAPI and Util.AUTHAPI rather than through this
 * object. Most methods turn an IAMException with code API109 into false, null or -1, rethrow other
 * IAMExceptions, and wrap any other exception as Z101. All the addGroup overloads end in the
 * seven-argument addGroup, which runs the permission and quota checks before creating anything.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.GroupInvitation;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.GroupUtil;
import com.zoho.accounts.PhotoUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields, only the static logger, so every call works from its arguments, the
 * current user and what it reads from the backend.
 */
public class GroupAPIRestProtoImpl extends Cacheable implements GroupInternalAPI {

	private static final Logger LOGGER = Logger.getLogger(GroupAPIRestProtoImpl.class.getName());

	public GroupAPIRestProtoImpl() {
	}

	/**
	 * Returns false without any write when the group id maps to no account. Otherwise it sends a
	 * PUT and returns true; an API109 failure from the backend also comes back as false.
	 */
	public boolean activateGroup(long ZGID, boolean isActive) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(String.valueOf(ZGID));
			if (zaid == null) {
				return false;
			}
			// The message carries only the active flag, converted to an int by
			// ProtoConverterUtil.booleanToInt, so no other group field is part of this update.
			AccountsProto.Account.Group g = AccountsProto.Account.Group.newBuilder().setIsActive(ProtoConverterUtil.booleanToInt(isActive)).build();
			RestProtoUtil.PUT(Accounts.getGroupURI(zaid, ZGID), g);
			return true;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * @param group
	 * @return ZGID or -1
	 * @throws com.adventnet.iam.IAMException
	 */
	@Override
	public long addGroup(Group group) throws IAMException {
		// Uses the group name as both name and display name, passes a null topic and viewMembers
		// "0", and sets both permission flags to true before entering the overload chain.
		return addGroup(group.getZOID(), group.getGroupName(), group.getGroupName(), null, group.getDescription(), "0", true, true);
	}

	/**
	 * @param displayName - NU.
	 * @param viewMembers - UNUSED
	 * @param sharePermissions - UNUSED
	 * @param viewPermissions - UNUSED
	 */
	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions) throws IAMException {
		// An owner of -1L means no owner; at the end of the chain this becomes a null owner id for
		// creation.
		return addGroup(ZOID, groupName, displayName, topic, description, viewMembers, sharePermissions, viewPermissions, -1L);
	}

	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID) throws IAMException {
		// Null moderator and member arrays mean no members are added after creation.
		return addGroup(ZOID, groupName, displayName, topic, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, null, null);
	}

	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, String[] moderatorZUIDs, String[] memberZUIDs) throws IAMException {
		// Same as the owner-taking overload, but with -1L as the owner.
		return addGroup(ZOID, groupName, displayName, topic, description, viewMembers, sharePermissions, viewPermissions, -1L, moderatorZUIDs, memberZUIDs);
	}

	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, String[] moderatorZUIDs, String[] memberZUIDs) throws IAMException {
		// The string ids are parsed with Long.parseLong outside any try block, so a non-numeric
		// entry ends the call with a NumberFormatException before any backend call is made.
		Long[] l_moderatorZUIDs = null;
		if (moderatorZUIDs != null) {
			l_moderatorZUIDs = new Long[moderatorZUIDs.length];
			int i = 0;
			for (String moderatorZUID : moderatorZUIDs) {
				l_moderatorZUIDs[i] = Long.parseLong(moderatorZUID);
				i++;
			}
		}
		Long[] l_memberZUIDs = null;
		if (memberZUIDs != null) {
			l_memberZUIDs = new Long[memberZUIDs.length];
			int i = 0;
			for (String memberZUID : memberZUIDs) {
				l_memberZUIDs[i] = Long.parseLong(memberZUID);
				i++;
			}
		}
		// A null or unparseable viewMembers becomes 0. For example, "3" gives 3 and "abc" gives 0;
		// the value is only handed on down the chain.
		int viewMembers_integer = 0;
		try {
			viewMembers_integer = viewMembers == null ? 0 : Integer.parseInt(viewMembers);
		} catch (Exception e) {
			viewMembers_integer = 0;
		}
		// The topic goes no further than this point; from here on only name, display name,
		// description, owner and the two member arrays are carried.
		return addGroup(ZOID, groupName, displayName, description, viewMembers_integer, sharePermissions, viewPermissions, ownerZUID, l_moderatorZUIDs, l_memberZUIDs);
	}

	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID) throws IAMException {
		return addGroup(ZOID, groupName, displayName, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, null, null);
	}

	/**
	 * @param ZOID - ZOID
	 * @param groupName - Group Name (unique identifier)
	 * @param displayName - Group's display name
	 * @param viewMembers - UNUSED
	 * @param sharePermissions - UNUSED
	 * @param viewPermissions - UNUSED
	 * @return ZGID or -1
	 * @throws com.adventnet.iam.IAMException
	 */
	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, Long[] moderatorZUIDs, Long[] memberZUIDs) throws IAMException {
		// Fixes the group type to IAM. addGroup1 hands only org id, name, description, owner, type
		// and member arrays to the core addGroup, so the display name and flags stop here.
		return addGroup1(ZOID, groupName, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, AccountsConstants.GroupType.IAM.getType(), moderatorZUIDs, memberZUIDs);
	}

	/**
	 * @param ZOID - ZOID
	 * @param groupName - Group Name (unique identifier)
	 * @param displayName - Group's display name
	 * @param viewMembers - UNUSED
	 * @param sharePermissions - UNUSED
	 * @param viewPermissions - UNUSED
	 * @param groupEmail
	 * @param groupPassword
	 * @return ZGID or -1
	 * @throws com.adventnet.iam.IAMException
	 */
	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, Long[] moderatorZUIDs, Long[] memberZUIDs, String groupEmail, String groupPassword) throws IAMException {
		// The email is checked before the group is created, so an invalid address (U104) leaves
		// nothing behind.
		if (!IAMUtil.isValidEmailId(groupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		long ZGID = addGroup(ZOID, groupName, displayName, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, moderatorZUIDs, memberZUIDs);
		// A result of -1 means creation failed with API109, so no email is attached in that case.
		if (ZGID != -1) {
			addGroupEmail(ZGID, groupEmail, groupPassword);
		}
		return ZGID;
	}

	@Override
	public long addGroup(long ZOID, String groupName, String displayName, String description, long ownerZUID, int type, Long[] moderators, Long[] members, String groupEmail, String groupPassword) throws IAMException {
		if (!IAMUtil.isValidEmailId(groupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		// The values 3, true and true fill addGroup1's view and permission slots, which addGroup1
		// does not forward; the caller's type is kept.
		long ZGID = addGroup1(ZOID, groupName, description, 3, true, true, ownerZUID, type, moderators, members);
		if (ZGID != -1) {
			addGroupEmail(ZGID, groupEmail, groupPassword);
		}
		return ZGID;
	}

	/**
	 * Same flow as the other email-taking overloads, but always with the IAM type and no display
	 * name.
	 */
	public long addGroup(long ZOID, String groupName, String description, long ownerZUID, Long[] moderators, Long[] members, String groupEmail, String groupPassword) throws IAMException {
		if (!IAMUtil.isValidEmailId(groupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		long ZGID = addGroup(ZOID, groupName, description, ownerZUID, AccountsConstants.GroupType.IAM.getType(), moderators, members);
		if (ZGID != -1) {
			addGroupEmail(ZGID, groupEmail, groupPassword);
		}
		return ZGID;
	}

	@Override
	public long addGroup(String groupName, String description, long ownerZUID, int type) throws IAMException {
		// An org id of -1 sends the core addGroup into its personal-group branch, where only the
		// owner's CREATE_PERSONAL_GROUP permission is checked.
		return addGroup1(-1, groupName, description, 3, true, true, ownerZUID, type, null, null);
	}

	@Override
	public long addGroup(long ZOID, String groupName, String description, long ownerZUID, Long[] moderators, Long[] members) throws IAMException {
		// Fixes the type to IAM and skips the email step.
		return addGroup(ZOID, groupName, description, ownerZUID, AccountsConstants.GroupType.IAM.getType(), moderators, members);
	}

	/**
	 * Drops viewMembers, sharePermissions and viewPermissions and passes the rest to the core
	 * addGroup in a new argument order.
	 */
	public long addGroup1(long ZOID, String groupName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, int type, Long[] moderators, Long[] members) throws IAMException {
		return addGroup(ZOID, groupName, description, ownerZUID, type, moderators, members);
	}

	/**
	 * Core creation path. It checks org existence, caller rights, owner rights and the org group
	 * quota, or personal-group rights when the org id is -1. It then creates the group through
	 * GroupUtil and adds moderators and members. It returns the new group id, or -1 when the
	 * backend reports API109.
	 */
	public long addGroup(long requestedOrgID, String name, String description, long groupOwnerZUID, int groupType, Long[] moderators, Long[] members) throws IAMException {
		User currentUser = IAMUtil.getCurrentUser();
		// Any org id other than -1 means an org group; the org must exist or O101 is thrown.
		if (requestedOrgID != -1) {
			Org org = Util.ORGAPI.getOrg(requestedOrgID);
			if (org == null) {
				throw new IAMException(IAMException.IAMErrorCode.O101);
			}
			if (currentUser != null)
			{
				// Without a current user, the caller checks in this block are skipped and the
				// owner checks below take over.
				if (requestedOrgID != currentUser.getZOID()) {
					// Another org is allowed only for a partner admin of its parent
					if (currentUser.getZOID() != org.getParentZAID() || !(currentUser.isPartnerAdmin())) {
						LOGGER.log(Level.WARNING, "addGroup failed. Current user org id {0} and requested org id {1} equal check failed", new Object[]{currentUser.getZOID(), requestedOrgID});
						throw new IAMException(IAMException.IAMErrorCode.ACL01);
					}
				} else {
					// A caller in the same org still needs the CREATE_ORG_GROUP permission, or
					// G113 is thrown.
					if (!Util.AUTHAPI.isUserAllowed(currentUser.getZUID(), "CREATE_ORG_GROUP")) {
						throw new IAMException(IAMException.IAMErrorCode.G113);
					}
				}
			}
			// The condition reduces to "no current user, or the type is DEPARTMENT"; only then is
			// a supplied owner validated.
			if ((currentUser != null && groupType == AccountsConstants.GroupType.DEPARTMENT.getType()) || currentUser == null) {
				if (groupOwnerZUID != -1) {
					// A supplied owner must exist (U101), belong to the requested org (ACL01) and
					// hold CREATE_ORG_GROUP (G113). An owner of -1 skips all three.
					User owner = Util.USERAPI.getUser(groupOwnerZUID);
					if (owner == null) {
						throw new IAMException(IAMException.IAMErrorCode.U101);
					} else {
						if (requestedOrgID != owner.getZOID()) {
							LOGGER.log(Level.WARNING, "addGroup failed. owner org id {0} and requested org id {1} equal check failed", new Object[]{owner.getZOID(), requestedOrgID});
							throw new IAMException(IAMException.IAMErrorCode.ACL01);
						}
					}
					if (!Util.AUTHAPI.isUserAllowed(owner.getZUID(), "CREATE_ORG_GROUP")) {
						throw new IAMException(IAMException.IAMErrorCode.G113);
					}
				}
			}
			// Quota check: with a policy maximum of 10 and 10 existing groups, 10 <= 10 holds and
			// G115 is thrown, so the eleventh group is refused.
			OrgPolicy policy = Util.ORGAPI.getOrgPolicy(requestedOrgID);
			long count = Util.ORGAPI.getOrgGroupsCount(requestedOrgID);
			if (policy.getMaxAllowedGroups() <= count) {
				throw new IAMException(IAMException.IAMErrorCode.G115);
			}
			// In org groups only DEPARTMENT groups keep their owner; every other type is created
			// with owner -1, so a null owner id.
			groupOwnerZUID = groupType == AccountsConstants.GroupType.DEPARTMENT.getType() ? groupOwnerZUID : -1;
		} else {
			// For personal groups the permission is checked for the given owner id, not for the
			// current user.
			if (!Util.AUTHAPI.isUserAllowed(groupOwnerZUID, "CREATE_PERSONAL_GROUP")) {
				throw new IAMException(IAMException.IAMErrorCode.G113);
			}
		}
		try {
			// An owner of -1 becomes a null owner id, which is what the GroupUtil create calls
			// receive for "no owner".
			String ownerUserId = groupOwnerZUID != -1 ? String.valueOf(groupOwnerZUID) : null;
			// An int that GroupType.valueOf does not map back to the same type number is refused
			// with G118. A type of -1 skips this comparison and uses whatever valueOf returns for
			// it.
			AccountsConstants.GroupType gt = AccountsConstants.GroupType.valueOf(groupType);
			if (groupType != -1 && gt.getType() != groupType) {
				LOGGER.log(Level.WARNING, "Unsupported Group Type : {0}, ZOID : {1}, Group Name : {2}, Owner ZUID : {3}", new Object[]{groupType, requestedOrgID, name, groupOwnerZUID});
				throw new IAMException(IAMException.IAMErrorCode.G118);
			}
			String zgid;
			// The org id alone decides the call: -1 creates in the personal group space, anything
			// else creates inside that org.
			if (requestedOrgID == -1) {
				zgid = GroupUtil.createPersonalGroup(name, description, gt, ownerUserId);
			} else {
				zgid = GroupUtil.createOrgGroup(String.valueOf(requestedOrgID), name, description, gt, ownerUserId);
			}
			// Added moderators, members
			long zgidLong = Util.getLong(zgid);
			Util.GROUPAPI.addMembersInGroup(moderators, members, zgidLong);
			return zgidLong;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return -1;
			}
			throw ex;
		} catch (Exception ex) {
			// A non-IAM failure whose message contains "Duplicate" and the lower-cased name
			// becomes G103 (name taken); any other failure is wrapped as Z101.
			if (ex.getMessage().indexOf("Duplicate") != -1 && ex.getMessage().indexOf(name.toLowerCase()) != -1) {
				throw new IAMException(IAMException.IAMErrorCode.G103);
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Returns false for group id -1. Otherwise the group must exist (G101) and be active (G131),
	 * and a PUT carrying only the new type is sent under the group's own account.
	 */
	@Override
	public boolean changeGroupType(long ZGID, int groupType) throws IAMException {
		try {

			if (ZGID == -1) {
				return false;
			}
			Group grp = Util.GROUPAPI.getGroup(ZGID);
			if (grp == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			if (!grp.isActive()) {
				throw new IAMException(IAMException.IAMErrorCode.G131);
			}
			Accounts.GroupURI guri = Accounts.getGroupURI(grp.getZaid(), String.valueOf(ZGID));
			AccountsProto.Account.Group g = AccountsProto.Account.Group.newBuilder().setGroupType(groupType).build();
			RestProtoUtil.PUT(guri, g);
			return true;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Builds a map from group id to moderator flag. The member array is written second, so an id
	 * listed in both ends up as a plain member: moderatedGroups ["5"] and memberGroups ["5"] give
	 * "5" mapped to false. Duplicates collapse to one add.
	 */
	@Override
	public void addGroupsToUser(String[] moderatedGroups, String[] memberGroups, long ZUID) throws IAMException {
		HashMap<String, Boolean> map = new HashMap<String, Boolean>(((moderatedGroups == null) ? 0 : moderatedGroups.length) + ((memberGroups == null) ? 0 : memberGroups.length));
		if (moderatedGroups != null) {
			for (String zgid : moderatedGroups) {
				map.put(zgid, true);
			}
		}
		if (memberGroups != null) {
			for (String zgid : memberGroups) {
				map.put(zgid, false);
			}
		}
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			// Ids that Util.getLong turns into -1 are skipped.
			long ZGID = Util.getLong((String) it.next());
			if (ZGID == -1) {
				continue;
			}
			// Each add goes in as not confirmed. addMemberInGroup still confirms it when the user
			// shares the group's account, and otherwise records an invitation.
			addMemberInGroup(ZGID, ZUID, false, map.get(String.valueOf(ZGID)), false);
		}
	}

	/**
	 * Skips -1 ids and returns true whenever the array is non-null, whatever each single add
	 * returned; a null array gives false.
	 */
	public boolean addUserToGroups(long ZAAID, long ZUID, Long[] groups, int role) throws IAMException {
		if (groups != null) {
			for (Long ZGID : groups) {
				if (ZGID != -1) {
					addMemberInGroup(ZAAID, ZGID, ZUID, role);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Resolves the account from ZAAID only to fail early with false. The real work, including the
	 * admin or moderator check, happens in addMembersInGroup with a one-element array.
	 */
	public boolean addMemberInGroup(long ZAAID, long ZGID, long ZUID, int role) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(ZAAID);
		Long[] ZuidArray = new Long[]{ZUID};
		if (zaid == null) {
			return false;
		}
		return this.addMembersInGroup(ZAAID, ZGID, ZuidArray, role);
	}

	/**
	 * Requires an existing (G101), active (G131) group and an existing user (U101). canAddMember
	 * then either allows the add, refuses quietly (already a member gives false) or throws a
	 * policy error.
	 */
	@Override
	public boolean addMemberInGroup(long ZGID, long ZUID, boolean isOwner, boolean isModerator, boolean isConfirmed) throws IAMException {
		Group grp = Util.GROUPAPI.getGroup(ZGID);
		if (grp == null) {
			throw new IAMException(IAMException.IAMErrorCode.G101);
		}
		if (!grp.isActive()) {
			throw new IAMException(IAMException.IAMErrorCode.G131);
		}
		User user = Util.USERAPI.getUser(ZUID);
		if (user == null) {
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// A user in the same account as the group is always added directly. Users from other
		// accounts are added directly only when the caller passed isConfirmed.
		if ((grp.getZaid()).equals(user.getZaid())) {
			isConfirmed = true;
		}
		boolean isNonOrgMembersAllowed = isNonOrgMembersAllowed(grp);
		String zuid = String.valueOf(user.getZUID());
		if (canAddMember(grp, grp.getZaid(), isNonOrgMembersAllowed, zuid, user.getZaid())) {
			try {
				String zgid = String.valueOf(grp.getZGID());
				if (isConfirmed) {
					// The final argument 1 writes the member as active; isModerator becomes 1 or
					// 0.
					GroupUtil.addGroupMember(grp.getZaid(), zgid, zuid, ProtoConverterUtil.booleanToInt(isModerator), 1);
				} else {
					// An unconfirmed add becomes an invitation that carries the user's primary
					// email address instead of a member row.
					String emailid = Util.USERAPI.getPrimaryEmail(ZUID).getEmailId();
					GroupUtil.addGroupInvitation(grp.getZaid(), zgid, zuid, emailid);
				}
				return true;
			} catch (IAMException ex) {
				if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
					return false;
				}
				throw ex;
			} catch (Exception ex) {
				if (ex instanceof IAMException) {
					throw (IAMException) ex;
				} else {
					throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
				}
			}
		}
		return false;
	}

	/**
	 * Creates a new group in the parent's org, with the parent's type, and links it under the
	 * parent. It returns false when the parent is missing or creation returns -1; otherwise it
	 * returns whatever linking returns.
	 */
	public boolean addSubGroupToGroup(long parent_ZGID, String subGroupName, String description, long ownerZuid, Long[] moderators, Long[] members) throws IAMException {
		try {
			boolean addSubGroup = false;
			Group p_Grp = Util.GROUPAPI.getGroup(parent_ZGID);
			if (p_Grp != null) {
				long sub_ZGID = addGroup(p_Grp.getZOID(), subGroupName, description, ownerZuid, p_Grp.getType(), moderators, members);
				if (sub_ZGID != -1) {
					addSubGroup = linkSubGroupToGroup(parent_ZGID, sub_ZGID);
				}
			}
			return addSubGroup;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Links only groups that both resolve to an account (otherwise false). Neither may be in the
	 * personal group space (G120), and both must share one account (G119). A sub group is stored
	 * as a member row of the parent keyed by the sub group id, so an existing row means "already
	 * linked" and gives false.
	 */
	public boolean linkSubGroupToGroup(long parent_ZGID, long sub_ZGID) throws IAMException {
		try {
			String parentzaid = RestProtoUtil.getZAIDFromZGID(parent_ZGID);
			String childzaid = RestProtoUtil.getZAIDFromZGID(sub_ZGID);
			LOGGER.log(Level.INFO, "Obtained zgids {0} and {1}", new Object[]{parent_ZGID, sub_ZGID});
			if (parentzaid == null || childzaid == null) {
				return false;
			}
			if (parentzaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE) || childzaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE)) {
				throw new IAMException(IAMException.IAMErrorCode.G120);
			}
			if (!parentzaid.equals(childzaid)) {
				throw new IAMException(IAMException.IAMErrorCode.G119);
			}
			AccountsProto.Account.Group.GroupMember gm = RestProtoUtil.GET(Accounts.getGroupMemberURI(parentzaid, parent_ZGID, sub_ZGID));
			if (gm != null) {
				return false;
			}
			// Runs only after all checks pass, so a rejected link writes nothing.
			GroupUtil.addSubGroup(parentzaid, parent_ZGID, sub_ZGID);
			return true;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Both groups must still be readable, otherwise false. The link is removed by deleting the
	 * parent's member row for the sub group id, and the DELETE result is returned.
	 */
	public boolean unlinkSubGroupFromGroup(long parent_ZGID, long sub_ZGID) throws IAMException {
		try {
			String parentzaid = RestProtoUtil.getZAIDFromZGID(parent_ZGID);
			String childzaid = RestProtoUtil.getZAIDFromZGID(sub_ZGID);
			LOGGER.log(Level.INFO, "Obtained zgids {0} and {1}", new Object[]{parent_ZGID, sub_ZGID});
			AccountsProto.Account.Group p_grp = RestProtoUtil.GET(Accounts.getGroupURI(parentzaid, parent_ZGID));
			AccountsProto.Account.Group ch_grp = RestProtoUtil.GET(Accounts.getGroupURI(childzaid, sub_ZGID));
			if (p_grp == null || ch_grp == null) {
				return false;
			}
			return RestProtoUtil.DELETE(Accounts.getGroupMemberURI(parentzaid, parent_ZGID, sub_ZGID));
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Policy for a protobuf group: null gives false. A valid creator id hands the decision to the
	 * creator's GROUP_WITH_EXTERNAL permission. A missing creator, or a creator of -1, allows
	 * outside members.
	 */
	protected boolean isNonOrgMembersAllowed(AccountsProto.Account.Group grp) throws IAMException {
		if (grp == null) {
			return false;
		}
		long createdBy = -1;
		if (grp.hasCreatedBy()) {
			if ((createdBy = Long.parseLong(grp.getCreatedBy())) != -1) {
				return Util.AUTHAPI.isUserAllowed(createdBy, "GROUP_WITH_EXTERNAL");
			}
		}
		return true;
	}

	/**
	 * Returns true only when the member may be added and is not yet in the group; policy
	 * violations throw instead of returning false.
	 */
	private boolean canAddMember(Group grp, String groupZaid, boolean isNonOrgMembersAllowed, String memberZuid, String memberZaid) throws IAMException {
		if (grp == null) {
			return false;
		}
		if (grp != null) {
			// Personal-space groups that are not of IAM type return true at once, skipping the
			// account checks and the existing-member check.
			if (AccountsConstants.PERSONAL_GROUP_SPACE.equals(groupZaid) && grp.getType() != (AccountsConstants.GroupType.IAM.getType())) {
				return true;
			}
		}
		String ownerZaid = null;
		// The owner's account is looked up only when the group has a valid owner id; otherwise
		// ownerZaid stays null.
		if (Util.isValid(grp.getGroupOwnerZUID())) {
			ownerZaid = RestProtoUtil.getZAIDFromZUID(grp.getGroupOwnerZUID());
		}
		// Org groups accept only members of the same account (G106). Personal groups that refuse
		// outsiders accept only members in the owner's account. Personal groups that allow
		// outsiders, with a known owner account, require GROUP_WITH_EXTERNAL from a member of
		// another account.
		if (!AccountsConstants.PERSONAL_GROUP_SPACE.equals(groupZaid)) {
			if (!groupZaid.equals(memberZaid)) {
				throw new IAMException(IAMException.IAMErrorCode.G106);
			}
		} else if (!isNonOrgMembersAllowed) {
			// With no known owner, ownerZaid is null, so no member matches and Z101 is thrown for
			// every candidate.
			if (memberZaid == null || !memberZaid.equals(ownerZaid)) {
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
		} else if (Util.isValid(ownerZaid) && !ownerZaid.equals(memberZaid)) {
			if (!Util.AUTHAPI.isUserAllowed(Long.parseLong(memberZuid), "GROUP_WITH_EXTERNAL")) {
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
		}

		// An existing member row for this id gives false, so adding someone twice is a quiet no-op
		// instead of an error.
		AccountsProto.Account.Group.GroupMember gm = RestProtoUtil.GET(Accounts.getGroupMemberURI(groupZaid, grp.getZGID(), memberZuid));
		if (gm != null) {
			return false;
		}
		return true;
	}

	/**
	 * @param isOwner - UNUSED Use
	 * {@link #addMemberInGroup(long, long, long, int)} instead.
	 */
	public boolean addMemberInGroup(long ZGID, long ZUID, boolean isOwner, boolean isModerator, int status) throws IAMException {
		return addMemberInGroup(ZGID, ZUID, isOwner, isModerator, status == 1);
	}

	/**
	 * Adds active members with the given role under the account resolved from ZAAID. It does not
	 * run canAddMember, so none of the cross-account rules are applied and no invitations are
	 * created.
	 */
	public boolean addMembersInGroup(long ZAAID, long ZGID, Long[] ZUIDs, int role) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(ZAAID);
		Group grp = Util.GROUPAPI.getGroup(ZGID);
		if (grp == null) {
			throw new IAMException(IAMException.IAMErrorCode.G101);
		}
		if (!grp.isActive()) {
			throw new IAMException(IAMException.IAMErrorCode.G131);
		}
		// Only an org admin of that account, or a moderator of this group, may add; no current
		// user, or any other caller, gets ACL01. For example, an org admin of another account
		// passes only if they also moderate the group.
		User currentUser = null;
		currentUser = IAMUtil.getCurrentUser();
		GroupMember gm = currentUser != null ? Util.GROUPAPI.getGroupMember(ZGID, currentUser.getZUID()) : null;
		if (currentUser == null || !((currentUser.isOrgAdmin() && currentUser.getZaid().equals(zaid)) || (gm != null && gm.isModerator()))) {
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		int membersLength = (ZUIDs == null) ? 0 : ZUIDs.length;
		// A null or empty array skips the write and returns false.
		if (membersLength > 0) {
			List<AccountsProto.Account.Group.GroupMember> gmsList = new ArrayList<AccountsProto.Account.Group.GroupMember>();
			for (long member_Zuid : ZUIDs) {
				String memberZuidStr = String.valueOf(member_Zuid);
				User u = Util.USERAPI.getUser(member_Zuid);
				// Unknown and inactive users are dropped quietly; false comes back if none remain.
				if (u != null && u.isActive()) {
					AccountsProto.Account.Group.GroupMember gmem = AccountsProto.Account.Group.GroupMember.newBuilder()
							.setZuid(memberZuidStr)
							.setIsModerator(role)
							.setIsActive(1)
							.build();
					gmsList.add(gmem);
				}
			}
			try {
				if (gmsList.size() > 0) {
					// One batch call with a null invitation array writes every remaining member;
					// true means the batch was sent.
					GroupUtil.addGroupMembers(zaid, String.valueOf(grp.getZGID()), gmsList.toArray(new AccountsProto.Account.Group.GroupMember[gmsList.size()]), null);
					return true;
				}
				return false;
			} catch (Exception ex) {
				if (ex instanceof IAMException) {
					throw (IAMException) ex;
				} else {
					throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
				}
			}
		}
		return false;
	}

	@Override
	public void addMembersInGroup(String[] moderatedGroupsZUIDs, String[] memberGroupsZUIDs, long ZGID) throws IAMException {
		int membersLength = (memberGroupsZUIDs == null) ? 0 : memberGroupsZUIDs.length;
		int moderatorLength = (moderatedGroupsZUIDs == null) ? 0 : moderatedGroupsZUIDs.length;
		if (moderatorLength > 0 || membersLength > 0) {
			Group grp = Util.GROUPAPI.getGroup(ZGID);
			if (grp == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			if (!grp.isActive()) {
				throw new IAMException(IAMException.IAMErrorCode.G131);
			}
			boolean isConfirmed = false;
			// Only IAM-type groups in the personal space use invitations; all other groups add
			// members directly.
			if (!AccountsConstants.PERSONAL_GROUP_SPACE.equals(grp.getZaid()) || grp.getType() != (AccountsConstants.GroupType.IAM.getType())) {
				isConfirmed = true;
			}
			boolean isNonOrgMembersAllowed = isNonOrgMembersAllowed(grp);
			// Members are put first and moderators second, so an id in both arrays becomes a
			// moderator. This is the reverse of addGroupsToUser's precedence. Null entries are
			// skipped.
			HashMap<String, Boolean> map = new HashMap<String, Boolean>(membersLength + moderatorLength);
			if (memberGroupsZUIDs != null) {
				for (String zuid : memberGroupsZUIDs) {
					if (zuid != null) {
						map.put(zuid, false);
					}
				}
			}
			if (moderatedGroupsZUIDs != null) {
				for (String zuid : moderatedGroupsZUIDs) {
					if (zuid != null) {
						map.put(zuid, true);
					}
				}
			}
			List<AccountsProto.Account.Group.GroupMember> gmsList = new ArrayList<AccountsProto.Account.Group.GroupMember>();
			List<AccountsProto.Account.Group.GroupInvitation> gisList = new ArrayList<AccountsProto.Account.Group.GroupInvitation>();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				// Ids that Util.getLong turns into -1 are skipped; each member's own account is
				// looked up for the canAddMember account rules.
				long memberZUID = Util.getLong((String) it.next());
				if (memberZUID == -1) {
					continue;
				}
				String memberZUIDStr = String.valueOf(memberZUID);
				String memberZaid = RestProtoUtil.getZAIDFromZUID(memberZUIDStr);
				if (canAddMember(grp, grp.getZaid(), isNonOrgMembersAllowed, memberZUIDStr, memberZaid)) {
					if (isConfirmed) {
						AccountsProto.Account.Group.GroupMember gm = AccountsProto.Account.Group.GroupMember.newBuilder()
								.setZuid(memberZUIDStr)
								.setIsModerator(map.get(memberZUIDStr) ? 1 : 0)
								.setIsActive(1)
								.build();
						gmsList.add(gm);
					} else {
						// A user with no primary email gets no invitation and is skipped without
						// an error.
						UserEmail primaryEmail = Util.USERAPI.getPrimaryEmail(memberZUID);
						if (primaryEmail != null) {
							String emailid = primaryEmail.getEmailId();
							AccountsProto.Account.Group.GroupInvitation gi = AccountsProto.Account.Group.GroupInvitation.newBuilder()
									.setInviteZuid(memberZUIDStr)
									.setInviteEmailId(emailid)
									.setInviteStatus(0)
									.build();
							gisList.add(gi);
						}
					}
				}
			}
			try {
				// Members and invitations go out together in one GroupUtil call, and only when at
				// least one exists.
				if (gmsList.size() > 0 || gisList.size() > 0) {
					GroupUtil.addGroupMembers(grp.getZaid(), String.valueOf(grp.getZGID()), gmsList.toArray(new AccountsProto.Account.Group.GroupMember[gmsList.size()]), gisList.toArray(new AccountsProto.Account.Group.GroupInvitation[gisList.size()]));
				}
			} catch (Exception ex) {
				if (ex instanceof IAMException) {
					throw (IAMException) ex;
				} else {
					throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
				}
			}
		}
	}

	@Override
	public void addMembersInGroup(Long[] moderatedGroupsZUIDs, Long[] memberGroupsZUIDs, long ZGID) throws IAMException {
		String[] moderatedGroupsZUIDsArray = null;
		if (moderatedGroupsZUIDs != null && moderatedGroupsZUIDs.length > 0) {
			moderatedGroupsZUIDsArray = new String[moderatedGroupsZUIDs.length];
			int i = 0;
			for (Long zuid : moderatedGroupsZUIDs) {
				if (zuid != -1) {
					moderatedGroupsZUIDsArray[i] = String.valueOf(zuid);
					i++;
				}
			}
		}
		String[] memberGroupsZUIDArray = null;
		if (memberGroupsZUIDs != null && memberGroupsZUIDs.length > 0) {
			memberGroupsZUIDArray = new String[memberGroupsZUIDs.length];
			int i = 0;
			for (Long zuid : memberGroupsZUIDs) {
				if (zuid != -1) {
					memberGroupsZUIDArray[i] = String.valueOf(zuid);
					i++;
				}
			}
		}
		addMembersInGroup(moderatedGroupsZUIDsArray, memberGroupsZUIDArray, ZGID);
	}

	@Override
	public boolean changeUserLevel(long ZUID, long ZGID, int level) throws IAMException {
		// Treats the level as the role value written to the member's moderator field.
		return updateGroupMemberRole(ZUID, ZGID, level);
	}

	@Override
	public boolean updateGroupMemberRole(long ZUID, long ZGID, int role) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			AccountsProto.Account.Group.GroupMember gm = AccountsProto.Account.Group.GroupMember.newBuilder().setIsModerator(role).build();
			RestProtoUtil.PUT(Accounts.getGroupMemberURI(zaid, ZGID, ZUID), gm);
			return true;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Org groups (ZOID not -1) never allow outside members. A personal group with no owner allows
	 * them. Otherwise the owner's GROUP_WITH_EXTERNAL permission decides. The group must be
	 * non-null.
	 */
	protected boolean isNonOrgMembersAllowed(Group g) throws IAMException {
		if (g.getZOID() != -1) {
			return false;
		}
		GroupMember owner = g.getOwner();
		if (owner == null) {
			return true;
		}
		return Util.AUTHAPI.isUserAllowed(owner.getZUID(), "GROUP_WITH_EXTERNAL");
	}

	/**
	 * Accepts a pending invitation. It first re-checks the group's policy, then marks the
	 * invitation accepted (status 1) and writes an active non-moderator member row. Without a
	 * matching invitation it returns false.
	 */
	@Override
	public boolean confirmGroupMembership(long ZGID, long ZUID) throws IAMException {
		try {
			Group g = Util.GROUPAPI.getGroup(ZGID);
			boolean isNonOrgMembersAllowed = isNonOrgMembersAllowed(g);
			GroupMember owner = g.getOwner();
			// Without an owner, ownerZOID stays -1, so the member-org comparisons below are made
			// against -1.
			long ownerZOID = -1;
			if (owner != null) {
				ownerZOID = Util.USERAPI.getZOID(owner.getZUID());
			}
			long memberZOID = Util.USERAPI.getZOID(ZUID);
			// When outside members are not allowed, a member whose org differs from the owner's is
			// removed, invitations included, before Z101 is thrown. For example, owner in org 42
			// and member in org 7 lead to removal.
			if (!isNonOrgMembersAllowed) {
				if (memberZOID != ownerZOID) {
					deleteMemberFromGroup(ZUID, ZGID);
					throw new IAMException(IAMException.IAMErrorCode.Z101, "Policy doesn't support to add non org users");
				}
			} else {
				// When outsiders are allowed, only a member who belongs to an org, in a group with
				// an owner from another org, needs GROUP_WITH_EXTERNAL; failing that removes the
				// member and throws Z101.
				if (memberZOID != -1) {
					if (g.getOwner() != null) {
						if (ownerZOID != memberZOID) {
							if (!Util.AUTHAPI.isUserAllowed(ZUID, "GROUP_WITH_EXTERNAL")) {
								deleteMemberFromGroup(ZUID, ZGID);
								throw new IAMException(IAMException.IAMErrorCode.Z101, ZUID + "'s policy doesn't allow to add in the group");
							}
						}
					}
				}
			}
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			AgentResourceProto.ZAID.ZUID.Email email = RestProtoUtil.GET(AgentResource.getEmailURI("_@DOUBLE_SLASH@", ZUID));
			// The invitation is matched by the user's id, or by their email address when one was
			// found, so invitations sent by address only are found too.
			Criteria invCri = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID);
			if (email != null) {
				invCri = invCri.or(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_EMAIL_ID, email.getEmailId()));
			}
			Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid, ZGID)
					.getQueryString()
					.setCriteria(invCri)
					.build();
			AccountsProto.Account.Group.GroupInvitation gi = RestProtoUtil.GET(giuri);
			if (gi == null) {
				return false;
			}
			// Copies the stored invitation and sets status 1, then writes it back under the
			// invitation's own email key.
			gi = AccountsProto.Account.Group.GroupInvitation.newBuilder().mergeFrom(gi).setInviteStatus(1).build();
			RestProtoUtil.PUT(Accounts.getGroupInvitationURI(zaid, ZGID, gi.getInviteEmailId()), gi);
			String zuid = String.valueOf(ZUID);
			AccountsProto.Account.Group.GroupMember gm = AccountsProto.Account.Group.GroupMember.newBuilder()
					.setZuid(zuid)
					.setIsModerator(0)
					.setIsActive(1)
					.build();
			// Adds the user as an active member with moderator 0; the invitation and member writes
			// are separate calls.
			RestProtoUtil.POSTonPUT(Accounts.getGroupMemberURI(zaid, ZGID, zuid), gm);
			return true;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Detaches the group from its sub groups and its parents, then deletes the group. If a user
	 * record shares the group's id, as addGroupEmail creates one, its emails and screen name are
	 * deleted and its status is set to 4.
	 */
	@Override
	public boolean deleteGroup(long ZGID) throws IAMException {
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			// getSubGroups returns null when there are none, so this check keeps the loop from
			// iterating over null; the same holds for the parent lookup below.
			if (this.hasSubGroups(ZGID)) {
				List<Group> subGroups = Util.GROUPAPI.getSubGroups(ZGID);
				for (Group subGroup : subGroups) {
					this.unlinkSubGroupFromGroup(ZGID, subGroup.getZGID());
				}
			}
			if (this.isSubGroup(ZGID)) {
				List<Group> ancestors = Util.GROUPAPI.getDirectParentGroups(ZGID);
				for (Group anc : ancestors) {
					this.unlinkSubGroupFromGroup(anc.getZGID(), ZGID);
				}
			}
			// When the group DELETE reports false, the method returns false and skips the
			// user-record cleanup.
			if (!RestProtoUtil.DELETE(Accounts.getGroupURI(zaid, zgid))) {
				return false;
			}
			Accounts.UserURI userUri = Accounts.getUserURI(zaid, zgid);
			AccountsProto.Account.User user = RestProtoUtil.GET(userUri);
			if (user != null) {
				RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, zgid));
				RestProtoUtil.DELETE(Accounts.getScreenNameURI(zaid, zgid));
				RestProtoUtil.PUT(userUri, AccountsProto.Account.User.newBuilder()
						.setUserStatus(4)
						.build());
			}
			return true;

		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Deletes the group's photo, keyed by the group id with the GROUP photo type; a
	 * ResourceException becomes Z101.
	 */
	public boolean deleteGroupLogo(long ZGID) throws IAMException {
		try {
			return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZGID), PhotoUtil.Type.GROUP));
		} catch (ResourceException ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Always runs both deletes: invitations matching the user's id, then the member row. It
	 * returns true if either removed something, so a user with only a pending invitation still
	 * gives true.
	 */
	@Override
	public boolean deleteMemberFromGroup(long ZUID, long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			boolean isInvDeleted = RestProtoUtil.DELETE(Accounts.getGroupInvitationURI(zaid, ZGID)
					.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID))
					.build());
			boolean isMemberDeleted = RestProtoUtil.DELETE(Accounts.getGroupMemberURI(zaid, ZGID, ZUID));
			return (isInvDeleted || isMemberDeleted);
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Batch form of deleteMemberFromGroup: one IN-criteria DELETE for invitations and one for
	 * member rows; true if either removed anything.
	 */
	public boolean deleteMembersFromGroup(long ZGID, Long[] memberZUIDs) throws IAMException {
		try {
			boolean isInvDeleted = false;
			boolean isMemberDeleted = false;
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			Criteria invitationCriteria = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, Criteria.Comparator.IN, (Object[]) memberZUIDs);
			Criteria memberCriteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) memberZUIDs);
			isInvDeleted = RestProtoUtil.DELETE(Accounts.getGroupInvitationURI(zaid, ZGID).getQueryString().setCriteria(invitationCriteria).build());
			isMemberDeleted = RestProtoUtil.DELETE(Accounts.getGroupMemberURI(zaid, ZGID).getQueryString().setCriteria(memberCriteria).build());
			return (isInvDeleted || isMemberDeleted);
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Pending invitations only (status 0), converted to GroupMember objects. Returns null, not an
	 * empty list, when there are none or the group's account is unknown.
	 */
	@Override
	public List<GroupMember> getInvitedMembers(long ZGID) throws IAMException {
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			if (zaid == null) {
				return null;
			}
			Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid, zgid)
					.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, 0))
					.build();
			AccountsProto.Account.Group.GroupInvitation[] gis = RestProtoUtil.GETS(giuri);
			if (gis != null && gis.length > 0) {
				return ProtoToZliteUtil.toGroupMembers(zaid, zgid, new ArrayList<AccountsProto.Account.Group.GroupInvitation>(Arrays.asList(gis)));
			}
			return null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Same query as getInvitedMembers but returns the invited addresses; an empty result comes
	 * back as null.
	 */
	public List<String> getInvitedMemberEmailIDs(long ZGID) throws IAMException {
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			List<String> emails = new ArrayList<String>();
			if (zaid != null) {
				Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid, zgid)
						.getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, 0))
						.build();
				AccountsProto.Account.Group.GroupInvitation[] gis = RestProtoUtil.GETS(giuri);
				if (gis != null && gis.length > 0) {
					for (AccountsProto.Account.Group.GroupInvitation gi : gis) {
						emails.add(gi.getInviteEmailId());
					}
				}
			}
			return emails.isEmpty() ? null : emails;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	/**
	 * Reads the member rows of type 2, which are sub-group links, and loads each linked group by
	 * the id stored in the row. More than 5 direct sub groups raises G121; none gives null.
	 */
	@Override
	public List<Group> getSubGroups(long ZGID) throws IAMException {
		String zgid = String.valueOf(ZGID);
		String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
		if (zaid == null) {
			return null;
		}
		AccountsProto.Account.Group.GroupMember[] gms = RestProtoUtil.GETS(Accounts.getGroupMemberURI(zaid, zgid)
				.getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 2))
				.build());
		if (gms != null) {
			if (gms.length > 5) {
				throw new IAMException(IAMException.IAMErrorCode.G121);
			}
			List<Group> subGroupList = new ArrayList<Group>();
			for (AccountsProto.Account.Group.GroupMember gm : gms) {
				Group g = Util.GROUPAPI.getGroup(Long.valueOf(gm.getZuid()));
				subGroupList.add(g);
			}
			return !subGroupList.isEmpty() ? subGroupList : null;
		}
		return null;
	}

	/**
	 * Collects all descendants by walking each direct sub group and merging its own
	 * getAllSubGroups result. The LinkedHashMap removes repeats by group id and keeps first-seen
	 * order: direct children A (with child C) and B give A, C, B. Over 100 entries raises G123.
	 * Any non-IAM failure gives null.
	 */
	@Override
	public List<Group> getAllSubGroups(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return null;
			}
			List<Group> d_subGroups = Util.GROUPAPI.getSubGroups(ZGID);
			LinkedHashMap<String, Group> subGroupMap = new LinkedHashMap<String, Group>();
			for (Group subGrp : d_subGroups) {
				List<Group> subGroups = new ArrayList<>();
				if (!subGroupMap.containsKey(String.valueOf(subGrp.getZGID())) || subGroupMap.isEmpty()) {
					subGroupMap.put(String.valueOf(subGrp.getZGID()), subGrp);
					if (this.hasSubGroups(subGrp.getZGID())) {
						subGroups = Util.GROUPAPI.getAllSubGroups(subGrp.getZGID());
					}
					if (subGroups != null && !subGroups.isEmpty()) {
						for (Group g : subGroups) {
							subGroupMap.put(String.valueOf(g.getZGID()), g);
						}
					}
				}
				if (subGroupMap.size() > 100) {
					throw new IAMException(IAMException.IAMErrorCode.G123);
				}
			}
			return !subGroupMap.isEmpty() ? new ArrayList<>(subGroupMap.values()) : null;
		} catch (IAMException ex) {
			throw ex;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Org id -1 is refused with O101. The query filters to IAM-type groups and orders on creation
	 * time with the false flag of setOrderBy; GET takes the first matching group, and its name is
	 * returned, or null when none match.
	 */
	public String getLastAddedGroupName(long ZOID) throws IAMException {
		try {
			if (ZOID == -1) {
				throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
			}
			Accounts.GroupURI guri = Accounts.getGroupURI(ZOID);
			guri.setQueryString(guri.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()))
					.setOrderBy(Accounts.RESOURCE.GROUP.CREATED_TIME.column(), false));
			AccountsProto.Account.Group g = RestProtoUtil.GET(guri);
			if (g == null) {
				return null;
			}
			return g.getGroupName();
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public Group getGroup(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return null;
			}
			Accounts.GroupURI guri = Accounts.getGroupURI(zaid, ZGID);
			// With lazy group loading on, only the group row is fetched; otherwise the URI is
			// widened with sub-resources so the converted Group arrives with its related data.
			AccountsProto.Account.Group g = Util.isEnabledLazyGroupLoading() ? RestProtoUtil.GET(guri) : RestProtoUtil.GET(ProtoToZliteUtil.toGroupURIWithSubResources(guri));
			return ProtoToZliteUtil.toGroup(g);
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	@Override
	public List<GroupMember> getGroupMembers(long ZGID) throws IAMException {
		// Returns the first page, from 0 up to the proxy results threshold, through Util.GROUPAPI.
		return Util.GROUPAPI.iGetGroupMembers(ZGID, 0, Util.getProxyAPIResultsThreshold());
	}

	@Override
	public boolean isGroupLogoExists(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			// True only when the backend returns a logo record for the group.
			Accounts.GroupLogoURI guri = Accounts.getGroupLogoURI(zaid, ZGID);
			return RestProtoUtil.GET(guri) != null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			} else {
				throw ex;
			}
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	@Override
	public boolean updateGroupName(long ZGID, String newName) throws IAMException {
		try {
			// An invalid name is refused with G102 before any lookup; an unchanged name sends no
			// PUT but still returns true.
			if (!IAMUtil.isValid(newName)) {
				throw new IAMException(IAMException.IAMErrorCode.G102);
			}
			Group grp = Util.GROUPAPI.getGroup(ZGID);
			if (grp == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			if (!grp.isActive()) {
				throw new IAMException(IAMException.IAMErrorCode.G131);
			}
			if (!newName.equals(grp.getGroupName())) {
				AccountsProto.Account.Group g = AccountsProto.Account.Group.newBuilder().setGroupName(newName).build();
				RestProtoUtil.PUT(Accounts.getGroupURI(grp.getZaid(), ZGID), g);
			}
			return true;
		} catch (IAMException ex) {
			// The duplicate check runs before the API109 check, so a "Duplicate" message
			// containing the new name, matched case-sensitively, always becomes G103.
			if (ex.getMessage().indexOf("Duplicate") != -1 && ex.getMessage().indexOf(newName) != -1) {
				throw new IAMException(IAMException.IAMErrorCode.G103);
			}
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public boolean updateGroup(long ZGID, String newName, String description) throws IAMException {
		try {
			Group grp = Util.GROUPAPI.getGroup(ZGID);
			if (grp == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			if (!grp.isActive()) {
				throw new IAMException(IAMException.IAMErrorCode.G131);
			}
			// Null arguments leave their field unchanged, and no PUT is sent unless at least one
			// field really changes; true comes back either way.
			boolean doPut = false;
			AccountsProto.Account.Group.Builder g = AccountsProto.Account.Group.newBuilder();
			if (newName != null && !newName.equals(grp.getGroupName())) {
				doPut = true;
				g.setGroupName(newName);
			}
			if (description != null && !description.equals(grp.getDescription())) {
				doPut = true;
				g.setGroupDescription(description);
			}
			if (doPut) {
				RestProtoUtil.PUT(Accounts.getGroupURI(grp.getZaid(), ZGID), g.build());
			}
			return true;
		} catch (IAMException ex) {
			if (ex.getMessage().indexOf("Duplicate") != -1 && ex.getMessage().indexOf(newName) != -1) {
				throw new IAMException(IAMException.IAMErrorCode.G103);
			}
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Sets status 2 (rejected) on invitations matched by the user's id. The PUT result is not
	 * checked, so any resolvable group gives true; there is no try block, so API109 reaches the
	 * caller as an IAMException.
	 */
	@Override
	public boolean rejectGroupMembership(long ZGID, long ZUID) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
		if (zaid == null) {
			return false;
		}
		Accounts.GroupInvitationURI grpinviuri = Accounts.getGroupInvitationURI(zaid, ZGID)
				.getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID))
				.build();
		AccountsProto.Account.Group.GroupInvitation grpinvi = AccountsProto.Account.Group.GroupInvitation.newBuilder().setInviteStatus(2).build();
		RestProtoUtil.PUT(grpinviuri, grpinvi);
		return true;
	}

	/**
	 * Adds registered users found by email address. The string is stripped of newlines and split
	 * on commas without trimming, so spaces stay part of each address. Users already in the group
	 * are dropped, and the rest join as plain members through the String overload. The returned
	 * addresses are comma-joined with a trailing comma, for example "a@x,b@x,". Returns null when
	 * no address matches a user.
	 */
	@Override
	public String addMembersInGroup(long ZGID, long ZUID, String emailIds) throws IAMException {
		try {
			Group g = Util.GROUPAPI.getGroup(ZGID);
			if (g == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			// An empty or invalid address string is refused with G107 after the group check
			// (G101).
			if (!Util.isValid(emailIds)) {
				throw new IAMException(IAMException.IAMErrorCode.G107);
			}
			emailIds = emailIds.replaceAll("\n", "");
			String[] emailIdArray = emailIds.split(",");
			AgentResource.EmailURI euri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
					.getQueryString()
					.setCriteria(new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, Criteria.Comparator.IN, (Object[]) emailIdArray))
					.build();
			AgentResourceProto.ZAID.ZUID.Email[] emails = RestProtoUtil.getAllMessages(euri);
			if (emails == null || emails.length <= 0) {
				return null;
			}
			Map<String, String> emailMap = new HashMap<String, String>(emails.length);
			// Collects the user ids found for the addresses and maps each id back to its address
			// for the return string.
			String[] addZuids = new String[emails.length];
			int i = 0;
			for (AgentResourceProto.ZAID.ZUID.Email email : emails) {
				addZuids[i] = email.getZuid();
				i++;
				emailMap.put(email.getZuid(), email.getEmailId());
			}
			Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(g.getZaid(), ZGID)
					.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) addZuids))
					.build();
			AccountsProto.Account.Group.GroupMember[] gms = RestProtoUtil.getAllMessages(gmuri);
			// Skip those already in the group
			List<String> addZuidsList = new ArrayList<String>(Arrays.asList(addZuids));
			if (gms != null && gms.length > 0) {
				for (AccountsProto.Account.Group.GroupMember gm : gms) {
					if (addZuidsList.contains(gm.getZuid())) {
						addZuidsList.remove(gm.getZuid());
					}
				}
			}
			// The canAddMember rules apply here, so a policy error still aborts the whole call.
			addMembersInGroup(null, addZuidsList.toArray(new String[addZuidsList.size()]), ZGID);
			StringBuilder builder = new StringBuilder(addZuidsList.size() * 10);
			for (String eachZuid : addZuidsList) {
				builder.append(emailMap.get(eachZuid)).append(",");
			}
			return builder.toString();
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	@Override
	public String addMembersInGroup(long ZGID, String emailIds) throws IAMException {
		// The -1L user id is passed through; only the group id and address string drive the work.
		return addMembersInGroup(ZGID, -1L, emailIds);
	}

	/**
	 * Returns the group's creator id as the owner, or -1 when the group or its account cannot be
	 * found or the backend reports API109.
	 */
	public Long getGroupOwner(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid != null) {
				AccountsProto.Account.Group g = RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
				if (g != null) {
					return Long.valueOf(g.getCreatedBy());
				}
			}
			return -1L;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return -1L;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * With sub groups, the count is the size of the id collection that loadMemberIDsWithSubGroups
	 * returns. Otherwise it counts member rows of type 1 (direct users). An unknown account gives
	 * 0; API109 gives -1.
	 */
	public Long getGroupMemberCount(long ZGID) throws IAMException {
		try {
			long count = 0L;
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return 0L;
			}
			if (this.hasSubGroups(ZGID)) {
				count = RestProtoUtil.loadMemberIDsWithSubGroups(zaid, ZGID).size();
			} else {
				count = RestProtoUtil.COUNT(Accounts.getGroupMemberURI(zaid, ZGID)
						.getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1))
						.build());
			}
			return count;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return -1L;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Counts member rows of type 2, the sub-group links; 0 for an unknown account and -1 on
	 * API109.
	 */
	public Long getSubGroupCount(long ZGID) throws IAMException {
		try {
			long count = 0L;
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			if (zaid == null) {
				return 0L;
			}
			count = RestProtoUtil.COUNT(Accounts.getGroupMemberURI(zaid, zgid)
					.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 2))
					.build());
			return count;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return -1L;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Group must exist and be active. A null or unchanged description sends no PUT, and true comes
	 * back either way.
	 */
	public boolean updateGroupDescription(long ZGID, String description) throws IAMException {
		try {
			Group grp = Util.GROUPAPI.getGroup(ZGID);
			if (grp == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			if (!grp.isActive()) {
				throw new IAMException(IAMException.IAMErrorCode.G131);
			}
			if (description != null && !description.equals(grp.getDescription())) {
				AccountsProto.Account.Group g = AccountsProto.Account.Group.newBuilder().setGroupDescription(description).build();
				RestProtoUtil.PUT(Accounts.getGroupURI(grp.getZaid(), ZGID), g);
			}
			return true;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public boolean isGroupMember(long ZGID, long ZUID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			// Any row under this group and id counts as membership, as the lookup does not filter
			// by row type.
			Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, ZGID, ZUID);
			return RestProtoUtil.GET(gmuri) != null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public void inviteUsersToGroup(long ZGID, long ownerZUID, String[] emailIDs) throws IAMException {
		// Sends no confirmation mail and passes no redirect, message, language or IP.
		inviteUsersToGroup(ZGID, ownerZUID, emailIDs, false, null, null, null, null);
	}

	@Override
	public void inviteUsersToGroup(long ZGID, long ownerZUID, String[] emailIDs, boolean sendEmail, String redirectURL, String message, String languageCode, String ipAddress) throws IAMException {
		try {
			// A null array fails with Z101. An empty array returns without even checking the
			// group.
			if (emailIDs == null) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, "Email Ids cannot be null");
			}
			if (emailIDs.length > 0) {
				Group grp = Util.GROUPAPI.getGroup(ZGID);
				if (grp == null) {
					throw new IAMException(IAMException.IAMErrorCode.G101);
				}
				if (!grp.isActive()) {
					throw new IAMException(IAMException.IAMErrorCode.G131);
				}
				AgentResource.EmailURI euri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
						.getQueryString()
						.setCriteria(new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, Criteria.Comparator.IN, (Object[]) emailIDs))
						.build();
				AgentResourceProto.ZAID.ZUID.Email[] emails = RestProtoUtil.GETS(euri);
				Map<String, AgentResourceProto.ZAID.ZUID.Email> emailMap = null;
				if (emails != null && emails.length > 0){
					emailMap = new HashMap<String, AgentResourceProto.ZAID.ZUID.Email>(emails.length);
					for (AgentResourceProto.ZAID.ZUID.Email email : emails) {
						// Addresses with no user are only logged and invited by address. For an
						// org group, one registered user from another org throws G130 and stops
						// the call before any invitation is written.
						User user = Util.USERAPI.getUser(email.getEmailId());
						if (user == null) {
							LOGGER.log(Level.INFO, "No such user for given email-id : {0} ", new Object[]{String.valueOf(email.getEmailId())});
						} else {
							if (grp.getZOID() != -1 && grp.getZOID() != user.getZOID()) {
								throw new IAMException(IAMException.IAMErrorCode.G130);
							}
							// Keys are lower-cased, so "A@x" in the request matches "a@x" stored
							// by the backend.
							emailMap.put(email.getEmailId().toLowerCase(), email);
						}
					}
				}
				List<AccountsProto.Account.Group.GroupInvitation> grpInvList = new ArrayList<AccountsProto.Account.Group.GroupInvitation>();
				int memberCount = 1;
				// When the limit check is on, memberCount starts at 1 and the loop stops once it
				// passes the limit. With a limit of 3, emails one to three are handled and the
				// fourth breaks out. A limit of -1 or 0 means no cap.
				long memberlimit = GroupUtil.isEnabledGroupMemberLimitCheck() ? GroupUtil.getMaxAllowedGroupsMembersCount() : -1;
				for (String emailId : emailIDs) {
					if (memberlimit > 0 && memberCount > memberlimit) {
						break;
					}
					String invZuid = emailMap != null && emailMap.containsKey(emailId.toLowerCase()) ? emailMap.get(emailId.toLowerCase()).getZuid() : null;
					AccountsProto.Account.Group.GroupInvitation.Builder giB = AccountsProto.Account.Group.GroupInvitation.newBuilder()
							.setInviteEmailId(emailId)
							.setInviteStatus(0);
					if (invZuid != null) {
						giB.setInviteZuid(invZuid);
					}
					// Mail for each address goes out inside the loop, before the single
					// addGroupInvitations call at the end.
					if (sendEmail) {
						LOGGER.log(Level.FINE, "Send mail {0}", sendEmail);
						GroupInvitation.sendGroupConfirmation(ZGID, emailId, redirectURL, languageCode, message, ipAddress);
					}
					grpInvList.add(giB.build());
					memberCount++;
				}
				if (grpInvList.size() > 0) {
					GroupUtil.addGroupInvitations(grp.getZaid(), String.valueOf(ZGID), grpInvList.toArray(new AccountsProto.Account.Group.GroupInvitation[grpInvList.size()]));
				}
			}

		} catch (IAMException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public boolean updateGroupInvitationStatus(long ZGID, String emailID, int newStatus) throws IAMException {
		try {
			// Needs a valid address (U104) and an existing (G101), active (G131) group; the new
			// status is written to the invitation keyed by that address.
			if (!IAMUtil.isValidEmailId(emailID)) {
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			Group grp = Util.GROUPAPI.getGroup(ZGID);
			if (grp == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101);
			}
			if (!grp.isActive()) {
				throw new IAMException(IAMException.IAMErrorCode.G131);
			}
			AccountsProto.Account.Group.GroupInvitation gi = AccountsProto.Account.Group.GroupInvitation.newBuilder().setInviteStatus(newStatus).build();
			RestProtoUtil.PUT(Accounts.getGroupInvitationURI(grp.getZaid(), ZGID, emailID), gi);
			// On acceptance (1) the invitation is read back. If it carries a valid user id other
			// than -1, that user also becomes an active non-moderator member; invitations by
			// address only stay invitations.
			if (1 == newStatus) {
				gi = RestProtoUtil.GET(Accounts.getGroupInvitationURI(grp.getZaid(), ZGID, emailID));
				if (gi != null && Util.isValid(gi.getInviteZuid()) && Long.parseLong(gi.getInviteZuid()) != -1) {
					GroupUtil.addGroupMember(grp.getZaid(), String.valueOf(ZGID), gi.getInviteZuid(), 0, 1);
				}
			}
			return true;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}

	@Override
	public boolean deleteInvitation(long zgid, String invitedEmailId) throws IAMException {
		// Invalid addresses are refused with U104. The invitation keyed by the address is deleted,
		// and false comes back when the group's account is unknown.
		if (!IAMUtil.isValidEmailId(invitedEmailId)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
		if (zaid != null) {
			Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid, zgid, invitedEmailId);
			return RestProtoUtil.DELETE(giuri);
		}
		return false;
	}

	@Override
	public int getGroupInvitationStatus(long ZGID, String invitedEmailId) throws IAMException {
		// Returns the stored status (this class writes 0 on invite, 1 on accept, 2 on reject), or
		// -1 when the group or invitation cannot be found.
		if (!IAMUtil.isValidEmailId(invitedEmailId)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
		if (zaid != null) {
			Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid, ZGID, invitedEmailId);
			AccountsProto.Account.Group.GroupInvitation gi = RestProtoUtil.GET(giuri);
			if (gi != null) {
				return gi.getInviteStatus();
			}
		}
		return -1;
	}

	@Override
	public List<Group> getUserGroupsForShareListing(long ZUID) throws IAMException {
		// Users with SHARE_FROM_EXTERNAL get all their groups. Others keep only org groups whose
		// members all belong to their own org, so personal groups are dropped. A filtered result
		// may be an empty list; no groups at all gives null.
		List<Group> groupsList = Util.USERAPI.getUserGroups(ZUID);
		if (groupsList != null && !groupsList.isEmpty()) {
			boolean acceptIncomingSharing = Util.AUTHAPI.isUserAllowed(ZUID, "SHARE_FROM_EXTERNAL");
			if (acceptIncomingSharing) {
				return groupsList;
			}
			// else return only org groups whose members are all from the user's org
			long ZOID = Util.USERAPI.getZOID(ZUID);
			ArrayList<Group> allowedGroups = new ArrayList<Group>(groupsList.size());
			for (Group g : groupsList) {
				if (g.isOrgGroup()) {
					if (g.isAllMembersFromOrg(ZOID)) {
						allowedGroups.add(g);
					}
				}
			}
			return allowedGroups;
		}
		return null;
	}

	@Override
	public List<Group> getUserGroupsForSharing(long ZUID) throws IAMException {
		// Gathers every group of the user's org, when the user has one, plus the user's personal
		// groups. Without SHARE_TO_EXTERNAL, only personal groups whose members are all in the
		// user's org are kept. An empty result comes back as null.
		long ZOID = IAMProxy.getInstance().getUserAPI().getZOID(ZUID);
		ArrayList<Group> groups = new ArrayList<Group>();
		if (ZOID != -1) {
			List<Group> orgGroups = Util.ORGAPI.getAllOrgGroups(ZOID);
			if (orgGroups != null) {
				groups.addAll(orgGroups);
			}
		}
		List<Group> personalGroups = Util.USERAPI.getPersonalGroups(ZUID);
		if (personalGroups != null) {
			boolean isShareExternallyAllowed = IAMProxy.getInstance().getAuthAPI().isUserAllowed(ZUID, "SHARE_TO_EXTERNAL");
			if (isShareExternallyAllowed) {
				groups.addAll(personalGroups);
			} else {
				for (Group g : personalGroups) {
					if (g.isAllMembersFromOrg(ZOID)) {
						groups.add(g);
					}
				}
			}
		}
		return groups.isEmpty() ? null : groups;
	}

	@Override
	public List<Group> getGroups(Long[] ZGIDs) throws IAMException {
		// Null or empty input gives null; more ids than the iterator threshold is refused with
		// U122.
		if (ZGIDs == null || ZGIDs.length < 1) {
			return null;
		}
		if (ZGIDs.length > IAMUtil.getIteratorThreshold()) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		try {
			List<Group> l = new ArrayList<Group>(ZGIDs.length);
			for (Long ZGID : ZGIDs) {
				String zaid = RestProtoUtil.getZAIDFromZGID(ZGID.longValue());
				if (zaid != null) {
					Accounts.GroupURI guri = Accounts.getGroupURI(zaid, ZGID);
					// Without lazy loading, the group-member table is requested as a sub-resource
					// so each converted Group carries its members.
					if (!Util.isEnabledLazyGroupLoading()) {
						String[] subRes = {Accounts.RESOURCE.GROUPMEMBER.table()};
						guri.setSubResources(new ArrayList<String>(Arrays.asList(subRes)));
					}
					AccountsProto.Account.Group g = RestProtoUtil.GET(guri);
					// Groups that cannot be found are skipped, so the list can be shorter than the
					// input while keeping input order.
					if (g != null) {
						l.add(ProtoToZliteUtil.toGroup(g));
					}
				}
			}
			return l;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public boolean addGroupEmail(long ZGID, String groupEmail) throws IAMException {
		// Attaches the address with no password.
		return addGroupEmail(ZGID, groupEmail, null);
	}

	/**
	 * The address must be valid (U104) and unused (U106), and the group must exist and be active.
	 * A group's emails live on a user record whose id is the group id.
	 */
	public boolean addGroupEmail(long ZGID, String groupEmail, String grpPwd) throws IAMException {
		if (!IAMUtil.isValidEmailId(groupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if (Util.USERAPI.isEmailExist(groupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		Group grp = Util.GROUPAPI.getGroup(ZGID);
		if (grp == null) {
			throw new IAMException(IAMException.IAMErrorCode.G101);
		}
		if (!grp.isActive()) {
			throw new IAMException(IAMException.IAMErrorCode.G131);
		}
		AccountsProto.Account.User.UserEmail uE = AccountsProto.Account.User.UserEmail.newBuilder()
				.setEmailId(groupEmail).build();
		// When no such record exists, one is created with the group id as its id, the group name
		// as names, status 3, type "group", the address and an optional password.
		User user = Util.USERAPI.getUser(ZGID);
		if (user == null) {
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder()
					.setZuid(String.valueOf(ZGID))
					.setDisplayName(grp.getGroupName())
					.setFirstName(grp.getGroupName())
					.setUserStatus(3)
					.setUserType("group")
					.addUserEmail(uE);
			if (grpPwd != null) {
				AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(grpPwd).build();
				uB.setPassword(p);
			}
			RestProtoUtil.POST(Accounts.getUserURI(grp.getZaid()), uB.build());
			return true;
		}
		// An existing record must be a group record (G101), and a supplied password must match it
		// (U110) before the address is added.
		if (!user.isGroup()) {
			throw new IAMException(IAMException.IAMErrorCode.G101);
		}
		if (grpPwd != null && !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), grpPwd)) {
			throw new IAMException(IAMException.IAMErrorCode.U110);
		}
		RestProtoUtil.POST(Accounts.getUserEmailURI(grp.getZaid(), user.getZUID()), uE);
		return true;
	}

	/**
	 * Both addresses must be valid (U104), the new one unused (U106), and the group existing and
	 * active. The old address must be on the group's record, where a PUT on it stores the new
	 * address; otherwise false.
	 */
	public boolean updateGroupEmail(long ZGID, String newGroupEmail, String oldGroupEmail) throws IAMException {
		if (!IAMUtil.isValidEmailId(newGroupEmail) || !IAMUtil.isValidEmailId(oldGroupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if (Util.USERAPI.isEmailExist(newGroupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		Group grp = Util.GROUPAPI.getGroup(ZGID);
		if (grp == null) {
			throw new IAMException(IAMException.IAMErrorCode.G101);
		}
		if (!grp.isActive()) {
			throw new IAMException(IAMException.IAMErrorCode.G131);
		}
		Accounts.UserEmailURI ueuri = Accounts.getUserEmailURI(grp.getZaid(), ZGID, oldGroupEmail);
		AccountsProto.Account.User.UserEmail ue = RestProtoUtil.GET(ueuri);
		if (ue != null) {
			RestProtoUtil.PUT(ueuri, AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(newGroupEmail).build());
			return true;
		}
		return false;
	}

	public boolean deleteGroupEmail(long ZGID, String groupEmail) throws IAMException {
		if (!IAMUtil.isValidEmailId(groupEmail)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		// Deletes the address only when it is one of the group's own emails; otherwise false with
		// no call.
		return isGroupEmail(ZGID, groupEmail) ? Util.USERAPI.deleteEmail(groupEmail) : false;
	}

	/**
	 * Compares addresses ignoring case and skips null entries; no emails give false.
	 */
	private boolean isGroupEmail(long ZGID, String emailAddress) throws IAMException {
		List<UserEmail> groupEmails = Util.GROUPAPI.getGroupEmails(ZGID);
		if (groupEmails != null && !groupEmails.isEmpty()) {
			Iterator<UserEmail> emailItem = groupEmails.iterator();
			UserEmail groupEmail;
			while (emailItem.hasNext()) {
				groupEmail = emailItem.next();
				if ((groupEmail != null) && (emailAddress.equalsIgnoreCase(groupEmail.getEmailId()))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<UserEmail> getGroupEmails(long ZGID) throws IAMException {
		// Reads the emails of the user record keyed by the group id, the record addGroupEmail
		// creates.
		return Util.USERAPI.getUserEmail(ZGID);
	}

	/**
	 * Checks only that the group exists (G101); the password change is left to
	 * CSPersistenceAPIImpl.resetPassword.
	 */
	public boolean resetGroupPassword(long ZGID, String grpPwd) throws IAMException {
		Group g = Util.GROUPAPI.getGroup(ZGID);
		if (g == null) {
			throw new IAMException(IAMException.IAMErrorCode.G101);
		}
		return CSPersistenceAPIImpl.resetPassword(ZGID, grpPwd);
	}

	@Override
	public boolean isGroupExist(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			Accounts.GroupURI guri = Accounts.getGroupURI(zaid, ZGID);
			// True only when the group row can be read in its own account.
			if (RestProtoUtil.GET(guri) == null) {
				return false;
			} else {
				return true;
			}
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public boolean hasSubGroups(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			// True when at least one type-2 member row (a sub-group link) exists. Every failure,
			// IAMExceptions included, is wrapped as Z101, with no API109 mapping.
			Accounts.GroupMemberURI guri = Accounts.getGroupMemberURI(zaid, ZGID)
					.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 2))
					.build();
			return RestProtoUtil.GET(guri) != null;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public boolean isSubGroup(long ZGID) throws IAMException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
			if (zaid == null) {
				return false;
			}
			// True when the parent-group listing for this group is non-null, meaning it is linked
			// under at least one parent.
			return RestProtoUtil.GETS(Accounts.getParentGroupURI(zaid, ZGID)) != null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return false;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public GroupMember getGroupMember(long ZGID, long ZUID) throws IAMException {
		// The group must exist and its account must resolve, otherwise null. The member row read
		// here is passed to the converter as found.
		Group group = Util.GROUPAPI.getGroup(ZGID);
		if (group == null) {
			return null;
		}
		String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
		if (zaid == null) {
			return null;
		}
		AccountsProto.Account.Group.GroupMember member = RestProtoUtil.GET(Accounts.getGroupMemberURI(zaid, ZGID, ZUID));
		String createdBy = null;
		// With lazy loading, the creator id is read fresh from the group row (G104 if missing);
		// otherwise the loaded Group's owner id is used.
		if (Util.isEnabledLazyGroupLoading()) {
			AccountsProto.Account.Group iam3Group = RestProtoUtil.GET(Accounts.getGroupURI(zaid, group.getZGID()));
			if (iam3Group == null) {
				throw new IAMException(IAMException.IAMErrorCode.G104);
			}
			createdBy = iam3Group.getCreatedBy();
		} else {
			createdBy = String.valueOf(group.getGroupOwnerZUID());
		}
		return ProtoToZliteUtil.toGroupMember(createdBy, member);
	}

	public List<GroupMember> getGroupMembers(long ZGID, int start, int limit) throws IAMException {
		// start must be at least 0 and limit between 1 and the iterator threshold. With a
		// threshold of 100, (0, 100) passes while (0, 0) and (0, 101) throw U122.
		if ((start >= 0) && (limit <= IAMUtil.getIteratorThreshold() && limit > 0)) {
			return Util.GROUPAPI.iGetGroupMembers(ZGID, start, limit);
		} else {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
	}

	@Override
	public List<GroupMember> iGetGroupMembers(long ZGID, int start, int limit) throws IAMException {
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			if (zaid == null) {
				return null;
			}
			// The group row must exist before loadGroupMembers runs; an empty page comes back as
			// null.
			AccountsProto.Account.Group g = RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
			if (g == null) {
				return null;
			}
			List<GroupMember> members = RestProtoUtil.loadGroupMembers(zaid, ZGID, start, limit);
			return members != null && !members.isEmpty() ? members : null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public List<GroupMember> getDirectGroupMembers(long ZGID, int start, int limit) throws IAMException {
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			if (zaid == null) {
				return null;
			}
			AccountsProto.Account.Group g = RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
			if (g == null) {
				return null;
			}
			// Only type-1 rows (direct users) are paged, so members reached through sub groups are
			// excluded. Every failure becomes Z101, with no API109 mapping.
			Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, zgid)
					.getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE, 1))
					.build();
			AccountsProto.Account.Group.GroupMember[] gms = RestProtoUtil.getAllMessages(gmuri, start, limit);
			if (gms == null) {
				return null;
			}
			List<GroupMember> members = new ArrayList<GroupMember>(gms.length);
			for (AccountsProto.Account.Group.GroupMember gm : gms) {
				// Each member is converted with the group's creator id.
				members.add(ProtoToZliteUtil.toGroupMember(g.getCreatedBy(), gm));
			}
			return members;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public Iterator<Group> getUserGroupsForSharingIterator(long ZUID) throws IAMException {
		// Always throws; no iterator form is offered.
		throw new UnsupportedOperationException("Iterator is not supported here.");
	}

	@Override
	public Iterator<GroupMember> getGroupMembersIterator(long ZGID) throws IAMException {
		// Always throws; use the paged member methods instead.
		throw new UnsupportedOperationException("Iterator is not supported here.");
	}

	// Entries are either a ZUID or "<zuid>-g-<zgid>" for members of a sub group
	public List<GroupMember> _getGroupMembersWithSubGroups(String zaid, long ZGID, String[] ZGIDsorZUIDs) throws IAMException {
		// Sorts entries by the group they belong to, then loads each group's members in one query.
		// For ZGID 1 and ["5", "7-g-9", "8-g-9"], the map becomes {1: [5], 9: [7, 8]}, giving two
		// queries. Output follows HashMap key order. An entry with an empty side of "-g-" ends the
		// call in Z101.
		try {
			if (zaid == null) {
				return null;
			}
			AccountsProto.Account.Group g = RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
			if (g == null || ZGIDsorZUIDs == null || ZGIDsorZUIDs.length <= 0) {
				return null;
			}
			HashMap<Long, List<Long>> grp_usrID = new HashMap<>();
			List<GroupMember> list = new ArrayList<GroupMember>(ZGIDsorZUIDs.length);
			for (String entry : ZGIDsorZUIDs) {
				long zgid = ZGID;
				String memberZuid = entry;
				if (entry.contains("-g-")) {
					String[] ug_id = entry.split("-g-");
					if (!ug_id[0].isEmpty() && !ug_id[1].isEmpty()) {
						zgid = Long.parseLong(ug_id[1]);
						memberZuid = ug_id[0];
					}
				}
				if (grp_usrID.containsKey(zgid)) {
					grp_usrID.get(zgid).add(Long.valueOf(memberZuid));
				} else {
					grp_usrID.put(zgid, new ArrayList<>(Arrays.asList(Long.valueOf(memberZuid))));
				}
			}
			for (long Zgid : grp_usrID.keySet()) {
				List<Long> zuids = grp_usrID.get(Zgid);
				List<GroupMember> gms = _getGroupMembers(zaid, Zgid, zuids.toArray(new Long[zuids.size()]));
				if (gms != null && !gms.isEmpty()) {
					list.addAll(gms);
				}
			}
			return !list.isEmpty() ? list : null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Loads only the member rows whose id is in ZUIDs, each converted with the group's creator id;
	 * ids not in the group are left out.
	 */
	public List<GroupMember> _getGroupMembers(String zaid, long ZGID, Long[] ZUIDs) throws IAMException {
		try {
			if (zaid == null) {
				return null;
			}
			AccountsProto.Account.Group g = RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
			if (g == null) {
				return null;
			}
			Accounts.GroupMemberURI guri = Accounts.getGroupMemberURI(zaid, ZGID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Criteria.Comparator.IN, ZUIDs)).build();
			AccountsProto.Account.Group.GroupMember[] gms = RestProtoUtil.getAllMessages(guri);
			if (gms == null) {
				return null;
			}
			List<GroupMember> members = new ArrayList<GroupMember>(ZUIDs.length);
			for (AccountsProto.Account.Group.GroupMember gm : gms) {
				members.add(ProtoToZliteUtil.toGroupMember(g.getCreatedBy(), gm));
			}
			return members;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	// BC api's
	@Override
	public long bcAddGroup(long ZOID, String name, String displayName, String description, long ownerZUID, int type, Long[] moderatorZUIDs, Long[] memberZUIDs, String groupEmail, String groupPassword) throws IAMException {
		// Goes through the email-taking overload, so the address is validated first and attached
		// only after creation succeeds.
		return addGroup(ZOID, name, displayName, description, ownerZUID, type, moderatorZUIDs, memberZUIDs, groupEmail, groupPassword);
	}

	@Override
	public long bcAddGroup(String name, String description, long ownerZUID, int type) throws IAMException {
		// Creates a personal group through the org-id -1 path.
		return addGroup(name, description, ownerZUID, type);
	}

	@Override
	public boolean bcChangeGroupType(long ZGID, int type) throws IAMException {
		// Same checks and write as changeGroupType.
		return changeGroupType(ZGID, type);
	}

	// Nested Groups
	@Override
	public List<Group> getDirectParentGroups(long ZGID) throws IAMException {
		// Reads the parent-group links. More than 5 raises G122 before any parent is loaded. Each
		// parent is read from its own account, missing parents are skipped, and an empty result
		// gives null.
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			if (zaid == null) {
				return null;
			}
			Accounts.ParentGroupURI pguri = Accounts.getParentGroupURI(zaid, zgid);
			AccountsProto.Account.Group.ParentGroup[] parentGrps = RestProtoUtil.GETS(pguri);
			if (parentGrps == null) {
				return null;
			}
			List<Group> l = new ArrayList<Group>();
			if (parentGrps.length > 5) {
				throw new IAMException(IAMException.IAMErrorCode.G122);
			}
			for (AccountsProto.Account.Group.ParentGroup pGrp : parentGrps) {
				String ZAID = RestProtoUtil.getZAIDFromZGID(pGrp.getParentZgid());
				if (ZAID != null) {
					AccountsProto.Account.Group g = RestProtoUtil.GET(Accounts.getGroupURI(ZAID, pGrp.getParentZgid()));
					if (g != null) {
						l.add(ProtoToZliteUtil.toGroup(g));
					}
				}
			}
			return !l.isEmpty() ? l : null;
		} catch (IAMException ex) {
			if (IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
				return null;
			}
			throw ex;
		} catch (Exception ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Mirror of getAllSubGroups going upward: direct parents, then each parent's ancestors when it
	 * is itself a sub group. Ids are de-duplicated in first-seen order, over 100 raises G124, and
	 * non-IAM failures give null.
	 */
	@Override
	public List<Group> getAllParentGroups(long ZGID) throws IAMException {
		try {
			String zgid = String.valueOf(ZGID);
			String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
			if (zaid == null) {
				return null;
			}
			List<Group> d_parents = Util.GROUPAPI.getDirectParentGroups(ZGID);
			LinkedHashMap<String, Group> parentMap = new LinkedHashMap<String, Group>();
			for (Group grp : d_parents) {
				List<Group> parentGrps = new ArrayList<>();
				if (!parentMap.containsKey(String.valueOf(grp.getZGID())) || parentMap.isEmpty()) {
					parentMap.put(String.valueOf(grp.getZGID()), grp);
					if (this.isSubGroup(grp.getZGID())) {
						parentGrps = Util.GROUPAPI.getAllParentGroups(grp.getZGID());
					}
					if (parentGrps != null && !parentGrps.isEmpty()) {
						for (Group g : parentGrps) {
							parentMap.put(String.valueOf(g.getZGID()), g);
						}
					}
				}
				if (parentMap.size() > 100) {
					throw new IAMException(IAMException.IAMErrorCode.G124);
				}
			}
			return !parentMap.isEmpty() ? new ArrayList<>(parentMap.values()) : null;
		} catch (IAMException ex) {
			throw ex;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * POSTs a new name/value property when the group exists; a missing group gives false.
	 */
	public boolean addGroupProperty(long ZGID, String propertyName, String propertyValue) throws IAMException {

		String zgid = String.valueOf(ZGID);
		String zaid = RestProtoUtil.getZAIDFromZGID(zgid);

		Group g = Util.GROUPAPI.getGroup(ZGID);
		if (g != null) {
			Accounts.GroupPropertiesURI gpuri = Accounts.getGroupPropertiesURI(zaid, zgid);
			AccountsProto.Account.Group.GroupProperties gp = AccountsProto.Account.Group.GroupProperties.newBuilder().setPropName(propertyName).setPropValue(propertyValue).build();
			RestProtoUtil.POST(gpuri, gp);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the stored value, or null when the group or the property is missing.
	 */
	@Override
	public String getGroupProperty(long ZGID, String propName) throws IAMException {

		String zgid = String.valueOf(ZGID);
		String zaid = RestProtoUtil.getZAIDFromZGID(zgid);

		Group g = Util.GROUPAPI.getGroup(ZGID);
		if (g != null) {
			AccountsProto.Account.Group.GroupProperties grpProp = RestProtoUtil.GET(Accounts.getGroupPropertiesURI(zaid, zgid, propName));
			if (grpProp != null) {
				return grpProp.getPropValue();
			}
		}

		return null;
	}

	/**
	 * Writes the property through POSTonPUT under its name when the group exists; a missing group
	 * gives false.
	 */
	public boolean updateGroupProperty(long ZGID, String propName, String propValue) throws IAMException {

		String zgid = String.valueOf(ZGID);
		String zaid = RestProtoUtil.getZAIDFromZGID(zgid);

		Group g = Util.GROUPAPI.getGroup(ZGID);
		if (g != null) {
			Accounts.GroupPropertiesURI gpuri = Accounts.getGroupPropertiesURI(zaid, zgid, propName);
			AccountsProto.Account.Group.GroupProperties gp = AccountsProto.Account.Group.GroupProperties.newBuilder().setPropName(propName).setPropValue(propValue).build();
			RestProtoUtil.POSTonPUT(gpuri, gp);
			return true;
		} else {
			return false;
		}
	}

	public boolean updateGroupMemberRoleByAdmin(String zgid, String zuid, int role) throws IAMException {
		// String ids are parsed with IAMUtil.getLong; updateGroupMemberRole takes the user id
		// first and the group id second.
		return Util.GROUPAPI.updateGroupMemberRole(IAMUtil.getLong(zuid), IAMUtil.getLong(zgid), role);
	}

	public boolean deleteGroupByAdmin(String zgid) throws IAMException {
		return Util.GROUPAPI.deleteGroup(IAMUtil.getLong(zgid));
	}

	/**
	 * Only a group email may be removed here. A confirmed address for which
	 * CSPersistenceAPIImpl.isEmailHostedInMail is true is refused with DHE101. Otherwise it is
	 * deleted under the current user's account, so a current user must be present.
	 */
	public boolean deleteGroupEmailByAdmin(String zgid, String emailAddress) throws IAMException {
		UserEmail ue = Util.USERAPI.getEmail(emailAddress);
		if (ue != null && ue.isGroupEmail()) {
			if (ue.isConfirmed() && CSPersistenceAPIImpl.isEmailHostedInMail(emailAddress)) {
				throw new IAMException(IAMException.IAMErrorCode.DHE101);
			} else {
				Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(IAMUtil.getCurrentUser().getZaid(), zgid, emailAddress);
				return RestProtoUtil.DELETE(emailuri);

			}

		} else {
			return false;
		}
	}

	public boolean deleteMemberFromGroupByAdmin(String zgid, String zuid) throws IAMException {
		return Util.GROUPAPI.deleteMemberFromGroup(IAMUtil.getLong(zuid), IAMUtil.getLong(zgid));
	}

	/**
	 * Sends a PUT under the current user's account with only the non-null fields. It makes no
	 * existence or active check, and true comes back unless the PUT throws.
	 */
	public boolean updateGroupByAdmin(String zgid, String grpName, String grpdesc) throws IAMException {
		AccountsProto.Account.Group.Builder groupBuilder = AccountsProto.Account.Group.newBuilder();
		if (grpName != null) {
			groupBuilder.setGroupName(grpName);
		}
		if (grpdesc != null) {
			groupBuilder.setGroupDescription(grpdesc);
		}
		RestProtoUtil.PUT(Accounts.getGroupURI(IAMUtil.getCurrentUser().getZaid(), zgid), groupBuilder.build());
		return true;
	}
}
