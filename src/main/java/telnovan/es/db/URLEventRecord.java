/*
 * Holds the data of a URL event, keyed by its URL: owner, subject, message, two flags and three
 * recipient databases. The constructor boxes the flags and copies each recipient database. dup
 * rebuilds the record through that constructor, so a copy shares no Database with the source.
 */
package telnovan.es.db;

import java.io.Serializable;

/**
 * The data of a URL event; URLEventRecord2 adds the inline flag.
 */
public class URLEventRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String url= null;

    public String m_owner= null;
    public String m_subject= null;
    public String m_message= null;
    public Boolean m_renderImage= null;
    public Boolean m_authorized= null;

    public Database m_recipientUsers= new Database();
    public Database m_recipientGroups= new Database();
    public Database m_miscRecipients= new Database();

    public URLEventRecord(
                    String url,
                    String owner, 
                    String subject, 
                    String message, 
                    boolean renderImage, 
                    boolean authorized, 
                    Database recipientUsers, 
                    Database recipientGroups,
                    Database miscRecipients) {
        this.url= url;
        m_owner= owner;
        m_subject= subject;
        m_message= message;
        // Boxed from primitives, so both flags are non-null right after construction.
        m_renderImage= Boolean.valueOf(renderImage);
        m_authorized= Boolean.valueOf(authorized);
        // The caller's databases must be non-null; copying them means later changes to the
        // caller's databases do not reach this record.
        m_recipientUsers= recipientUsers.dup();
        m_recipientGroups= recipientGroups.dup();
        m_miscRecipients= miscRecipients.dup();
    }

    public String getPrimaryKey() {
        return url;
    }

    public RecordInterface dup() {
        return new URLEventRecord(url, m_owner, m_subject, m_message,
                                  m_renderImage.booleanValue(),
                                  m_authorized.booleanValue(),
                                  m_recipientUsers, m_recipientGroups,
                                  m_miscRecipients);
    }

    public String getUrl() {
        return url;
    }

    public String getOwner() {
        return m_owner;
    }

    public String getSubject() {
        return m_subject;
    }

    public String getMessage() {
        return m_message;
    }

    /**
     * Returns the stored box itself; the recipient databases have no getters and are read through
     * the public fields.
     */
    public Boolean getRenderImage() {
        return m_renderImage;
    }

    public Boolean getAuthorized() {
        return m_authorized;
    }
}
