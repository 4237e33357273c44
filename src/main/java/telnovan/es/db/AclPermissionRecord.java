package telnovan.es.db;

import java.io.Serializable;

/**
 * A permission of an ACL entry: a method name, ALL or NONE
 */
public class AclPermissionRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    public AclPermissionRecord(String name) {
        this.name= name;
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        return new AclPermissionRecord(name);
    }
}
