package com.nokia.batchgeocoding;

import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.navteq.rdf_psf_lite.renderer.MDContext;
import com.navteq.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

/**
 * Displays the result of the batch geocoding in map render
 */
public class BatchGeocodeMapRenderer implements MDWorkflowElement
{
    /** The model. */
    private BatchGeocodeModel m_ptrModel;
    /** Color and stroke for batch geocoded addresses */
    private static final Color BATCH_GEOCODED_ADDRESS      = new Color(255, 255, 0); // yellow
    /**
     * Every point shares this color and stroke. The renderer holds no per-run state besides the
     * model.
     */
    private static final Stroke BATCH_GEOCODED_STROKE      = new BasicStroke(3f);
    /**
     * Constructor.
     * 
     * @param ptrRdfViewerComponent the mainViewerComponent
     * @param ptrModel The model.
     */
    public BatchGeocodeMapRenderer(RDFViewerComponent ptrRdfViewerComponent, BatchGeocodeModel ptrModel)
    {
        // add the renderer
        ptrRdfViewerComponent.getMapComponent().addWorkflowElement(this, 300);
        // set it
        m_ptrModel = ptrModel;
    }

    /**
     * Draws each geocoded address that has non-blank coordinates as a yellow point. Nothing is
     * drawn while the stop flag is set, so a cancelled run shows no results.
     */
    @Override
    public void render(MDContext ptrDrawContext) throws Exception
    {
        // render geocoded addresses
        List<BatchGeocodeAddressResult> listAddresses = m_ptrModel.getGeocodedAddressList();
        if ((listAddresses != null) && (listAddresses.size() > 0) && (m_ptrModel.getCancelGeocoding() == false))
        {
            // draw all geocoded addresses
            for (BatchGeocodeAddressResult ptrAddress : listAddresses)
            {
                // display on map
                String strLat = ptrAddress.getLatDisplayCoord_WGS84();
                String strLon = ptrAddress.getLonDisplayCoord_WGS84();
                if ((strLat != null)&&(strLat.trim().length()>0) && (strLon != null)&&(strLon.trim().length()>0))
                {
                    // convert to double
                    double dLat = Double.valueOf(strLat);
                    // Double.valueOf throws on non-numeric text, which ends this render call with
                    // an exception.
                    double dLon = Double.valueOf(strLon);
                    // render the point
                    ptrDrawContext.renderPoint(dLat, dLon, 0, BATCH_GEOCODED_ADDRESS, BATCH_GEOCODED_STROKE, 2200);
                }
            }
        }
    }
}
