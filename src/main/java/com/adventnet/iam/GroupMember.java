/*
 * Links a user id to a group with a moderator flag. The id stays -1 until it is set.
 */
package com.adventnet.iam;

/**
 * A member of a group.
 */
public class GroupMember {

	private long zuid = -1;
	private boolean moderator;

	public long getZUID() { return zuid; }
	public void setZUID(long zuid) { this.zuid = zuid; }
	public boolean isModerator() { return moderator; }
	public void setModerator(boolean moderator) { this.moderator = moderator; }
}
