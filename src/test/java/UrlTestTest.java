/*
 * Tests UrlTest's race fetching against the local RaceServer stub, which the JVM-wide http proxy
 * properties make the target of UrlTest's requests. Class setup creates a temporary races file,
 * starts the stub on a free port and points the proxy at it, and class teardown undoes all three.
 * Before each test the file is reset to two races, because some tests overwrite or delete it. The
 * tests check main's printed banners, the races each of the four fetch variants parses,
 * getRaces0's cookie handling, parsing of nested or missing elements, and the empty result on a
 * 404.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Runs UrlTest against stubs/RaceServer.java, reached through the JVM's http proxy setting. */
public class UrlTestTest {

    /**
     * Races 1 Alpha and 2 Beta, which most assertions expect back in this order.
     */
    private static final String TWO_RACES =
            "<races><race><id>1</id><name>Alpha</name></race><race><id>2</id><name>Beta</name></race></races>";

    // each fetch variant has its own copy of the parse
    private static final List<Supplier<Collection<UrlTest.Race>>> VARIANTS =
            List.of(UrlTest::getRaces0, UrlTest::getRaces1, UrlTest::getRaces2, UrlTest::getRaces3);

    private static Path racesFile;
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        racesFile = Files.createTempFile("races", ".xml");
        // Port 0 lets the stub take a free port, and the port it actually bound is read back from
        // getAddress for the proxy setting.
        server = RaceServer.start(racesFile, 0);
        // These properties affect the whole JVM, so every test's HTTP request reaches the stub
        // until stopServer clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Files.deleteIfExists(racesFile);
    }

    @Before
    public void serveTwoRaces() throws Exception {
        Files.writeString(racesFile, TWO_RACES);
    }

    /**
     * Flattens races to "id name" strings so that whole results, including their order, compare
     * with one assertEquals.
     */
    private static List<String> idsAndNames(Collection<UrlTest.Race> races) {
        List<String> out = new ArrayList<>();
        for (UrlTest.Race r : races) {
            out.add(r.id + " " + r.name);
        }
        return out;
    }

    @Test
    public void mainPrintsTheRacesUnderEachOfItsSixBanners() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            UrlTest.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        List<String> lines = new ArrayList<>();
        for (String line : captured.toString().split("\n")) {
            // Keeps only banner and race lines, so other output from main does not change the
            // count.
            if (line.startsWith(" *** Testing") || line.startsWith("Racid")) {
                lines.add(line);
            }
        }
        // 18 lines are six banners, each followed by two race lines, and the message shows the
        // filtered lines if the count is wrong.
        assertEquals(String.join("\n", lines), 18, lines.size());
        for (int k = 0; k < 6; k++) {
            assertTrue(lines.get(3 * k).startsWith(" *** Testing"));
            assertEquals("Racid :1 Race Name Alpha", lines.get(3 * k + 1));
            assertEquals("Racid :2 Race Name Beta", lines.get(3 * k + 2));
        }
    }

    @Test
    public void eachFetchVariantReturnsTheServedRaces() {
        for (Supplier<Collection<UrlTest.Race>> variant : VARIANTS) {
            assertEquals(List.of("1 Alpha", "2 Beta"), idsAndNames(variant.get()));
        }
    }

    @Test
    public void getRaces0InstallsAFreshCookieManagerThatSendsTheCookieBack() {
        CookieManager before = new CookieManager();
        CookieHandler.setDefault(before);
        UrlTest.getRaces0();
        // The cast assumes the default handler is now a CookieManager.
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        assertNotSame(before, manager);
        List<HttpCookie> cookies = manager.getCookieStore().getCookies();
        // The first request carries no cookie, so the stub answers with exactly one session
        // cookie.
        assertEquals(1, cookies.size());
        String session = cookies.get(0).getValue();

        // the stand-in sets a new cookie only to a request that brings none
        UrlTest.getRaces2();
        assertSame(manager, CookieHandler.getDefault());
        assertEquals(session, manager.getCookieStore().getCookies().get(0).getValue());
    }

    @Test
    public void racesAtAnyDepthAreReadFromTheirDirectIdAndNameChildren() throws Exception {
        Files.writeString(racesFile, "<races><race><name>No id</name></race>"
                + "<group><race><id>7</id></race></group>"
                + "<race><info><id>9</id><name>Deep</name></info></race></races>");
        for (Supplier<Collection<UrlTest.Race>> variant : VARIANTS) {
            // A missing id reads as 0 and a missing name as "error", and id or name nested under
            // info are ignored. A race inside group is still found.
            assertEquals(List.of("0 No id", "7 error", "0 error"), idsAndNames(variant.get()));
        }
    }

    @Test
    public void aFailedFetchReturnsAnEmptyList() throws Exception {
        Files.delete(racesFile); // the stand-in answers 404
        assertTrue(UrlTest.getRaces0().isEmpty());
    }
}
