/*
 * Geocodes small pipe-separated text files by single requests and checks the CSV written beside
 * each input, the model's display points and the logged request URLs. Most runs go to the local
 * GeocodingService; one test answers from its own HttpServer with a fixed JSON body to show how
 * several results for one record are written. Header errors must stop a run before any request and
 * log what the algorithm needs. setUp builds a fresh fixture with a token and an empty AppID for
 * each test, and tearDown detaches its appender.
 */
package com.nokia.batchgeocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Free-search and defined-fields text files geocoded by single requests against the service replacement.
 */
public class TextFileJobsTest
{
    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    private HostFixture m_ptrFixture;

    @Before
    public void setUp() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
    }

    @After
    public void tearDown()
    {
        m_ptrFixture.close();
    }

    @Test
    public void freeSearchFileGivesOneCsvRowPerAddressAndTheGazetteerPoints() throws Exception
    {
        // Record 4 is a line without a separator, so its search text is empty.
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "in.txt",
                "recID|searchText\n1|Unter den Linden 5, 10117 Berlin\n2|Nowhere Lane 9, Atlantis\n3|Wall Street 11, New York\n4\n");

        // Mode 0 with algorithm 0 is free search via text file.
        m_ptrFixture.runJob(0, 0, "search/6.2/", ptrInput.getAbsolutePath());

        File ptrCsv = new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_in.csv");
        List<String> listRows = Files.readAllLines(ptrCsv.toPath());
        // Header plus one row for each of the four records, since none of them gets more than one
        // result here.
        assertEquals(5, listRows.size());
        // Each row starts with a space and quotes every value: id, relevance, match level, match
        // type, location type, display latitude and longitude, navigation latitude and longitude.
        assertEquals(" \"1\",\"1.0\",\"address\",\"pointAddress\",\"address\",\"52.5171\",\"13.3887\",\"52.5169\",\"13.3887\"", listRows.get(1));
        // An unmatched record keeps its id and leaves the other eight fields empty.
        assertEquals(" \"2\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"", listRows.get(2));
        // a line without separator is an address with an empty search text
        assertEquals(Arrays.asList("1:52.5171,13.3887", "2:,", "3:40.706,-74.009", "4:,"), m_ptrFixture.displayPoints());
        // the unknown address is asked twice, then written with its id only
        assertEquals(2, m_ptrFixture.countLog(": Request: ", "&requestid=2"));
        assertTrue(m_ptrFixture.logContains("Saved result into " + ptrCsv.getAbsolutePath() + "."));
    }

    @Test
    public void eachOfSeveralResultsKeepsOnlyItsOwnFields() throws Exception
    {
        // Port 0 on the loopback address gives a free port; the handler answers every path with
        // the same body.
        HttpServer ptrServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One view holding two results: the first complete, the second without MatchType,
        // LocationType and NavigationPosition.
        byte[] aAnswer = ("{\"Response\":{\"View\":[{\"Result\":[{\"Relevance\":1.0,\"MatchLevel\":\"houseNumber\",\"MatchType\":\"pointAddress\","
                + "\"Location\":{\"LocationType\":\"address\",\"DisplayPosition\":{\"Latitude\":1.5,\"Longitude\":2.5},"
                + "\"NavigationPosition\":[{\"Latitude\":1.6,\"Longitude\":2.6}]}},"
                + "{\"Relevance\":0.5,\"MatchLevel\":\"street\",\"Location\":{\"DisplayPosition\":{\"Latitude\":3.5,\"Longitude\":4.5}}}]}]}}")
                .getBytes(StandardCharsets.UTF_8);
        ptrServer.createContext("/", ptrExchange -> {
            ptrExchange.sendResponseHeaders(200, aAnswer.length);
            ptrExchange.getResponseBody().write(aAnswer);
            ptrExchange.close();
        });
        ptrServer.start();
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "two.txt", "recID|searchText\n1|Long Street\n");
        try
        {
            // A URL that starts with http is used as it is instead of a path of the local service.
            m_ptrFixture.runJob(0, 0, "http://localhost:" + ptrServer.getAddress().getPort() + "/", ptrInput.getAbsolutePath());
        } finally
        {
            // Stopped in finally so the port is released even if the run throws.
            ptrServer.stop(0);
        }

        List<String> listRows = Files.readAllLines(new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_two.csv").toPath());
        // Each result becomes its own row under the same record id, in the order of the answer.
        assertEquals(" \"1\",\"1.0\",\"houseNumber\",\"pointAddress\",\"address\",\"1.5\",\"2.5\",\"1.6\",\"2.6\"", listRows.get(1));
        // Fields missing from the second result stay empty and are not carried over from the
        // first.
        assertEquals(" \"1\",\"0.5\",\"street\",\"\",\"\",\"3.5\",\"4.5\",\"\",\"\"", listRows.get(2));
    }

    @Test
    public void freeSearchFileWithWrongHeaderLogsTheNeededHeader() throws Exception
    {
        // The first file names its first column "id" instead of "recID"; the second has no
        // separator at all.
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "wrong.txt", "id|searchText\n1|Berlin\n");
        File ptrNoSeparator = HostFixture.writeFile(m_ptrFolder.getRoot(), "nosep.txt", "recID\n1\n");

        m_ptrFixture.runJob(0, 0, "search/6.2/", ptrInput.getAbsolutePath());
        m_ptrFixture.runJob(0, 0, "search/6.2/", ptrNoSeparator.getAbsolutePath());

        // The needed header follows a carriage return and line feed.
        assertTrue(m_ptrFixture.logContains("Wrong input file format.\nThe freesearch batch geocoding algorithm needs a file with following header: \r\nrecID | searchText"));
        assertEquals(2, m_ptrFixture.countLog("Wrong input file format."));
        assertFalse(new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_wrong.csv").exists());
    }

    @Test
    public void definedFieldsFileSendsStreetAndHouseNumberSplit() throws Exception
    {
        // Defined fields: city plus street and house number in one column.
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "fields.txt",
                "recID|city|street_hnr\n1|Berlin|Alexanderplatz 3\n2|Lyon|8 Place Bellecour\n");

        m_ptrFixture.runJob(0, 1, "search/6.2/", ptrInput.getAbsolutePath());

        // The number follows the street here and comes first in the Lyon address; both are split
        // off, and spaces are sent as +.
        assertTrue(m_ptrFixture.logContains("&city=Berlin&street=Alexanderplatz&housenumber=3&"));
        assertTrue(m_ptrFixture.logContains("&city=Lyon&street=Place+Bellecour&housenumber=8&"));
        List<String> listRows = Files.readAllLines(new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_fields.csv").toPath());
        // Header plus one row per record.
        assertEquals(3, listRows.size());
        assertTrue(listRows.get(2).startsWith(" \"2\",\"1.0\",\"address\""));
    }

    @Test
    public void definedFieldsFileHeaderErrorsAreLogged() throws Exception
    {
        // The first file lacks "recID"; the second has "recID" but "town" is not one of the
        // optional fields.
        File ptrNoRecId = HostFixture.writeFile(m_ptrFolder.getRoot(), "norecid.txt", "id|city\n1|Berlin\n");
        File ptrNoField = HostFixture.writeFile(m_ptrFolder.getRoot(), "nofield.txt", "recID|town\n1|Berlin\n");

        m_ptrFixture.runJob(0, 1, "search/6.2/", ptrNoRecId.getAbsolutePath());
        m_ptrFixture.runJob(0, 1, "search/6.2/", ptrNoField.getAbsolutePath());

        assertTrue(m_ptrFixture.logContains("Wrong input file format: First column must be 'recID'"));
        assertTrue(m_ptrFixture.logContains("Wrong input file format. At least one of the optional fields must be present."));
        assertEquals(2, m_ptrFixture.countLog("Error parsing file: "));
        // "Request: " also matches "Initial Request: ", so no request of any kind was logged.
        assertEquals(0, m_ptrFixture.countLog("Request: "));
    }
}
