/*
 * Tests two startup paths of Main: starting the embedded server fails inside mainImpl while
 * setting a system property, and plug-ins listed in a Properties table are created by class name,
 * with failures written to the NFDebug log.
 */
package telnovan.es.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netcharts.util.NFDebug;
import telnovan.es.plugin.JdbcPlugIn;
import telnovan.es.plugin.NDSPlugIn;

class MainTest {

    @TempDir
    Path dir;

    /**
     * Resets the shared static log stream after each test so that later tests do not write into
     * this test's buffer.
     */
    @AfterEach
    void quiet() {
        NFDebug.printStream= null;
    }

    @Test
    void startStopsAtTheSystemPropertyWhoseHiddenKeyIsEmpty() throws Exception {
        IllegalArgumentException e= assertThrows(IllegalArgumentException.class,
            () -> Main.initEmbeddedServer(new URL("http://localhost:8001/"), dir.toString()));

        assertEquals("key can't be empty", e.getMessage());
        // The first telnovan frame must be Main.mainImpl, and System.setProperty must appear in
        // the trace, so the empty-key message comes from the JDK call.
        StackTraceElement first= Arrays.stream(e.getStackTrace())
            .filter(f -> f.getClassName().startsWith("telnovan.")).findFirst().get();
        assertEquals(Main.class.getName() + ".mainImpl", first.getClassName() + "." + first.getMethodName());
        assertTrue(Arrays.stream(e.getStackTrace())
            .anyMatch(f -> f.getClassName().equals("java.lang.System") && f.getMethodName().equals("setProperty")));
    }

    @Test
    void startNDSPlugInsCreatesEachPlugInByClassNameAndReportsTheOnesItCannot() {
        ByteArrayOutputStream log= new ByteArrayOutputStream();
        NFDebug.printStream= new PrintStream(log, true);
        Properties props= new Properties();
        // The three entries cover a real plug-in class, a class that cannot be loaded, and a class
        // that loads but is not an NDSPlugIn.
        props.setProperty("jdbc", JdbcPlugIn.class.getName());
        props.setProperty("missing", "no.such.PlugIn");
        props.setProperty("object", "java.lang.Object");

        Main.startNDSPlugIns(props);

        String out= log.toString();
        assertTrue(out.contains("NDSPlugIn: could not create no.such.PlugIn: java.lang.ClassNotFoundException"), out);
        assertTrue(out.contains("NDSPlugIn: not a plug-in: java.lang.Object"), out);
        assertFalse(out.contains("NDSPlugIn: could not create " + JdbcPlugIn.class.getName()), out);
        // The log is expected to hold the key and class name side by side for the plug-in that was
        // created.
        assertTrue(out.contains("jdbc" + JdbcPlugIn.class.getName()), out);
        assertTrue(NDSPlugIn.createPlugIn(JdbcPlugIn.class.getName(), "jdbc2") instanceof JdbcPlugIn);
    }
}
