/*
 * Thrown for records that fail validation and for failed database file writes.
 */
package telnovan.es.db;

public class InternalDatabaseException extends DatabaseException {
    static final long serialVersionUID= 20L;

    public InternalDatabaseException(String message) {
        super(message);
    }
}
