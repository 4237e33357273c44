package telnovan.es.db;

import java.util.Iterator;

/**
 Changes to a runtime database, each made as a transaction on a copy of its records:
 the copy is validated record by record and only then replaces the runtime database.
 */
public abstract class InternalDatabase
{
   /**
    return the runtime database the changes are made to
    */
   protected abstract RuntimeDatabase getRuntimeDatabase();

   /**
    throw an exception if the record does not belong in this database
    */
   protected abstract void validateRecord(RecordInterface record) throws InternalDatabaseException;

   /**
    test if the given name can be deleted
    */
   protected void confirmDelete(String name) throws InternalDatabaseException
   {
   }

   public RecordInterface select(String name) throws DatabaseException
   {
      return getRuntimeDatabase().select(name);
   }

   public synchronized void insert(RecordInterface record) throws DatabaseException
   {
      Database db = new Database();
      beginTransaction(db);
      db.insert(record);
      endTransaction(db);
      getRuntimeDatabase().replace(db);
   }

   public synchronized void update(RecordInterface record) throws DatabaseException
   {
      Database db = new Database();
      beginTransaction(db);
      db.update(record);
      endTransaction(db);
      getRuntimeDatabase().replace(db);
   }

   public synchronized void delete(String name) throws DatabaseException
   {
      confirmDelete(name);
      Database db = new Database();
      beginTransaction(db);
      db.delete(name);
      endTransaction(db);
      getRuntimeDatabase().replace(db);
   }

   /**
    copy the records of the runtime database into the given database
    */
   protected void beginTransaction(Database db) throws InternalDatabaseException
   {
      db.m_records = getRuntimeDatabase().dup().m_records;
   }

   /**
    validate every record of the given database
    */
   protected void endTransaction(Database db) throws InternalDatabaseException
   {
      for(Iterator iii = db.m_records.values().iterator(); iii.hasNext(); )
      {
         validateRecord((RecordInterface)iii.next());
      }
   }
}
