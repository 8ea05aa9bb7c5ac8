package com.nokia.batchgeocoding;

import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.navteq.RDF_Viewer.ViewerMain;

import geocodingservice.GeocodingService;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helper: the plug-in loaded through the host stand-in's start path (shipped config, init1,
 * init2) into a headless host whose message boxes and plug-in windows are recorded, with the
 * plug-in's log collected.
 */
class HostFixture
{
    static
    {
        System.setProperty("viewer.db.url", "jdbc:h2:mem:hostfixture;MODE=Oracle;DB_CLOSE_DELAY=-1");
    }

    // the geocoding service replacement, started once on a free localhost port
    private static GeocodingService s_ptrService;

    final Properties             m_ptrSession = new Properties();
    final List<String>           m_listInfoBoxes = new ArrayList<String>();
    final List<String>           m_listGroups = new ArrayList<String>();
    final List<JComponent>       m_listWindows = new ArrayList<JComponent>();
    final List<String>           m_listLog = new ArrayList<String>();
    final RDFViewerComponent     m_ptrHost;
    final BatchGeocodeController m_ptrController;
    // a log text at which the run is stopped, or null
    String                       m_strStopAtLog = null;
    private final AppenderSkeleton m_ptrAppender;

    HostFixture(String strToken, String strAppId) throws Exception
    {
        if (strToken != null)
        {
            m_ptrSession.setProperty("batchGeocodingToken", strToken);
            m_ptrSession.setProperty("batchGeocodingAppId", strAppId);
        }
        m_ptrHost = new RDFViewerComponent()
        {
            @Override
            public void showInfoMessageBox(String strText)
            {
                m_listInfoBoxes.add(strText);
            }

            @Override
            public void pluginWindowRegister(JComponent ptrComponent, String strGroup)
            {
                m_listGroups.add(strGroup);
                m_listWindows.add(ptrComponent);
                super.pluginWindowRegister(ptrComponent, strGroup);
            }
        };
        m_ptrController = (BatchGeocodeController) ViewerMain.loadPlugin(m_ptrHost, m_ptrSession);
        m_ptrAppender = new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent ptrEvent)
            {
                synchronized (m_listLog)
                {
                    m_listLog.add(String.valueOf(ptrEvent.getMessage()));
                }
                // the user presses Cancel at the line that names the stop trigger
                if ((m_strStopAtLog != null) && String.valueOf(ptrEvent.getMessage()).contains(m_strStopAtLog))
                {
                    m_ptrController.setStop();
                }
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        };
        m_ptrController.getLogger().addAppender(m_ptrAppender);
    }

    /** The Url of the service replacement for the given path, e.g. "search/6.2/". */
    static synchronized String serviceUrl(String strPath) throws IOException
    {
        if (s_ptrService == null)
        {
            s_ptrService = new GeocodingService(0);
        }
        return "http://localhost:" + s_ptrService.getPort() + "/" + strPath;
    }

    /** Picks mode and algorithm by index, sets the mode's Url (a path of the replacement, or a full Url), then runs one job on the source. */
    void runJob(int iMode, int iAlgorithm, String strUrlPath, String strSource) throws IOException
    {
        m_ptrController.setCurrentBatchMode(m_ptrController.getModeList().get(iMode));
        m_ptrController.setCurrentAlgorithm(((iMode == 0) ? m_ptrController.getAlgorithmListSingleGeocode()
                : m_ptrController.getAlgorithmListBatchGeocode()).get(iAlgorithm));
        m_ptrController.getCurrentMode().setUrl(strUrlPath.startsWith("http") ? strUrlPath : serviceUrl(strUrlPath));
        m_ptrController.setSourceInfo(strSource);
        m_ptrController.run();
    }

    static File writeFile(File ptrFolder, String strName, String strText) throws IOException
    {
        File ptrFile = new File(ptrFolder, strName);
        Files.write(ptrFile.toPath(), strText.getBytes(StandardCharsets.UTF_8));
        return ptrFile;
    }

    /** The number of log lines that contain all the given texts. */
    int countLog(String... straTexts)
    {
        int iCount = 0;
        synchronized (m_listLog)
        {
            for (String strLine : m_listLog)
            {
                boolean bAll = true;
                for (String strText : straTexts)
                {
                    bAll &= strLine.contains(strText);
                }
                iCount += bAll ? 1 : 0;
            }
        }
        return iCount;
    }

    /** The model's results as "id:lat,lon" of their display positions. */
    List<String> displayPoints()
    {
        List<String> listPoints = new ArrayList<String>();
        for (BatchGeocodeAddressResult ptrResult : m_ptrController.getModel().getGeocodedAddressList())
        {
            listPoints.add(ptrResult.getId() + ":" + ptrResult.getLatDisplayCoord_WGS84() + "," + ptrResult.getLonDisplayCoord_WGS84());
        }
        return listPoints;
    }

    void close()
    {
        m_ptrController.getLogger().removeAppender(m_ptrAppender);
    }

    boolean logContains(String strText)
    {
        return countLog(strText) > 0;
    }

    /** The first component of the given type in the registered panel that satisfies the test. */
    static <T extends Component> T find(Container ptrParent, Class<T> ptrType, java.util.function.Predicate<T> ptrTest)
    {
        for (Component ptrChild : ptrParent.getComponents())
        {
            if (ptrType.isInstance(ptrChild) && ptrTest.test(ptrType.cast(ptrChild)))
            {
                return ptrType.cast(ptrChild);
            }
            if (ptrChild instanceof Container)
            {
                T ptrFound = find((Container) ptrChild, ptrType, ptrTest);
                if (ptrFound != null)
                {
                    return ptrFound;
                }
            }
        }
        return null;
    }
}
