/*
 * Checks that changes made through the Internal*Database classes reach the files ServerDatabase
 * was opened on, shown by reopening with open(dir) and reading them back. Refused changes throw
 * InternalDatabaseException with a fixed message and leave both the files and the loaded data
 * unchanged. changePassword takes stored key strings rather than plain passwords. URL event
 * records built from older record types keep their key, URL, recipients and inline flag. Each test
 * opens fresh databases in its own temporary folder.
 */
package telnovan.es.db;

import static org.junit.jupiter.api.Assertions.*;
import static telnovan.es.db.TestDatabases.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netcharts.graphics.NFParseStream;

class RuntimeDatabasesTest {

    @TempDir
    Path dir;

    /**
     * An empty name list, used for an event's recipient users, groups or addresses.
     */
    private static final String[] NONE= {};

    @Test
    void changesThroughTheInternalDatabasesComeBackOnTheNextLoad() throws Exception {
        openWithUsers(dir, "alice", "bob");
        InternalUserDatabase udb= new InternalUserDatabase();
        UserRecord alice= (UserRecord) udb.select("alice");
        alice.m_eMailAddress= "alice@example.org";
        udb.update(alice);
        // bob is deleted here and must no longer be a valid user name after the reload.
        udb.delete("bob");

        // as Main.ensureDevAdminAccount and ensureAclRecord do
        InternalDatabase gdb= new InternalGroupDatabase();
        gdb.insert(group("team", "alice"));
        GroupRecord team= (GroupRecord) gdb.select("team");
        // The member is added to the selected record, and only the update that follows stores it;
        // after the reload isValidGroupMember sees Admin in team.
        team.m_userMembers.insert(new GroupMemberRecord("Admin"));
        gdb.update(team);
        InternalDatabase adb= new InternalAclDatabase();
        // Inserted with security disabled and then updated to enabled, so a false
        // isSecurityDisabled after the reload proves that the update, not just the insert, reached
        // the file.
        AclRecord acl= new AclRecord("/Projects", true);
        acl.m_accessUsers.insert(access("alice", "GET"));
        adb.insert(acl);
        acl.setDisableSecurity(false);
        adb.update(acl);
        // A URL3 event with one recipient of each kind; after the reload its data comes back as a
        // URLEventRecord3 with the same URL, group and address lists.
        new InternalEventDatabase().insert(urlEvent("weekly", "/Projects/a.chart", true, false, true,
                                                    new String[] {"alice"}, new String[] {"team"},
                                                    new String[] {"x@example.com"}));

        open(dir);

        assertEquals("alice@example.org", ((UserRecord) udb.select("alice")).m_eMailAddress);
        assertFalse(ServerDatabase.isValidUserName("bob"));
        assertTrue(ServerDatabase.isValidGroupMember("team", "Admin"));
        assertFalse(ServerDatabase.isSecurityDisabled("/Projects/a.chart"));
        assertTrue(ServerDatabase.authorizeUser("alice", "/Projects/a.chart", "GET"));
        // An EventRecord keeps its action-specific record in m_data, and for a URL3 event that is
        // a URLEventRecord3.
        URLEventRecord3 data= (URLEventRecord3) 
            ((EventRecord) ServerDatabase.getEventDatabase().select("weekly")).m_data;
        assertEquals("/Projects/a.chart", data.getUrl());
        assertArrayEquals(new String[] {"team"}, data.getRecipientGroups());
        assertArrayEquals(new String[] {"x@example.com"}, data.getMiscRecipients());
    }

    @Test
    void changePasswordTakesTheStoredFormsAndRefusesWrongOldPasswordAndNativeUser() throws Exception {
        openWithUsers(dir, "alice");
        InternalUserDatabase udb= new InternalUserDatabase();
        udb.insert(new UserRecord("nat", "Nat", "nat@example.com", true, "x"));
        // changePassword compares and stores the genKeyString form, so both passwords are
        // converted to it first.
        String old= NFParseStream.genKeyString("alice", "pw");
        String fresh= NFParseStream.genKeyString("alice", "new");

        udb.changePassword("alice", old, fresh);
        open(dir);
        assertTrue(ServerDatabase.authenticateUser("alice", "new"));
        assertFalse(ServerDatabase.authenticateUser("alice", "pw"));

        // The same call again fails because the stored key is now the new one and no longer
        // matches the old one.
        assertEquals("password change error: invalid old password",
                     assertThrows(InternalDatabaseException.class,
                                  () -> udb.changePassword("alice", old, fresh)).getMessage());
        // nat was inserted with the native flag set, and password changes are refused for such
        // users whatever passwords are given.
        assertEquals("password change error: can not change password for native user",
                     assertThrows(InternalDatabaseException.class,
                                  () -> udb.changePassword("nat", "x", "y")).getMessage());
        assertEquals("password change error: invalid user",
                     assertThrows(InternalDatabaseException.class,
                                  () -> udb.changePassword("nobody", "x", "y")).getMessage());
    }

    @Test
    void refusedChangesLeaveTheDatabaseAndItsFileAsTheyWere() throws Exception {
        openWithUsers(dir, "alice");
        new InternalGroupDatabase().insert(group("team", "alice"));
        InternalUserDatabase udb= new InternalUserDatabase();
        udb.insert(user("DevAdmin", "DevAdmin"));
        InternalEventDatabase edb= new InternalEventDatabase();
        edb.insert(urlEvent("kept", "/a.txt", false, false, true, NONE, NONE, NONE));
        // Snapshots of the users and events files, compared byte for byte after all the refused
        // calls below.
        byte[] users= Files.readAllBytes(dir.resolve("users"));
        byte[] events= Files.readAllBytes(dir.resolve("events"));

        // Admin, DevAdmin and Scheduler can never be deleted; DevAdmin is refused even though it
        // was inserted here as an ordinary user.
        for (String fixed : new String[] {"Admin", "DevAdmin", "Scheduler"}) {
            assertEquals("delete error: " + fixed + " user can not be deleted",
                         assertThrows(InternalDatabaseException.class, () -> udb.delete(fixed)).getMessage());
        }
        // A duplicate insert and an update of a missing key both throw DatabaseException; only the
        // type is checked, not the message.
        assertThrows(DatabaseException.class, () -> udb.insert(user("alice", "again")));
        assertThrows(DatabaseException.class, () -> udb.update(user("nobody", "pw")));
        // A null full name fails validation, since every UserRecord field must hold a value.
        assertEquals("validate error: all UserRecord fields must contain values",
                     assertThrows(InternalDatabaseException.class,
                                  () -> udb.insert(new UserRecord("eve", null, "e@x", false, "p"))).getMessage());
        // The group database checks the record's type before storing it, so a UserRecord is
        // refused.
        assertEquals("validate error: unexpected record type, expecting GroupRecord",
                     assertThrows(InternalDatabaseException.class,
                                  () -> new InternalGroupDatabase().insert(user("eve", "pw"))).getMessage());

        EventRecord missing= urlEvent("missing", "/a.txt", false, false, true, NONE, NONE, NONE);
        // A single null time field is enough to fail validation.
        missing.m_minute= null;
        assertRefused(edb, missing, "validate error: all EventRecord fields must contain values");
        // Recipient users must be known user names and recipient groups known group names; neither
        // name here exists.
        assertRefused(edb, urlEvent("user", "/a.txt", false, false, true, new String[] {"nobody"}, NONE, NONE),
                      "validate error: invalid user name, name= nobody");
        assertRefused(edb, urlEvent("group", "/a.txt", false, false, true, NONE, new String[] {"nogroup"}, NONE),
                      "validate error: invalid group name, name= nogroup");
        EventRecord wrongData= urlEvent("wrong", "/a.txt", false, false, true, NONE, NONE, NONE);
        // With the action set to EMAIL, the URL3 data no longer matches, because that action
        // expects an EMailEventRecord.
        wrongData.m_action= EventAction.EMAIL;
        assertRefused(edb, wrongData, "validate error: unexpected record type, expecting EMailEventRecord");

        assertArrayEquals(users, Files.readAllBytes(dir.resolve("users")));
        assertArrayEquals(events, Files.readAllBytes(dir.resolve("events")));
        // Only the event named "kept" is stored; none of the refused inserts left anything in
        // memory.
        assertEquals(1, ServerDatabase.getEventDatabase().size());
        assertTrue(ServerDatabase.isValidUserName("DevAdmin"));
    }

    /**
     * Inserts the record, expects InternalDatabaseException, and compares its message.
     */
    private static void assertRefused(InternalDatabase db, RecordInterface record, String message) {
        assertEquals(message, assertThrows(InternalDatabaseException.class, () -> db.insert(record)).getMessage());
    }

    @Test
    void recordsBuiltFromOlderRecordsKeepTheirKeyUrlRecipientsAndInlineFlag() throws Exception {
        // The first record type takes no inline flag, so converting it to URLEventRecord2 gives
        // false for getInlineAttachment.
        URLEventRecord first= new URLEventRecord("/Projects/a.txt", "alice", "Report", "See it.", true, true,
                                                 recipients("alice"), recipients("team"),
                                                 recipients("x@example.com"));
        URLEventRecord2 second= new URLEventRecord2(first);
        assertEquals("/Projects/a.txt", second.getUrl());
        assertFalse(second.getInlineAttachment());
        assertArrayEquals(new String[] {"team"}, second.getRecipientGroups());

        // The final argument true is the inline flag, which the URLEventRecord3 built from this
        // record must keep.
        URLEventRecord2 inline= new URLEventRecord2("/Projects/b.txt", "alice", "Report", "See it.", false, true,
                                                    recipients("alice"), recipients("team"),
                                                    recipients("x@example.com"), true);
        URLEventRecord3 third= new URLEventRecord3(inline);
        // A record converted from URLEventRecord2 uses its URL as the primary key.
        assertEquals("/Projects/b.txt", third.getPrimaryKey());
        assertEquals("/Projects/b.txt", third.getUrl());
        assertTrue(third.getInlineAttachment());
        assertArrayEquals(new String[] {"alice"}, third.getRecipientUsers());
        assertArrayEquals(new String[] {"team"}, third.getRecipientGroups());
        assertArrayEquals(new String[] {"x@example.com"}, third.getMiscRecipients());

        // dup is a copy holding copies
        URLEventRecord3 copy= (URLEventRecord3) third.dup();
        copy.m_recipientUsers.insert(new EMailRecipientRecord("bob"));
        assertEquals(1, third.m_recipientUsers.size());

        // and can be stored as a URL3 event's data
        openWithUsers(dir, "alice");
        new InternalGroupDatabase().insert(group("team", "alice"));
        EventRecord converted= urlEvent("converted", "/Projects/b.txt", false, false, true, NONE, NONE, NONE);
        // A record converted from the older type is accepted as URL3 event data and passes the
        // same validation on insert.
        converted.m_data= third;
        new InternalEventDatabase().insert(converted);

        // With a name given first, toString writes sections such as [Name], [URL] and [Owner],
        // each followed by its values one per line.
        URLEventRecord3 named= new URLEventRecord3("weekly", "/Projects/b.txt", "alice", "Report", "See it.",
                                                   false, true, recipients("alice", "bob"), recipients(),
                                                   recipients(), true);
        assertTrue(named.toString().startsWith(
            "[Name]\nweekly\n[URL]\n/Projects/b.txt\n[Owner]\nalice\n"), named.toString());
        assertTrue(named.toString().contains("[RecipientUsers]\nalice\nbob\n[RecipientGroups]"), named.toString());
    }
}
