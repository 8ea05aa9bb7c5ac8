package com.nokia.batchgeocoding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The model for Batch Geocoding.
 */
public class BatchGeocodeModel
{
    private String                             m_strInputSource 	    = null;
    /**
     * A directory for file input, or a table name plus a millisecond suffix for table input, as
     * set by setSourceInfo.
     */
    private String                             m_strOutputTarget 	    = null;
    private String                             m_strOutputFileName      = null;
    // the parsed list of addresses
    private List<BatchGeocodeAddress>	 	   m_listParsedAddresses 	= null;
    // the structure contain data of batch geocoding result structure
    private List<BatchGeocodeAddressResult>    m_listGeocodedAddresses;
    // input file handle
    private File 	                           m_ptrInputFile 		    = null;
    // The stream saved as byte
    private byte[]							   m_aOutputStream;
    /**
     * Set by the controller's setStop and cleared at the start of each run. getCancelGeocoding
     * reads it.
     */
    private boolean							   m_bShouldStop;

    /**
     * Constructor.
     * 
     */
    public BatchGeocodeModel() throws Exception 
    {
    	//clear stream
    	setOutputStream(null);
    	setStop(false);
    	// Created once here and only cleared afterwards, never replaced. It is its own lock:
    	// getGeocodedAddressList hands out a copy, so the map renderer can walk it while a run
    	// adds to it or clears it.
    	m_listGeocodedAddresses = new ArrayList<BatchGeocodeAddressResult>();
    }

    /**
     * Set the source information
     * <p>
     * @param strSourceInput
     */
    public void setInputSource(String strSourceInput)
    {
        m_strInputSource = strSourceInput;
    }
    
    /**
     * Returns the source of information
     * <p>
     * @return
     */
    public String getInputSource()
    {
        return m_strInputSource;
    }

    /**
     * Set list with already parsed addresses
     * <p>
     * @param listParsedAddresses
     */
    public void setParsedAddresses(List<BatchGeocodeAddress> listParsedAddresses)
    {
    	// Stored as given, not copied. clearParsedAddresses therefore empties the caller's list as
    	// well.
    	m_listParsedAddresses = listParsedAddresses;
    }

    /**
     * @return the list with parsed addresses
     */
    public List<BatchGeocodeAddress> getParsedAddresses()
    {
  	  return m_listParsedAddresses;
    }
        
    /**
     * sets the input file
     * <p>
     * @param ptrFile
     */
    public void setInputFilePointer(File ptrFile)
    {
        m_ptrInputFile = ptrFile;
    }  
    
    /**
     * gets the input file
     * <p>
     * @return
     */
    public File getInputFilePointer()
    {
        return m_ptrInputFile;
    }  
    
    /**
     * Clear stored addresses
     */
    public void clearParsedAddresses()
    {
  	  // The list is null until setParsedAddresses is called. Clearing also drops the input file
  	  // handle.
  	  if(m_listParsedAddresses != null)
  	  {
  		  m_listParsedAddresses.clear();
  	  }
  	  m_ptrInputFile = null;
    }
    
    /**
     * Add node to list
     * <p>
     * @param ptrGeocodedAddressInfo
     */
    public void addGeocodedAddressNode(BatchGeocodeAddressResult ptrGeocodedAddressInfo)
    {
        synchronized (m_listGeocodedAddresses)
        {
  	        m_listGeocodedAddresses.add(ptrGeocodedAddressInfo);
        }
    }

    /**
     * List of addresses to be drawn on the map.
     *
     * @return List of Address nodes.
     */
    public List<BatchGeocodeAddressResult> getGeocodedAddressList() 
    {
        synchronized (m_listGeocodedAddresses)
        {
            return new ArrayList<BatchGeocodeAddressResult>(m_listGeocodedAddresses);
        }
    }
    
    /**
     * clear the geocoded addresses
     */
    public void clearGeocodedAddresses()
    {
      if(m_listGeocodedAddresses != null)
      {
    	  synchronized (m_listGeocodedAddresses)
    	  {
    		  m_listGeocodedAddresses.clear();
    	  }
      }
    }
    
    /**
     * Set output target
     * <p>
     * @param strOutputTarget
     */
    public void setOutputTarget(String strOutputTarget)
    {
        m_strOutputTarget = strOutputTarget;
    }
    
    /**
     * return the output target
     * <p>
     * @return
     */
    public String getOutputTarget()
    {
    	return m_strOutputTarget;
    }
   
    /**
     * Set the output file name of batch geocoding
     * <p>
     * @param strOutputFileName
     */
    public void setOutputFileName(String strOutputFileName)
    {
  	  m_strOutputFileName = strOutputFileName;
    }

    /**
     * @return the name of output file
     */
    public String getOutputFileName()
    {
  	  return m_strOutputFileName;
    }
    
    /**
     * Set the byte stream pointer<br>
     * Use setOutputStream(null) to reset the stream pointer.
     * <p>
     * @param aOutputStream
     */
    public void setOutputStream(byte[] aOutputStream)
    {
    	// Stored as given, not copied. Null marks the stream as reset.
    	m_aOutputStream = aOutputStream;
    }
    	
    /**
     * Get the pointer where the byte stream is stored
     * <p>
     * @return
     */
    public byte[] getOutputStream()
    {
    	return m_aOutputStream;
    }
    
   /**
    * Set flag to stoped, pass it in generally
    * <p>
    * @param bShouldStop
    */
   public void setStop(boolean bShouldStop)
   {
  	  m_bShouldStop = bShouldStop;
   }
    
   /**
    * Get the status if stop flag is set
    * <p>
    * @return
    */
   public boolean getCancelGeocoding()
   {
  	  return m_bShouldStop;
   }

}
