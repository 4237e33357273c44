package telnovan.es.db;

import java.util.StringTokenizer;
import java.util.Vector;

import netcharts.util.NFDebug;

public class InternalUserDatabase extends InternalDatabase
{

   /**
    return the runtime user database
    */
   protected RuntimeDatabase getRuntimeDatabase()
   {
      return ServerDatabase.getUserDatabase();
   }

   /**
    throw an exception if the record is not a complete UserRecord
    */
   protected void validateRecord(RecordInterface record) throws InternalDatabaseException
   {
      if(!(record instanceof UserRecord))
      {
         throw new InternalDatabaseException("validate error: unexpected record type, expecting UserRecord");
      }

      //--- check that all data member contain valid values
      UserRecord vur = (UserRecord)record;
      if(vur.getPrimaryKey() == null || vur.m_fullName == null || vur.m_eMailAddress == null ||
         vur.m_isNative == null || vur.m_password == null )
      {
         throw new InternalDatabaseException("validate error: all UserRecord fields must contain values");
      }
   }

   /**
    test if the given name can be deleted
    */
   protected void confirmDelete(String name) throws InternalDatabaseException
   {
      if(name.equals(ServerDatabase.getAdminUserName()))
      {
         throw new InternalDatabaseException("delete error: " + ServerDatabase.getAdminUserName() + " user can not be deleted");
      }

      if(name.equals(ServerDatabase.getDevAdminUserName()))
      {
         throw new InternalDatabaseException("delete error: " + ServerDatabase.getDevAdminUserName() + " user can not be deleted");
      }

      if(name.equals(ServerDatabase.getSchedulerUserName()))
      {
         throw new InternalDatabaseException("delete error: " + ServerDatabase.getSchedulerUserName() + " user can not be deleted");
      }
   }

   /**
    replace the user password with the new password
    */
   public synchronized void changePassword(String userName, String oldPassword, String newPassword) throws DatabaseException, InternalDatabaseException
   {
      UserRecord urec = null;
      try
      {
         urec = (UserRecord)(getRuntimeDatabase().select(userName));
      }
      catch(DatabaseException e)
      {
         throw new InternalDatabaseException("password change error: invalid user");
      }

      //--- don't allow change password for native user entries
      if(urec.m_isNative)
      {
         throw new InternalDatabaseException("password change error: can not change password for native user");
      }

      if(!urec.m_password.equals(oldPassword))
      {
         throw new InternalDatabaseException("password change error: invalid old password");
      }

      //--- update the user record with the newly assigned password
      urec.m_password = newPassword;
      Database db = new Database();
      beginTransaction(db);
      db.update(urec);
      endTransaction(db);
      getRuntimeDatabase().replace(db);
   }

   /**
    update internal database entries for native users that may have changed
    */
   public synchronized void refreshNativeUserListing()
   {
      //-------------------------------------------------------------------------
      // get current list of native users
      Vector nativeUserListing = ServerDatabase.getNativeUserListing();
      if(nativeUserListing == null)
      {
         NFDebug.print(4L, "native user listing is null");
         return;
      }


      //-------------------------------------------------------------------------
      // validate entries from the native users listing; changed entries
      // will be updated in the newDatabase database
      Database newDatabase = new Database();
      boolean changedDatabase = false;
      try
      {
         beginTransaction(newDatabase);
      }
      catch(InternalDatabaseException e)
      {
         NFDebug.print(4L, e.getMessage());
         return;
      }

      for(int iii=0; iii<nativeUserListing.size(); iii++)
      {
         //-------------------------------------------------------------------------
         // parse user name and full user name out of native users listing format
         String userLine = (String)nativeUserListing.elementAt(iii);
         StringTokenizer tokenizer = new StringTokenizer(userLine, "|");
         if(tokenizer.countTokens() != 2)
         {
            continue;
         }
         String userName = tokenizer.nextToken().trim();
         String fullUserName = tokenizer.nextToken().trim();


         //-------------------------------------------------------------------------
         // if new full user name doesn't match the full user name in the database,
         // and the existing entry is a native user entry, then the database needs
         // to be updated
         try
         {
            UserRecord urec = (UserRecord)newDatabase.select(userName);
            if(urec.m_isNative)
            {
               if(!urec.m_fullName.equals(fullUserName))
               {
                  urec.m_fullName = fullUserName;
                  newDatabase.update(urec);
                  changedDatabase = true;
               }
            }
         }
         catch(DatabaseException e)
         {
            continue;
         }
      }


      //-------------------------------------------------------------------------
      // if anything changed, commit and replace the runtime database
      if(changedDatabase)
      {
         try
         {
            endTransaction(newDatabase);
            getRuntimeDatabase().replace(newDatabase);
         }
         catch(InternalDatabaseException e)
         {
            NFDebug.print(4L, e.getMessage());
         }
      }
   }
}
