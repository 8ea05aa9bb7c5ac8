package com.navteq.RDF_Viewer;

import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Plain stand-in of the host viewer: its main component, handed to a plug-in's init2. It holds the
 * map panel, the database and the plug-in windows, shows message boxes as Swing dialogs, and is
 * built without a window; createWindow makes one.
 */
public class RDFViewerComponent
{
    private MapComponent m_ptrMapComponent;
    private MapDatabase  m_ptrMap;
    // one tab per group, each holding one tab per registered plug-in window
    private JTabbedPane  m_ptrPluginGroups;
    private JFrame       m_ptrWindow;

    public RDFViewerComponent() throws SQLException
    {
        m_ptrMapComponent = new MapComponent();
        m_ptrMap = new MapDatabase();
        m_ptrPluginGroups = new JTabbedPane();
        m_ptrWindow = null;
    }

    public MapComponent getMapComponent()
    {
        return m_ptrMapComponent;
    }

    public MapDatabase getMap()
    {
        return m_ptrMap;
    }

    public void showErrorMessageBox(String strText, Throwable e)
    {
        JOptionPane.showMessageDialog(m_ptrWindow, (e == null) ? strText : strText + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void showInfoMessageBox(String strText)
    {
        JOptionPane.showMessageDialog(m_ptrWindow, strText, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the component in the host window under the group's tab, titled by its name.
     */
    public void pluginWindowRegister(JComponent ptrComponent, String strGroup)
    {
        int iGroupIndex = m_ptrPluginGroups.indexOfTab(strGroup);
        if (iGroupIndex == -1)
        {
            m_ptrPluginGroups.addTab(strGroup, new JTabbedPane());
            iGroupIndex = m_ptrPluginGroups.indexOfTab(strGroup);
        }
        ((JTabbedPane) m_ptrPluginGroups.getComponentAt(iGroupIndex)).addTab(ptrComponent.getName(), ptrComponent);
    }

    /**
     * Creates the host window: the map on the left, the plug-in windows on the right.
     */
    public JFrame createWindow(String strTitle)
    {
        m_ptrWindow = new JFrame(strTitle);
        m_ptrWindow.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_ptrMapComponent, m_ptrPluginGroups));
        m_ptrWindow.pack();
        return m_ptrWindow;
    }
}
