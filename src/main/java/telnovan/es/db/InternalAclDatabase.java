package telnovan.es.db;

public class InternalAclDatabase extends InternalDatabase
{
   /**
    return the runtime acl database
    */
   protected RuntimeDatabase getRuntimeDatabase()
   {
      return ServerDatabase.getAclDatabase();
   }

   /**
    throw an exception if the record is not a complete AclRecord
    */
   protected void validateRecord(RecordInterface record) throws InternalDatabaseException
   {
      if(!(record instanceof AclRecord))
      {
         throw new InternalDatabaseException("validate error: unexpected record type, expecting AclRecord");
      }

      //--- check that all data member contain valid values
      AclRecord var = (AclRecord)record;
      if(var.getPrimaryKey() == null || var.m_disableSecurity == null || var.m_accessUsers == null ||
         var.m_accessGroups == null || var.m_accessAll == null)
      {
         throw new InternalDatabaseException("validate error: all AclRecord fields must contain values");
      }
   }
}
