/*
 * Tests the configuration, licence, string, URL and MIME helpers through their static entry
 * points, checking each case against its expected output.
 */
package telnovan.es.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telnovan.es.resources.MimeTypeTable;

class UtilTest {

    @TempDir
    Path dir;

    @Test
    void configAccessReadsTheFoldersConfigurationWithOverridingEntriesOnTop() throws Exception {
        Path file= dir.resolve(ConfigAccess.CONFIG_FILE_NAME);
        Files.writeString(file, "MailHost=mail.example.com\nURLPrefix=http://localhost:8001\n");
        ConfigAccess ca= ConfigAccess.getInstance(dir.toString());
        // getInstance returns the same object for the same folder, so what it has loaded is shared
        // between callers.
        assertSame(ca, ConfigAccess.getInstance(dir.toString()));
        assertEquals(file.toString(), ca.getConfigFile());

        Properties overriding= new Properties();
        overriding.setProperty("MailHost", "localhost:2525");
        // Entries in the overriding table win over the file's entries, and keys found only in the
        // file are kept.
        Map props= ca.getProperties(overriding, true);
        assertEquals("localhost:2525", props.get("MailHost"));
        assertEquals("http://localhost:8001", props.get("URLPrefix"));

        Files.writeString(file, "URLPrefix=http://localhost:9000\n");
        // After the file is rewritten, false keeps the copy read earlier (8001) and true rereads
        // the file (9000).
        assertEquals("http://localhost:8001", ca.getProperties(null, false).get("URLPrefix"));
        assertEquals("http://localhost:9000", ca.getProperties(null, true).get("URLPrefix"));
    }

    @Test
    void licenseCheckRefusesWithAndWithoutAKey() {
        assertThrows(RuntimeException.class, () -> License.check(null, dir.toFile(), true));
        assertThrows(RuntimeException.class, () -> License.check("any key".getBytes(), dir.toFile(), false));
    }

    @Test
    void encodingReplaceAndUrlRules() throws Exception {
        assertThrows(UnsupportedEncodingException.class, () -> StringUtil.setEncoding("no-such-charset"));
        // The encoding is shared static state, so the test restores the previous one after
        // decoding byte 0xe9 as é in ISO-8859-1.
        String before= StringUtil.getEncoding();
        StringUtil.setEncoding("ISO-8859-1");
        assertEquals("\u00e9", StringUtil.newString(new byte[] {(byte) 0xe9}));
        StringUtil.setEncoding(before);

        assertEquals("a-b-c", StringUtil.replace("%s", "-", "a%sb%sc"));
        // The first argument is the pattern, and an empty pattern leaves the text unchanged.
        assertEquals("/dir", StringUtil.replace("", "x", "/dir"));

        // With true, '/', '=' and '&' are kept while space and '?' become %20 and %3F; with false,
        // '/' is encoded too and é goes as its UTF-8 bytes.
        assertEquals("/a%20b/c%3Fd=1&e", URLUtil.encode("/a b/c?d=1&e", true));
        assertEquals("%2Fa%2F%C3%A9", URLUtil.encode("/a/\u00e9", false));

        // Parameters after ';' in the content type are ignored when the extension is looked up.
        assertEquals("jpg", MimeTypeTable.getExtension(null, "image/jpeg; quality=high"));
        assertEquals("pdf", MimeTypeTable.getExtension(null, "application/pdf"));
    }
}
