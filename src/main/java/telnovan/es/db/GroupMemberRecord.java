/*
 * One entry in a group's member database, keyed by user name and holding nothing else.
 */
package telnovan.es.db;

import java.io.Serializable;

/**
 * A member of a group, by user name
 */
public class GroupMemberRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    public GroupMemberRecord(String name) {
        this.name= name;
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        return new GroupMemberRecord(name);
    }
}
