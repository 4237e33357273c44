/*
 * Holds one event definition keyed by its URL: owner, subject, message text, three Boolean flags,
 * and three recipient Databases for users, groups and other recipients. Constructors chain from
 * the shorter forms to the fullest one, which sets the scalar fields and then keeps the result of
 * dup() on each given recipient Database. A converting constructor builds a record from a
 * URLEventRecord, with inline attachment turned off. dup() rebuilds the record through the same
 * chain, and the recipient getters turn each Database's primary keys into a String array.
 */
package telnovan.es.db;

import java.io.Serializable;

public class URLEventRecord2 implements RecordInterface, Serializable {
    /**
     * A fixed value keeps serialized records readable without relying on a computed class
     * fingerprint.
     */
    static final long serialVersionUID= 20L;

    /**
     * Primary key. It may be null, in which case getPrimaryKey also returns null.
     */
    private String url= null;

    public String m_owner= null;
    public String m_subject= null;
    public String m_message= null;
    public Boolean m_renderImage= null;
    public Boolean m_authorized= null;
    /**
     * Every constructor overwrites this; dup() still treats a null value as false.
     */
    public Boolean m_inlineAttachment= new Boolean(false);

    /**
     * These start empty, and only the constructors taking recipient Databases replace them.
     */
    public Database m_recipientUsers= new Database();
    public Database m_recipientGroups= new Database();
    public Database m_miscRecipients= new Database();

    /**
     * Because it is static, the transient modifier has no effect and the value is never part of
     * the serialized state.
     */
    public final static transient int UNUSED= -99;

    public URLEventRecord2(
                    String url,
                    String owner, 
                    String subject, 
                    String message, 
                    boolean renderImage, 
                    boolean authorized) {
        this(url, owner, subject, message, renderImage, authorized, false);
    }

    // constructor for URLEventRecord without recipient databases

    public URLEventRecord2(
                    String url,
                    String owner, 
                    String subject, 
                    String message, 
                    boolean renderImage, 
                    boolean authorized,
                    boolean inlineAttachment) {
        // Only the URL may be null. Owner, subject and message go through new String, which throws
        // NullPointerException on null.
        if (url != null)
            this.url= new String(url);
      
        m_owner= new String(owner);
        m_subject= new String(subject);
        m_message= new String(message);
        m_renderImage= new Boolean(renderImage);
        m_authorized= new Boolean(authorized);
        m_inlineAttachment= new Boolean(inlineAttachment);
    }

    public URLEventRecord2(
                    String url,
                    String owner, 
                    String subject, 
                    String message, 
                    boolean renderImage, 
                    boolean authorized, 
                    Database recipientUsers, 
                    Database recipientGroups,
                    Database miscRecipients) {
        this(url, owner, subject, message, renderImage, 
                        authorized, recipientUsers, recipientGroups, 
                        miscRecipients, false);
    }

    // constructor for URLEventRecord with recipient databases

    public URLEventRecord2(
                    String url,
                    String owner, 
                    String subject, 
                    String message, 
                    boolean renderImage, 
                    boolean authorized, 
                    Database recipientUsers, 
                    Database recipientGroups,
                    Database miscRecipients,
                    boolean inlineAttachment) {
        this(url, owner, subject, message, renderImage, 
                        authorized, inlineAttachment);

        // The given Databases must be non-null, and the record keeps the result of dup() for each.
        m_recipientUsers= recipientUsers.dup();
        m_recipientGroups= recipientGroups.dup();
        m_miscRecipients= miscRecipients.dup();
    }

    public URLEventRecord2(URLEventRecord urlEventRecord) {
        // Converting a URLEventRecord keeps its URL as the key and carries over its recipients,
        // but always sets inline attachment to false.
        this(urlEventRecord.getUrl(),
             urlEventRecord.getOwner(),
             urlEventRecord.getSubject(),
             urlEventRecord.getMessage(),
             urlEventRecord.getRenderImage().booleanValue(),
             urlEventRecord.getAuthorized().booleanValue(),
             urlEventRecord.m_recipientUsers,
             urlEventRecord.m_recipientGroups,
             urlEventRecord.m_miscRecipients,
             false);
    }
       
    public String getPrimaryKey() {
        // Returns a new String equal to the URL, or null for a record without a URL.
        return (url != null) ? new String(url) : null;
    } 
    
    public RecordInterface dup() {
        // Goes through the recipient constructor, so the three Databases pass through dup() again.
        // A null inline flag is copied as false.
        return new URLEventRecord2(url,
                                     m_owner,
                                     m_subject,
                                     m_message,
                                     m_renderImage.booleanValue(),
                                     m_authorized.booleanValue(),
                                     m_recipientUsers,
                                     m_recipientGroups,
                                     m_miscRecipients,
                                     (m_inlineAttachment!= null) ?
                                                 m_inlineAttachment.booleanValue() : false);
    }

    public String toString() {
        // Writes each field as a bracketed label line followed by its value, with no trailing
        // newline at the end. A null URL, owner, subject or message prints as "null", but a null
        // Boolean field throws NullPointerException.
        StringBuffer sb= new StringBuffer();
        
        sb.append("[URL]");
        sb.append("\n");
        sb.append(url);
        sb.append("\n");

        sb.append("[Owner]");
        sb.append("\n");
        sb.append(m_owner);
        sb.append("\n");

        sb.append("[Subject]");
        sb.append("\n");
        sb.append(m_subject);
        sb.append("\n");

        sb.append("[Message]");
        sb.append("\n");
        sb.append(m_message);
        sb.append("\n");

        sb.append("[RenderImage]");
        sb.append("\n");
        sb.append(m_renderImage.toString());
        sb.append("\n");

        sb.append("[Authorized]");
        sb.append("\n");
        sb.append(m_authorized.toString());
        sb.append("\n");

        sb.append("[RecipientUsers]");
        sb.append("\n");
        sb.append(m_recipientUsers.toString());
        sb.append("\n");

        sb.append("[RecipientGroups]");
        sb.append("\n");
        sb.append(m_recipientGroups.toString());
        sb.append("\n");

        sb.append("[MiscRecipients]");
        sb.append("\n");
        sb.append(m_miscRecipients.toString());
        sb.append("\n");
        
        sb.append("[InlineAttachment]");
        sb.append("\n");
        sb.append(m_inlineAttachment.toString());

        return sb.toString();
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

    public Boolean getRenderImage() {
        return m_renderImage;
    }

    public Boolean getAuthorized() {
        return m_authorized;
    }
    
    public Boolean getInlineAttachment() {
        return m_inlineAttachment;
    }

    public String[] getRecipientGroups() {
        // Returns the recipient group keys as an array, in whatever order selectAllPrimaryKeys
        // gives them.
        return RecordUtil.vectorToStringArray
                        (m_recipientGroups.selectAllPrimaryKeys());
    }

    public String[] getRecipientUsers() {
        return RecordUtil.vectorToStringArray
                        (m_recipientUsers.selectAllPrimaryKeys());
    }

    public String[] getMiscRecipients() {
        return RecordUtil.vectorToStringArray
                        (m_miscRecipients.selectAllPrimaryKeys());
    }

}
