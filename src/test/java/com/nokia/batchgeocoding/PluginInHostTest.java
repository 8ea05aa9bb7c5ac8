/*
 * Checks the plug-in as HostFixture loads it into a headless RDFViewerComponent, one fresh fixture
 * per test, so session properties, recorded info boxes, registered windows and the captured log
 * start empty. Tests either call the BatchGeocodeController directly or drive the registered
 * panel, finding its Swing components with HostFixture.find and firing their events as a user
 * would. Results are read back from the controller, from the session Properties, from the recorded
 * message boxes and from the log. The fixture is built inside each test because its token and
 * AppID arguments differ, and tearDown detaches its log appender afterwards.
 */
package com.nokia.batchgeocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.navteq.RDF_Viewer.MapComponent;
import com.navteq.rdf_psf_lite.renderer.MDContext;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * The plug-in loaded into the host stand-in as its start does it: panel, file format help, panel state, token and AppID.
 */
public class PluginInHostTest
{
    /**
     * Set by the first line of every test; tearDown relies on it being set.
     */
    private HostFixture m_ptrFixture;

    @After
    public void tearDown()
    {
        // Detaches the appender so that later log events reach neither this fixture's list nor its
        // stop trigger.
        m_ptrFixture.close();
    }

    /**
     * Keeps list order, so a whole algorithm list can be compared with one assertEquals.
     */
    private static List<String> algorithmNames(List<BatchGeocodeAlgorithm> listAlgorithms)
    {
        List<String> listNames = new ArrayList<String>();
        for (BatchGeocodeAlgorithm ptrAlgorithm : listAlgorithms)
        {
            listNames.add(ptrAlgorithm.getAlgorithmName());
        }
        return listNames;
    }

    @Test
    public void loadsModesAlgorithmsPanelRendererAndSessionValues() throws Exception
    {
        // Token and AppID go into the session before loading, so the last two assertions below
        // show that the controller reads them from the session during load.
        m_ptrFixture = new HostFixture("tok123", "app456");
        BatchGeocodeController ptrController = m_ptrFixture.m_ptrController;

        // Index 0 is the single-request mode and index 1 the batch mode; HostFixture.runJob relies
        // on this order when it picks the algorithm list by mode index.
        assertEquals("Batch Geocoding via single geocode calls", ptrController.getModeList().get(0).getModeName());
        assertEquals("Geocode via BatchGeocoding", ptrController.getModeList().get(1).getModeName());
        assertEquals(Arrays.asList("FreeSearch via Input Textfile", "Defined Fields via Input Textfile", "Defined Fields via Input Table"),
                algorithmNames(ptrController.getAlgorithmListSingleGeocode()));
        assertEquals(Arrays.asList("Batch File via Input TextFile"), algorithmNames(ptrController.getAlgorithmListBatchGeocode()));
        // Exactly one window is registered, under one group.
        assertEquals(Arrays.asList("Live Services"), m_ptrFixture.m_listGroups);
        assertEquals("Batch Geocoding", m_ptrFixture.m_listWindows.get(0).getName());
        assertEquals("tok123", ptrController.getNlpToken());
        assertEquals("app456", ptrController.getNlpAppIdToken());

        // the registered renderer draws a geocoded address as a yellow point
        BatchGeocodeAddressResult ptrResult = new BatchGeocodeAddressResult();
        ptrResult.setLatDisplayCoord_WGS84("52.5");
        ptrResult.setLonDisplayCoord_WGS84("13.4");
        ptrController.getModel().addGeocodedAddressNode(ptrResult);
        MapComponent ptrMap = m_ptrFixture.m_ptrHost.getMapComponent();
        ptrMap.setSize(100, 100);
        // A zero extent is widened to 0.01 degrees and a tenth is added on each side, giving
        // 52.494..52.506 and 13.394..13.406; the point sits in the middle, at pixel 50,50 of the
        // 100 by 100 image.
        ptrMap.setMapRectangleWgs(13.4, 13.4, 52.5, 52.5, true);
        BufferedImage ptrImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        ptrMap.paint(ptrImage.getGraphics());
        // getRGB returns ARGB with full alpha, so this is pure yellow, red and green 255 and blue
        // 0.
        assertEquals(0xFFFFFF00, ptrImage.getRGB(50, 50));

        // a run adds a result while the map is drawn
        List<String> listDrawn = new ArrayList<String>();
        // The context has null Graphics and a 1 by 1 pixel area, which the overriding renderPoint
        // never uses; render is called directly, not through MapComponent's try/catch, so any
        // exception from adding a node mid-render would fail the test.
        new BatchGeocodeMapRenderer(m_ptrFixture.m_ptrHost, ptrController.getModel()).render(new MDContext(null, 0, 1, 0, 1, 1, 1)
        {
            @Override
            public void renderPoint(double dLat, double dLon, int iLayer, Color ptrColor, Stroke ptrStroke, int iScaleLimit)
            {
                listDrawn.add(dLat + "," + dLon);
                ptrController.getModel().addGeocodedAddressNode(ptrResult);
            }
        });
        // Only the result present when rendering began is drawn; the node added from inside
        // renderPoint does not show up in the same pass.
        assertEquals(Arrays.asList("52.5,13.4"), listDrawn);
    }

    @Test
    public void startWithEmptyFileFieldAsksForTheFileEvenIfATableNameIsTyped() throws Exception
    {
        m_ptrFixture = new HostFixture("t0k3n", "");
        @SuppressWarnings("unchecked")
        JComboBox<String> ptrAlgorithmBox = HostFixture.find(m_ptrFixture.m_listWindows.get(0), JComboBox.class,
                ptrBox -> "Defined Fields via Input Table".equals(ptrBox.getItemAt(2)));
        // Index 2 selects the table algorithm, so a table name can be entered.
        ptrAlgorithmBox.setSelectedIndex(2);
        // The test takes the first enabled, empty, non-password text field as the table name
        // field.
        JTextField ptrTableName = HostFixture.find(m_ptrFixture.m_listWindows.get(0), JTextField.class,
                ptrField -> ptrField.isEnabled() && !(ptrField instanceof JPasswordField) && ptrField.getText().isEmpty());
        ptrTableName.setText("ADDRESSES");
        // Fires the field's action listeners as Enter would, so the typed name reaches the
        // controller.
        ptrTableName.postActionEvent();
        // Back to free search: a table name is now set, but no input file.
        ptrAlgorithmBox.setSelectedIndex(0);
        JButton ptrStart = HostFixture.find(m_ptrFixture.m_listWindows.get(0), JButton.class,
                ptrBtn -> ptrBtn.getText().startsWith("Start Geocoding"));

        ptrStart.doClick();

        // Exactly one message box, and no "File choosen: " log line, so the run never started
        // reading a source.
        assertEquals(Arrays.asList("Please select input file first."), m_ptrFixture.m_listInfoBoxes);
        assertEquals(0, m_ptrFixture.countLog("File choosen: "));
    }

    @Test
    public void tokenAndAppIdAreStoredInSessionAndMaskedInLog() throws Exception
    {
        // With a null token the fixture sets no session keys, and the controller then reports an
        // empty token, not null.
        m_ptrFixture = new HostFixture(null, null);
        BatchGeocodeController ptrController = m_ptrFixture.m_ptrController;
        assertEquals("", ptrController.getNlpToken());

        ptrController.setNlpToken("secretTok");
        ptrController.setNlpAppIdToken("secretApp");
        // Both values appear as URL parameters; the log must show the token as *** and the AppID
        // as ### before the appender sees the message.
        ptrController.logWithTime("geocode.json?token=secretTok&app_id=secretApp");

        // The setters write through to the session Properties given at load, under the keys the
        // fixture uses for the start values.
        assertEquals("secretTok", m_ptrFixture.m_ptrSession.getProperty("batchGeocodingToken"));
        assertEquals("secretApp", m_ptrFixture.m_ptrSession.getProperty("batchGeocodingAppId"));
        assertTrue(m_ptrFixture.logContains("geocode.json?token=***&app_id=###"));
        // Neither masked form contains "secret", so any unmasked remnant of either value fails
        // here.
        assertFalse(m_ptrFixture.logContains("secret"));
    }

    @Test
    public void modeBoxSwitchesModeAlgorithmsAndEachModeKeepsItsUrl() throws Exception
    {
        m_ptrFixture = new HostFixture(null, null);
        BatchGeocodeController ptrController = m_ptrFixture.m_ptrController;
        @SuppressWarnings("unchecked")
        JComboBox<String> ptrModeBox = HostFixture.find(m_ptrFixture.m_listWindows.get(0), JComboBox.class,
                ptrBox -> "Geocode via BatchGeocoding".equals(ptrBox.getItemAt(1)));
        // Found by matching the current mode's URL, so the lookup must happen before the field is
        // edited.
        JTextField ptrUrl = HostFixture.find(m_ptrFixture.m_listWindows.get(0), JTextField.class,
                ptrField -> ptrField.getText().equals(ptrController.getCurrentMode().getUrl()));

        // Only stored and compared; no request goes to this port.
        ptrUrl.setText("http://localhost:1/search/6.2/");
        ptrUrl.postActionEvent();
        // Choosing the batch mode must also switch to the first batch algorithm and show that
        // mode's own URL in the same field.
        ptrModeBox.setSelectedIndex(1);

        assertSame(ptrController.getModeList().get(1), ptrController.getCurrentMode());
        assertSame(ptrController.getAlgorithmListBatchGeocode().get(0), ptrController.getCurrentAlgorithm());
        assertEquals(ptrController.getModeList().get(1).getUrl(), ptrUrl.getText());

        // The field shows the URL typed for mode 0 again, so each mode keeps its own URL, and the
        // algorithm returns to the first single-request one.
        ptrModeBox.setSelectedIndex(0);
        assertEquals("http://localhost:1/search/6.2/", ptrUrl.getText());
        assertSame(ptrController.getAlgorithmListSingleGeocode().get(0), ptrController.getCurrentAlgorithm());
    }

    @Test
    public void fileFormatButtonShowsTheCurrentAlgorithmsHeader() throws Exception
    {
        m_ptrFixture = new HostFixture(null, null);
        JButton ptrButton = HostFixture.find(m_ptrFixture.m_listWindows.get(0), JButton.class,
                ptrBtn -> "File Format needed".equals(ptrBtn.getText()));

        // Nothing was selected, so the header shown is that of the algorithm current after load,
        // which is the free-search one.
        ptrButton.doClick();

        assertEquals(Arrays.asList(m_ptrFixture.m_ptrController.getCurrentAlgorithm().getNeededFileHeader()), m_ptrFixture.m_listInfoBoxes);
        assertTrue(m_ptrFixture.m_listInfoBoxes.get(0).contains("recID | searchText"));
    }
}
