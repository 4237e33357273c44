package telnovan.es.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * A Database kept in the file at its path (Java serialization of its records).
 * Every change is written to the file before it is taken in memory.
 */
public class RuntimeDatabase extends Database {
    static final long serialVersionUID= 20L;

    private String path= null;

    public RuntimeDatabase(String path) {
        this.path= path;
    }

    // a file that is not there yet is an empty database

    public synchronized void load() 
            throws IOException, ClassNotFoundException {
        if (!new File(path).exists()) {
            m_records= new LinkedHashMap();
            return;
        }
        ObjectInputStream in= new ObjectInputStream(new FileInputStream(path));
        try {
            m_records= (LinkedHashMap) in.readObject();
        } finally {
            in.close();
        }
    }

    public synchronized void replace(Database database) 
            throws InternalDatabaseException {
        save(database.dup());
    }

    // write the records of a copy no one else holds, then take them

    private void save(Database copy) throws InternalDatabaseException {
        try {
            ObjectOutputStream out= 
                new ObjectOutputStream(new FileOutputStream(path));
            try {
                out.writeObject(copy.m_records);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new InternalDatabaseException("write error: " + path + ", " + e.getMessage());
        }
        m_records= copy.m_records;
    }

    public synchronized void insert(RecordInterface record) 
            throws DatabaseException {
        Database copy= dup();
        copy.insert(record.dup());
        save(copy);
    }

    public synchronized void update(RecordInterface record) 
            throws DatabaseException {
        Database copy= dup();
        copy.update(record.dup());
        save(copy);
    }

    public synchronized void delete(String key) throws DatabaseException {
        Database copy= dup();
        copy.delete(key);
        save(copy);
    }
}
