/*
 * Describes a group by its ids, name, type, state and owner, and can test its membership against
 * an org. The org test reads the member list through Util.GROUPAPI and each member's org through
 * Util.USERAPI, so it costs one user lookup per member.
 */
package com.adventnet.iam;

import com.adventnet.iam.internal.Util;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A group. An org group has the ZOID of its org; a personal group has ZOID -1.
 */
public class Group {

	private static final Logger LOGGER = Logger.getLogger(Group.class.getName());

	/**
	 * Both ids start at -1, so a group whose ZOID was never set counts as personal in isOrgGroup.
	 */
	private long zgid = -1;
	private long zoid = -1;
	private String zaid;
	private String groupName;
	private String description;
	private int type;
	private boolean active;
	private long groupOwnerZUID = -1;
	private GroupMember owner;

	public long getZGID() { return zgid; }
	public void setZGID(long zgid) { this.zgid = zgid; }
	public long getZOID() { return zoid; }
	public void setZOID(long zoid) { this.zoid = zoid; }
	public String getZaid() { return zaid; }
	public void setZaid(String zaid) { this.zaid = zaid; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public long getGroupOwnerZUID() { return groupOwnerZUID; }
	public void setGroupOwnerZUID(long groupOwnerZUID) { this.groupOwnerZUID = groupOwnerZUID; }
	public GroupMember getOwner() { return owner; }
	public void setOwner(GroupMember owner) { this.owner = owner; }

	public boolean isOrgGroup() {
		return zoid != -1;
	}

	/** Whether every member of the group belongs to the org zoid; false when the members cannot be read. */
	public boolean isAllMembersFromOrg(long zoid) {
		try {
			// A null member list, like an empty one, skips the loop and yields true.
			List<GroupMember> members = Util.GROUPAPI.getGroupMembers(zgid);
			if (members != null) {
				for (GroupMember member : members) {
					// Returns at the first member whose org differs. For example, members in orgs
					// 5, 5 and 7 checked against 5 stop at the third member.
					if (Util.USERAPI.getZOID(member.getZUID()) != zoid) {
						return false;
					}
				}
			}
			return true;
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Cannot read the members of group " + zgid, e);
			return false;
		}
	}
}
