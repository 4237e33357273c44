package telnovan.es.db;

/**
 * A record kept in a Database under its primary key.
 */
public interface RecordInterface {

    public String getPrimaryKey();

    public RecordInterface dup();
}
