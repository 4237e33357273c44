/* Stand-in for the charting library's NFSmtpClient (not served by any registry): sends through
   Jakarta Mail to the SMTP server set with setHost ("host" or "host:port"). */
package netcharts.util;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

public class NFSmtpClient
{
   private String host = "localhost";
   private String port = "25";

   public void setHost(String hostAndPort)
   {
      int colon = hostAndPort.lastIndexOf(':');
      host = (colon > -1) ? hostAndPort.substring(0, colon) : hostAndPort;
      port = (colon > -1) ? hostAndPort.substring(colon + 1) : "25";
   }

   // a plain text message
   public void sendMsg(String from, String to, String subject, String body) 
      throws MessagingException
   {
      MimeMessage msg = newMessage(from, to, subject);
      msg.setText(body);
      Transport.send(msg);
   }

   // a message of the given content type and transfer encoding; url is its Content-Base
   public void sendMsg(String from, String to, String subject, String body,
                       String encoding, String contentType, String url)
      throws MessagingException
   {
      MimeMessage msg = newMessage(from, to, subject);
      msg.setContent(body, contentType);
      msg.setHeader("Content-Transfer-Encoding", encoding);
      msg.setHeader("Content-Base", url);
      Transport.send(msg);
   }

   // two text parts
   public void sendMsgWithAttachment(String from, String to, String subject,
                                     String encoding, String contentType, String body,
                                     String encoding2, String contentType2, String body2)
      throws MessagingException
   {
      MimeBodyPart part2 = new MimeBodyPart();
      part2.setContent(body2, contentType2);
      part2.setHeader("Content-Transfer-Encoding", encoding2);
      send(from, to, subject, encoding, contentType, body, part2);
   }

   // a text part and an attachment whose content comes Base64-encoded already;
   // an attachment given no content type goes as application/octet-stream
   public void sendMsgWithAttachment(String from, String to, String subject,
                                     String encoding, String contentType, String body,
                                     String encoding2, String contentType2, 
                                     String fileName, String description, String content)
      throws MessagingException
   {
      if(contentType2 == null)
         contentType2 = "application/octet-stream";
      MimeBodyPart part2 = new MimeBodyPart();
      part2.setDataHandler(new DataHandler(
         new ByteArrayDataSource(NFBase64.decode(content.getBytes(StandardCharsets.US_ASCII)), contentType2)));
      part2.setHeader("Content-Transfer-Encoding", encoding2);
      part2.setFileName(fileName);
      part2.setDescription(description);
      send(from, to, subject, encoding, contentType, body, part2);
   }

   private void send(String from, String to, String subject,
                     String encoding, String contentType, String body, MimeBodyPart part2)
      throws MessagingException
   {
      MimeBodyPart part1 = new MimeBodyPart();
      part1.setContent(body, contentType);
      part1.setHeader("Content-Transfer-Encoding", encoding);
      MimeMultipart multipart = new MimeMultipart(part1, part2);
      MimeMessage msg = newMessage(from, to, subject);
      msg.setContent(multipart);
      Transport.send(msg);
   }

   private MimeMessage newMessage(String from, String to, String subject)
      throws MessagingException
   {
      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      props.put("mail.smtp.port", port);
      MimeMessage msg = new MimeMessage(Session.getInstance(props));
      msg.setFrom(new InternetAddress(from));
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      msg.setSubject(subject);
      return msg;
   }
}
