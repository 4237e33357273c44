/*
 * Provides the two protected hooks of InternalDatabase for event records: a record check and the
 * runtime database to use, which is the event database held by ServerDatabase. validateRecord
 * first requires an EventRecord with every schedule field, the action and the payload set. It then
 * picks further checks by the action string. For EMAIL, URL, URL2 and URL3 the payload must be of
 * the matching record type, its own required fields must be set, and its recipient lists are
 * walked entry by entry, with user and group names checked against ServerDatabase. The first
 * problem found ends validation with an InternalDatabaseException whose message names the failed
 * check, and returning normally means the record passed.
 */
package telnovan.es.db;

import java.util.Vector;

public class InternalEventDatabase extends InternalDatabase
{
   /**
    throw an exception if the record is not a complete, valid EventRecord
    */
   protected void validateRecord(RecordInterface record) throws InternalDatabaseException
   {
      // The type check comes before the cast below, so a wrong record type gives an
      // InternalDatabaseException instead of a ClassCastException.
      if(!(record instanceof EventRecord))
      {
         throw new InternalDatabaseException("validate error: unexpected record type, expecting EventRecord");
      }

      //--- check that all data member contain valid values
      EventRecord valr = (EventRecord)record;
      // Every schedule field, the action and the payload must be non-null; this also guarantees
      // that m_action is set before the equals calls below, which would otherwise throw
      // NullPointerException.
      if(valr.getPrimaryKey() == null || valr.m_scheme == null || valr.m_month == null || valr.m_day == null || valr.m_weekday == null ||
         valr.m_hour == null || valr.m_minute == null || valr.m_startDate == null || valr.m_stopDate == null ||
         valr.m_action == null || valr.m_data == null )
      {
         throw new InternalDatabaseException("validate error: all EventRecord fields must contain values");
      }

      // The four action branches are separate ifs, but m_action can equal only one constant, so at
      // most one runs; LICENSE, NATIVE, GARBAGECOLLECTION and any other action string pass with
      // only the common checks above.
      if(valr.m_action.equals(EventAction.EMAIL))
      {
         if(!(valr.m_data instanceof EMailEventRecord))
         {
            throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailEventRecord");
         }

         // Among the payload types checked here, only EMAIL payloads must also carry width, height
         // and redraw, and this branch walks only the user and group lists, with no misc list.
         EMailEventRecord valmr = (EMailEventRecord)valr.m_data;

         if(valmr.getPrimaryKey() == null || valmr.m_owner == null || valmr.m_subject == null || valmr.m_message == null ||
            valmr.m_renderImage == null || valmr.m_width == null || valmr.m_height == null || valmr.m_redraw == null || valmr.m_authorized == null ||
            valmr.m_recipientUsers == null || valmr.m_recipientGroups == null)
         {
             throw new InternalDatabaseException("validate error: all EMailEventRecord fields must contain values");
         }

         //--- check recipient user list
         Vector userList = valmr.m_recipientUsers.selectAllRecords();
         // Each user entry must be an EMailRecipientRecord whose primary key is a name
         // ServerDatabase accepts; an empty list passes, and the first bad entry throws, so later
         // entries go unchecked: with entries a then b, where isValidUserName rejects a, the
         // message names a and b is never looked at.
         for(int iii=0; iii<userList.size(); iii++)
         {
            if(!(userList.elementAt(iii) instanceof EMailRecipientRecord))
            {
               throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
            }
            EMailRecipientRecord rec = (EMailRecipientRecord)userList.elementAt(iii);
            if(rec.getPrimaryKey() == null)
            {
               throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
            }
            // The entry's primary key is the user name being checked.
            if(!ServerDatabase.isValidUserName(rec.getPrimaryKey()))
            {
               throw new InternalDatabaseException("validate error: invalid user name, name= " + rec.getPrimaryKey());
            }
         }

         //--- check recipient group list
         Vector groupList = valmr.m_recipientGroups.selectAllRecords();
         // Group entries get the same type and key checks as user entries, but the key must pass
         // isValidGroupName instead.
         for(int iii=0; iii<groupList.size(); iii++)
         {
            if(!(groupList.elementAt(iii) instanceof EMailRecipientRecord))
            {
               throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
            }
            EMailRecipientRecord rec = (EMailRecipientRecord)groupList.elementAt(iii);
            if(rec.getPrimaryKey() == null)
            {
               throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
            }
            // A rejected group name is echoed in the message, for example "validate error: invalid
            // group name, name= sales".
            if(!ServerDatabase.isValidGroupName(rec.getPrimaryKey()))
            {
               throw new InternalDatabaseException("validate error: invalid group name, name= " + rec.getPrimaryKey());
            }
         }


      }

      // URL payloads need the same fields as EMAIL apart from width, height and redraw, and carry
      // a third list of misc recipients.
      if(valr.m_action.equals(EventAction.URL))
      {
         if(!(valr.m_data instanceof URLEventRecord))
         {
            throw new InternalDatabaseException("validate error: unexpected record type, expecting URLEventRecord");
         }

         URLEventRecord valmr = (URLEventRecord)valr.m_data;
         if(valmr.getPrimaryKey() == null || valmr.m_owner == null || valmr.m_subject == null || valmr.m_message == null ||
            valmr.m_renderImage == null || valmr.m_authorized == null || valmr.m_recipientUsers == null ||
            valmr.m_recipientGroups == null)
         {
            throw new InternalDatabaseException("validate error: all URLEventRecord fields must contain values");
         }

         //--- check recipient user list
         Vector userList = valmr.m_recipientUsers.selectAllRecords();
         // Same user-entry rules as the EMAIL branch: EMailRecipientRecord type, non-null key, and
         // a name that isValidUserName accepts.
         for(int iii=0; iii<userList.size(); iii++)
         {
            if(!(userList.elementAt(iii) instanceof EMailRecipientRecord))
            {
               throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
            }
            EMailRecipientRecord rec = (EMailRecipientRecord)userList.elementAt(iii);
            if(rec.getPrimaryKey() == null)
            {
               throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
            }
            if(!ServerDatabase.isValidUserName(rec.getPrimaryKey()))
            {
               throw new InternalDatabaseException("validate error: invalid user name, name= " + rec.getPrimaryKey());
            }
         }

         //--- check recipient group list
         Vector groupList = valmr.m_recipientGroups.selectAllRecords();
         // Same group-entry rules as the EMAIL branch, checked with isValidGroupName.
         for(int iii=0; iii<groupList.size(); iii++)
         {
            if(!(groupList.elementAt(iii) instanceof EMailRecipientRecord))
            {
               throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
            }
            EMailRecipientRecord rec = (EMailRecipientRecord)groupList.elementAt(iii);
            if(rec.getPrimaryKey() == null)
            {
               throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
            }
            if(!ServerDatabase.isValidGroupName(rec.getPrimaryKey()))
            {
               throw new InternalDatabaseException("validate error: invalid group name, name= " + rec.getPrimaryKey());
            }
         }

         //--- check recipient misc list
         Vector miscList = valmr.m_miscRecipients.selectAllRecords();
         // Misc entries are checked only for type and a non-null key; their keys are not looked up
         // in ServerDatabase, so any non-null string passes.
         for(int iii=0; iii<miscList.size(); iii++)
         {
            if(!(miscList.elementAt(iii) instanceof EMailRecipientRecord))
            {
               throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
            }
            EMailRecipientRecord rec = (EMailRecipientRecord)miscList.elementAt(iii);
            if(rec.getPrimaryKey() == null)
            {
               throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
            }
         }
      }

     // URL2 repeats the URL checks on a URLEventRecord2 and also requires m_inlineAttachment to be
     // set.
     if(valr.m_action.equals(EventAction.URL2))
     {
         if(!(valr.m_data instanceof URLEventRecord2))
         {
            throw new InternalDatabaseException("validate error: unexpected record type, expecting URLEventRecord2");
         }

        URLEventRecord2 valmr = (URLEventRecord2)valr.m_data;
        if(valmr.getPrimaryKey() == null || valmr.m_owner == null || valmr.m_subject == null || valmr.m_message == null ||
           valmr.m_renderImage == null || valmr.m_authorized == null || valmr.m_recipientUsers == null ||
           valmr.m_recipientGroups == null || valmr.m_inlineAttachment == null)
        {
           throw new InternalDatabaseException("validate error: all URLEventRecord2 fields must contain values");
        }

        //--- check recipient user list
        Vector userList = valmr.m_recipientUsers.selectAllRecords();
        // User, group and misc lists follow the same rules as in the URL branch: type and non-null
        // key for all three, plus name lookups for users and groups only.
        for(int iii=0; iii<userList.size(); iii++)
        {
           if(!(userList.elementAt(iii) instanceof EMailRecipientRecord))
           {
              throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
           }
           EMailRecipientRecord rec = (EMailRecipientRecord)userList.elementAt(iii);
           if(rec.getPrimaryKey() == null)
           {
              throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
           }
           if(!ServerDatabase.isValidUserName(rec.getPrimaryKey()))
           {
              throw new InternalDatabaseException("validate error: invalid user name, name= " + rec.getPrimaryKey());
           }
        }

        //--- check recipient group list
        Vector groupList = valmr.m_recipientGroups.selectAllRecords();
        for(int iii=0; iii<groupList.size(); iii++)
        {
           if(!(groupList.elementAt(iii) instanceof EMailRecipientRecord))
           {
              throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
           }
           EMailRecipientRecord rec = (EMailRecipientRecord)groupList.elementAt(iii);
           if(rec.getPrimaryKey() == null)
           {
              throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
           }
           if(!ServerDatabase.isValidGroupName(rec.getPrimaryKey()))
           {
              throw new InternalDatabaseException("validate error: invalid group name, name= " + rec.getPrimaryKey());
           }
        }

        //--- check recipient misc list
        Vector miscList = valmr.m_miscRecipients.selectAllRecords();
        for(int iii=0; iii<miscList.size(); iii++)
        {
           if(!(miscList.elementAt(iii) instanceof EMailRecipientRecord))
           {
              throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
           }
           EMailRecipientRecord rec = (EMailRecipientRecord)miscList.elementAt(iii);
           if(rec.getPrimaryKey() == null)
           {
              throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
           }
        }
     }

      // URL3 applies the same list rules as URL2 but reads its identifying fields differently.
      if(valr.m_action.equals(EventAction.URL3))
      {
           if(!(valr.m_data instanceof URLEventRecord3))
           {
              throw new InternalDatabaseException("validate error: unexpected record type, expecting URLEventRecord3");
           }

          URLEventRecord3 valmr = (URLEventRecord3)valr.m_data;
          // URL3 payloads are checked through getUrl and getName where the other payload types use
          // getPrimaryKey; the remaining required fields match URL2, including the inline
          // attachment.
          if(valmr.getUrl() == null || valmr.getName() == null || valmr.m_owner == null || valmr.m_subject == null || valmr.m_message == null ||
             valmr.m_renderImage == null || valmr.m_authorized == null || valmr.m_recipientUsers == null ||
             valmr.m_recipientGroups == null || valmr.m_inlineAttachment == null)
          {
             throw new InternalDatabaseException("validate error: all URLEventRecord3 fields must contain values");
          }

          //--- check recipient user list
          Vector userList = valmr.m_recipientUsers.selectAllRecords();
          // Lists are walked in the order user, group, misc, so a record with a bad entry in both
          // its user and group lists reports only the user problem.
          for(int iii=0; iii<userList.size(); iii++)
          {
             if(!(userList.elementAt(iii) instanceof EMailRecipientRecord))
             {
                throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
             }
             EMailRecipientRecord rec = (EMailRecipientRecord)userList.elementAt(iii);
             if(rec.getPrimaryKey() == null)
             {
                throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
             }
             if(!ServerDatabase.isValidUserName(rec.getPrimaryKey()))
             {
                throw new InternalDatabaseException("validate error: invalid user name, name= " + rec.getPrimaryKey());
             }
          }

          //--- check recipient group list
          Vector groupList = valmr.m_recipientGroups.selectAllRecords();
          // Group names go through isValidGroupName here, just as in the other branches.
          for(int iii=0; iii<groupList.size(); iii++)
          {
             if(!(groupList.elementAt(iii) instanceof EMailRecipientRecord))
             {
                throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
             }
             EMailRecipientRecord rec = (EMailRecipientRecord)groupList.elementAt(iii);
             if(rec.getPrimaryKey() == null)
             {
                throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
             }
             if(!ServerDatabase.isValidGroupName(rec.getPrimaryKey()))
             {
                throw new InternalDatabaseException("validate error: invalid group name, name= " + rec.getPrimaryKey());
             }
          }

          //--- check recipient misc list
          Vector miscList = valmr.m_miscRecipients.selectAllRecords();
          // As in URL and URL2, misc entries need only the right type and a non-null key.
          for(int iii=0; iii<miscList.size(); iii++)
          {
             if(!(miscList.elementAt(iii) instanceof EMailRecipientRecord))
             {
                throw new InternalDatabaseException("validate error: unexpected record type, expecting EMailRecipientRecord");
             }
             EMailRecipientRecord rec = (EMailRecipientRecord)miscList.elementAt(iii);
             if(rec.getPrimaryKey() == null)
             {
                throw new InternalDatabaseException("validate error: all EMailRecipientRecord fields must contain values");
             }
          }
      }
   }

   /**
    return the runtime event database
    */
   protected RuntimeDatabase getRuntimeDatabase()
   {
      // InternalUserDatabase returns ServerDatabase.getUserDatabase() from its version of this
      // method, so each of the two subclasses works on its own runtime database.
      return ServerDatabase.getEventDatabase();
   }

}
