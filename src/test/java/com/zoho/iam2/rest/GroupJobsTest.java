/*
 * Exercises each group job through the API object that Util.GROUPAPI holds, and then checks most
 * results against the stored protobuf records rather than the API's own getters. Each test builds
 * its orgs, users and groups with the fixture helpers. It changes the signed-in user and org
 * policy where a rule depends on them. The store readers stored, row and invitation return null
 * for a missing record, which is how deletions and skipped members are shown. Returned lists are
 * folded into sorted id sets by zuids, so that comparisons ignore order and duplicates.
 */
package com.zoho.iam2.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;

/** Group jobs G1-G13 through Util.GROUPAPI as the startup joins it, each on data it makes itself. */
class GroupJobsTest extends JobsFixture {

    /**
     * Passed as the first argument of every group, member and invitation URI these helpers build.
     * The tests that count or read user records pass o.zaid() there instead.
     */
    static final String ANY = "_@DOUBLE_SLASH@";
    /**
     * These are the integer type codes that both addGroup and the stored getGroupType() use. g1
     * and g2 compare stored records with DEPT directly.
     */
    static final int IAM = AccountsConstants.GroupType.IAM.getType(), DEPT = AccountsConstants.GroupType.DEPARTMENT.getType();

    // ---- data

    static GroupAPIRestProtoImpl api() {
        // The cast exposes GroupAPIRestProtoImpl's own overloads, such as the seven-argument
        // addGroup and addGroupEmail. It throws ClassCastException if Util.GROUPAPI holds any
        // other implementation.
        return (GroupAPIRestProtoImpl) Util.GROUPAPI;
    }

    static long orgGroup(Org o, Long... members) throws IAMException {
        // Makes an org group with a unique name and owner -1L, adding the given zuids as members.
        // With no members, the varargs arrive as an empty array. When an admin is signed in, g4
        // shows that the admin becomes the owner.
        return api().addGroup(o.zoid(), uniq("Team"), "d", -1L, IAM, null, members);
    }

    static long personalGroup(long owner) throws IAMException {
        // Uses the org-less four-argument addGroup. g1 shows that such a group is stored under
        // PERSONAL_GROUP_SPACE, and that the owner's row is a moderator.
        return Util.GROUPAPI.addGroup(uniq("Friends"), "d", owner, IAM);
    }

    /**
     * Boxes each zuid and keeps the order, so ids(a, b, 1L) yields {a, b, 1L}. g4 and g5 rely on
     * that trailing 1L being an id that names nothing.
     */
    static Long[] ids(long... zuids) {
        Long[] a = new Long[zuids.length];
        for (int i = 0; i < zuids.length; i++) {
            a[i] = zuids[i];
        }
        return a;
    }

    /**
     * Writes each zuid in decimal, so 42 becomes "42". This suits the overloads that take members
     * as string arrays.
     */
    static String[] strs(long... zuids) {
        String[] a = new String[zuids.length];
        for (int i = 0; i < zuids.length; i++) {
            a[i] = String.valueOf(zuids[i]);
        }
        return a;
    }

    // ---- the store

    static AccountsProto.Account.Group stored(long zgid) throws Exception {
        return Accounts.getGroupURI(ANY, String.valueOf(zgid)).GET();
    }

    static AccountsProto.Account.Group.GroupMember row(long zgid, long zuid) throws Exception {
        return Accounts.getGroupMemberURI(ANY, zgid, zuid).GET();
    }

    static AccountsProto.Account.Group.GroupInvitation invitation(long zgid, String email) throws Exception {
        return Accounts.getGroupInvitationURI(ANY, zgid, email).GET();
    }

    /**
     * Accepts lists of GroupMember, Group or UserEmail, taking the ZGID for a Group and the ZUID
     * otherwise. Any other element type throws ClassCastException. A null list gives an empty set,
     * so a set comparison fails cleanly instead of throwing NullPointerException.
     */
    static Set<Long> zuids(List<? extends Object> list) {
        Set<Long> s = new TreeSet<>();
        for (Object o : list == null ? List.of() : list) {
            s.add(o instanceof GroupMember m ? m.getZUID() : o instanceof Group g ? g.getZGID() : ((UserEmail) o).getZUID());
        }
        return s;
    }

    static Set<Long> set(long... v) {
        Set<Long> s = new TreeSet<>();
        for (long x : v) {
            s.add(x);
        }
        return s;
    }

    /**
     * Returns the full text of each file in the mail.outbox.dir directory that has an exact "To:
     * <address>" header line. A missing directory gives an empty list. If the property is unset,
     * Paths.get receives null and throws.
     */
    static List<String> mailsTo(String to) throws Exception {
        Path dir = Paths.get(System.getProperty("mail.outbox.dir"));
        List<String> out = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                // The stream's iterator is used as an Iterable so that a plain for-each loop can
                // call Files.readString, whose checked IOException a forEach lambda could not
                // throw. The try-with-resources closes the directory handle.
                for (Path p : (Iterable<Path>) files::iterator) {
                    String text = Files.readString(p);
                    if (text.contains("\nTo: " + to + "\n")) {
                        out.add(text);
                    }
                }
            }
        }
        return out;
    }

    // ---- one test a job

    @Test
    void g1CreateGroups() throws Exception {
        Org o = org();
        long m1 = member(o), m2 = member(o), p = personal();
        as(o.admin());
        // The first array gives moderators and the second plain members, as the rows for m1 (1)
        // and m2 (0) show.
        long team = Util.GROUPAPI.addGroup(o.zoid(), uniq("Team"), null, null, "d", "0", true, true, strs(m1), strs(m2));
        // Clears the signed-in admin, so that the department group records m1 as its creator
        // rather than the admin.
        IAMUtil.setCurrentUser(null);
        long dept = api().addGroup(o.zoid(), uniq("Dept"), "d", m1, DEPT, null, null);
        long friends = personalGroup(p);
        String mail = uniq("grp") + "@" + o.domain();
        // The returned zgid is also the zuid of a user account for the group mail, which the
        // getUser(mail) assertion checks.
        long mailed = Util.GROUPAPI.addGroup(o.zoid(), uniq("Mail"), null, "d", -1L, IAM, null, ids(m2), mail, PWD);

        AccountsProto.Account.Group g = stored(team);
        assertEquals(o.zaid(), g.getZaid());
        assertEquals(String.valueOf(o.admin()), g.getCreatedBy());
        assertEquals(1, row(team, m1).getIsModerator());
        assertEquals(0, row(team, m2).getIsModerator());
        assertEquals(DEPT, stored(dept).getGroupType());
        assertEquals(String.valueOf(m1), stored(dept).getCreatedBy());
        assertEquals(1, row(dept, m1).getIsModerator());
        assertEquals(AccountsConstants.PERSONAL_GROUP_SPACE, stored(friends).getZaid());
        assertEquals(1, row(friends, p).getIsModerator());
        assertEquals(mailed, Util.USERAPI.getUser(mail).getZUID());
        assertNotNull(row(mailed, m2));
    }

    @Test
    void g2ChangeGroups() throws Exception {
        Org o = org();
        long a = orgGroup(o), b = orgGroup(o);
        String name = uniq("Renamed");
        assertTrue(Util.GROUPAPI.updateGroupName(a, name));
        assertTrue(Util.GROUPAPI.updateGroup(b, name + "b", "new desc"));
        assertTrue(api().updateGroupDescription(a, "about a"));
        assertTrue(Util.GROUPAPI.changeGroupType(a, DEPT));
        as(o.admin());
        assertTrue(api().updateGroupByAdmin(String.valueOf(b), null, "by admin"));
        assertEquals(name, stored(a).getGroupName());
        assertEquals("about a", stored(a).getGroupDescription());
        assertEquals(DEPT, stored(a).getGroupType());
        assertEquals(name + "b", stored(b).getGroupName());
        // Names clash regardless of case: the upper-cased form of a's name is refused for b with
        // G103.
        fails(IAMException.IAMErrorCode.G103, () -> Util.GROUPAPI.updateGroupName(b, name.toUpperCase()));
        assertEquals("by admin", stored(b).getGroupDescription());
        assertTrue(api().activateGroup(a, false));
        assertEquals(0, stored(a).getIsActive());
        // A deactivated group refuses renaming and type changes with G131 until activateGroup(a,
        // true) is called.
        fails(IAMException.IAMErrorCode.G131, () -> Util.GROUPAPI.updateGroupName(a, "x"));
        fails(IAMException.IAMErrorCode.G131, () -> Util.GROUPAPI.changeGroupType(a, IAM));
        fails(IAMException.IAMErrorCode.G102, () -> Util.GROUPAPI.updateGroupName(b, ""));
        assertTrue(api().activateGroup(a, true));
        assertEquals(1, stored(a).getIsActive());
    }

    @Test
    void g3DeleteGroups() throws Exception {
        Org o = org();
        long m = member(o);
        long a = orgGroup(o, m), b = orgGroup(o), c = orgGroup(o);
        String mail = uniq("del") + "@" + o.domain();
        assertTrue(api().addGroupEmail(a, mail, PWD));
        // Links a both as a parent of b and as a child of c, so that the delete must clear both
        // directions, as isSubGroup(b) and hasSubGroups(c) show.
        assertTrue(api().linkSubGroupToGroup(a, b));
        assertTrue(api().linkSubGroupToGroup(c, a));
        assertTrue(Util.GROUPAPI.deleteGroup(a));
        assertNull(stored(a));
        assertNull(row(a, m));
        assertFalse(Util.GROUPAPI.isSubGroup(b));
        assertFalse(Util.GROUPAPI.hasSubGroups(c));
        // The group's user record survives the delete with status 4, while its mail address no
        // longer resolves to a user.
        assertEquals(4, Accounts.getUserURI(o.zaid(), a).GET().getUserStatus());
        assertNull(Util.USERAPI.getUser(mail));
        as(o.admin());
        assertTrue(api().deleteGroupByAdmin(String.valueOf(b)));
        assertFalse(Util.GROUPAPI.isGroupExist(b));
        // Deleting a group that no longer exists returns false rather than throwing.
        assertFalse(Util.GROUPAPI.deleteGroup(b));
    }

    @Test
    void g4ReadGroups() throws Exception {
        Org o = org();
        long m = member(o);
        long dept = api().addGroup(o.zoid(), uniq("Dept"), "dd", m, DEPT, null, null);
        long a = orgGroup(o);
        // Gives b a later creation time than a, so that getLastAddedGroupName has a single newest
        // group, b, to return.
        Thread.sleep(2);
        long b = orgGroup(o);
        Group g = Util.GROUPAPI.getGroup(dept);
        assertEquals(o.zoid(), g.getZOID());
        assertEquals("dd", g.getDescription());
        assertEquals(DEPT, g.getType());
        assertTrue(g.isActive() && g.isOrgGroup());
        assertEquals(m, g.getOwner().getZUID());
        // The unknown id 1L is dropped from the result rather than failing the lookup.
        assertEquals(set(a, b), zuids(Util.GROUPAPI.getGroups(ids(a, b, 1L))));
        assertTrue(Util.GROUPAPI.isGroupExist(a));
        assertFalse(Util.GROUPAPI.isGroupExist(1L));
        assertNull(Util.GROUPAPI.getGroup(1L));
        assertEquals(stored(b).getGroupName(), api().getLastAddedGroupName(o.zoid()));
        assertEquals(m, api().getGroupOwner(dept));
        // A group that does not exist reports owner -1L instead of throwing.
        assertEquals(-1L, api().getGroupOwner(1L));
        fails(IAMException.IAMErrorCode.O101, () -> api().getLastAddedGroupName(-1));
        as(o.admin()); // made by a signed-in admin: the admin owns it, and a member of the org may join it
        long own = orgGroup(o);
        assertEquals(o.admin(), api().getGroupOwner(own));
        api().inviteUsersToGroup(own, o.admin(), new String[] {email(m)});
        assertTrue(Util.GROUPAPI.confirmGroupMembership(own, m));
    }

    @Test
    void g5AddMembers() throws Exception {
        Org o = org();
        long m1 = member(o), m2 = member(o), m3 = member(o), p = personal(), q = personal();
        long a = orgGroup(o), b = orgGroup(o);
        // The second flag makes the member a moderator, as the later check on row(a, m1) shows.
        // Adding the same member again returns false.
        assertTrue(Util.GROUPAPI.addMemberInGroup(a, m1, false, true, false));
        assertFalse(Util.GROUPAPI.addMemberInGroup(a, m1, false, false, true));
        // The first array lists groups joined as moderator and the second groups joined as plain
        // member.
        Util.GROUPAPI.addGroupsToUser(strs(a), strs(b), m2);
        assertEquals(1, row(a, m1).getIsModerator());
        assertEquals(1, row(a, m2).getIsModerator());
        assertEquals(0, row(b, m2).getIsModerator());
        // The return value lists only the newly added addresses, each followed by a comma. m2 is
        // already in b from the line above, so only m3 appears.
        assertEquals(email(m3) + ",", Util.GROUPAPI.addMembersInGroup(b, email(m3) + "," + email(m2)));
        assertNotNull(row(b, m3));
        // through an app account of the org, by its admin
        long m4 = member(o);
        AccountsProto.Account.AppAccount aa = AccountsProto.Account.AppAccount.newBuilder().setAppName("AaaServer").setAccountStatus(1).build();
        // POST returns the new app account's id as the resource instance string, which the later
        // calls use as zaaid.
        long zaaid = Long.parseLong(Accounts.getAppAccountURI(o.zaid(), null).POST(aa).getResourceInstance());
        as(o.admin());
        assertTrue(api().addMembersInGroup(zaaid, a, ids(m3), 1));
        assertTrue(api().addMembersInGroup(zaaid, b, ids(1L, m1), 0), "an unknown user is skipped");
        assertNotNull(row(b, m1));
        assertTrue(api().addUserToGroups(zaaid, m4, ids(a, b), 0));
        assertEquals(1, row(a, m3).getIsModerator());
        assertEquals(0, row(b, m4).getIsModerator());
        assertNotNull(row(a, m4));
        // a personal IAM group invites instead of adding
        long f = personalGroup(p);
        // For a personal group, the call returns true but leaves an invitation instead of a member
        // row. The pending invitation has status 0.
        assertTrue(Util.GROUPAPI.addMemberInGroup(f, q, false, false, false));
        Util.GROUPAPI.addMembersInGroup(null, strs(m1), f);
        assertNull(row(f, q));
        assertEquals(String.valueOf(q), invitation(f, email(q)).getInviteZuid());
        assertEquals(0, invitation(f, email(m1)).getInviteStatus());
    }

    @Test
    void g6RemoveMembersAndRoles() throws Exception {
        Org o = org();
        long m1 = member(o), m2 = member(o), m3 = member(o), m4 = member(o);
        long a = orgGroup(o, m1, m2, m3, m4);
        // Arguments are the zuid first and then the zgid. changeUserLevel below uses the same
        // order.
        assertTrue(Util.GROUPAPI.updateGroupMemberRole(m1, a, 1));
        assertEquals(1, row(a, m1).getIsModerator());
        assertTrue(Util.GROUPAPI.changeUserLevel(m1, a, 0));
        assertTrue(api().updateGroupMemberRoleByAdmin(String.valueOf(a), String.valueOf(m2), 1));
        assertEquals(0, row(a, m1).getIsModerator());
        assertEquals(1, row(a, m2).getIsModerator());
        assertTrue(Util.GROUPAPI.deleteMemberFromGroup(m1, a));
        // Removing a member who is already gone returns false.
        assertFalse(Util.GROUPAPI.deleteMemberFromGroup(m1, a));
        assertTrue(api().deleteMembersFromGroup(a, ids(m2, m3)));
        assertTrue(api().deleteMemberFromGroupByAdmin(String.valueOf(a), String.valueOf(m4)));
        // All four members have been removed by the three different calls, so the member count is
        // zero.
        assertEquals(0, Accounts.getGroupMemberURI(o.zaid(), a).COUNT());
        assertFalse(Util.GROUPAPI.updateGroupMemberRole(m1, 1L, 1));
        // an open invitation goes with the membership
        long p = personal(), q = personal();
        long f = personalGroup(p);
        Util.GROUPAPI.addMembersInGroup(null, strs(q), f);
        // Deleting the invited user also drops the open invitation.
        assertTrue(Util.GROUPAPI.deleteMemberFromGroup(q, f));
        assertNull(invitation(f, email(q)));
    }

    @Test
    void g7Invitations() throws Exception {
        long p = personal(), u1 = personal(), u2 = personal(), u3 = personal();
        long f = personalGroup(p);
        String unknown = uniq("nobody") + "@mail.example.net";
        // The upper-cased address still resolves to u2. The address with no account gets an
        // invitation without a zuid, and a mail that carries the message text.
        Util.GROUPAPI.inviteUsersToGroup(f, p, new String[] {email(u1), email(u2).toUpperCase(), unknown}, true, "https://app.example.net", "join us", "en", null);
        assertEquals(String.valueOf(u1), invitation(f, email(u1)).getInviteZuid());
        assertFalse(invitation(f, unknown).hasInviteZuid());
        assertEquals(1, mailsTo(unknown).size());
        assertTrue(mailsTo(unknown).get(0).contains("join us"));
        assertEquals(set(u1, u2), zuids(Util.GROUPAPI.getInvitedMembers(f)));
        // getInvitedMembers returns only invitees with accounts (2 here), while the address list
        // also counts the unknown address (3).
        assertEquals(3, api().getInvitedMemberEmailIDs(f).size());
        assertTrue(Util.GROUPAPI.confirmGroupMembership(f, u1));
        assertEquals(0, row(f, u1).getIsModerator());
        // Status codes seen in these tests: 0 pending, 1 accepted, 2 rejected, and -1 when no
        // invitation exists. The status lookup ignores case.
        assertEquals(1, Util.GROUPAPI.getGroupInvitationStatus(f, email(u1)));
        assertTrue(Util.GROUPAPI.rejectGroupMembership(f, u2));
        assertEquals(2, Util.GROUPAPI.getGroupInvitationStatus(f, email(u2).toUpperCase()));
        assertNull(row(f, u2));
        api().inviteUsersToGroup(f, p, new String[] {email(u3)});
        assertTrue(Util.GROUPAPI.updateGroupInvitationStatus(f, email(u3), 1));
        assertEquals(0, row(f, u3).getIsModerator());
        // Once u1, u2 and u3 have answered, only the still-pending address is listed.
        assertEquals(List.of(unknown), api().getInvitedMemberEmailIDs(f));
        assertTrue(Util.GROUPAPI.deleteInvitation(f, unknown));
        assertEquals(-1, Util.GROUPAPI.getGroupInvitationStatus(f, unknown));
        // an address invited before it had an account is confirmed by the account made for it
        String later = mail();
        api().inviteUsersToGroup(f, p, new String[] {later});
        // addUser returns a string whose second colon-separated field is the new zuid.
        long u4 = Long.parseLong(Util.USERAPI.addUser(later, null, PWD, "La Ter", null, null, null, null, null, null, null).split(":")[1]);
        assertTrue(Util.GROUPAPI.confirmGroupMembership(f, u4));
        assertNotNull(row(f, u4));
    }

    @Test
    void g8ListMembers() throws Exception {
        Org o = org();
        long m1 = member(o), m2 = member(o), m3 = member(o);
        long a = orgGroup(o, m2), b = orgGroup(o, m3);
        Util.GROUPAPI.addMemberInGroup(a, m1, false, true, true);
        // Nesting b under a makes m3 count as a member of a through b, but not as a direct member.
        api().linkSubGroupToGroup(a, b);
        assertEquals(set(m1, m2, m3), zuids(Util.GROUPAPI.getGroupMembers(a)));
        // The first number is where the page starts: from 3 members, (0, 2) gives 2 and (2, 5)
        // gives the last 1.
        assertEquals(2, api().getGroupMembers(a, 0, 2).size());
        assertEquals(1, api().getGroupMembers(a, 2, 5).size());
        assertEquals(set(m1, m2), zuids(Util.GROUPAPI.getDirectGroupMembers(a, 0, 10)));
        assertTrue(Util.GROUPAPI.getGroupMember(a, m1).isModerator());
        assertFalse(Util.GROUPAPI.getGroupMember(a, m2).isModerator());
        assertTrue(Util.GROUPAPI.isGroupMember(a, m2));
        assertFalse(Util.GROUPAPI.isGroupMember(a, m3));
        assertEquals(3L, api().getGroupMemberCount(a));
        assertEquals(1L, api().getGroupMemberCount(b));
        // Only direct members among the given ids come back, so m3, who belongs only through b, is
        // left out.
        assertEquals(set(m1), zuids(api()._getGroupMembers(o.zaid(), a, ids(m1, m3))));
        // An entry of the form zuid-g-zgid names a member reached through that sub-group, which
        // lets m3 be returned.
        assertEquals(set(m1, m3), zuids(api()._getGroupMembersWithSubGroups(o.zaid(), a, new String[] {"" + m1, m3 + "-g-" + b})));
        fails(IAMException.IAMErrorCode.U122, () -> api().getGroupMembers(a, -1, 5));
        fails(IAMException.IAMErrorCode.U122, () -> api().getGroupMembers(a, 0, 0));
    }

    @Test
    void g9NestedGroups() throws Exception {
        Org o = org();
        long a = orgGroup(o), b = orgGroup(o), c = orgGroup(o);
        String sub = uniq("Sub");
        assertTrue(api().addSubGroupToGroup(a, sub, "d", -1L, null, null));
        assertTrue(api().linkSubGroupToGroup(a, b));
        // Linking the same pair twice returns false.
        assertFalse(api().linkSubGroupToGroup(a, b));
        assertTrue(api().linkSubGroupToGroup(b, c));
        // Counts direct children only, which are the new sub-group and b. c sits under b.
        assertEquals(2L, api().getSubGroupCount(a));
        List<Group> subs = Util.GROUPAPI.getSubGroups(a);
        assertTrue(subs.stream().anyMatch(g -> g.getGroupName().equals(sub)));
        // The walk covers the whole tree: the new sub-group, b and c.
        assertEquals(3, Util.GROUPAPI.getAllSubGroups(a).size());
        assertTrue(zuids(Util.GROUPAPI.getAllSubGroups(a)).containsAll(set(b, c)));
        assertTrue(Util.GROUPAPI.hasSubGroups(b));
        assertFalse(Util.GROUPAPI.hasSubGroups(c));
        assertTrue(Util.GROUPAPI.isSubGroup(c));
        assertFalse(Util.GROUPAPI.isSubGroup(a));
        assertEquals(set(b), zuids(Util.GROUPAPI.getDirectParentGroups(c)));
        assertEquals(set(a, b), zuids(Util.GROUPAPI.getAllParentGroups(c)));
        assertTrue(api().unlinkSubGroupFromGroup(b, c));
        assertFalse(Util.GROUPAPI.isSubGroup(c));
        // With no parents left, the result is null rather than an empty list.
        assertNull(Util.GROUPAPI.getDirectParentGroups(c));
    }

    @Test
    void g10GroupsForSharing() throws Exception {
        Org o = org();
        long m = member(o), m2 = member(o), outsider = personal();
        long team = orgGroup(o, m), other = orgGroup(o, m2);
        long mine = personalGroup(m);
        Util.GROUPAPI.addMembersInGroup(null, strs(outsider), mine);
        Util.GROUPAPI.confirmGroupMembership(mine, outsider);
        // The listing holds only groups m belongs to, while the sharing list also includes the org
        // group m is not in. The outsider, reached only through the personal group, sees just that
        // group.
        assertEquals(set(team, mine), zuids(Util.GROUPAPI.getUserGroupsForShareListing(m)));
        assertEquals(set(team, other, mine), zuids(Util.GROUPAPI.getUserGroupsForSharing(m)));
        assertEquals(set(mine), zuids(Util.GROUPAPI.getUserGroupsForSharing(outsider)));
        // A user with no groups gets null.
        assertNull(Util.GROUPAPI.getUserGroupsForShareListing(personal()));
    }

    @Test
    void g11GroupEmailsAndPassword() throws Exception {
        Org o = org();
        long a = orgGroup(o);
        String e1 = uniq("g1") + "@" + o.domain(), e2 = uniq("g2") + "@" + o.domain(), e3 = uniq("g3") + "@" + o.domain();
        assertTrue(api().addGroupEmail(a, e1, PWD));
        assertTrue(api().addGroupEmail(a, e2, PWD));
        // The group's zgid also resolves as a user flagged as a group once it has addresses.
        assertTrue(Util.USERAPI.getUser(a).isGroup());
        assertEquals(Set.of(e1, e2), emails(a));
        // The new address comes before the one it replaces: e3 takes e2's place.
        assertTrue(api().updateGroupEmail(a, e3, e2));
        assertEquals(Set.of(e1, e3), emails(a));
        assertTrue(api().resetGroupPassword(a, "N3w#GroupPass"));
        assertTrue(ProtoUtil.verifyPassword(o.zaid(), a, "N3w#GroupPass"));
        as(o.admin());
        // Deletion ignores case. e2 has already been replaced, so deleting it returns false.
        assertTrue(api().deleteGroupEmail(a, e3.toUpperCase()));
        assertFalse(api().deleteGroupEmail(a, e2));
        assertTrue(api().deleteGroupEmailByAdmin(String.valueOf(a), e1));
        assertEquals(Set.of(), emails(a));
        // Covers an address already owned by a user (U106), a malformed address (U104) and a wrong
        // password on the three-argument overload (U110).
        fails(IAMException.IAMErrorCode.U106, () -> api().addGroupEmail(a, email(o.admin())));
        fails(IAMException.IAMErrorCode.U104, () -> api().addGroupEmail(a, "not-an-address"));
        fails(IAMException.IAMErrorCode.U110, () -> api().addGroupEmail(a, uniq("g4") + "@" + o.domain(), "wrong"));
        fails(IAMException.IAMErrorCode.G101, () -> api().resetGroupPassword(1L, PWD));
    }

    /**
     * Reduces a group's addresses to a sorted set of strings, which compares equal to Set.of by
     * content.
     */
    static Set<String> emails(long zgid) throws IAMException {
        Set<String> s = new TreeSet<>();
        for (UserEmail e : Util.GROUPAPI.getGroupEmails(zgid)) {
            s.add(e.getEmailId());
        }
        return s;
    }

    @Test
    void g12GroupProperties() throws Exception {
        Org o = org();
        long a = orgGroup(o), b = orgGroup(o);
        assertTrue(api().addGroupProperty(a, "colour", "blue"));
        assertTrue(api().addGroupProperty(b, "colour", "red"));
        assertTrue(api().updateGroupProperty(a, "colour", "green"));
        // Updating a key the group lacks still returns true, and the value can be read back
        // afterwards.
        assertTrue(api().updateGroupProperty(a, "size", "big"));
        assertEquals("green", Util.GROUPAPI.getGroupProperty(a, "colour"));
        assertEquals("big", Util.GROUPAPI.getGroupProperty(a, "size"));
        assertEquals("red", Util.GROUPAPI.getGroupProperty(b, "colour"));
        assertNull(Util.GROUPAPI.getGroupProperty(b, "size"));
        // A property on a group that does not exist returns false instead of throwing.
        assertFalse(api().addGroupProperty(1L, "colour", "x"));
    }

    @Test
    void g13GroupLogo() throws Exception {
        Org o = org();
        long a = orgGroup(o), b = orgGroup(o);
        for (long g : new long[] {a, b}) {
            // Uploads a small byte array as each group's photo. The second group lets the test
            // show that deleting a's logo leaves b's in place.
            assertTrue(CSPersistenceAPIImpl.uploadProfilePhoto(new PhotoUtil.PhotoRequestInfo(String.valueOf(g), PhotoUtil.Type.GROUP), new byte[] {1, 2, 3}, -1, false, true));
            assertTrue(Util.GROUPAPI.isGroupLogoExists(g));
        }
        assertTrue(api().deleteGroupLogo(a));
        assertFalse(Util.GROUPAPI.isGroupLogoExists(a));
        assertTrue(Util.GROUPAPI.isGroupLogoExists(b));
        // A second delete finds no logo and returns false.
        assertFalse(api().deleteGroupLogo(a));
    }

    // ---- the rules these jobs rest on

    @Test
    void createRules() throws Exception {
        Org o = org(), other = org();
        long m = member(o), p = personal();
        // A personal group with no owner is refused with G113. An unknown type code such as 7 is
        // refused with G118.
        fails(IAMException.IAMErrorCode.G113, () -> Util.GROUPAPI.addGroup(uniq("F"), "d", -1L, IAM));
        fails(IAMException.IAMErrorCode.G118, () -> Util.GROUPAPI.addGroup(uniq("F"), "d", p, 7));
        String name = uniq("Same");
        Util.GROUPAPI.addGroup(name, "d", p, IAM);
        fails(IAMException.IAMErrorCode.G103, () -> Util.GROUPAPI.addGroup(name.toUpperCase(), "d", p, IAM));
        // Name clashes are per owner: another personal user may reuse the same name.
        assertTrue(Util.GROUPAPI.addGroup(name, "d", personal(), IAM) > 0);
        String team = stored(orgGroup(o)).getGroupName();
        fails(IAMException.IAMErrorCode.G103, () -> api().addGroup(o.zoid(), team, "d", -1L, IAM, null, null));
        // Uses the eight-argument overload, which carries a mail address and a password. A
        // malformed address there gives U104.
        fails(IAMException.IAMErrorCode.U104, () -> api().addGroup(o.zoid(), uniq("M"), "d", -1L, null, null, "not-an-address", PWD));
        fails(IAMException.IAMErrorCode.O101, () -> api().addGroup(1L, uniq("T"), "d", -1L, IAM, null, null));
        as(other.admin());
        // An admin of a different org is refused with ACL01.
        fails(IAMException.IAMErrorCode.ACL01, () -> api().addGroup(o.zoid(), uniq("T"), "d", -1L, IAM, null, null));
        // With this policy, the signed-in member and the unsigned department creation below are
        // both refused with G113, while the org admin may still create groups.
        policy(o, "{\"max_groups\": 2, \"policies\": {\"CREATE_ORG_GROUP\": 1}}");
        as(m);
        fails(IAMException.IAMErrorCode.G113, () -> api().addGroup(o.zoid(), uniq("T"), "d", -1L, IAM, null, null));
        IAMUtil.setCurrentUser(null);
        fails(IAMException.IAMErrorCode.G113, () -> api().addGroup(o.zoid(), uniq("D"), "d", m, DEPT, null, null));
        as(o.admin());
        assertTrue(api().addGroup(o.zoid(), uniq("T"), "d", -1L, IAM, null, null) > 0);
        // The org now holds two groups, the one from the start of this test and the admin's, so a
        // third fails with G115.
        fails(IAMException.IAMErrorCode.G115, () -> api().addGroup(o.zoid(), uniq("T"), "d", -1L, IAM, null, null));
        assertEquals(2, Util.ORGAPI.getOrgGroupsCount(o.zoid()));
    }

    @Test
    void memberRules() throws Exception {
        Org o = org();
        long m = member(o), outsider = personal();
        long a = orgGroup(o);
        fails(IAMException.IAMErrorCode.G101, () -> Util.GROUPAPI.addMemberInGroup(1L, m, false, false, true));
        fails(IAMException.IAMErrorCode.U101, () -> Util.GROUPAPI.addMemberInGroup(a, 1L, false, false, true));
        fails(IAMException.IAMErrorCode.G106, () -> Util.GROUPAPI.addMemberInGroup(a, outsider, false, false, true));
        // An app account id that does not exist is refused with ACL01.
        fails(IAMException.IAMErrorCode.ACL01, () -> api().addMembersInGroup(1L, a, ids(m), 0));
        api().activateGroup(a, false);
        fails(IAMException.IAMErrorCode.G131, () -> Util.GROUPAPI.addMemberInGroup(a, m, false, false, true));
        // an org user's personal group takes outsiders only while the org allows GROUP_WITH_EXTERNAL
        long mine = personalGroup(m);
        // The invitation is made before the policy tightens. The later confirm then fails with
        // Z101 and also removes the pending invitation.
        Util.GROUPAPI.addMembersInGroup(null, strs(outsider), mine);
        policy(o, "{\"policies\": {\"GROUP_WITH_EXTERNAL\": 3}}");
        fails(IAMException.IAMErrorCode.Z101, () -> Util.GROUPAPI.confirmGroupMembership(mine, outsider));
        assertNull(invitation(mine, email(outsider)));
        fails(IAMException.IAMErrorCode.Z101, () -> Util.GROUPAPI.addMembersInGroup(null, strs(outsider), mine));
        assertNull(row(mine, outsider));
        assertNull(invitation(mine, email(outsider)));
    }

    @Test
    void nestingRules() throws Exception {
        Org o = org(), other = org();
        long a = orgGroup(o), b = orgGroup(o), x = orgGroup(other), f = personalGroup(personal());
        // Personal groups cannot be nested (G120), and a group from another org cannot be linked
        // (G119).
        fails(IAMException.IAMErrorCode.G120, () -> api().linkSubGroupToGroup(a, f));
        fails(IAMException.IAMErrorCode.G119, () -> api().linkSubGroupToGroup(a, x));
        api().linkSubGroupToGroup(a, b);
        // Six more children under b are enough for listing b's sub-groups to fail with G121.
        for (int i = 0; i < 6; i++) {
            api().linkSubGroupToGroup(b, orgGroup(o));
        }
        fails(IAMException.IAMErrorCode.G121, () -> Util.GROUPAPI.getSubGroups(b));
        // a sub-group whose own sub-groups cannot be listed fails the whole walk
        fails(IAMException.IAMErrorCode.G121, () -> Util.GROUPAPI.getAllSubGroups(a));
        long c = orgGroup(o);
        // Six direct parents for c are enough for the parent walk to fail with G122.
        for (int i = 0; i < 6; i++) {
            api().linkSubGroupToGroup(orgGroup(o), c);
        }
        fails(IAMException.IAMErrorCode.G122, () -> Util.GROUPAPI.getAllParentGroups(c));
    }

    @Test
    void invitationRules() throws Exception {
        Org o = org(), other = org();
        long a = orgGroup(o), p = personal(), f = personalGroup(p);
        String[] mixed = {email(member(o)), email(other.admin())};
        // Because one address belongs to another org's admin, the whole batch fails with G130, and
        // no invitation at all is stored.
        fails(IAMException.IAMErrorCode.G130, () -> Util.GROUPAPI.inviteUsersToGroup(a, o.admin(), mixed, false, null, null, null, null));
        assertNull(api().getInvitedMemberEmailIDs(a));
        fails(IAMException.IAMErrorCode.Z101, () -> Util.GROUPAPI.inviteUsersToGroup(f, p, null, false, null, null, null, null));
        fails(IAMException.IAMErrorCode.U104, () -> Util.GROUPAPI.getGroupInvitationStatus(f, "nobody"));
        fails(IAMException.IAMErrorCode.U104, () -> Util.GROUPAPI.deleteInvitation(f, "nobody"));
        fails(IAMException.IAMErrorCode.U104, () -> Util.GROUPAPI.updateGroupInvitationStatus(f, "nobody", 1));
        // The member limit settings are cleared in the finally block so that later tests do not
        // run under the limit.
        setting("group.member.limit.check", "true");
        setting("group.member.max.count", "2");
        try {
            String[] three = {uniq("i") + "@mail.example.net", uniq("i") + "@mail.example.net", uniq("i") + "@mail.example.net"};
            api().inviteUsersToGroup(f, p, three);
            // Invitations beyond the limit are dropped in order, keeping only the first two
            // addresses.
            assertEquals(List.of(three[0], three[1]), api().getInvitedMemberEmailIDs(f));
            long m1 = member(o), m2 = member(o);
            long g = orgGroup(o, m1);
            assertTrue(Util.GROUPAPI.addMemberInGroup(g, o.admin(), false, false, true));
            // When the group is full, adding a member returns false rather than throwing, and no
            // row is written.
            assertFalse(Util.GROUPAPI.addMemberInGroup(g, m2, false, false, true));
            assertNull(row(g, m2));
        } finally {
            setting("group.member.limit.check", null);
            setting("group.member.max.count", null);
        }
    }

    @Test
    void sharingPolicies() throws Exception {
        Org o = org();
        long m = member(o), m2 = member(o), outsider = personal();
        long team = orgGroup(o, m), mine = personalGroup(m), inner = personalGroup(m);
        Util.GROUPAPI.addMembersInGroup(null, strs(outsider), mine);
        Util.GROUPAPI.confirmGroupMembership(mine, outsider);
        Util.GROUPAPI.addMembersInGroup(null, strs(m2), inner);
        Util.GROUPAPI.confirmGroupMembership(inner, m2);
        // Under these policies, both lists drop the personal group that holds an outsider. The
        // sharing list keeps inner, whose other member is in the org, while the listing keeps only
        // the org group.
        policy(o, "{\"policies\": {\"SHARE_FROM_EXTERNAL\": 3, \"SHARE_TO_EXTERNAL\": 3}}");
        assertEquals(set(team), zuids(Util.GROUPAPI.getUserGroupsForShareListing(m)));
        assertEquals(set(team, inner), zuids(Util.GROUPAPI.getUserGroupsForSharing(m)));
    }
}
