package com.nokia.batchgeocoding;

import com.navteq.RDF_Viewer.Plugin;
import com.navteq.RDF_Viewer.RDFViewerComponent;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plugin controller that is also its own worker thread. init1 reads the configured algorithms and
 * builds the modes, init2 wires them all to one shared model, and run performs one parse, geocode,
 * display and save pass. Because it extends Thread, start() can be called only once per instance.
 */
public class BatchGeocodeController extends Thread implements Plugin
{
    // reference to the Main RDF Viewer Component
    private RDFViewerComponent m_ptrRdfViewerComponent;
    /**
     * Session properties supplied by the host. The token and app id are written back here on every
     * change, so the stored values follow the latest setter call.
     */
    Properties                 m_ptrUserSessionState;
    // the model
    private BatchGeocodeModel m_ptrModel;
    // plugin name
    private String m_strPluginName;
    // the NLP token
    private String m_strNlpToken;
    private String m_strNlpAppIdToken;
    // GUI config panel
    private JScrollPane             m_ptrConfigScrollPane;
    private BatchGeocodeConfigPanel m_ptrConfigPanel;
    // algorithms stored into list
    private List<BatchGeocodeAlgorithm> m_listWithAlgorithmSingleGeocode;
    private List<BatchGeocodeAlgorithm> m_listWithAlgorithmBatchGeocode;
    // pointer to current algorithm
    private BatchGeocodeAlgorithm m_ptrCurrentActiveAlgorithm;
    // batch geocoding modes
    private List<BatchGeocodeMode> m_listWithModes;
    private BatchGeocodeMode       m_ptrCurrentActiveMode;
    // status variable for new running start
    private boolean m_bNewRun;
    /**
     * Summed server time in milliseconds for the current run. It is reset by
     * clearServerDurationTime at the start of each run.
     */
    private long    m_lCurrDuration;
    // user session key
    private String m_strUserSessionPropertyKeyToken;
    private String m_strUserSessionPropertyKeyAppId;
    // variable for email address
    private String m_strBatchEmailAddress;
    // storage for last request send to service
    private String m_strLastRequestSend;
    // storage for last used request id
    private String m_strLastUsedId;
    /**
     * Parsed address count for the current run. It is the divisor for the average response time
     * logged after geocoding.
     */
    private int    m_iTotalRequestCount;
    // logging
    private Logger m_ptrLogger;

    /**
     * First init phase: only the config element and the session are available, not the main
     * component. An algorithm class that cannot be loaded, instantiated or cast is skipped with a
     * console note, and loading continues.
     */
    @Override
    public void init1(String strPluginName, Element config, Properties ptrUserSessionState) throws Exception
    {
        // initialize fields
        m_strPluginName = strPluginName;
        // Empty strings rather than null, so logWithTime can call equals on the token getters
        // before init2 runs.
        m_strNlpToken = "";
        m_strNlpAppIdToken = "";
        m_strBatchEmailAddress = "";
        m_strLastRequestSend = "";
        m_strLastUsedId = "";
        m_bNewRun = true;
        // Session keys under which the token and app id persist. Renaming them orphans values
        // already stored in a session.
        m_strUserSessionPropertyKeyToken = "batchGeocodingToken";
        m_strUserSessionPropertyKeyAppId = "batchGeocodingAppId";
        // user session state
        m_ptrUserSessionState = ptrUserSessionState;
        // handling with algorithms
        m_listWithAlgorithmSingleGeocode = new ArrayList<BatchGeocodeAlgorithm>();
        m_listWithAlgorithmBatchGeocode = new ArrayList<BatchGeocodeAlgorithm>();
        m_ptrCurrentActiveAlgorithm = null;
        // handling with modes
        m_listWithModes = new ArrayList<BatchGeocodeMode>();
        // create the modes
        m_listWithModes.add(new BatchGeocodesViaSingleNlpRequests());
        m_listWithModes.add(new BatchGeocodeViaNlpBatchRequest());
        m_ptrCurrentActiveMode = null;
        // reset duration
        clearServerDurationTime();
        // logging facility
        m_ptrLogger = Logger.getLogger(getClass());
        // Level ALL so that debug lines from logWithTime(..., true) are not dropped by this
        // logger's own level.
        m_ptrLogger.setLevel(Level.ALL);
        // read configuration file for possible algorithms for simple geocoding
        NodeList ptrNodeListSingle = config.getElementsByTagName("AlgorithmSingleGeocode");
        for (int t = 0; t < ptrNodeListSingle.getLength(); t++)
        {
            // get item from config element
            Node ptrNode = ptrNodeListSingle.item(t);
            // The class name is taken from the element's first child text node.
            Node ptrFirstChild = ptrNode.getFirstChild();
            String strNodeValue = ptrFirstChild.getNodeValue();
            // try to create the algorithm
            BatchGeocodeAlgorithm ptrAlgo = null;
            try
            {
                // Needs a public no-argument constructor. Any exception, including a failed cast,
                // drops only this entry.
                ptrAlgo = (BatchGeocodeAlgorithm) Class.forName(strNodeValue).newInstance();
            } catch (Exception e)
            {
                System.out.println(m_strPluginName + ": Algorithm class " + strNodeValue + " not found, will continue without it");
            }
            if (ptrAlgo != null)
            {
                // add to list
                m_listWithAlgorithmSingleGeocode.add(ptrAlgo);
            }
        }
        // read configuration file for possible algorithms for batch geocoding
        NodeList ptrNodeListBatch = config.getElementsByTagName("AlgorithmBatchGeocode");
        // Same handling as the single geocode list, but kept in a separate list.
        for (int t = 0; t < ptrNodeListBatch.getLength(); t++)
        {
            // get item from config element
            Node ptrNode = ptrNodeListBatch.item(t);
            Node ptrFirstChild = ptrNode.getFirstChild();
            String strNodeValue = ptrFirstChild.getNodeValue();
            // try to create the algorithm
            BatchGeocodeAlgorithm ptrAlgo = null;
            try
            {
                ptrAlgo = (BatchGeocodeAlgorithm) Class.forName(strNodeValue).newInstance();
            } catch (Exception e)
            {
                System.out.println(m_strPluginName + ": Algorithm class " + strNodeValue + " not found, will continue without it");
            }
            if (ptrAlgo != null)
            {
                // add to list
                m_listWithAlgorithmBatchGeocode.add(ptrAlgo);
            }
        }
    }

    /**
     * Second init phase, run once the main component exists. Missing session values become empty
     * strings, and the setters write both keys back, so the session holds both afterwards.
     */
    @Override
    public void init2(RDFViewerComponent mainComponent) throws Exception
    {
        // save the main component instance
        m_ptrRdfViewerComponent = mainComponent;
        // try to find the recent used token
        String strToken = m_ptrUserSessionState.getProperty(m_strUserSessionPropertyKeyToken);
        if (strToken == null)
        {
            strToken = "";
        }
        setNlpToken(strToken);
        // try to find the recent used app id
        String strAppId = m_ptrUserSessionState.getProperty(m_strUserSessionPropertyKeyAppId);
        if (strAppId == null)
        {
            strAppId = "";
        }
        setNlpAppIdToken(strAppId);
        // put the controller and model to the algorithms for simple, single geocode
        m_ptrModel = new BatchGeocodeModel();
        if (m_listWithAlgorithmSingleGeocode != null)
        {
            for (BatchGeocodeAlgorithm ptrAlg : m_listWithAlgorithmSingleGeocode)
            {
                ptrAlg.setController(this);
                ptrAlg.setModel(m_ptrModel);
            }
        }
        // put the controller and model to the algorithms for batch geocode
        if (m_listWithAlgorithmBatchGeocode != null)
        {
            for (BatchGeocodeAlgorithm ptrAlg : m_listWithAlgorithmBatchGeocode)
            {
                ptrAlg.setController(this);
                ptrAlg.setModel(m_ptrModel);
            }
        }
        // put the model and controller to all modes
        if (m_listWithModes != null)
        {
            for (BatchGeocodeMode ptrMode : m_listWithModes)
            {
                ptrMode.setController(this);
                ptrMode.setModel(m_ptrModel);
            }
        }
        // create the map renderer
        new BatchGeocodeMapRenderer(m_ptrRdfViewerComponent, m_ptrModel);
        // create configuration panel
        m_ptrConfigPanel = new BatchGeocodeConfigPanel(this);
        m_ptrConfigScrollPane = new JScrollPane(m_ptrConfigPanel);
        m_ptrConfigScrollPane.setName(m_strPluginName);
        // register the plugin window
        mainComponent.pluginWindowRegister(m_ptrConfigScrollPane, "Live Services");
    }

    @Override
    public void shutdown()
    {
    }

    // Get the main component.
    //
    // @return The main RDFViewerComponent.
    public RDFViewerComponent getMainComponent()
    {
        return m_ptrRdfViewerComponent;
    }

    // Show an error dialog.
    // 
    // @param text to display.
    // @param e The exception or <b>null</b>.
    public void showMessageBox(String text, Throwable e)
    {
        m_ptrRdfViewerComponent.showErrorMessageBox(text, e);
    }

    // Redraw the map.
    public void redraw()
    {
        m_ptrRdfViewerComponent.getMapComponent().repaint();
    }

    /**
     * Set path of chosen input/output file or table name/number
     * <p>
     * @param strSourceInfo
     */
    public void setSourceInfo(String strSourceInfo)
    {
        // set to model
        m_ptrModel.clearParsedAddresses();
        m_ptrModel.clearGeocodedAddresses();
        // source of addresses is file
        if (m_ptrCurrentActiveAlgorithm.getSupportedInputType() == BatchGeocodeInputType.BATCH_INPUT_FILE)
        {
            // save the source file name (only name after last separator)
            if ((strSourceInfo != null) && (strSourceInfo.trim().length() > 0))
            {
                String strDirectory = null;
                // A backslash and the platform's file separator count as separators. A path
                // without one leaves the input source and output target unchanged. Example:
                // "C:\data\in.csv" gives input "in.csv" and output target "C:\data\".
                int iIndexOfSlash = Math.max(strSourceInfo.lastIndexOf("\\"), strSourceInfo.lastIndexOf(File.separator));
                if ((iIndexOfSlash != -1) && iIndexOfSlash < strSourceInfo.length())
                {
                    m_ptrModel.setInputSource(strSourceInfo.substring(iIndexOfSlash + 1, strSourceInfo.length()));
                    // save directory for possible output save later
                    strDirectory = strSourceInfo.substring(0, iIndexOfSlash + 1);
                    // per default the output of results should be first same directory as input file
                    m_ptrModel.setOutputTarget(strDirectory);
                }
            }
            // log choosen info
            logWithTime("File choosen: " + strSourceInfo);
        } else
        {
            if ((strSourceInfo != null) && (strSourceInfo.trim().length() > 0))
            {
                m_ptrModel.setInputSource(strSourceInfo);
                // per default the output target is the input table name with the current time in milliseconds appended
                m_ptrModel.setOutputTarget(strSourceInfo + System.currentTimeMillis());
            }
            // log choosen info
            logWithTime("Table choosen: " + strSourceInfo);
        }
    }

    /**
     * Run the whole working process: parse, geocode, show and save the results
     */
    public void startWorking()
    {
        // set status variables
        boolean bRet = true;
        // clear last results
        clearPreviousResults();
        // start processing of parsing file
        try
        {
            if (bRet)
            {
                // parsing the input file
                bRet = m_ptrCurrentActiveAlgorithm.parseInputFile();
                if (bRet)
                {
                    // log status
                    logWithTime("Parsing successfully done.");
                } else
                {
                    if (m_ptrCurrentActiveAlgorithm.getSupportedInputType() == BatchGeocodeInputType.BATCH_INPUT_FILE)
                    {
                        // log error
                        logWithTime("Error parsing file: " + m_ptrModel.getInputSource());
                    } else
                    {
                        // log error
                        logWithTime("Error parsing table: " + m_ptrModel.getInputSource());
                    }
                }
            }
        } catch (Exception e)
        {
            // set status variables
            bRet = false;
            // log error
            if (m_ptrCurrentActiveAlgorithm.getSupportedInputType() == BatchGeocodeInputType.BATCH_INPUT_FILE)
            {
                // log error
                logWithTime("Error parsing file: " + m_ptrModel.getInputSource());
            } else
            {
                // log error
                logWithTime("Error parsing table: " + m_ptrModel.getInputSource());
            }
            logWithTime("Error message: " + e.getMessage(), true);
        }
        // call the geocoding process of the current mode
        try
        {
            if (bRet)
            {
                // collect the count
                setCountAddresses(0);
                if (m_ptrModel.getParsedAddresses() != null)
                {
                    setCountAddresses(m_ptrModel.getParsedAddresses().size());
                }
                // start geocoding
                bRet = m_ptrCurrentActiveMode.startGeocoding();
                if (bRet)
                {
                    // Both divisions are integer divisions. Example: 2500 ms over 10 addresses
                    // logs "2 seconds" and "250 ms".
                    logWithTime("Geocoding successfully done. Total Server Time: " + m_lCurrDuration / 1000 + " seconds. Avg Response Time: "
                            + (getCountAddresses() == 0 ? "unknown" : m_lCurrDuration / getCountAddresses()) + " ms");
                } else
                {
                    // just log
                    if (m_ptrModel.getCancelGeocoding() == false)
                    {
                        logWithTime("Error happened during geocoding.");
                    }
                }
            }
        } catch (Exception e)
        {
            // set status variables
            bRet = false;
            // log error
            logWithTime("Error during geocoding.");
        }
        // set map boundary based on geocoded addresses
        List<BatchGeocodeAddressResult> listAddresses = m_ptrModel.getGeocodedAddressList();
        boolean bAddressesValid = false;
        if (bRet && (listAddresses != null) && (listAddresses.size() > 0))
        {
            // initialize the min/max
            double dMaxLat = -90.0;
            double dMinLat = 90.0;
            double dMaxLon = -180.0;
            double dMinLon = 180.0;
            for (BatchGeocodeAddressResult ptrAddress : listAddresses)
            {
                // retrieve coordinates
                String strLat = ptrAddress.getLatDisplayCoord_WGS84();
                String strLon = ptrAddress.getLonDisplayCoord_WGS84();
                // recalculate values
                if (strLat != null && strLat.trim().length() > 0 && strLon != null && strLon.trim().length() > 0)
                {
                    // set as valid
                    bAddressesValid = true;
                    // calculate the min/max of lat/lon
                    double dLat = Double.valueOf(strLat);
                    double dLon = Double.valueOf(strLon);
                    if (dLat > dMaxLat)
                    {
                        dMaxLat = dLat;
                    }
                    if (dLat < dMinLat)
                    {
                        dMinLat = dLat;
                    }
                    if (dLon > dMaxLon)
                    {
                        dMaxLon = dLon;
                    }
                    if (dLon < dMinLon)
                    {
                        dMinLon = dLon;
                    }
                }
            }
            if (bAddressesValid)
            {
                m_ptrRdfViewerComponent.getMapComponent().setMapRectangleWgs(dMinLon, dMaxLon, dMinLat, dMaxLat, true);
            }
        }
        // redraw the map
        redraw();
        // all done, now try to save it
        try
        {
            if (bRet)
            {
                logWithTime("Saving Geocoding results to file...");
                // try to convert file path to absolute in the output otherwise the output in log is not so informative
                String outputFilePath = m_ptrCurrentActiveAlgorithm.saveGeocodedAddressesInfoToOutputFile();
                if (!outputFilePath.startsWith("table "))
                {
                    outputFilePath = (new File(outputFilePath)).getAbsolutePath();
                }
                logWithTime("Saved result into " + (outputFilePath) + ".");
            }
        } catch (Exception e)
        {
            // set status variables
            bRet = false;
            // log error
            logWithTime("Error during saving geocoding routing results.");
            logWithTime("Error message: " + e.getMessage(), true);
        }
        // final log status
        if ((bRet == false) && (m_ptrModel.getCancelGeocoding() == false))
        {
            logWithTime("Please be aware that errors happened during geocoding. Please check logging text here.");
        }
        if (m_ptrModel.getCancelGeocoding() == true)
        {
            logWithTime("Calculation canceled on user request.");
        }
    }

    /**
     * Clear previously calculated results from previous runs and reset the graphic
     */
    private void clearPreviousResults()
    {
        // reset stop
        m_ptrModel.setStop(false);
        // reset the model
        m_ptrModel.clearParsedAddresses();
        m_ptrModel.clearGeocodedAddresses();
        // reset last send request
        m_strLastRequestSend = "";
        // reset duration time
        clearServerDurationTime();
        // reset output stream
        m_ptrModel.setOutputStream(null);
        // set the new run variable
        setNewRun(true);
        // redraw map
        redraw();
    }

    // log GUI within time
    public void logWithTime(String strLogString)
    {
        logWithTime(strLogString, false);
    }

    /**
     * Log GUI within time
     * <p>
     * @param strLogString
     * @param bDebug
     */
    public void logWithTime(String strLogString, boolean bDebug)
    {
        // build time
        Date ptrDate = new Date(System.currentTimeMillis());
        SimpleDateFormat ptrDateFormatter = new SimpleDateFormat("HH:mm:ss");
        String strTime = ptrDateFormatter.format(ptrDate);
        // log it now
        if (strLogString != null)
        {
            // mask the token and app id if they are in the string
            if (!getNlpToken().equals(""))
            {
                strLogString = strLogString.replace(getNlpToken(), "***");
            }
            if (!getNlpAppIdToken().equals(""))
            {
                strLogString = strLogString.replace(getNlpAppIdToken(), "###");
            }
            // write now to logging output
            if (bDebug)
            {
                getLogger().debug(strTime + ": " + strLogString);
            } else
            {
                getLogger().info(strTime + ": " + strLogString);
            }
        } else
        {
            // A null message still produces a timestamped marker line.
            getLogger().info(strTime + ": " + "Error in LogText");
        }
    }

    /**
     * Set NLP token
     * <p>
     * @param strToken
     */
    public void setNlpToken(String strToken)
    {
        // check first
        if (strToken == null)
        {
            strToken = "";
        }
        // set the token now
        m_strNlpToken = strToken;
        // try to store it in session as our token was changed now
        m_ptrUserSessionState.setProperty(m_strUserSessionPropertyKeyToken, m_strNlpToken);
    }

    /**
     * @return NLP token
     */
    public String getNlpToken()
    {
        return m_strNlpToken;
    }

    /**
     * Set NLP app id token
     * <p>
     * @param strToken
     */
    public void setNlpAppIdToken(String strToken)
    {
        // check first
        if (strToken == null)
        {
            strToken = "";
        }
        // set the token now
        m_strNlpAppIdToken = strToken;
        // try to store it in session as our token was changed now
        m_ptrUserSessionState.setProperty(m_strUserSessionPropertyKeyAppId, m_strNlpAppIdToken);
    }

    /**
     * @return NLP application id token
     */
    public String getNlpAppIdToken()
    {
        return m_strNlpAppIdToken;
    }

    /**
     * Set email address for batch geocoding
     * <p>
     * @param strEmail
     */
    public void setBatchEmailAddress(String strEmail)
    {
        m_strBatchEmailAddress = strEmail;
    }

    /**
     * @return email address used in batch geocoding process
     */
    public String getBatchEmailAddress()
    {
        return m_strBatchEmailAddress;
    }

    /**
     * Called by the thread to do the work in a separate thread
     */
    @Override
    public void run()
    {
        m_ptrConfigPanel.setStartWorking();
        startWorking();
        m_ptrConfigPanel.setEndWorking();
    }

    // functions for algorithms, modes and flags

    /**
     * Return list includes all supported algorithms for simple single geocoding
     * <p>
     * @return
     */
    public List<BatchGeocodeAlgorithm> getAlgorithmListSingleGeocode()
    {
        return m_listWithAlgorithmSingleGeocode;
    }

    /**
     * Return list includes all supported algorithms for batch geocoding
     * <p>
     * @return
     */
    public List<BatchGeocodeAlgorithm> getAlgorithmListBatchGeocode()
    {
        return m_listWithAlgorithmBatchGeocode;
    }

    /**
     * @return the current active algorithm
     */
    public BatchGeocodeAlgorithm getCurrentAlgorithm()
    {
        return m_ptrCurrentActiveAlgorithm;
    }

    /**
     * Set a current algorithm
     * <p>
     * @param ptrCurrAlgorithm
     */
    public void setCurrentAlgorithm(BatchGeocodeAlgorithm ptrCurrAlgorithm)
    {
        // set the new algorithm
        m_ptrCurrentActiveAlgorithm = ptrCurrAlgorithm;
    }

    /**
     * Return list which contains all supported batch geocoding modes
     * <p>
     * @return
     */
    public List<BatchGeocodeMode> getModeList()
    {
        return m_listWithModes;
    }

    /**
     * @return the current active batch geocoding mode
     */
    public BatchGeocodeMode getCurrentMode()
    {
        return m_ptrCurrentActiveMode;
    }

    /**
     * Set a current batch geocoding mode
     * <p>
     * @param ptrCurrentActiveMode
     */
    public void setCurrentBatchMode(BatchGeocodeMode ptrCurrentActiveMode)
    {
        // set the new mode
        m_ptrCurrentActiveMode = ptrCurrentActiveMode;
    }

    /**
     * Method to stop geocoding
     */
    public void setStop()
    {
        m_ptrModel.setStop(true);
    }

    /**
     * Is geocoding stopped by user
     * <p>
     * @return
     */
    public boolean getCancelGeocoding()
    {
        return m_ptrModel.getCancelGeocoding();
    }

    /**
     * Set last send request
     * <p>
     * @param strRequest
     */
    public void setLastSendRequest(String strRequest)
    {
        m_strLastRequestSend = strRequest;
    }

    /**
     * Get last send request
     * <p>
     * @return
     */
    public String getLastSendRequest()
    {
        return m_strLastRequestSend;
    }

    /**
     * Set last id
     * <p>
     * @param strId
     */
    public void setLastUsedRequestId(String strId)
    {
        m_strLastUsedId = strId;
    }

    /**
     * Get last id
     * <p>
     * @return
     */
    public String getLastUsedRequestId()
    {
        return m_strLastUsedId;
    }

    /**
     * @return true if is a new run is started or false if not
     */
    public boolean getIsNewRun()
    {
        return m_bNewRun;
    }

    /**
     * Set new run, must be used bevor starting geocoding process
     * <p>
     * @param bNewRun true if is a new run is started or false if not
     */
    public void setNewRun(boolean bNewRun)
    {
        m_bNewRun = bNewRun;
    }

    /**
     * @return the logger
     */
    public Logger getLogger()
    {
        return m_ptrLogger;
    }

    /**
     * Add the duration time to current server duration time
     * <p>
     * @param lDuration
     */
    public void addServerDurationTime(long lDuration)
    {
        m_lCurrDuration += lDuration;
    }

    /**
     * Clear the measured duration time
     */
    private void clearServerDurationTime()
    {
        // Also resets the address count, so the average is never computed from a previous run's
        // count.
        m_lCurrDuration = 0;
        m_iTotalRequestCount = 0;
    }

    /**
     * @return the model for geocoding
     */
    public BatchGeocodeModel getModel()
    {
        return m_ptrModel;
    }

    /**
     * Set total request count
     * <p>
     * @param iCount
     */
    public void setCountAddresses(int iCount)
    {
        m_iTotalRequestCount = iCount;
    }

    /**
     * @return the total request count
     */
    public int getCountAddresses()
    {
        return m_iTotalRequestCount;
    }
}
