/*
 * Base for the geocoding algorithms: a subclass parses the chosen input, writes the results to an
 * output file, and reports its header rules and supported input type. This class keeps the display
 * name and the controller and model that a subclass works with. Both must be set through the
 * setters before parsing, because the parsers shown return false while either one is null.
 */
package com.nokia.batchgeocoding;

import java.io.IOException;
import java.sql.SQLException;

public abstract class BatchGeocodeAlgorithm
{


	// member variables
	private String m_strAlgorithmName;
	
	// MVC pattern entities  
	protected BatchGeocodeController m_ptrController = null;
			
	protected BatchGeocodeModel m_ptrModel = null;
			
	
	// constructor
	public BatchGeocodeAlgorithm()
	{
		m_strAlgorithmName = "Name not set";
	}
	
	
	public abstract boolean parseInputFile() throws Exception;
	
	
	public abstract String saveGeocodedAddressesInfoToOutputFile() throws IOException, SQLException;
	
	
	public abstract String getNeededFileHeader();

	
	//return the type of input, this algorithm supports
	public abstract BatchGeocodeInputType getSupportedInputType();
	
	
	// getter + setter

	public String getAlgorithmName()
	{
		return m_strAlgorithmName;
	}

	protected void setAlgorithmName(String strAlgorithmName)
	{
		this.m_strAlgorithmName = strAlgorithmName;
	}
	
	
	public void setController(BatchGeocodeController ptrController)
	{
		m_ptrController = ptrController;
	}	
	
	
	public void setModel(BatchGeocodeModel ptrModel)
	{
		m_ptrModel = ptrModel;
	}
	
}
