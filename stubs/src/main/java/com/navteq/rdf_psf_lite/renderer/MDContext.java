package com.navteq.rdf_psf_lite.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Plain stand-in of the host viewer: the drawing context handed to each workflow element. It
 * projects WGS84 coordinates linearly into the area the map shows.
 */
public class MDContext
{
    private Graphics2D m_ptrGraphics;
    private double     m_dMinLon;
    private double     m_dMaxLon;
    private double     m_dMinLat;
    private double     m_dMaxLat;
    private int        m_iWidth;
    private int        m_iHeight;

    public MDContext(Graphics2D ptrGraphics, double dMinLon, double dMaxLon, double dMinLat, double dMaxLat, int iWidth, int iHeight)
    {
        m_ptrGraphics = ptrGraphics;
        m_dMinLon = dMinLon;
        m_dMaxLon = dMaxLon;
        m_dMinLat = dMinLat;
        m_dMaxLat = dMaxLat;
        m_iWidth = iWidth;
        m_iHeight = iHeight;
    }

    /**
     * Draws a dot in the given colour and stroke at the point. The two int arguments (layer and
     * scale limit in the host) are not used here.
     */
    public void renderPoint(double dLat, double dLon, int iLayer, Color ptrColor, Stroke ptrStroke, int iScaleLimit)
    {
        // project into the shown area, north up
        int iX = (int) ((dLon - m_dMinLon) / (m_dMaxLon - m_dMinLon) * m_iWidth);
        int iY = (int) ((m_dMaxLat - dLat) / (m_dMaxLat - m_dMinLat) * m_iHeight);
        m_ptrGraphics.setColor(ptrColor);
        m_ptrGraphics.setStroke(ptrStroke);
        m_ptrGraphics.fillOval(iX - 4, iY - 4, 8, 8);
        m_ptrGraphics.drawOval(iX - 6, iY - 6, 12, 12);
    }
}
