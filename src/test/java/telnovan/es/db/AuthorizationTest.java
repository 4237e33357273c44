/*
 * Checks ServerDatabase.authorizeUser and isSecurityDisabled against the ACLs set up before each
 * test. Admin passes everywhere and Scheduler only for GET and HEAD. A user's own entry decides
 * before any group entry, and a group holding NONE denies even when another group grants. ALL on
 * the access-for-all entry grants any method to any name, and a URL without its own ACL takes the
 * nearest ancestor's.
 */
package telnovan.es.db;

import static org.junit.jupiter.api.Assertions.*;
import static telnovan.es.db.TestDatabases.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthorizationTest {

    @TempDir
    Path dir;

    // /Projects: alice POST; group readers (bob, carol, alice) GET, then blocked (carol) NONE
    // /Projects/open: all ALL; /Public: security disabled; no ACL for / or /Other
    @BeforeEach
    void acls() throws Exception {
        openWithUsers(dir, "alice", "bob", "carol", "dave");
        InternalGroupDatabase gdb= new InternalGroupDatabase();
        // alice is in readers and also has her own entry at /Projects, which lets
        // usersOwnEntryDecidesBeforeTheGroups tell the two apart.
        gdb.insert(group("readers", "bob", "carol", "alice"));
        gdb.insert(group("blocked", "carol"));
        InternalAclDatabase adb= new InternalAclDatabase();
        AclRecord projects= new AclRecord("/Projects", false);
        projects.m_accessUsers.insert(access("alice", "POST"));
        projects.m_accessGroups.insert(access("readers", "GET"));
        // carol is in both readers (GET) and blocked (NONE), which is the case where the NONE
        // group must win.
        projects.m_accessGroups.insert(access("blocked", "NONE"));
        adb.insert(projects);
        AclRecord open= new AclRecord("/Projects/open", false);
        open.m_accessAll.m_permissions.insert(new AclPermissionRecord("ALL"));
        adb.insert(open);
        // The second constructor argument true marks /Public with security disabled, and this ACL
        // has no access entries at all.
        adb.insert(new AclRecord("/Public", true));
    }

    @Test
    void adminAlwaysAndSchedulerForReadingOnly() {
        assertTrue(ServerDatabase.authorizeUser("Admin", "/Other/x", "DELETE"));
        assertTrue(ServerDatabase.authorizeUser("Scheduler", "/Other/x", "GET"));
        assertTrue(ServerDatabase.authorizeUser("Scheduler", "/Other/x", "HEAD"));
        // At a URL with no ACL anywhere above it, Scheduler still gets GET and HEAD but not POST.
        assertFalse(ServerDatabase.authorizeUser("Scheduler", "/Other/x", "POST"));
    }

    @Test
    void usersOwnEntryDecidesBeforeTheGroups() {
        // alice's own entry grants only POST, so GET is refused even though her group readers
        // grants it: once a user entry exists, the group entries are not consulted.
        assertFalse(ServerDatabase.authorizeUser("alice", "/Projects/a.chart", "GET"));
        assertTrue(ServerDatabase.authorizeUser("alice", "/Projects/a.chart", "POST"));
    }

    @Test
    void groupWithNoneDeniesEvenWhenAnotherGrants() {
        assertTrue(ServerDatabase.isValidGroupMember("blocked", "carol"));
        assertFalse(ServerDatabase.authorizeUser("carol", "/Projects/a.chart", "GET"));
        assertTrue(ServerDatabase.authorizeUser("bob", "/Projects/a.chart", "GET"));
        assertFalse(ServerDatabase.authorizeUser("bob", "/Projects/a.chart", "POST"));
    }

    @Test
    void allGrantsEveryMethodToAnyone() {
        assertTrue(ServerDatabase.authorizeUser("dave", "/Projects/open/b.chart", "PUT"));
        // A name that is not a known user still gets GET, here on /Projects/open itself rather
        // than on a child.
        assertTrue(ServerDatabase.authorizeUser("x@example.com", "/Projects/open", "GET"));
    }

    @Test
    void urlWithoutAclTakesItsParentsAndNoAclUpToRootDenies() {
        // /Projects/sub/deep and /Projects/sub have no ACL, so the lookup climbs to /Projects,
        // where readers grants bob GET.
        assertTrue(ServerDatabase.authorizeUser("bob", "/Projects/sub/deep/c.chart", "GET"));
        assertFalse(ServerDatabase.authorizeUser("bob", "/Other/c.chart", "GET"));
        // no entry for dave at /Projects: no decision there, and none above it
        assertFalse(ServerDatabase.authorizeUser("dave", "/Projects/c.chart", "GET"));
        // A URL with no slash finds no ACL and is refused.
        assertFalse(ServerDatabase.authorizeUser("bob", "no-slash", "GET"));
    }

    @Test
    void disabledSecurityIsFoundFromAChildUrl() {
        assertTrue(ServerDatabase.isSecurityDisabled("/Public/a/b.html"));
        // Security stays enabled for /Projects/open because neither it nor /Projects sets the
        // flag, and /Other has no ACL to set it.
        assertFalse(ServerDatabase.isSecurityDisabled("/Projects/open/b.chart"));
        assertFalse(ServerDatabase.isSecurityDisabled("/Other/b.chart"));
    }
}
