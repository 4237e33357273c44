/*
 * Holds one event definition with the same fields as URLEventRecord2 plus a separate name, which
 * serves as the primary key in place of the URL. Constructors chain from the shorter forms to the
 * fullest one, which sets the scalar fields and keeps the result of dup() on each given recipient
 * Database. Two converting constructors upgrade URLEventRecord and URLEventRecord2 objects by
 * using their URL as both name and URL, so the key value is unchanged by the upgrade. dup()
 * rebuilds through the same chain, and the recipient getters return each Database's primary keys
 * as a String array.
 */
package telnovan.es.db;

import java.io.Serializable;

public class URLEventRecord3 implements RecordInterface, Serializable {
    /**
     * Same fixed value as URLEventRecord2, so serialized records do not depend on a computed class
     * fingerprint.
     */
    static final long serialVersionUID= 20L;

    /**
     * May be null independently of the name.
     */
    private String url= null;
    /**
     * Primary key. It may be null, which makes getPrimaryKey return null.
     */
    private String name= null;

    public String m_owner= null;
    public String m_subject= null;
    public String m_message= null;
    public Boolean m_renderImage= null;
    public Boolean m_authorized= null;
    /**
     * Every constructor overwrites this; dup() and toString unbox or print it directly, so it must
     * stay non-null.
     */
    public Boolean m_inlineAttachment= new Boolean(false);

    /**
     * These stay empty unless a recipient-taking constructor supplies Databases.
     */
    public Database m_recipientUsers= new Database();
    public Database m_recipientGroups= new Database();
    public Database m_miscRecipients= new Database();

    /**
     * Because it is static, the transient modifier has no effect and the value is never
     * serialized.
     */
    public final static transient int UNUSED= -99;

    public URLEventRecord3(
                    String aName,
                    String aUrl,
                    String aOwner, 
                    String aSubject, 
                    String aMessage, 
                    boolean aRenderImage, 
                    boolean aAuthorized) {
        this(aName, aUrl, aOwner, aSubject, aMessage, 
                        aRenderImage, aAuthorized, false);
    }

    // constructor for URLEventRecord without recipient databases

    public URLEventRecord3(
                    String aName,
                    String aUrl,
                    String aOwner, 
                    String aSubject, 
                    String aMessage, 
                    boolean aRenderImage, 
                    boolean aAuthorized,
                    boolean aInlineAttachment) {

        // Name and URL may each be null. Owner, subject and message must not be, since new String
        // throws NullPointerException on null.
        if (aName != null)
            name= new String(aName);

        if (aUrl != null)
            url= new String(aUrl);
      
        m_owner= new String(aOwner);
        m_subject= new String(aSubject);
        m_message= new String(aMessage);
        m_renderImage= new Boolean(aRenderImage);
        m_authorized= new Boolean(aAuthorized);
        m_inlineAttachment= new Boolean(aInlineAttachment);
    }

    public URLEventRecord3(
                    String aName,
                    String aUrl,
                    String aOwner, 
                    String aSubject, 
                    String aMessage, 
                    boolean aRenderImage, 
                    boolean aAuthorized, 
                    Database aRecipientUsers, 
                    Database aRecipientGroups,
                    Database aMiscRecipients) {
        this(aName, aUrl, aOwner, aSubject, aMessage, aRenderImage, 
                        aAuthorized, aRecipientUsers, aRecipientGroups, 
                        aMiscRecipients, false);
    }

    // constructor for URLEventRecord with recipient databases

    public URLEventRecord3(
                    String aName,
                    String aUrl,
                    String aOwner, 
                    String aSubject, 
                    String aMessage, 
                    boolean aRenderImage, 
                    boolean aAuthorized, 
                    Database aRecipientUsers, 
                    Database aRecipientGroups,
                    Database aMiscRecipients,
                    boolean aInlineAttachment) {
        this(aName, aUrl, aOwner, aSubject, aMessage, aRenderImage, 
                        aAuthorized, aInlineAttachment);

        // Each given Database must be non-null, and the record keeps the result of its dup().
        m_recipientUsers= aRecipientUsers.dup();
        m_recipientGroups= aRecipientGroups.dup();
        m_miscRecipients= aMiscRecipients.dup();
    }

    public URLEventRecord3(URLEventRecord urlEventRecord) {
        // The URL is passed twice, as both name and URL, so the upgraded record's key equals the
        // old URL key. Inline attachment is set to false.
        this(urlEventRecord.getUrl(),
             urlEventRecord.getUrl(),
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

    public URLEventRecord3(URLEventRecord2 urlEventRecord2) {
        // The same upgrade as above for URLEventRecord2, except that its inline attachment flag is
        // kept. That flag must be non-null here, since it is unboxed.
        this(urlEventRecord2.getUrl(),
             urlEventRecord2.getUrl(),
             urlEventRecord2.getOwner(),
             urlEventRecord2.getSubject(),
             urlEventRecord2.getMessage(),
             urlEventRecord2.getRenderImage().booleanValue(),
             urlEventRecord2.getAuthorized().booleanValue(),
             urlEventRecord2.m_recipientUsers,
             urlEventRecord2.m_recipientGroups,
             urlEventRecord2.m_miscRecipients,
             urlEventRecord2.getInlineAttachment().booleanValue());
    }
       
    public String getPrimaryKey() {
        // Keyed by name, not by URL. For example, a record named "weekly" for URL "/a/b" reports
        // "weekly" as its key.
        return (name != null) ? new String(name) : null;
    } 
    
    public RecordInterface dup() {
        // Rebuilds through the recipient constructor, so the Databases pass through dup() again.
        // Unlike in URLEventRecord2, m_inlineAttachment is unboxed directly and must be non-null.
        return new URLEventRecord3(name,
                                   url,
                                   m_owner,
                                   m_subject,
                                   m_message,
                                   m_renderImage.booleanValue(),
                                   m_authorized.booleanValue(),
                                   m_recipientUsers,
                                   m_recipientGroups,
                                   m_miscRecipients,
                                   m_inlineAttachment.booleanValue());
    }

    public String toString() {
        // Same layout as URLEventRecord2, with a leading [Name] section. Null strings print as
        // "null", while null Boolean fields throw NullPointerException.
        StringBuffer sb= new StringBuffer();
        
        sb.append("[Name]");
        sb.append("\n");
        sb.append(name);
        sb.append("\n");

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

    public String getName() {
        return name;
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
        // Keys come back in the order selectAllPrimaryKeys returns them; the user and
        // miscellaneous getters below work the same way.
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
