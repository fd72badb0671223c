/*
 * Declares group operations: creating groups through many addGroup overloads, managing members,
 * moderators, invitations and roles, and reading parent and sub-groups. Every method throws
 * IAMException. Results come back as new group ids (long), success flags (boolean), lists,
 * iterators or strings.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.UserEmail;
import java.util.Iterator;
import java.util.List;

/**
 * Internal API on groups, their members, invitations and sub-groups (held in Util.GROUPAPI).
 */
public interface GroupInternalAPI {

	/**
	 * The addGroup overloads all return a long and differ in what they accept. The options are
	 * owner, org id, display name, topic, view and share settings, moderator and member ids as
	 * Long or String arrays, and a group email with its password.
	 */
	long addGroup(Group group) throws IAMException;
	long addGroup(String groupName, String description, long ownerZUID, int type) throws IAMException;
	long addGroup(long ZOID, String groupName, String description, long ownerZUID, Long[] moderators, Long[] members) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID) throws IAMException;
	/**
	 * These take viewMembers as text, where other overloads take it as an int.
	 */
	long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, Long[] moderatorZUIDs, Long[] memberZUIDs) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String description, long ownerZUID, int type, Long[] moderators, Long[] members, String groupEmail, String groupPassword) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, String[] moderatorZUIDs, String[] memberZUIDs) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, String[] moderatorZUIDs, String[] memberZUIDs) throws IAMException;
	long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, Long[] moderatorZUIDs, Long[] memberZUIDs, String groupEmail, String groupPassword) throws IAMException;
	/**
	 * Takes the moderated and member groups as String arrays, so the ids are passed as text.
	 */
	void addGroupsToUser(String[] moderatedGroups, String[] memberGroups, long ZUID) throws IAMException;
	boolean addMemberInGroup(long ZGID, long ZUID, boolean isOwner, boolean isModerator, boolean isConfirmed) throws IAMException;
	/**
	 * Member emails come as one String rather than an array, and a String is returned; the other
	 * overload with emailIds does the same.
	 */
	String addMembersInGroup(long ZGID, String emailIds) throws IAMException;
	/**
	 * These two overloads accept moderator and member ids as Long or String arrays and return
	 * nothing.
	 */
	void addMembersInGroup(Long[] moderatedGroupsZUIDs, Long[] memberGroupsZUIDs, long ZGID) throws IAMException;
	void addMembersInGroup(String[] moderatedGroupsZUIDs, String[] memberGroupsZUIDs, long ZGID) throws IAMException;
	String addMembersInGroup(long ZGID, long ZUID, String emailIds) throws IAMException;
	/**
	 * bcAddGroup and bcChangeGroupType take the same argument shapes as the matching addGroup
	 * overloads and changeGroupType.
	 */
	long bcAddGroup(String name, String description, long ownerZUID, int type) throws IAMException;
	long bcAddGroup(long ZOID, String name, String displayName, String description, long ownerZUID, int type, Long[] moderatorZUIDs, Long[] memberZUIDs, String groupEmail, String groupPassword) throws IAMException;
	boolean bcChangeGroupType(long ZGID, int type) throws IAMException;
	boolean changeGroupType(long ZGID, int groupType) throws IAMException;
	/**
	 * changeUserLevel and updateGroupMemberRole both take a user id, a group id and an int, in
	 * that order; they differ only in what the int is named.
	 */
	boolean changeUserLevel(long ZUID, long ZGID, int level) throws IAMException;
	boolean confirmGroupMembership(long ZGID, long ZUID) throws IAMException;
	boolean deleteGroup(long ZGID) throws IAMException;
	boolean deleteInvitation(long zgid, String invitedEmailId) throws IAMException;
	boolean deleteMemberFromGroup(long ZUID, long ZGID) throws IAMException;
	List<Group> getAllParentGroups(long ZGID) throws IAMException;
	List<Group> getAllSubGroups(long ZGID) throws IAMException;
	/**
	 * Paged by start and limit, whereas getGroupMembers and getGroupMembersIterator take only the
	 * group id.
	 */
	List<GroupMember> getDirectGroupMembers(long ZGID, int start, int limit) throws IAMException;
	List<Group> getDirectParentGroups(long ZGID) throws IAMException;
	Group getGroup(long ZGID) throws IAMException;
	List<UserEmail> getGroupEmails(long ZGID) throws IAMException;
	/**
	 * Reports invitation status as an int code; updateGroupInvitationStatus writes such a code
	 * back by group id and email.
	 */
	int getGroupInvitationStatus(long ZGID, String invitedEmailId) throws IAMException;
	GroupMember getGroupMember(long ZGID, long ZUID) throws IAMException;
	List<GroupMember> getGroupMembers(long ZGID) throws IAMException;
	Iterator<GroupMember> getGroupMembersIterator(long ZGID) throws IAMException;
	String getGroupProperty(long ZGID, String propName) throws IAMException;
	List<Group> getGroups(Long[] ZGIDs) throws IAMException;
	List<GroupMember> getInvitedMembers(long ZGID) throws IAMException;
	List<Group> getSubGroups(long ZGID) throws IAMException;
	List<Group> getUserGroupsForShareListing(long ZUID) throws IAMException;
	List<Group> getUserGroupsForSharing(long ZUID) throws IAMException;
	Iterator<Group> getUserGroupsForSharingIterator(long ZUID) throws IAMException;
	boolean hasSubGroups(long ZGID) throws IAMException;
	/**
	 * Takes the same start and limit paging as getDirectGroupMembers.
	 */
	List<GroupMember> iGetGroupMembers(long ZGID, int start, int limit) throws IAMException;
	/**
	 * Returns nothing. Besides the group and the inviting owner, it takes the emails, whether to
	 * send mail, a redirect URL, a message, a language code and an IP address.
	 */
	void inviteUsersToGroup(long ZGID, long ownerZUID, String[] emailIDs, boolean sendEmail, String redirectURL, String message, String languageCode, String ipAddress) throws IAMException;
	boolean isGroupExist(long ZGID) throws IAMException;
	boolean isGroupLogoExists(long ZGID) throws IAMException;
	boolean isGroupMember(long ZGID, long ZUID) throws IAMException;
	boolean isSubGroup(long ZGID) throws IAMException;
	boolean rejectGroupMembership(long ZGID, long ZUID) throws IAMException;
	boolean updateGroup(long ZGID, String newName, String description) throws IAMException;
	boolean updateGroupInvitationStatus(long ZGID, String emailID, int newStatus) throws IAMException;
	boolean updateGroupMemberRole(long ZUID, long ZGID, int role) throws IAMException;
	boolean updateGroupName(long ZGID, String newName) throws IAMException;
}
