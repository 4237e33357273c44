/*
 * A named group whose members are GroupMemberRecords kept in their own Database.
 */
package telnovan.es.db;

import java.io.Serializable;

public class GroupRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    // GroupMemberRecords, one a user
    public Database m_userMembers= null;

    public GroupRecord(String name, Database userMembers) {
        this.name= name;
        // Copies the given database, so later changes to the caller's database do not reach the
        // group.
        m_userMembers= userMembers.dup();
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        return new GroupRecord(name, m_userMembers);
    }
}
