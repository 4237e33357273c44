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
      AclRecord vacr = (AclRecord)record;
      if(vacr.getPrimaryKey() == null || vacr.m_disableSecurity == null || vacr.m_accessUsers == null ||
         vacr.m_accessGroups == null || vacr.m_accessAll == null)
      {
         throw new InternalDatabaseException("validate error: all AclRecord fields must contain values");
      }
   }
}
