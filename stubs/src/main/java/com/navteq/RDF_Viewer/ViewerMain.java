package com.navteq.RDF_Viewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Plain stand-in of the host viewer: its start. Sends log4j output to the console (the HTTP
 * library's from INFO, as its DEBUG lines show the token in plain text), loads the
 * session from the file named by the system property viewer.session, loads the plug-in named in
 * its config, shows one window with the map and the plug-in's panel, and on close calls shutdown
 * and stores the session again.
 */
public class ViewerMain
{
    // the plug-in's config, shipped with the plug-in
    public static final String PLUGIN_CONFIG = "/BatchGeocodingPlugin.xml";

    /**
     * Creates the class the config's root element names and runs init1 and init2 with it.
     */
    public static Plugin loadPlugin(RDFViewerComponent ptrMainComponent, Properties ptrSession) throws Exception
    {
        Element ptrConfig;
        try (InputStream ptrIn = ViewerMain.class.getResourceAsStream(PLUGIN_CONFIG))
        {
            ptrConfig = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ptrIn).getDocumentElement();
        }
        Plugin ptrPlugin = (Plugin) Class.forName(ptrConfig.getAttribute("class")).getDeclaredConstructor().newInstance();
        ptrPlugin.init1(ptrConfig.getAttribute("name"), ptrConfig, ptrSession);
        ptrPlugin.init2(ptrMainComponent);
        return ptrPlugin;
    }

    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure();
        Logger.getLogger("org.apache.http").setLevel(Level.INFO);
        final File ptrSessionFile = new File(System.getProperty("viewer.session", "viewer-session.properties"));
        final Properties ptrSession = new Properties();
        if (ptrSessionFile.exists())
        {
            try (InputStream ptrIn = new FileInputStream(ptrSessionFile))
            {
                ptrSession.load(ptrIn);
            }
        }
        final RDFViewerComponent ptrMainComponent = new RDFViewerComponent();
        final Plugin ptrPlugin = loadPlugin(ptrMainComponent, ptrSession);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JFrame ptrWindow = ptrMainComponent.createWindow("Host viewer (stand-in)");
                ptrWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                ptrWindow.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        ptrPlugin.shutdown();
                        try (FileOutputStream ptrOut = new FileOutputStream(ptrSessionFile))
                        {
                            ptrSession.store(ptrOut, "host viewer session");
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
                ptrWindow.setVisible(true);
            }
        });
    }
}
