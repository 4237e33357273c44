/*
 * Checks that ODBCUtil.getODBCList lists the value names of the ODBC Data Sources registry key,
 * read from a REGEDIT4 file that the registry.file property names.
 */
package telnovan.es.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ODBCUtilTest {

    @TempDir
    Path dir;

    /**
     * Clears the property after each test, because the registry reader finds no key without it and
     * the second test relies on that.
     */
    @AfterEach
    void noRegistry() {
        System.clearProperty("registry.file");
    }

    private void registry(String text) throws Exception {
        Path file= dir.resolve("odbc.reg");
        Files.writeString(file, "REGEDIT4\r\n\r\n" + text);
        System.setProperty("registry.file", file.toString());
    }

    @Test
    void listsTheDataSourcesOfTheRegistry() throws Exception {
        registry("[HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources]\r\n"
                 + "\"Sales\"=\"SQL Server\"\r\n"
                 + "\"Stock \\\"2026\\\"\"=\"PostgreSQL Unicode\"\r\n\r\n"
                 + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\Sales]\r\n"
                 + "\"Driver\"=\"sqlsrv32.dll\"\r\n");
        // Only names under ODBC Data Sources count, in file order with the escaped quotes
        // unescaped, so the Driver value of the Sales key is not listed.
        assertEquals(List.of("Sales", "Stock \"2026\""), ODBCUtil.getODBCList());
    }

    @Test
    void listsNoneWithoutTheKeyOrTheFile() throws Exception {
        assertEquals(List.of(), ODBCUtil.getODBCList());
        registry("[HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\Sales]\r\n\"Driver\"=\"x.dll\"\r\n");
        assertEquals(List.of(), ODBCUtil.getODBCList());
    }
}
