package telnovan.es.db;

import java.io.Serializable;

/**
 * A recipient of an event's mail: a user or group name, or an address
 */
public class EMailRecipientRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    public EMailRecipientRecord(String name) {
        this.name= name;
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        return new EMailRecipientRecord(name);
    }
}
