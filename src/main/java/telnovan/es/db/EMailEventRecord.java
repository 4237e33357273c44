/*
 * Holds the settings of a mail event, keyed by its URL: owner, subject, message, image size and
 * flags, and databases of user and group recipients.
 */
package telnovan.es.db;

import java.io.Serializable;

/**
 * The data of an EMAIL event.
 */
public class EMailEventRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String url= null;

    public String m_owner= null;
    public String m_subject= null;
    public String m_message= null;
    /**
     * Boxed, so each stays null until a caller assigns it; the constructor sets only the URL.
     */
    public Boolean m_renderImage= null;
    public Integer m_width= null;
    public Integer m_height= null;
    public Boolean m_redraw= null;
    public Boolean m_authorized= null;

    public Database m_recipientUsers= new Database();
    public Database m_recipientGroups= new Database();

    public EMailEventRecord(String url) {
        this.url= url;
    }

    public String getPrimaryKey() {
        return url;
    }

    public RecordInterface dup() {
        EMailEventRecord copy= new EMailEventRecord(url);
        copy.m_owner= m_owner;
        copy.m_subject= m_subject;
        copy.m_message= m_message;
        copy.m_renderImage= m_renderImage;
        copy.m_width= m_width;
        copy.m_height= m_height;
        copy.m_redraw= m_redraw;
        copy.m_authorized= m_authorized;
        // Recipient databases are copied deeply; the other fields are shared, as String and the
        // boxed types are immutable.
        copy.m_recipientUsers= m_recipientUsers.dup();
        copy.m_recipientGroups= m_recipientGroups.dup();
        return copy;
    }
}
