/*
 * Holds one user, keyed by user name: full name, mail address, password and a flag for a native
 * user.
 */
package telnovan.es.db;

import java.io.Serializable;

public class UserRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    public String m_fullName= null;
    public String m_eMailAddress= null;
    public Boolean m_isNative= null;
    public String m_password= null;

    public UserRecord(
                    String name,
                    String fullName,
                    String eMailAddress,
                    boolean isNative,
                    String password) {
        this.name= name;
        m_fullName= fullName;
        m_eMailAddress= eMailAddress;
        // Boxed, so the flag is non-null right after construction.
        m_isNative= Boolean.valueOf(isNative);
        m_password= password;
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        // Passes false only to satisfy the constructor, then copies the flag field itself, so a
        // null flag stays null in the copy.
        UserRecord copy= new UserRecord(name, m_fullName, m_eMailAddress, 
                                        false, m_password);
        copy.m_isNative= m_isNative;
        return copy;
    }
}
