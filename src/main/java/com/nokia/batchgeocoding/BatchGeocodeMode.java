package com.nokia.batchgeocoding;

import java.io.UnsupportedEncodingException;

/**
 * Base class to abstract the concrete mode of the geocoding process in 
 * order to support single geocoding request or batching.<br>
 * An instance of this class is implemented for all different modes.
 */
public abstract class BatchGeocodeMode
{
    /**
     * Display name. It stays as the placeholder unless the subclass calls setModeName.
     */
    private String                   m_strModeName;
    // the controller and the model
    protected BatchGeocodeController  m_ptrController = null;
    protected BatchGeocodeModel       m_ptrModel      = null;

    // a constructor
    public BatchGeocodeMode()
    {
        // mode name in editors etc., has to be set by child class
        m_strModeName = "Name not set";
    }

    /**
     * Request the mode name
     * <p>
     * @return
     */
    public String getModeName()
    {
        return m_strModeName;
    }
    
    /**
     * Set the mode name
     * <p>
     * @param strModeName
     */
    protected void setModeName(String strModeName)
    {
        m_strModeName = strModeName;
    }
    
    /**
     * Method for starting geocoding
     * <p>
     * @return
     * @throws UnsupportedEncodingException
     */
    public abstract boolean startGeocoding() throws UnsupportedEncodingException;

    /**
     * Set the url
     * <p>
     * @param strUrl
     */
    public abstract void setUrl(String strUrl);

    /**
     * @return the url, can be used in the child classes
     */
    public abstract String getUrl();
    
    /**
     * Type of the mode
     * <p>
     * @return
     */
    public abstract BatchGeocodeModeType getModeType();

    // controller and model
    /**
     * Set the controller instance
     * <p>
     * @param ptrController
     */
    public void setController(BatchGeocodeController ptrController)
    {
        m_ptrController = ptrController;
    }

    /**
     * Set the model instance
     * <p>
     * @param ptrModel
     */
    public void setModel(BatchGeocodeModel ptrModel)
    {
        m_ptrModel = ptrModel;
    }
}
