package telnovan.es.db;

public class InternalGroupDatabase extends InternalDatabase
{
   /**
    return the runtime group database
    */
   protected RuntimeDatabase getRuntimeDatabase()
   {
      return ServerDatabase.getGroupDatabase();
   }

   /**
    throw an exception if the record is not a complete GroupRecord
    */
   protected void validateRecord(RecordInterface record) throws InternalDatabaseException
   {
      if(!(record instanceof GroupRecord))
      {
         throw new InternalDatabaseException("validate error: unexpected record type, expecting GroupRecord");
      }

      //--- check that all data member contain valid values
      GroupRecord vgr = (GroupRecord)record;
      if(vgr.getPrimaryKey() == null || vgr.m_userMembers == null)
      {
         throw new InternalDatabaseException("validate error: all GroupRecord fields must contain values");
      }
   }
}
