/*
 * Checked exception that Database throws for a missing or duplicate key.
 */
package telnovan.es.db;

public class DatabaseException extends Exception {
    static final long serialVersionUID= 20L;

    public DatabaseException(String message) {
        super(message);
    }
}
