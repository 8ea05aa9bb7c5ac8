/*
 * Runs whole jobs through HostFixture.runJob against the local GeocodingService: a database table
 * geocoded into a new table, a batch file turned into a zip of results, a cancel during each kind
 * of job, and input checks that must end a run before any request is logged. Each test builds its
 * own fixture and writes its input into a JUnit temporary folder; runs are synchronous, so the
 * asserts read the captured log, the written files or tables and the model's display points right
 * after. A cancel is set off by the fixture's appender when a chosen text is logged, so the stop
 * falls at a fixed point of the run.
 */
package com.nokia.batchgeocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.navteq.RDF_Viewer.MapDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table job, the batch job, cancel, and the rules these jobs rest on.
 */
public class TableBatchAndCancelTest
{
    /**
     * Created before and deleted after each test, so output files of one test never appear in
     * another.
     */
    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    private HostFixture m_ptrFixture;

    @After
    public void tearDown()
    {
        m_ptrFixture.close();
    }

    /**
     * Header plus three records; the service finds no match for the third, as its empty display
     * point in the batch test shows.
     */
    private static final String BATCH_INPUT = "recId|searchText\n1|Rue de la Paix 3, Paris\n2|Michigan Avenue 100, Chicago\n3|Nowhere 1, Atlantis\n";

    @Test
    public void tableRowsAreGeocodedIntoNewTableWithScaledCoordinates() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        MapDatabase ptrDb = m_ptrFixture.m_ptrHost.getMap();
        // The table lives in the in-memory H2 database in Oracle mode that HostFixture selects
        // through viewer.db.url; its columns are the defined fields read by the table algorithm.
        ptrDb.sqlUpdate("create table ADDR_TABLE (RECID varchar(10), ISO_COUNTRY_CODE varchar(3), CITY varchar(60), STREET_HNR varchar(100))");
        ptrDb.sqlUpdate("insert into ADDR_TABLE values ('1', 'DEU', 'Berlin', 'Bergmannstrasse 12'), ('2', 'USA', 'Chicago', 'State Street 5'), ('3', 'FRA', 'Atlantis', 'Nowhere 1')");
        // Rows are committed before the job starts reading them.
        ptrDb.commit();

        // Mode 0 with algorithm 2 is the single-request table algorithm; the source is a table
        // name, not a path.
        m_ptrFixture.runJob(0, 2, "search/6.2/", "ADDR_TABLE");

        // The output table's name only starts with the input table's name, so the test reads the
        // full name back from the model.
        String strOutputTable = m_ptrFixture.m_ptrController.getModel().getOutputTarget();
        assertTrue(strOutputTable.startsWith("ADDR_TABLE"));
        assertTrue(m_ptrFixture.logContains("Saved result into table " + strOutputTable + "."));
        // "State Street 5" is sent split into street and house number, with the space encoded as
        // +.
        assertTrue(m_ptrFixture.logContains("country=USA&city=Chicago&street=State+Street&housenumber=5&"));
        List<String> listRows = new ArrayList<String>();
        // Coordinates are stored as scaled integers, for example longitude -87.6278 becomes
        // -8762780; the unmatched record keeps null in every result column.
        try (PreparedStatement pStmt = ptrDb.prepareForAnyDB("select RECID, DISPLAY_LAT, DISPLAY_LON, MATCH_LEVEL from " + strOutputTable + " order by RECID");
                ResultSet rs = pStmt.executeQuery())
        {
            while (rs.next())
            {
                listRows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
            }
        }
        // scaled by 100000, the fraction cut off
        assertEquals(Arrays.asList("1|5248910|1339280|address", "2|4188100|-8762780|address", "3|null|null|null"), listRows);
    }

    @Test
    public void blankOrMissingTableFailsTheRunWithItsLogLine() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");

        // Both fail in the same fixture; the zero count of ": Request: " below covers the whole
        // log, so neither run reached a request.
        m_ptrFixture.runJob(0, 2, "search/6.2/", "  ");
        m_ptrFixture.runJob(0, 2, "search/6.2/", "NO_SUCH_TABLE");

        assertTrue(m_ptrFixture.logContains("Error: Input table name not valid."));
        // The text after the colon comes from the database's own error message.
        assertTrue(m_ptrFixture.logContains("Error: Executing SQL statement for getting address infos: Table \"NO_SUCH_TABLE\" not found"));
        assertEquals(0, m_ptrFixture.countLog(": Request: "));
    }

    @Test
    public void batchJobSavesTheZipBesideTheInputAndDecodesTheDisplayPoints() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        m_ptrFixture.m_ptrController.setBatchEmailAddress("me@example.org");
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "batch.txt", BATCH_INPUT);

        // Mode 1 with algorithm 0 is the only batch algorithm, the batch file via text file.
        m_ptrFixture.runJob(1, 0, "search-batch/6.2/", ptrInput.getAbsolutePath());

        // The result is named GeocodingResultsFor_ plus the input's base name and placed in the
        // input's folder: batch.txt gives GeocodingResultsFor_batch.zip.
        File ptrZip = new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_batch.zip");
        assertTrue(m_ptrFixture.logContains("Batch geocoding done."));
        assertTrue(m_ptrFixture.logContains("Saved result into " + ptrZip.getAbsolutePath() + "."));
        try (ZipFile ptrZipFile = new ZipFile(ptrZip))
        {
            // Only the first entry is checked; its name ends in _out.txt.
            ZipEntry ptrEntry = ptrZipFile.entries().nextElement();
            assertTrue(ptrEntry.getName().endsWith("_out.txt"));
            try (InputStream ptrIn = ptrZipFile.getInputStream(ptrEntry))
            {
                String[] straLines = new String(ptrIn.readAllBytes(), StandardCharsets.UTF_8).split("\n");
                // Four lines: the output header plus one per input record, the unmatched one
                // included.
                assertEquals(4, straLines.length);
                assertTrue(straLines[0].startsWith("recId|country|"));
            }
        }
        // The downloaded result is decoded into the model with five decimals; record 3 has empty
        // latitude and longitude, giving "3:,".
        assertEquals(Arrays.asList("1:48.86900,2.33100", "2:41.89500,-87.62400", "3:,"), m_ptrFixture.displayPoints());
    }

    @Test
    public void batchJobWithByteOrderMarkIsRefused() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "bom.txt", "\uFEFF" + BATCH_INPUT);

        m_ptrFixture.runJob(1, 0, "search-batch/6.2/", ptrInput.getAbsolutePath());

        assertTrue(m_ptrFixture.logContains("Input file must not start with the UTF-8 byte order marker EF BB BF"));
        assertFalse(new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_bom.zip").exists());
    }

    @Test
    public void batchJobInWhichNoRowIsFoundIsReportedFailed() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "unknown.txt", "recId|searchText\n1|Nowhere 1, Atlantis\n");

        m_ptrFixture.runJob(1, 0, "search-batch/6.2/", ptrInput.getAbsolutePath());

        // With 1 of 1 records failed, the run is logged as failed and the done message never
        // appears.
        assertTrue(m_ptrFixture.logContains("1/1 done. ErrorCount so far: 1"));
        assertTrue(m_ptrFixture.logContains("Batch geocoding of all addresses failed."));
        assertFalse(m_ptrFixture.logContains("Batch geocoding done."));
    }

    @Test
    public void stopDuringSingleRequestsEndsTheRunBeforeTheNextAddress() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        // Cancel while the first address is asked for
        m_ptrFixture.m_strStopAtLog = "Example Request:";
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "in.txt", "recID|searchText\n1|Marienplatz 1, Munich\n2|Reeperbahn 1, Hamburg\n");

        // Cancel is pressed while the first address is requested, so exactly one request is
        // logged, no display point is kept and no CSV is written.
        m_ptrFixture.runJob(0, 0, "search/6.2/", ptrInput.getAbsolutePath());

        assertEquals(1, m_ptrFixture.countLog(": Request: "));
        assertTrue(m_ptrFixture.logContains("Calculation canceled on user request."));
        assertTrue(m_ptrFixture.displayPoints().isEmpty());
        assertFalse(new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_in.csv").exists());
    }

    @Test
    public void stopDuringBatchJobSendsTheCancelAndDownloadsNothing() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        // Cancel once the job was started
        m_ptrFixture.m_strStopAtLog = "Response: {";
        File ptrInput = HostFixture.writeFile(m_ptrFolder.getRoot(), "batch.txt", BATCH_INPUT);

        // The stop falls after the job was submitted, so the run must cancel it at the service
        // instead of just quitting: nothing is downloaded or stored.
        m_ptrFixture.runJob(1, 0, "search-batch/6.2/", ptrInput.getAbsolutePath());

        assertTrue(m_ptrFixture.logContains("Calculation canceled on user request."));
        assertFalse(m_ptrFixture.logContains("Start downloading results."));
        assertFalse(new File(m_ptrFolder.getRoot(), "GeocodingResultsFor_batch.zip").exists());
        assertTrue(m_ptrFixture.displayPoints().isEmpty());
        // Keeps the last log line that mentions a status query; the job id is taken from it.
        String strStatusLine = null;
        for (String strLine : m_ptrFixture.m_listLog)
        {
            strStatusLine = strLine.contains("?action=status") ? strLine : strStatusLine;
        }
        // The id is the word between "jobs/" and "?action=status".
        Matcher ptrJobId = Pattern.compile("jobs/(\\w+)\\?action=status").matcher(strStatusLine);
        assertTrue(ptrJobId.find());
        // Asks the local service directly for that job's status; it must report the job as
        // cancelled, showing that the cancel was sent.
        try (InputStream ptrIn = new URL(HostFixture.serviceUrl("search-batch/6.2/jobs/" + ptrJobId.group(1) + "?action=status&token=t0k3n")).openStream())
        {
            assertTrue(new String(ptrIn.readAllBytes(), StandardCharsets.UTF_8).contains("<Status>cancelled</Status>"));
        }
    }

    @Test
    public void inputNameLeadingOutsideTheFolderIsRefused() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        // The target folder "inputs" sits inside the temporary root and outside.txt in the root,
        // so the relative name ../outside.txt points at a real file.
        File ptrFolder = m_ptrFolder.newFolder("inputs");
        HostFixture.writeFile(m_ptrFolder.getRoot(), "outside.txt", "recID|city\n1|Berlin\n");
        BatchGeocodeModel ptrModel = m_ptrFixture.m_ptrController.getModel();

        // The same refusal is checked in both modes: defined fields by single requests, then the
        // batch file.
        for (int iMode = 0; iMode < 2; iMode++)
        {
            BatchGeocodeController ptrController = m_ptrFixture.m_ptrController;
            ptrController.setCurrentBatchMode(ptrController.getModeList().get(iMode));
            ptrController.setCurrentAlgorithm((iMode == 0) ? ptrController.getAlgorithmListSingleGeocode().get(1) : ptrController.getAlgorithmListBatchGeocode().get(0));
            ptrModel.setOutputTarget(ptrFolder.getAbsolutePath() + File.separator);
            ptrModel.setInputSource(".." + File.separator + "outside.txt");
            // startWorking is called instead of runJob, so the input source and output target set
            // on the model above are used as they are.
            ptrController.startWorking();
        }

        // Exactly one refusal per mode, and neither a single request nor a batch "Initial Request"
        // was logged.
        assertEquals(2, m_ptrFixture.countLog("Error message: File name leads outside of folder: .." + File.separator + "outside.txt"));
        assertEquals(0, m_ptrFixture.countLog(": Request: "));
        assertEquals(0, m_ptrFixture.countLog("Initial Request: "));
    }
}
