/*
 * Helpers shared by the db and event tests. open builds a ServerDatabase on four files in a folder
 * and loads them, and openWithUsers then adds Admin, Scheduler and any named local users. The
 * factory methods build users, groups, ACL access entries, recipient lists and URL3 events. Tests
 * call open or openWithUsers before creating any Internal* database.
 */
package telnovan.es.db;

import java.nio.file.Path;
import java.util.Date;

import netcharts.graphics.NFParseStream;
import netcharts.util.NFBase64;

/** Test helper: runtime databases on files in a folder, and records to fill them. */
public class TestDatabases {

    /** new ServerDatabase on the four files in dir, then load() */
    public static void open(Path dir) throws Exception {
        // The files are named users, groups, acls and events inside dir; tests read the users and
        // events files directly to compare their bytes.
        new ServerDatabase(dir.resolve("users").toString(), dir.resolve("groups").toString(),
                           dir.resolve("acls").toString(), dir.resolve("events").toString());
        // load() is static, so the tests afterwards go through ServerDatabase's static methods.
        ServerDatabase.load();
    }

    /** open(dir) and insert Admin (password "adminpw"), Scheduler ("schedpw") and the named local users (password "pw") */
    public static void openWithUsers(Path dir, String... names) throws Exception {
        open(dir);
        InternalUserDatabase udb= new InternalUserDatabase();
        udb.insert(user("Admin", "adminpw"));
        // Scheduler's password is stored with NFBase64.encode rather than genKeyString, and
        // AuthenticationTest shows the plain "schedpw" still logs in.
        udb.insert(new UserRecord("Scheduler", "Scheduler", "scheduler@example.com", false,
                                  NFBase64.encode("schedpw")));
        for (String name : names) {
            udb.insert(user(name, "pw"));
        }
    }

    /** a URL3 event due every minute from yesterday to tomorrow; owner "alice" */
    public static EventRecord urlEvent(String name, String url, boolean render, boolean inline,
                                       boolean authorized, String[] users, String[] groups,
                                       String[] misc) throws DatabaseException {
        URLEventRecord3 data= new URLEventRecord3(name, url, "alice", "Report", "See it.",
                                                  render, authorized, recipients(users),
                                                  recipients(groups), recipients(misc), inline);
        // One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, so the event's range runs from a
        // day before to a day after the current time.
        long day= 24L * 3600 * 1000;
        // The five "*" time fields match any time, which makes the event due whenever it is
        // checked within its date range.
        return new EventRecord(name, "cron", "*", "*", "*", "*", "*",
                               new Date(System.currentTimeMillis() - day),
                               new Date(System.currentTimeMillis() + day), EventAction.URL3, data);
    }

    /**
     * A Database of EMailRecipientRecord, one per name; with no names it is empty.
     */
    public static Database recipients(String... names) throws DatabaseException {
        Database db= new Database();
        for (String name : names) {
            db.insert(new EMailRecipientRecord(name));
        }
        return db;
    }

    public static UserRecord user(String name, String password) {
        // Full name "<name> Full", not native, and the password stored as genKeyString(name,
        // password), the form authenticateUser accepts.
        return new UserRecord(name, name + " Full", name + "@example.com", false,
                              NFParseStream.genKeyString(name, password));
    }

    /**
     * One AclPermissionRecord per permission string, such as "GET", "POST" or "NONE".
     */
    public static AclAccessRecord access(String name, String... permissions) throws DatabaseException {
        AclAccessRecord access= new AclAccessRecord(name);
        for (String permission : permissions) {
            access.m_permissions.insert(new AclPermissionRecord(permission));
        }
        return access;
    }

    /**
     * Wraps the member names as GroupMemberRecords in a new Database for the group.
     */
    public static GroupRecord group(String name, String... members) throws DatabaseException {
        Database db= new Database();
        for (String member : members) {
            db.insert(new GroupMemberRecord(member));
        }
        return new GroupRecord(name, db);
    }
}
