/*
 * Holds one URL's access control, keyed by the URL name: a security-disable flag, access records
 * for named users and for named groups, and one access record for everyone; dup copies each nested
 * part so a copy can be changed without touching the source.
 */
package telnovan.es.db;

import java.io.Serializable;

/**
 * The access control of one URL.
 */
public class AclRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String urlName= null;

    public Boolean m_disableSecurity= null;

    // AclAccessRecords by user name, by group name, and the one for all
    public Database m_accessUsers= new Database();
    public Database m_accessGroups= new Database();
    public AclAccessRecord m_accessAll= new AclAccessRecord("All");

    public AclRecord(String urlName, boolean disableSecurity) {
        this.urlName= urlName;
        // Goes through the setter so the flag is stored boxed and is never null right after
        // construction.
        setDisableSecurity(disableSecurity);
    }

    public void setDisableSecurity(boolean disableSecurity) {
        m_disableSecurity= Boolean.valueOf(disableSecurity);
    }

    public String getPrimaryKey() {
        return urlName;
    }

    public RecordInterface dup() {
        AclRecord copy= new AclRecord(urlName, false);
        // Copies the field itself instead of keeping the constructor's false, so a null flag stays
        // null in the copy.
        copy.m_disableSecurity= m_disableSecurity;
        copy.m_accessUsers= m_accessUsers.dup();
        copy.m_accessGroups= m_accessGroups.dup();
        copy.m_accessAll= (AclAccessRecord) m_accessAll.dup();
        return copy;
    }
}
