/*
 * Downloads an XML list of active races over HTTP, parses each race element into a Race, and
 * prints the id and name of each. The four getRaces methods share the same parse loop and differ
 * only in how the response stream is opened (URLConnection.getInputStream or URL.openStream) and
 * in whether they install a cookie-accepting CookieManager first. The JVM-wide default
 * CookieHandler is the only shared state, and once set it stays set, so the order of calls in main
 * decides which fetches carry cookies.
 */
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UrlTest {


    /**
     * Runs the two fetchers that set no cookie handler, then installs one, then runs all four; the
     * second calls to getRaces3 and getRaces2 therefore repeat the first two fetches with cookies
     * enabled.
     */
    public static void main(String[]  args) {
        System.out.println(" *** Testing Bobs original");
        printRaces(getRaces3());


        System.out.println(" *** Testing Bobs original with URLConnection#getInputStream() instead of URL#openStream()");
        printRaces(getRaces2());


        System.out.println(" *** Setting default cookie handler, outside method");
        // CookieHandler.setDefault replaces the process-wide handler used by HTTP URL connections,
        // so it affects every later fetch, not just those in this method.
        java.net.CookieHandler.setDefault(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));

        System.out.println(" *** Testing Bobs original");
        printRaces(getRaces3());

        System.out.println(" *** Testing Bobs original with URLConnection#getInputStream() instead of URL#openStream()");
        printRaces(getRaces2());

        System.out.println(" *** Testing Carls original with URL#openStream() instead of URLConnection#getInputStream()");
        printRaces(getRaces1());

        System.out.println(" *** Testing Carls original");
        printRaces(getRaces0());
    }


    /**
     * An empty collection, which every fetcher returns when fetching or parsing fails, prints
     * nothing.
     */
    private static void printRaces(Collection<Race> races) {
        for (Race r : races) {
            System.out.println("Racid :" + r.id + " Race Name " + r.name);
        }
    }

    /**
     * Returns one Race per race element in document order; on a network or parse failure it prints
     * the stack trace and returns an empty list, because the document is parsed before any Race is
     * added.
     */
    public static Collection<Race> getRaces0() {
        Collection<Race> races = new ArrayList<Race>();

        // Installed on every call, replacing any handler already set, so cookies from earlier
        // fetches held by a previous manager are not carried over.
        java.net.CookieHandler.setDefault(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));

        try {
            URLConnection connection = new URL("http://www.sailonline.org/webclient/races.xml?filter=active").openConnection();

            // setFeature throws ParserConfigurationException if the factory implementation does
            // not recognise a feature; that lands in the catch below and yields an empty list.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities or DTDs from the remote document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getInputStream opens the connection if it is not yet connected, so the request is
            // sent here, and HTTP errors surface as IOException.
            Document doc = db.parse(connection.getInputStream());
            Node n;
            int raceid = 0;
            String racename = "error";
            // getElementsByTagName matches race elements at any depth below the root, not only its
            // direct children.
            NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");

            NodeList nodes;
            for (int i = 0; i < xmlRaces.getLength(); i++) {
                n = xmlRaces.item(i);
                // Reset for each race so a race missing an id or name gets 0 or "error" instead of
                // the previous race's values.
                raceid = 0;
                racename = "error";
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    nodes = n.getChildNodes();
                    // Child nodes include whitespace text nodes between elements; the name checks
                    // skip them. If an id or name child appears twice, the later one wins.
                    for (int j = 0; j < nodes.getLength(); j++) {
                        if ("id".equals(nodes.item(j).getNodeName())) {
                            // Takes the first child's text, so <id>42</id> gives 42. A non-numeric
                            // id throws NumberFormatException, which the catch does not list, so
                            // it leaves the method instead of returning a partial list.
                            raceid = Integer.parseInt(nodes.item(j).getChildNodes().item(0).getNodeValue());
                        }
                        if ("name".equals(nodes.item(j).getNodeName())) {
                            racename = nodes.item(j).getChildNodes().item(0).getNodeValue();
                        }
                    }
                }
                // Added even when the node held neither child, for example yielding Race(0,
                // "error").
                races.add(new Race(raceid, racename));
            }

        } catch (SAXException | ParserConfigurationException | IOException e) {
            // Exceptions are only printed; callers cannot tell a failed fetch from a feed with no
            // races.
            e.printStackTrace();
        }


        return races;
    }

    /**
     * Same as getRaces0 except that the stream comes from URL.openStream, which is shorthand for
     * openConnection().getInputStream().
     */
    public static Collection<Race> getRaces1() {
        Collection<Race> races = new ArrayList<Race>();

        // Like getRaces0, this resets the JVM default handler on each call.
        java.net.CookieHandler.setDefault(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));

        try {
            URL url = new URL("http://www.sailonline.org/webclient/races.xml?filter=active");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities or DTDs from the remote document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(url.openStream());
            Node n;
            int raceid = 0;
            String racename = "error";
            NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");

            NodeList nodes;
            for (int i = 0; i < xmlRaces.getLength(); i++) {
                n = xmlRaces.item(i);
                raceid = 0;
                racename = "error";
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    nodes = n.getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        if ("id".equals(nodes.item(j).getNodeName())) {
                            raceid = Integer.parseInt(nodes.item(j).getChildNodes().item(0).getNodeValue());
                        }
                        if ("name".equals(nodes.item(j).getNodeName())) {
                            racename = nodes.item(j).getChildNodes().item(0).getNodeValue();
                        }
                    }
                }
                races.add(new Race(raceid, racename));
            }

        } catch (SAXException | ParserConfigurationException | IOException e) {
            e.printStackTrace();
        }


        return races;
    }


    /**
     * Sets no cookie handler, so it uses whatever default is in force when called: none on main's
     * first call, the manager from main on its second.
     */
    public static Collection<Race> getRaces2() {
        Collection<Race> races = new ArrayList<Race>();

        try {
            URLConnection connection = new URL("http://www.sailonline.org/webclient/races.xml?filter=active").openConnection();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities or DTDs from the remote document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The stream is not closed after parsing.
            Document doc = db.parse(connection.getInputStream());
            Node n;
            int raceid = 0;
            String racename = "error";
            NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");

            NodeList nodes;
            for (int i = 0; i < xmlRaces.getLength(); i++) {
                n = xmlRaces.item(i);
                raceid = 0;
                racename = "error";
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    nodes = n.getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        if ("id".equals(nodes.item(j).getNodeName())) {
                            raceid = Integer.parseInt(nodes.item(j).getChildNodes().item(0).getNodeValue());
                        }
                        if ("name".equals(nodes.item(j).getNodeName())) {
                            racename = nodes.item(j).getChildNodes().item(0).getNodeValue();
                        }
                    }
                }
                races.add(new Race(raceid, racename));
            }

        } catch (SAXException | ParserConfigurationException | IOException e) {
            e.printStackTrace();
        }
        return races;
    }

    /**
     * Matches getRaces2 but opens the stream through URL.openStream; it too depends on the default
     * cookie handler current at call time.
     */
    public static Collection<Race> getRaces3() {
        Collection<Race> races = new ArrayList<Race>();

        try {
            URL url = new URL("http://www.sailonline.org/webclient/races.xml?filter=active");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities or DTDs from the remote document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parse errors throw SAXException here, before the loop, so the result is an empty
            // list.
            Document doc = db.parse(url.openStream());
            Node n;
            int raceid = 0;
            String racename = "error";
            NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");

            NodeList nodes;
            for (int i = 0; i < xmlRaces.getLength(); i++) {
                n = xmlRaces.item(i);
                raceid = 0;
                racename = "error";
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    nodes = n.getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        if ("id".equals(nodes.item(j).getNodeName())) {
                            raceid = Integer.parseInt(nodes.item(j).getChildNodes().item(0).getNodeValue());
                        }
                        if ("name".equals(nodes.item(j).getNodeName())) {
                            racename = nodes.item(j).getChildNodes().item(0).getNodeValue();
                        }
                    }
                }
                races.add(new Race(raceid, racename));
            }

        } catch (SAXException | ParserConfigurationException | IOException e) {
            e.printStackTrace();
        }
        return races;
    }

    /**
     * A plain holder with public mutable fields and no validation; the fetchers store the parsed
     * id and name unchanged.
     */
    public static class Race {
        public int id;
        public String name;

        public Race(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

}
