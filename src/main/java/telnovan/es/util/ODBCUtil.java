/*
 * Reads the value entries under the registry's ODBC data sources key and returns them as a list,
 * or an empty list on failure.
 */
package telnovan.es.util;

import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import netcharts.util.NFDebug;

public class ODBCUtil {

	public static List getODBCList() {
		RegistryKey odbcKey = Registry.openSubkey(Registry.HKEY_LOCAL_MACHINE,
				"SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources", 
				1);

		try {
			if (odbcKey != null) {
				// Collections.list copies the enumeration, so the list stays usable after the key
				// is closed.
				List list = Collections.list(odbcKey.valueElements());
				odbcKey.closeKey();
				return list;	
			}
		}
		catch (Throwable t) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			
			NFDebug.print(4L, "Could not retrieve ODBC list. Exception:\n" +
                          stringWriter.toString());
			
		}

		// Reached when the key is missing or reading it threw; callers cannot modify this shared
		// list.
		return Collections.EMPTY_LIST;
	}
}
