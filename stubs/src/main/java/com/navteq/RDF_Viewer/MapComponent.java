package com.navteq.RDF_Viewer;

import com.navteq.rdf_psf_lite.renderer.MDContext;
import com.navteq.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Plain stand-in of the host viewer: the map panel. It draws no map data, only a grid over the
 * shown WGS84 area, then lets every workflow element render on top, in the order of the number
 * each was added with.
 */
public class MapComponent extends JPanel
{
    private static final long serialVersionUID = 1L;
    // smallest extent shown, so that one single point still gets a visible area
    private static final double MIN_EXTENT_DEGREES = 0.01;

    private Map<Integer, List<MDWorkflowElement>> m_mapWorkflowElements = new TreeMap<Integer, List<MDWorkflowElement>>();
    private double m_dMinLon = -180.0;
    private double m_dMaxLon = 180.0;
    private double m_dMinLat = -90.0;
    private double m_dMaxLat = 90.0;

    public MapComponent()
    {
        setPreferredSize(new Dimension(640, 480));
        setBackground(new Color(40, 60, 90));
    }

    public void addWorkflowElement(MDWorkflowElement ptrElement, int iOrder)
    {
        List<MDWorkflowElement> listElements = m_mapWorkflowElements.get(iOrder);
        if (listElements == null)
        {
            listElements = new ArrayList<MDWorkflowElement>();
            m_mapWorkflowElements.put(iOrder, listElements);
        }
        listElements.add(ptrElement);
    }

    /**
     * Sets the area shown. With bWithMargin a tenth of the extent is added on every side, so that
     * points on the border stay visible.
     */
    public void setMapRectangleWgs(double dMinLon, double dMaxLon, double dMinLat, double dMaxLat, boolean bWithMargin)
    {
        double dLonExtent = Math.max(dMaxLon - dMinLon, MIN_EXTENT_DEGREES);
        double dLatExtent = Math.max(dMaxLat - dMinLat, MIN_EXTENT_DEGREES);
        double dMargin = bWithMargin ? 0.1 : 0.0;
        double dCenterLon = (dMinLon + dMaxLon) / 2;
        double dCenterLat = (dMinLat + dMaxLat) / 2;
        m_dMinLon = dCenterLon - dLonExtent * (0.5 + dMargin);
        m_dMaxLon = dCenterLon + dLonExtent * (0.5 + dMargin);
        m_dMinLat = dCenterLat - dLatExtent * (0.5 + dMargin);
        m_dMaxLat = dCenterLat + dLatExtent * (0.5 + dMargin);
    }

    @Override
    protected void paintComponent(Graphics ptrGraphics)
    {
        super.paintComponent(ptrGraphics);
        Graphics2D ptrGraphics2D = (Graphics2D) ptrGraphics;
        // grid of ten by ten cells and the shown area as text
        ptrGraphics2D.setColor(new Color(70, 90, 120));
        for (int i = 1; i < 10; i++)
        {
            ptrGraphics2D.drawLine(getWidth() * i / 10, 0, getWidth() * i / 10, getHeight());
            ptrGraphics2D.drawLine(0, getHeight() * i / 10, getWidth(), getHeight() * i / 10);
        }
        ptrGraphics2D.setColor(Color.WHITE);
        ptrGraphics2D.drawString(String.format("lon %.4f .. %.4f   lat %.4f .. %.4f", m_dMinLon, m_dMaxLon, m_dMinLat, m_dMaxLat), 8, 16);
        // render all workflow elements in their order
        MDContext ptrContext = new MDContext(ptrGraphics2D, m_dMinLon, m_dMaxLon, m_dMinLat, m_dMaxLat, getWidth(), getHeight());
        for (List<MDWorkflowElement> listElements : m_mapWorkflowElements.values())
        {
            for (MDWorkflowElement ptrElement : listElements)
            {
                try
                {
                    ptrElement.render(ptrContext);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
