/*
 * Holds the server's shared user, group, ACL and event databases in static fields and makes
 * authentication and access decisions from them. A constructed instance installs the databases,
 * load() then reads each one in turn, and the static checks read them afterwards. authenticateUser
 * sends a user either to local password checking or to a pluggable AuthPolicy chosen by class
 * name. authorizeUser walks the ACL for a URL and then its parents, weighing user, group and
 * catch-all entries in that order. isSecurityDisabled walks the same hierarchy looking for a
 * per-URL flag.
 */
package telnovan.es.db;

import telnovan.es.security.AuthPolicy;
import telnovan.es.util.ProjectUtil;
import telnovan.es.util.URLUtil;

import java.util.StringTokenizer;
import java.util.Vector;

import netcharts.graphics.NFParseStream;
import netcharts.util.NFBase64;
import netcharts.util.NFDebug;

/**
 * Top-level access to runtime databases
 */
public class ServerDatabase {

    /**
     * Assigns the static fields that every static method reads, so an instance must be constructed
     * before load() or any lookup. A second instance replaces the databases for all callers. The
     * notification database starts as an empty Database and is not read by load().
     */
    public ServerDatabase(String userDatabasePath, String groupDatabasePath,
                    String aclDatabasePath, String urlEventDatabasePath) {
        userDatabase=
            new RuntimeDatabase(userDatabasePath);
        groupDatabase=
            new RuntimeDatabase(groupDatabasePath);
        aclDatabase = 
            new RuntimeDatabase(aclDatabasePath);
        eventDatabase=
            new RuntimeDatabase(urlEventDatabasePath);

        notificationDatabase = new Database();
    }

    public static void load() 
            throws Exception {
        // Loads in the order user, group, ACL, event. An exception from one load propagates at
        // once and leaves the later databases unloaded.
        NFDebug.print(4L, "loading user database...");
        userDatabase.load();
        NFDebug.print(4L, "done");

        NFDebug.print(4L, "loading group database...");
        groupDatabase.load();
        NFDebug.print(4L, "done");

        NFDebug.print(4L, "loading acl database...");
        aclDatabase.load();
        NFDebug.print(4L, "done");

        NFDebug.print(4L, "loading event database...");
        eventDatabase.load();
        NFDebug.print(4L, "done");
    }

    /**
     * Instantiates the policy class by name through its no-argument constructor and casts it to
     * AuthPolicy. Class lookup, construction and the cast all happen before the assignment, so a
     * failure in any of them throws before the policy field or the enabled flag changes.
     */
    public static void setNativeAuthPolicy(String className, String param) 
            throws ClassNotFoundException, InstantiationException,
                   IllegalAccessException {
        nativeAuthPolicy= 
            (AuthPolicy) Class.forName(className).newInstance();
        // The parameter string is passed unchanged to every later policy call, both for user
        // validation and for the user listing.
        nativeAuthParam= new String(param);
        nativeAuthEnabled= true;
    }

    public static RuntimeDatabase getUserDatabase() {
        return userDatabase;
    }

    public static RuntimeDatabase getGroupDatabase() {
        return groupDatabase;
    }

    public static RuntimeDatabase getAclDatabase() {
        return aclDatabase;
    }

    public static RuntimeDatabase getEventDatabase() {
        return eventDatabase;
    }

    public static Database getNotificationDatabase() {
        return notificationDatabase;
    }

    // fixed user, group and application names

    public static String getAdminUserName() {
        return "Admin";
    }

    public static String getSchedulerUserName() {
        return "Scheduler";
    }

    public static String getAnonymousUserName() {
        return "AnonymousNCSUser";
    }

    public static String getAnonymousUserPassword() {
        return "AnonymousNCSUser";
    }

    public static String getDeveloperGroupName() {
        return "Developer";
    }

    public static String getDeveloperApplicationName() {
        return "/Developer";
    }

    public static String getDevAdminUserName() {
        return "DevAdmin";
    }
    
    public static String getProjectsApplicationName() {
        // Strips one trailing slash from the projects path, so a value such as "/Projects/"
        // becomes "/Projects". A value without a trailing slash is returned as is, and only a
        // single slash is ever removed.
        String appName = ProjectUtil.PROJECTS;
        if (appName.endsWith("/")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        return appName;
    }

    public static String getRootApplicationName() {
        return "/";
    }

    // valid methods from user/group database

    public static boolean isValidUserName(String userName) {
        return userDatabase.isValid(userName);
    }

    public static boolean isValidGroupName(String groupName) {
        return groupDatabase.isValid(groupName);
    }

    public static boolean isValidGroupMember(
            String groupName, String userName) {
        try {
            
            // An unknown group makes select throw, which is reported as "not a member" rather than
            // as an error. Membership is checked against the user names stored in the group's
            // record.
            GroupRecord group= (GroupRecord) groupDatabase.select(groupName);
            return group.m_userMembers.isValid(userName);

        } catch (DatabaseException e) {
            return false;
        }
    }

    // lookup acl for security disabled flag

    public static boolean isSecurityDisabled(String urlName) {

        // 1) if no acl is found for urlName, then checking recurses up
        //    the hierarchy until either the acl is found or root ("/") is 
        //    reached
        // 2) if an acl is found, its disable security flag decides and
        //    no further checking is done
        // 3) if root is reached without acl being found, security is
        //    enabled

        AclRecord aclRecord= null;

        // The nearest ACL up the hierarchy decides. For example, if "/a/b" has no record but "/a"
        // does, the flag of "/a" is returned and "/" is never consulted.
        try {
            aclRecord= (AclRecord) aclDatabase.select(urlName);

            // found security disabled flag

            if (aclRecord.m_disableSecurity== true) {
                NFDebug.print(524288L, "SECURITY DISABLED (DisableSecurity, " + 
                                aclRecord.m_disableSecurity+ "): "+ "[" + 
                                urlName + "]");
                return true;
            } else {
                NFDebug.print(524288L, "SECURITY ENABLED (DisableSecurity, " + 
                                aclRecord.m_disableSecurity+ "): "+ "[" + 
                                urlName + "]");

                return false;
            }

        } catch (DatabaseException e) {

            // no acl found, try recursing to parent level
           
            if (urlName.equals("/") == false) {
                // Recurses with the parent path from URLUtil. The walk stops only at the literal
                // "/", where a lookup failure falls through to the security-enabled default below.
                return isSecurityDisabled(URLUtil.getParent(urlName));
            }
        }

        NFDebug.print(524288L, "SECURITY ENABLED (insufficient information): " +
                        "[" + urlName + "]");
        return false;
    }

    /**
     * * authz policy implementation
     */

    public static boolean authorizeUser(
                    String userName, String urlName, String method) {

        // Admin is allowed every method on every URL without consulting any ACL. The Scheduler
        // user is allowed GET and HEAD the same way; any other method from Scheduler goes through
        // the ACL checks like any other user.
        if (userName.equals(getAdminUserName())) {
            NFDebug.print(524288L, "ALLOW ACCESS (" + 
                            getAdminUserName() + ")" + ": " + "[" + userName + "] " + 
                            "[" + urlName + "] " + "[" + method + "]");
            return true;
        }

        // scheduler user gets read access...

        else if (userName.equals(getSchedulerUserName()) &&
                (method.equals("GET") || 
                 method.equals("HEAD"))) {
            NFDebug.print(524288L, "ALLOW ACCESS (" + 
                            getSchedulerUserName() + ")" + ": " + "[" + 
                            userName + "] " + "[" + urlName + "] " + 
                            "[" + method + "]");
            return true;
        }

        // Only the ACL record for this exact URL is examined here. A missing record throws and
        // skips straight to the parent recursion below.
        try {
            
            AclRecord aclRecord= (AclRecord) 
                aclDatabase.select(urlName);

            // search user access db...

            try {

                // if user has specific access, only use this permission!

                AclAccessRecord aclUser= (AclAccessRecord) 
                    aclRecord.m_accessUsers.select(userName);

                // A user entry with a non-empty permission set is final. NONE is checked before
                // ALL, so a set holding both denies; otherwise ALL or the exact method allows, and
                // anything else denies. A user entry with an empty set, or no entry at all, falls
                // through to the group checks.
                if (aclUser.m_permissions.size() != 0) {
                
                    if (aclUser.m_permissions.isValid("NONE") == true) {
                        NFDebug.print(524288L, "DENY ACCESS (USER, " + 
                                        aclUser.getPrimaryKey() + ", " + "NONE" + 
                                        "): " + "[" + userName + "] " + 
                                        "[" + urlName + "] " + 
                                        "[" + method + "]");
                        return false;
                    } else if (aclUser.m_permissions.isValid("ALL") == true) {
                        NFDebug.print(524288L, "ALLOW ACCESS (USER, " + 
                                        aclUser.getPrimaryKey() + ", " + "ALL" + 
                                        "): " + "[" + userName + "] " + 
                                        "[" + urlName + "] " + 
                                        "[" + method + "]");
                        return true;
                    } else if (aclUser.m_permissions.isValid(method) == true) {
                        NFDebug.print(524288L, "ALLOW ACCESS (USER, " + 
                                        aclUser.getPrimaryKey() + ", " + 
                                        method + "): " +
                                        "[" + userName + "] " + 
                                        "[" + urlName + "] " + 
                                        "[" + method + "]");
                        return true;
                    } else {
                        NFDebug.print(524288L, "DENY ACCESS (USER, " + 
                                        aclUser.getPrimaryKey() + ", " + 
                                        "IMPLICIT" + "): " +
                                        "[" + userName + "] " + 
                                        "[" + urlName + "] " + 
                                        "[" + method + "]");
                        return false;
                    }                                   
                }

            } catch (DatabaseException e) {
                // fall-through
            }

            // search group access db...

            // any member group with NONE or without the method denies;
            //   otherwise a group granting the method allows

            boolean successfulGroupLookup= false;

            // Name and permission of the last group that granted access. They are used only in the
            // log message when access is allowed.
            String successfulGroupName= "Unknown";
            String successfulGroupPermission= "Unknown";
            
            // Every group named in this ACL is visited, but only groups the user belongs to and
            // that carry permissions count. Example: a user in group A (ALL) and group B (GET
            // only) asking for POST is denied by B even though A allows it, whatever the order.
            // Asking for GET instead, both groups allow, and the last allowing group is the one
            // logged.
            Vector groups= 
                aclRecord.m_accessGroups.selectAllRecords();

            for (int i= 0; i< groups.size(); i++) {

                AclAccessRecord aclGroup= (AclAccessRecord) groups.elementAt(i);

                if (isValidGroupMember(aclGroup.getPrimaryKey(), userName) == true &&
                    aclGroup.m_permissions.size() != 0) {
                    
                    if (aclGroup.m_permissions.isValid("NONE") == true) {
                        NFDebug.print(524288L, "DENY ACCESS (GROUP, " + 
                                        aclGroup.getPrimaryKey() + ", " + "NONE" + 
                                        "): " + "[" + userName + "] " + 
                                        "[" + urlName + "] " + 
                                        "[" + method + "]");
                        return false;
                    } else if (aclGroup.m_permissions.isValid("ALL") == true) {
                        successfulGroupLookup= true;
                        successfulGroupName= aclGroup.getPrimaryKey();
                        successfulGroupPermission= "ALL";
                        // keep looking for NONE access in other groups
                    } else if (aclGroup.m_permissions.isValid(method) == true) {    
                        successfulGroupLookup= true;
                        successfulGroupName= aclGroup.getPrimaryKey();
                        successfulGroupPermission= method;
                        // keep looking for NONE access in other groups
                    } else {
                        NFDebug.print(524288L, "DENY ACCESS (GROUP, " + 
                                        aclGroup.getPrimaryKey() + ", " + 
                                        "IMPLICIT" + "): " + 
                                        "[" + userName + "] " + 
                                        "[" + urlName + "] " + 
                                        "[" + method + "]");
                        return false;
                    }
                }
            }

            // Allowing only after the loop lets a later group with NONE, or without the method,
            // still deny.
            if (successfulGroupLookup== true) {
                NFDebug.print(524288L, "ALLOW ACCESS (GROUP, " + 
                                successfulGroupName + ", " +
                                successfulGroupPermission + "): " + 
                                "[" + userName + "] " + 
                                "[" + urlName + "] " + 
                                "[" + method + "]");
                return true;
            }

            // no user or group access record found, so search 'all' db

            if (aclRecord.m_accessAll.m_permissions.size() != 0) {

                // The catch-all entry is consulted only when no user entry decided and no group
                // allowed or denied. With a non-empty set it decides in the same order: NONE, ALL,
                // the method, then an implicit deny. An empty set leaves the decision to the
                // parent URL.
                if (aclRecord.m_accessAll.m_permissions.isValid("NONE") == true) {
                    NFDebug.print(524288L, "DENY ACCESS (ALL, " + 
                                    aclRecord.m_accessAll.getPrimaryKey() + 
                                    ", " + "NONE" + "): " + "[" + userName + "] " + 
                                    "[" + urlName + "] " + "[" + method + "]");
                    return false;
                } else if (aclRecord.m_accessAll.m_permissions.isValid("ALL") == true) {
                    NFDebug.print(524288L, "ALLOW ACCESS (ALL, " + 
                                    aclRecord.m_accessAll.getPrimaryKey() + 
                                    ", " + "ALL" + "): " + "[" + userName + "] " + 
                                    "[" + urlName + "] " + "[" + method + "]");
                    return true;
                } else if (aclRecord.m_accessAll.m_permissions.isValid(method) == true) {
                    NFDebug.print(524288L, "ALLOW ACCESS (ALL, " + 
                                    aclRecord.m_accessAll.getPrimaryKey() + 
                                    ", " + method + "): " + "[" + userName + "] " + 
                                    "[" + urlName + "] " + "[" + method + "]");
                    return true;
                } else {
                    NFDebug.print(524288L, "DENY ACCESS (ALL, " + 
                                    aclRecord.m_accessAll.getPrimaryKey() + 
                                    ", " + "IMPLICIT" + "): " + "[" + userName + "] " + 
                                    "[" + urlName + "] " + "[" + method + "]");
                    return false;
                }                                   
            }

        } catch (DatabaseException e) {
            // fall-through and recurse to parent level
        }

        // no decision found, try recursing to parent level...

        if (urlName.equals("/") == false) {
            // An ACL at this URL that decides nothing, or no ACL at all, defers to the parent. For
            // example, a request for "/a/b" with no record there is decided by "/a", and failing
            // that by "/". Reaching "/" undecided denies access.
            return authorizeUser(userName, URLUtil.getParent(urlName), method);
        }

        // no acl record found, fail

        NFDebug.print(524288L, "DENY ACCESS (insufficient information): " + 
                        "[" + userName + "] " + 
                        "[" + urlName + "] " + 
                        "[" + method + "]");
        return false;
    }

    /**
     * * authn policy implementation
     */

    public static boolean authenticateUser(String userName, String password) {
        // A name with a non-native record in the user database is checked locally. Unknown names,
        // as well as native records, go to the native policy, which rejects them when no policy is
        // installed.
        if (isLocalUser(userName)) {
            return authenticateLocalUser(userName, password);
        } else { 
            return authenticateNativeUser(userName, password);
        }
    }

    public static boolean authenticateAdmin(String password) {
        // Admin is always checked against its local record, never against the native policy.
        return authenticateLocalUser(getAdminUserName(), password);
    }

    public static Vector getNativeUserListing() {
        // Returns null both when no native policy is installed and when the policy itself returns
        // null.
        if (nativeAuthEnabled) { 

            // NOTE: native connectors (authn policies) are passed an
            // interface string parameter, and return a listing of native users
            // which matches the following format:

            // USERNAME|REALNAME  (2 tokens when split on "|")
            // USERNAME           (1 token when split on "|")

            String userListing[]= nativeAuthPolicy.getUserListing(nativeAuthParam);

            if (userListing == null)
                return null;

            Vector tempListing= new Vector();

            for (int i= 0; i< userListing.length; i++)
            {
                String tok= userListing[i];
                // StringTokenizer skips empty tokens between delimiters. Entries that give zero or
                // more than two tokens are left out of the result.
                StringTokenizer st= new StringTokenizer(tok, "|");
                    
                // if malformed entries are returned, fill in an unknown
                // real name:

                if (st.countTokens() == 1) 
                {
                    // A bare "jdoe" becomes "jdoe|Unknown".
                    tempListing.addElement(tok + "|Unknown");
                }
                else if (st.countTokens() == 2) 
                {
                    st.nextToken();

                    // A real name made only of whitespace gets "Unknown" appended, so "jdoe| "
                    // becomes "jdoe| Unknown". A non-blank real name leaves the entry unchanged.
                    if (st.nextToken().trim().length() == 0) 
                    {
                        tok= tok + "Unknown";
                    }
                    
                    tempListing.addElement(tok);
                }
            }          

            return tempListing;

        } else { 
            return null;
        }
    }

    /**
     * A user counts as local only when a record exists and is not flagged native. A missing record
     * yields false, which sends the name to native authentication.
     */
    private static boolean isLocalUser(String userName) {
        try {
            UserRecord user= (UserRecord) 
                userDatabase.select(userName);
            if (user.m_isNative)
                return false;
            else 
                return true;
        } catch (DatabaseException e) {
            return false;
        }
    }

    private static boolean authenticateLocalUser(String userName, String password) {
        try {
            UserRecord user= (UserRecord) 
                userDatabase.select(userName);
            
            String encodedPassword= null;
            // The stored password is compared against an encoding of the supplied one. For the
            // Scheduler user it is the Base64 form of the password alone; for every other local
            // user it is the string genKeyString derives from the user name and password together.
            if (userName.equals(getSchedulerUserName())) {                
                encodedPassword= NFBase64.encode(password);
            } else { 
                encodedPassword= NFParseStream.genKeyString(userName, password);
            }

            if (user.m_password.equals(encodedPassword)) {
                NFDebug.print(524288L, "AUTHENTICATION SUCCESSFUL (local user): " + 
                                userName);                
                return true;
            }
        } catch (Exception e) {
            // fall-through
        }
        // A missing record, an exception during encoding and a mismatch all end here and are
        // logged the same way, as a failure.
        NFDebug.print(524288L, "AUTHENTICATION FAILED (local user): " + 
                        userName);                
        return false;
    }

    private static boolean authenticateNativeUser(String userName, String password) {
        // Without an installed policy, every non-local user fails with no log line. With a policy,
        // the stored parameter is passed along with the credentials.
        if (nativeAuthEnabled) {
            if (nativeAuthPolicy.isValidUser(userName, password, nativeAuthParam)) {
                NFDebug.print(524288L, "AUTHENTICATION SUCCESSFUL (native user): " + 
                                userName);
                return true;
            } else { 
                NFDebug.print(524288L, "AUTHENTICATION FAILED (native user): " + 
                                userName);
                return false;
            }
        } else { 
            return false;
        }
    }

    /**
     * Set together by setNativeAuthPolicy and never cleared in this class. The flag is checked
     * before each use of the policy, so a null policy is not called.
     */
    private static boolean nativeAuthEnabled= false;
    private static AuthPolicy nativeAuthPolicy= null;
    private static String nativeAuthParam= null; 

    /**
     * Shared by all static methods and null until an instance is constructed.
     */
    private static RuntimeDatabase userDatabase= null;
    private static RuntimeDatabase groupDatabase= null;
    private static RuntimeDatabase aclDatabase=  null;
    private static RuntimeDatabase eventDatabase= null;

    /**
     * Built empty by the constructor and only handed out through its getter here.
     */
    private static Database notificationDatabase= null;

}
