package telnovan.es.util;

/**
 * A reply of the server: its content and MIME type.
 */
public class ServerReply
{
   private byte[] m_content = null;
   private String m_mimeType = null;

   public ServerReply(byte[] content, String mimeType)
   {
      m_content = content;
      m_mimeType = mimeType;
   }

   public byte[] getContent()
   {
      return m_content;
   }

   public String getMimeType()
   {
      return m_mimeType;
   }
}
