/*
 * Keeps records in an insertion-ordered map from primary key to record, with every public method
 * synchronized on the instance. insert only accepts a new key, and update and delete only accept
 * an existing one, each throwing DatabaseException otherwise. insert and update store the object
 * they are given, while select, selectAllRecords and dup hand out dup copies.
 */
package telnovan.es.db;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Records keyed by their primary key. What is selected from it is a copy.
 */
public class Database implements Serializable {
    static final long serialVersionUID= 20L;

    /**
     * Package-visible so RuntimeDatabase and InternalDatabase can swap the whole map;
     * LinkedHashMap keeps insertion order for the listing methods and toString.
     */
    LinkedHashMap m_records= new LinkedHashMap();

    public synchronized void insert(RecordInterface record) 
            throws DatabaseException {
        String key= record.getPrimaryKey();
        if (m_records.containsKey(key)) {
            throw new DatabaseException("insert error: record exists, key= " + key);
        }
        m_records.put(key, record);
    }

    public synchronized void update(RecordInterface record) 
            throws DatabaseException {
        String key= record.getPrimaryKey();
        if (!m_records.containsKey(key)) {
            throw new DatabaseException("update error: no such record, key= " + key);
        }
        // Replaces the stored object with the caller's instance, so later changes the caller makes
        // to it show up here.
        m_records.put(key, record);
    }

    public synchronized void delete(String key) throws DatabaseException {
        if (!m_records.containsKey(key)) {
            throw new DatabaseException("delete error: no such record, key= " + key);
        }
        m_records.remove(key);
    }

    public synchronized RecordInterface select(String key) 
            throws DatabaseException {
        RecordInterface record= (RecordInterface) m_records.get(key);
        if (record == null) {
            throw new DatabaseException("select error: no such record, key= " + key);
        }
        // Returns a copy, so changing the result leaves the stored record as it was.
        return record.dup();
    }

    public synchronized boolean isValid(String key) {
        return m_records.containsKey(key);
    }

    public synchronized Vector selectAllRecords() {
        Vector records= new Vector();
        for (Iterator i= m_records.values().iterator(); i.hasNext(); ) {
            records.addElement(((RecordInterface) i.next()).dup());
        }
        return records;
    }

    public synchronized Vector selectAllPrimaryKeys() {
        // Only the key set is copied; the keys are Strings and need no copy.
        return new Vector(m_records.keySet());
    }

    public synchronized int size() {
        return m_records.size();
    }

    public synchronized Database dup() {
        Database copy= new Database();
        for (Iterator i= m_records.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e= (Map.Entry) i.next();
            // Each record is duplicated through its own dup, so the copy shares no record with
            // this database.
            copy.m_records.put(e.getKey(), ((RecordInterface) e.getValue()).dup());
        }
        return copy;
    }

    // one primary key a line

    public synchronized String toString() {
        // Keys "a" then "b" give "a\nb", with no trailing newline; an empty database gives an
        // empty string.
        StringBuffer sb= new StringBuffer();
        for (Iterator i= m_records.keySet().iterator(); i.hasNext(); ) {
            sb.append(i.next());
            if (i.hasNext()) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
