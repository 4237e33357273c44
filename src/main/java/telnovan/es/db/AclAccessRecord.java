package telnovan.es.db;

import java.io.Serializable;

/**
 * The access of one user, one group or all to a URL: its permissions.
 */
public class AclAccessRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    // AclPermissionRecords
    public Database m_permissions= new Database();

    public AclAccessRecord(String name) {
        this.name= name;
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        AclAccessRecord copy= new AclAccessRecord(name);
        copy.m_permissions= m_permissions.dup();
        return copy;
    }

    // Main's strings are kept behind this call; it returns what it is given

    public static String A_B_C_D(String s) {
        return s;
    }
}
