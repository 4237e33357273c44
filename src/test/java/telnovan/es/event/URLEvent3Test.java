/*
 * Runs URLEvent3.doWork on URL3 events against a local HTTP server and a GreenMail SMTP server. It
 * checks what is fetched, together with its Authorization header, what mail goes out and to whom,
 * and how each failure ends an event. The nstoolkit.server system property and URLPrefix point at
 * the HTTP server, and MailHost points at the SMTP port. The /Projects ACL grants GET to all but
 * NONE to team, so bob, a member of team, is denied.
 */
package telnovan.es.event;

import static org.junit.jupiter.api.Assertions.*;
import static telnovan.es.db.TestDatabases.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import netcharts.util.NFDebug;
import telnovan.es.db.AclRecord;
import telnovan.es.db.EventRecord;
import telnovan.es.db.InternalAclDatabase;
import telnovan.es.db.InternalGroupDatabase;
import telnovan.es.db.ServerDatabase;
import telnovan.es.db.UserRecord;
import telnovan.es.main.Main;
import telnovan.es.server.AgentContext;

class URLEvent3Test {

    @RegisterExtension
    static GreenMailExtension smtp= new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    private static HttpServer http;
    /**
     * Synchronized because the handler adds to the list on the server's threads while the test
     * reads it.
     */
    private static final List<String> requests= Collections.synchronizedList(new ArrayList<>());
    /**
     * The body served for every .chart path, compared byte for byte with the mailed attachment.
     */
    private static final byte[] PNG= {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};

    @TempDir
    Path dir;

    private final ByteArrayOutputStream log= new ByteArrayOutputStream();

    private static final String[] ALICE= {"alice"};
    private static final String[] NONE= {};

    // the embedding web server: five resources, anything else 404
    @BeforeAll
    static void startWebServer() throws Exception {
        Map<String, String> types= new HashMap<>();
        types.put("/Projects/sales.chart", "image/png");
        types.put("/Projects/notes.txt", "text/plain");
        types.put("/Projects/page.html", "text/html");
        types.put("/Projects/manual.pdf", "application/pdf");
        types.put("/Projects/my report.txt", "text/plain");
        http= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path= exchange.getRequestURI().getPath();
            // Records the request URI with the Authorization header, or "null" when that header is
            // absent, so the tests can check both the encoded path and the credentials sent.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // The body depends only on the extension, so manual.pdf and page.html both serve
            // "<b>hi</b>".
            byte[] body= path.endsWith(".chart") ? PNG : path.endsWith(".txt") ? "hello text".getBytes()
                                                                              : "<b>hi</b>".getBytes();
            if (types.containsKey(path)) {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        System.setProperty("nstoolkit.server", "http://localhost:" + http.getAddress().getPort());
    }

    @AfterAll
    static void stopWebServer() {
        http.stop(0);
    }

    // alice (the owner), bob in group team; /Projects: all GET, team NONE
    @BeforeEach
    void databases() throws Exception {
        openWithUsers(dir, "alice", "bob");
        new InternalGroupDatabase().insert(group("team", "bob"));
        AclRecord acl= new AclRecord("/Projects", false);
        acl.m_accessAll.m_permissions.insert(new telnovan.es.db.AclPermissionRecord("GET"));
        acl.m_accessGroups.insert(access("team", "NONE"));
        new InternalAclDatabase().insert(acl);
        Main.m_agentContext= context(true);
        // The list is static and shared by all tests, so it is emptied before each one.
        requests.clear();
        NFDebug.printStream= new PrintStream(log, true);
    }

    @AfterEach
    void quiet() {
        NFDebug.printStream= null;
    }

    /**
     * Without the mail host, URLEvent3 logs "No MailHost defined!", which
     * failuresEndTheEventWithALogLineAndNoMail relies on.
     */
    private static AgentContext context(boolean withMailHost) {
        Properties props= new Properties();
        props.setProperty("URLPrefix", "http://localhost:" + http.getAddress().getPort());
        if (withMailHost) {
            props.setProperty("MailHost", "localhost:" + smtp.getSmtp().getPort());
        }
        return new AgentContext(props);
    }

    private void run(EventRecord event) {
        new URLEvent3().doWork(event, Main.m_agentContext);
    }

    private static Map<String, MimeMessage> byRecipient(MimeMessage[] messages) throws Exception {
        Map<String, MimeMessage> mails= new HashMap<>();
        for (MimeMessage m : messages) {
            // put returns the earlier message when a recipient already had one, which fails the
            // test as a double mailing.
            assertNull(mails.put(m.getAllRecipients()[0].toString(), m), "mailed twice");
        }
        return mails;
    }

    private static Part attachment(MimeMessage m) throws Exception {
        // The attachment is body part index 1 of the multipart message.
        return ((MimeMultipart) m.getContent()).getBodyPart(1);
    }

    @Test
    void mailsTheResourceAsSchedulerToAUserAGroupAndAnAddressOnceEach() throws Exception {
        // alice and bob are named users, bob is also reached through team, and one address is
        // given; each recipient must get exactly one mail.
        run(urlEvent("e", "/Projects/sales.chart", true, false, true, new String[] {"alice", "bob"},
                     new String[] {"team"}, new String[] {"carol@example.com"}));

        // One fetch for all recipients. Because render is set on a .chart, "?type=PNG" is appended
        // to the URL, and the expected Basic credentials are sent with it.
        assertEquals(List.of("/Projects/sales.chart?type=PNG Basic U2NoZWR1bGVyOnNjaGVkcHc="), requests);
        Map<String, MimeMessage> mails= byRecipient(smtp.getReceivedMessages());
        assertEquals(3, mails.size());
        for (String to : new String[] {"alice@example.com", "carol@example.com"}) {
            MimeMessage m= mails.get(to);
            assertEquals("alice@example.com", m.getFrom()[0].toString());
            assertEquals("Report", m.getSubject());
            Part image= attachment(m);
            // The leading slash is dropped and .chart becomes .png in the attachment's file name.
            assertEquals("Projects/sales.png", image.getFileName());
            assertTrue(image.isMimeType("image/png"));
            assertEquals("This is a rendered image of the chart located at /Projects/sales.chart?type=PNG",
                         image.getDescription());
            try (InputStream in= image.getInputStream()) {
                assertArrayEquals(PNG, in.readAllBytes());
            }
        }
        // the ACL denies bob through his group
        assertEquals("You did not have permission to view the resource at /Projects/sales.chart?type=PNG",
                     attachment(mails.get("bob@example.com")).getContent());
    }

    @Test
    void deliveryInlineOrAsLink() throws Exception {
        // Inline text gives a plain body: the message, CRLF, then the fetched text.
        run(urlEvent("txt", "/Projects/notes.txt", false, true, true, ALICE, NONE, NONE));
        // Inline HTML gives a text/html mail joining message and page with <br>, and the
        // Content-Base header set to the URL.
        run(urlEvent("html", "/Projects/page.html", true, true, true, ALICE, NONE, NONE));
        // Neither inline nor an attachment here: the mail holds the message and a "Resource URL:"
        // line with the URL.
        run(urlEvent("link", "/Projects/page.html", false, false, true, ALICE, NONE, NONE));
        // A binary resource can't go inline: this only logs, sends no mail, and leaves three
        // messages in all.
        run(urlEvent("binary", "/Projects/sales.chart", false, true, true, ALICE, NONE, NONE));

        MimeMessage[] mails= smtp.getReceivedMessages();
        assertEquals(3, mails.length);
        assertEquals("See it.\r\nhello text", mails[0].getContent());
        assertTrue(mails[1].isMimeType("text/html"));
        assertEquals("See it.<br><b>hi</b>", mails[1].getContent());
        assertEquals("/Projects/page.html", mails[1].getHeader("Content-Base", null));
        assertEquals("See it.\r\nResource URL:\r\n/Projects/page.html", mails[2].getContent());
        assertTrue(log.toString().contains("URLEvent: Unable to inline binary file within email"));
    }

    @Test
    void anUnlistedTypeGoesAsAnAttachmentAndAPathWithASpaceIsAskedForEncoded() throws Exception {
        // A type outside the known list is attached as application/octet-stream and keeps its own
        // .pdf file name.
        run(urlEvent("pdf", "/Projects/manual.pdf", true, false, true, ALICE, NONE, NONE));
        // The space is sent as %20 while the query string stays as given, and the linked URL in
        // the mail shows the same encoded form.
        run(urlEvent("space", "/Projects/my report.txt?x=1", false, false, true, ALICE, NONE, NONE));

        assertEquals(List.of("/Projects/manual.pdf Basic U2NoZWR1bGVyOnNjaGVkcHc=",
                             "/Projects/my%20report.txt?x=1 Basic U2NoZWR1bGVyOnNjaGVkcHc="), requests);
        MimeMessage[] mails= smtp.getReceivedMessages();
        assertEquals(2, mails.length, log.toString());
        Part pdf= attachment(mails[0]);
        assertEquals("Projects/manual.pdf", pdf.getFileName());
        assertTrue(pdf.isMimeType("application/octet-stream"));
        assertEquals("This is a rendered file located at /Projects/manual.pdf", pdf.getDescription());
        try (InputStream in= pdf.getInputStream()) {
            assertArrayEquals("<b>hi</b>".getBytes(), in.readAllBytes());
        }
        assertEquals("See it.\r\nResource URL:\r\n/Projects/my%20report.txt?x=1", mails[1].getContent());
    }

    @Test
    void aUserOrGroupMemberWithNoAddressIsSkippedAndTheOthersAreMailed() throws Exception {
        // dan has a null address and is inserted straight into ServerDatabase's user database.
        ServerDatabase.getUserDatabase().insert(new UserRecord("dan", "Dan", null, false, "x"));
        new InternalGroupDatabase().insert(group("crew", "dan", "alice"));

        run(urlEvent("user", "/Projects/page.html", false, false, true, new String[] {"dan", "alice"}, NONE, NONE));
        run(urlEvent("member", "/Projects/page.html", false, false, true, NONE, new String[] {"crew"}, NONE));

        MimeMessage[] mails= smtp.getReceivedMessages();
        // Two mails, both to alice: dan is skipped both as a named user and as a member of crew.
        assertEquals(2, mails.length, log.toString());
        for (MimeMessage m : mails) {
            assertEquals("alice@example.com", m.getAllRecipients()[0].toString());
        }
    }

    @Test
    void failuresEndTheEventWithALogLineAndNoMail() throws Exception {
        // With authorization off, nothing is fetched and nothing is mailed.
        run(urlEvent("unauthorized", "/Projects/notes.txt", false, true, false, ALICE, NONE, NONE));
        assertTrue(requests.isEmpty());

        // A 404 from the server ends the event with this log line and no mail.
        run(urlEvent("gone", "/Projects/gone.txt", false, true, true, ALICE, NONE, NONE));
        assertTrue(log.toString().contains("URLEvent: Could not retrieve reply from resource (/Projects/gone.txt)."),
                   log.toString());

        Main.m_agentContext= context(false);
        // Without a mail host the event stops before fetching, which is why the request list ends
        // up holding only gone.txt.
        run(urlEvent("nohost", "/Projects/notes.txt", false, true, true, ALICE, NONE, NONE));
        assertTrue(log.toString().contains("URLEvent: No MailHost defined!"), log.toString());

        assertEquals(0, smtp.getReceivedMessages().length);
        assertEquals(List.of("/Projects/gone.txt Basic U2NoZWR1bGVyOnNjaGVkcHc="), requests);
    }
}
