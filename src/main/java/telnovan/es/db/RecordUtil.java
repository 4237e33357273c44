/*
 * Turns a Vector of strings, such as selectAllPrimaryKeys' result, into a String array in the same
 * order.
 */
package telnovan.es.db;

import java.util.Vector;

public class RecordUtil {

    public static String[] vectorToStringArray(Vector vector) {
        String[] strings= new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }
}
