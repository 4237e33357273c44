/*
 * Checks login through ServerDatabase on users made by openWithUsers. Local users, Admin and
 * Scheduler match only their own passwords. A user stored with the native flag is checked through
 * the AuthPolicy class named in setNativeAuthPolicy. refreshNativeUserListing takes full names
 * from that policy's "name|full name" lines.
 */
package telnovan.es.db;

import static org.junit.jupiter.api.Assertions.*;
import static telnovan.es.db.TestDatabases.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telnovan.es.security.AuthPolicy;

class AuthenticationTest {

    @TempDir
    Path dir;

    /** a native connector: knows nat (password natpw) and lists nat and alice */
    public static class Policy implements AuthPolicy {
        /**
         * Each entry is split at the bar into user name and full name. The test expects nat's full
         * name to change and alice's local full name to stay. The bare "ghost" entry must not
         * become a valid user.
         */
        public String[] getUserListing(String param) {
            return new String[] {"nat|Nat Native", "alice|Not Alice", "ghost"};
        }

        public boolean isValidUser(String userName, String password, String param) {
            // Accepts only when the parameter equals the one the test gives to
            // setNativeAuthPolicy, so a successful login also shows that the parameter reaches
            // isValidUser.
            return param.equals("native-url") && userName.equals("nat") && password.equals("natpw");
        }
    }

    @Test
    void localUsersAdminAndSchedulerLogInWithTheirPasswordsOnly() throws Exception {
        openWithUsers(dir, "alice");
        assertTrue(ServerDatabase.authenticateUser("alice", "pw"));
        assertFalse(ServerDatabase.authenticateUser("alice", "wrong"));
        assertFalse(ServerDatabase.authenticateUser("nobody", "pw"));
        assertTrue(ServerDatabase.authenticateAdmin("adminpw"));
        assertFalse(ServerDatabase.authenticateAdmin("pw"));
        // the Scheduler's password is stored in its Base64 form
        assertTrue(ServerDatabase.authenticateUser("Scheduler", "schedpw"));
        // A Base64-looking string in place of the plain password is refused, so callers must pass
        // the plain text.
        assertFalse(ServerDatabase.authenticateUser("Scheduler", "c2NoZWRwdw=="));
    }

    @Test
    void nativeUsersLogInThroughThePolicyAndItsListingUpdatesTheirFullNames() throws Exception {
        openWithUsers(dir, "alice");
        InternalUserDatabase udb= new InternalUserDatabase();
        udb.insert(new UserRecord("nat", "Nat", "nat@example.com", true, ""));
        ServerDatabase.setNativeAuthPolicy(Policy.class.getName(), "native-url");

        assertTrue(ServerDatabase.authenticateUser("nat", "natpw"));
        assertFalse(ServerDatabase.authenticateUser("nat", "wrong"));

        udb.refreshNativeUserListing();
        // Reopening builds a new ServerDatabase from the files, so the full names checked next are
        // the ones the refresh stored.
        open(dir);
        assertEquals("Nat Native", ((UserRecord) udb.select("nat")).m_fullName);
        assertEquals("alice Full", ((UserRecord) udb.select("alice")).m_fullName);
        assertFalse(ServerDatabase.isValidUserName("ghost"));
    }
}
