/*
 * Runs a scheduled URL event. Once the event is marked authorized, it collects e-mail addresses
 * from listed users, from members of listed groups and from free-form entries. It then fetches the
 * resource at the event's URL once, using the scheduler user's credentials. Each recipient is
 * mailed the resource as a base64 attachment, the resource text inlined in the body, or the
 * message text with a link. doWork runs these steps in that order. A failure to resolve the sender
 * or fetch the resource ends the event before anyone is mailed, while a failure for one recipient
 * is logged and the loop moves on.
 */
package telnovan.es.event;

import telnovan.es.db.DatabaseException;
import telnovan.es.db.EMailRecipientRecord;
import telnovan.es.db.EventRecord;
import telnovan.es.db.GroupMemberRecord;
import telnovan.es.db.GroupRecord;
import telnovan.es.db.RuntimeDatabase;
import telnovan.es.db.ServerDatabase;
import telnovan.es.db.URLEventRecord3;
import telnovan.es.db.UserRecord;
import telnovan.es.main.Main;
import telnovan.es.resources.MimeTypeTable;
import telnovan.es.server.AgentContext;
import telnovan.es.util.ProjectUtil;
import telnovan.es.util.ServerReply;
import telnovan.es.util.StringUtil;
import telnovan.es.util.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netcharts.server.api.NSToolKit;
import netcharts.util.NFBase64;
import netcharts.util.NFDebug;
import netcharts.util.NFSmtpClient;

/**
 * Handles the work sent to the event manager for URL events.
 */
public class URLEvent3 extends Event
{
  /**
   * Template for the link appended to the message text; the %s placeholder is swapped for the
   * encoded URL through StringUtil.replace.
   */
  public static String message = "\r\nResource URL:\r\n%s";

/*------------------------------------------------------------------------------
 doWork
------------------------------------------------------------------------------*/
/**
 * Retrieves the resource and mails it, or a link to it, to the recipients.
 */
  @Override
  public void doWork(EventRecord event, AgentContext ctx)
  {
    // Keyed by user id, or by the address itself for free-form entries, so someone listed directly
    // and again through a group gets only one mail; a later put just overwrites the same entry.
    Hashtable recipients = new Hashtable();
    NFSmtpClient smtp    = new NFSmtpClient();

    URLEventRecord3 eventData = (URLEventRecord3)(event.m_data);

    // A null or false flag makes the whole event a silent no-op: nothing is looked up, fetched or
    // sent.
    if(eventData.m_authorized == null ||
         !eventData.m_authorized.booleanValue())
      return;

    RuntimeDatabase userDatabase  = ServerDatabase.getUserDatabase();
    RuntimeDatabase groupDatabase = ServerDatabase.getGroupDatabase();

    // Read from the global agent context rather than ctx; it is only used to build an absolute URL
    // for type 4.
    String urlprefix = ( Main.m_agentContext.getProperty( "URLPrefix" ) );


    // The scheduler user's record supplies the password for every fetch, so the event cannot
    // continue if that record is missing.
    String     schedulerName   = ServerDatabase.getSchedulerUserName();
    UserRecord schedulerRecord = null;

    try
    {
      schedulerRecord = (UserRecord)( userDatabase.select( schedulerName ) );
    }
    catch (DatabaseException ex)
    {
      log("The World is Ending....There is no Scheduler User!!");
      return;
    }

    // A user that fails to load is logged and skipped, so one bad entry does not stop the rest
    // from being collected. A user or group member with no e-mail address is skipped.
    Vector users = eventData.m_recipientUsers.selectAllRecords();
    for(int i = 0; i < users.size(); i++)
    {
      EMailRecipientRecord erecord =
           (EMailRecipientRecord)(users.elementAt(i));
      String id = erecord.getPrimaryKey();

      try
      {
        UserRecord record = (UserRecord)( userDatabase.select( id ) );
        if( record.m_eMailAddress != null ) recipients.put(id, record.m_eMailAddress);
      }
      catch (DatabaseException ex) { log("Database EXCEPTION in User stuff: "+ex); }
    }

    Vector groups = eventData.m_recipientGroups.selectAllRecords();
    for( int i = 0; i < groups.size(); i++ )
    {
      EMailRecipientRecord erecord =
            (EMailRecipientRecord)(groups.elementAt(i));
      String id = erecord.getPrimaryKey();

      try
      {
        // A single try covers the whole group, so a failed lookup of any member abandons that
        // group's remaining members, while members already added stay in the table.
        GroupRecord group = (GroupRecord)( groupDatabase.select( id ) );
        Vector members = group.m_userMembers.selectAllRecords();
        for(int x = 0; x < members.size(); x++)
        {
          GroupMemberRecord record = (GroupMemberRecord)(members.elementAt(x));
          // id is reused for the member key; the group's own id is no longer needed once the group
          // record has been loaded.
          id = record.getPrimaryKey();

          UserRecord user = (UserRecord)( userDatabase.select( id ) );
          if( user.m_eMailAddress != null ) recipients.put(id, user.m_eMailAddress);
        }
      }
      catch( DatabaseException ex )
      { log("Database EXCEPTION in Group stuff: "+ ex ); }
    }

    Vector misc = eventData.m_miscRecipients.selectAllRecords();
    for(int i = 0; i < misc.size(); i++)
    {
      EMailRecipientRecord erecord =
             (EMailRecipientRecord)(misc.elementAt(i));
      // A free-form entry's key is the address itself, so it is stored as both key and value.
      recipients.put( erecord.getPrimaryKey(), erecord.getPrimaryKey() );
    }

    String url  = eventData.getUrl();
    String text = eventData.m_message;
    String mailhost = ctx.getProperty("MailHost");
    UserRecord owner   = null;

    String password = null;
    try
    {
      // The stored password is base64 text, and a decoding failure aborts the event before any
      // fetch is attempted.
      password = NFBase64.decode(schedulerRecord.m_password);
    }
    catch(IOException ex)
    {
      log("Could not decode scheduler password.");
      return;
    }


    // The mail host and owner are checked only when there is someone to mail. With no recipients
    // the resource is still fetched, but the send loop then does nothing.
    if(recipients.size() > 0)
    {
      if(mailhost == null)
      {
        log("No MailHost defined!");
        return;
      }

      try
      {
        owner = (UserRecord)( userDatabase.select( eventData.m_owner ));
      }
      catch(DatabaseException ex)
      {
        log("No such owner: "+eventData.m_owner);
        return;
      }

      if(owner.m_eMailAddress == null)
      {
        log("No owner email address.");
        return;
      }
    }

    NSToolKit toolKit = null;
    ServerReply toolReply = null;
    String content = null;
    String tempURL = url;
    String filename = null;
    String extension  = null;
    String mimeType   = null;

    // The query and any leading slash are stripped so the type lookup and filename work on the
    // path alone. For example, "/dir/sales.xyz?x=1" becomes "dir/sales.xyz".
    if (tempURL.indexOf('?') > -1 )
      { tempURL = tempURL.substring(0, tempURL.indexOf('?') ); }

    if( tempURL.startsWith( "/" )) tempURL = tempURL.substring(1);
    int fileType = ProjectUtil.getFileType(tempURL);

    switch( fileType )
    {
      case 1: // chart
          try
          {

            // type=PNG is added only when no type parameter is already present, joined with ? or &
            // depending on whether a query exists. For example, "c.x?a=1" becomes
            // "c.x?a=1&type=PNG", while "c.x" becomes "c.x?type=PNG".
            if( url.indexOf( "?type=" ) == -1 &&
                url.indexOf( "&type=" ) == -1 )
            {
              if( url.indexOf( '?' ) == -1 )
                url += "?";
              else
                url += "&";

              url += "type=PNG";
            }

            log( "Chart type, URL: " + url );
            toolKit = new NSToolKit( "" ,
                                   ServerDatabase.getSchedulerUserName(),
                                   password );
            toolReply = toolKit.getServerReply( url , null );
            content = StringUtil.newString( NFBase64.encode(toolReply.getContent()) );
            // The filename keeps the path without its extension and takes the extension matching
            // the reply's MIME type. The path must contain a dot, otherwise substring throws and
            // the catch ends the event.
            filename = tempURL.substring(0,tempURL.lastIndexOf("."));
            extension  = MimeTypeTable.getExtension(Main.m_agentContext,toolReply.getMimeType());
            filename += "."+extension;
            // image/png is used only when the reply reports no MIME type of its own.
            mimeType   = "image/png";
            if( toolReply.getMimeType() != null ) mimeType = toolReply.getMimeType();
          }
          catch( Exception ex )
          {
            log("Could not retrieve reply from ChartResource ("+ url + ").");
            return;
          }
          break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 9:
          try
          {
            log( "Text type, URL: " + url );
            // The filename comes from the text after the last slash of the full URL, not from the
            // stripped path used for the type lookup.
            String filePart = url.substring(url.lastIndexOf("/") + 1);
            switch( fileType )
            {
              case 2:
              case 3:
              case 4:
                // Types 2 to 4 are renamed with an .html extension because they are later sent as
                // HTML, while types 5, 7 and 9 keep their name.
                filename = filePart.substring(0,filePart.lastIndexOf("."));
                filename += ".html";
                break;
              case 5:
              case 7:
              case 9:
                filename = filePart;
                break;
            }

            // JSP pages are fetched from the host named in the URL prefix
            if( fileType != 4 )
            {
              toolKit = new NSToolKit( "" ,
                                       ServerDatabase.getSchedulerUserName(),
                                       password );
            }
            else
            {
              // urlprefix is prepended, so url is treated as relative to it. Only the host and
              // port of the result (80 when none is given) configure the toolkit, and the request
              // itself still passes url.
              String jspUrl = urlprefix + url;
              URL tempUrl = null;

              try
              {
                tempUrl = new URL(jspUrl);
              }
              catch ( MalformedURLException ex )
              {
                log("Could not retrieve reply from PageResource ("+ jspUrl + ".");
                return;
              }

              toolKit = new NSToolKit( tempUrl.getHost(),
                                       (tempUrl.getPort() == -1)? 80 : tempUrl.getPort(),
                                       "" ,
                                       ServerDatabase.getSchedulerUserName(),
                                       password );
            }

            toolKit.setUserAgent("Scheduler");

            // Type 2 asks for resolved styles and no pagination, so the whole table comes back in
            // one reply.
            if (fileType == 2)
            {
              if( url.indexOf( '?' ) == -1 )
                url += "?";
              else
                url += "&";

              url += "tableResolveStyles=true&tablePagination=false";
            }
            toolReply = toolKit.getServerReply( url, null);

            // Inline mode keeps the raw text because it goes straight into the mail body;
            // otherwise it is base64-encoded for use as an attachment.
            if ( eventData.getInlineAttachment() )
              content = StringUtil.newString(toolReply.getContent());
            else
              content = StringUtil.newString(NFBase64.encode(toolReply.getContent()));
          }
          catch( Exception ex )
          {
            log("Could not retrieve reply from resource ("+ url + ").");
            return;
          }
          break;
      case 11: // page rendered as PDF
          try
          {
            // Unlike the chart case, type=PDF is always appended here, whether or not a type
            // parameter is already in the URL.
            if( url.indexOf( '?' ) == -1 )
              url += "?";
            else
              url += "&";

            url += "type=PDF";


            log( "Page type, URL: " + url );
            toolKit = new NSToolKit( "" ,
                                   ServerDatabase.getSchedulerUserName(),
                                   password );
            toolReply = toolKit.getServerReply( url , null );
            content = StringUtil.newString( NFBase64.encode(toolReply.getContent()) );
            filename   = tempURL.substring(0,tempURL.lastIndexOf("."));
            extension  = MimeTypeTable.getExtension(Main.m_agentContext,toolReply.getMimeType());
            filename += "."+extension;
          }
          catch( Exception ex )
          {
            log("Could not retrieve reply from PageResource ("+ url + ").");
            return;
          }
          break;
      // Type 6 and any type not listed above fetch the resource unchanged and base64-encode it for
      // attachment.
      case 6: // image
      default:
          try
          {
            log( "Image type, URL: " + url );
            toolKit = new NSToolKit( "" ,
                                   ServerDatabase.getSchedulerUserName(),
                                   password );
            toolReply = toolKit.getServerReply( url , null );
            content = StringUtil.newString( NFBase64.encode(toolReply.getContent()) );
            filename   = tempURL.substring(0,tempURL.lastIndexOf("."));
            extension  = MimeTypeTable.getExtension(Main.m_agentContext,toolReply.getMimeType());
            filename += "."+extension;
          }
          catch( Exception ex )
          {
            log("Could not retrieve reply from resource ("+ url + ").");
            return;
          }
          break;
     }


    log("Sending notice regarding "+url);
    // Every recipient's mail goes through this single host taken from ctx.
    smtp.setHost(mailhost);

    for( Enumeration e = recipients.keys();
        e.hasMoreElements(); )
    {
      String id = (String)(e.nextElement());
      String address = (String)(recipients.get(id));

      log("Sending notice to "+address+" via "+mailhost);

      // The three delivery modes are: attachment when rendering is requested without inlining, an
      // inline body when inlining is set, and otherwise a link-only message.
      if( eventData.m_renderImage &&
          (!eventData.getInlineAttachment() ))
      {
        try
        {
          // Where security applies to the URL, a recipient without GET access gets a plain notice
          // instead of the content, and continue moves on to the next recipient.
          if( ! ServerDatabase.isSecurityDisabled(url) )
          {
            if( !ServerDatabase.authorizeUser( id, url,"GET"))
            {
              String mess = "You did not have permission to view the resource at "+ url;
              try
              {
                smtp.sendMsgWithAttachment( owner.m_eMailAddress,
                    address,
                    eventData.m_subject,
                    "7bit",
                    "text/plain; charset=us-ascii",
                    text,
                    "7bit",
                    "text/plain; charset=us-ascii",
                    mess);
              }
              catch(Exception ex)
              {
                log("EXCEPTION sending message ("+url+") with "+
                    "attachment to "+address+". "+ex);
              }
              continue;
            }
          }

          try
          {
            String sampleText;
            switch( fileType )
            {
              case 1:
                sampleText = "This is a rendered image of the chart located at "+ url;
                break;
              case 2:
                // mimeType is overwritten per type here. Type 1 and the default branch keep
                // whatever value was set while fetching.
                mimeType = "text/html";
                sampleText = "This is a rendered table located at "+ url;
                break;
              case 3:
                mimeType = "text/html";
                sampleText = "This is data retrieved from "+ url;
                break;
              case 4:
                mimeType = "text/html";
                sampleText = "This is a rendered jsp page located at "+ url;
                break;
              case 11:
                mimeType = "application/pdf";
                sampleText = "This is a rendered page located at "+ url;
                break;
              case 6:
                // The image MIME type is rebuilt from the extension that matches the reply's type,
                // not copied from the reply directly.
                mimeType   = "image/"+MimeTypeTable.getExtension(Main.m_agentContext,toolReply.getMimeType());
                sampleText = "This is an image file located at " + url;
                break;
              case 7:
                mimeType   = "text/html";
                sampleText = "This is an html file located at "+ url;
                break;
              case 5:
                mimeType   = "text/xml";
                sampleText = "This is an xml file located at "+ url;
                break;
              case 9:
                mimeType   = "text/text";
                sampleText = "This is a text file located at "+ url;
                break;
              default:
                sampleText = "This is a rendered file located at "+ url;
                break;
             }

             // The message text is sent as a 7bit plain-text part, and the content as a base64
             // part named by filename and described by sampleText.
             smtp.sendMsgWithAttachment( owner.m_eMailAddress,
                                        address,
                                        eventData.m_subject,
                                        "7bit",
                                        "text/plain; charset=us-ascii",
                                        text,
                                        "base64",
                                        mimeType,
                                        filename,
                                        sampleText,
                                        content);
           }
           catch(Exception ex)
           {
             log("EXCEPTION sending message ("+ url +") with "+
                 "attachment to "+address+". "+ex);
             // Only this failure path also prints a stack trace; the other failures are just
             // logged.
             ex.printStackTrace();
           }
         }
         catch(Exception ex)
         {
           log("EXCEPTION sending message to "+address+". "+ex);
         }
       }
       else if (eventData.getInlineAttachment())
       {
         try
         {
           if( ! ServerDatabase.isSecurityDisabled(url) )
           {
             if( !ServerDatabase.authorizeUser( id, url,"GET"))
             {
               String mess = "You did not have permission to view the resource at "+ url;
               try
               {
                 smtp.sendMsgWithAttachment( owner.m_eMailAddress,
                     address,
                     eventData.m_subject,
                     "7bit",
                     "text/plain; charset=us-ascii",
                     text,
                     "7bit",
                     "text/plain; charset=us-ascii",
                     mess);
               }
               catch(Exception ex)
               {
                 log("EXCEPTION sending message ("+url+") to "+address+". "+ex);
               }
               continue;
             }
           }

           String subText;
           switch(fileType)
           {
             case 1:
             case 6:
             case 11:
               // Binary content cannot go into a text body. The continue here advances the
               // recipient loop, so these recipients receive nothing.
               log( "Unable to inline binary file within email" );
               continue;
             case 4:
             case 7:
             case 2:
               subText = content;
               // A non-empty message is placed before the content, separated by <br>; a null or
               // empty message leaves the content alone.
               if( text == null ) subText = content;
               else if( text.length() > 0 )subText = text +"<br>" + content;
               // These types are sent as an HTML body, with url passed as the last argument.
               smtp.sendMsg( owner.m_eMailAddress,
                             address,
                             eventData.m_subject,
                             subText,
                             "7bit",
                             "text/html",
                             url );
               break;
             case 3:
             case 5:
             case 9:
               subText = content;
               if( text == null ) subText = content;
               else if( text.length() > 0 )subText = text + "\r\n" + content;
               smtp.sendMsg(  owner.m_eMailAddress,
                              address,
                              eventData.m_subject,
                              subText );
               break;
             default:
               log( "Unable to inline file in email due to unknown or illegal resource type" );
               // An unknown type falls back to the link message. Here the whole URL is encoded,
               // query included, unlike the link-only branch below.
               smtp.sendMsg(  owner.m_eMailAddress,
                              address,
                              eventData.m_subject,
                              (text == null ? "" : text) + StringUtil.replace("%s",URLUtil.encode(url,true),message));
           }
         }
         catch(Exception ex)
         {
           log("EXCEPTION sending message ("+ url +") to " + address + ". "+ex);
         }
      }
      else
      {
        try
        {
          String tempurl = null;
          // Only the part before ? is encoded, so the query string is passed on exactly as given.
          if(url.indexOf("?") > -1)
            tempurl=URLUtil.encode(url.substring(0,url.indexOf("?")),true)+url.substring(url.indexOf("?"));
          else
            tempurl = URLUtil.encode(url,true);
          smtp.sendMsg( owner.m_eMailAddress,
                        address,
                        eventData.m_subject,
                        (text == null ? "" : text) + StringUtil.replace("%s",tempurl,message ));
          }
          catch(Exception ex)
          {
            log("EXCEPTION sending message ("+ url +") to "+address+". "+ex);
          }
      }
    }//end for
  }

/*------------------------------------------------------------------------------
 log
------------------------------------------------------------------------------*/
  private void log(String message)
  { NFDebug.print(4L, "URLEvent: " + message); }
}
