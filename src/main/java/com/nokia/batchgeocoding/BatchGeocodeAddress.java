/*
 * Holds one address to geocode as plain strings: a record id, free search text, and structured
 * parts from country down to street, house number and postal code. An instance starts empty and is
 * filled through its setters, as the defined-fields parser does for each data row. That parser
 * takes the id from column 0 and the other parts from the columns named in the header. No value is
 * checked or normalised here.
 */
package com.nokia.batchgeocoding;

public class BatchGeocodeAddress
{
	
	/**
	 * Record id, read from the first column of a data row.
	 */
	private String m_strId;
	
	private String m_strSearchText;
	
	private String m_strCountry;	
	
	private String m_strState;	
	
	private String m_strCounty;	
	
	private String m_strCity;
	
	private String m_strDistrict;
	
	private String m_strStreet;
	
	private String m_strHouseNumber;
	
	private String m_strPostalCode;
	
		
	/**
	 * Every field starts as "", so a column missing from a row leaves an empty string rather than
	 * null.
	 */
	public BatchGeocodeAddress()
	{
		
		setId("");
		
		setSearchText("");
		
		setCountry("");
		
		setCity("");
		
		setState("");
		
		setCounty("");
		
		setDistrict("");
		
		setStreet("");
		
		setHouseNumber("");
		
		setPostalCode("");
		
	}

	
	public String getId()
	{
		return m_strId;
	}

	public void setId(String strId)
	{
		this.m_strId = strId;
	}
	
	
	public String getSearchText()
	{
		return m_strSearchText;
	}

	public void setSearchText(String strSearchText)
	{
		this.m_strSearchText = strSearchText;
	}

	
	public String getCountry()
	{
		return m_strCountry;
	}

	public void setCountry(String strCountry)
	{
		this.m_strCountry = strCountry;
	}

	
	public String getState()
	{
		return m_strState;
	}

	public void setState(String strState)
	{
		this.m_strState = strState;
	}

	
	public String getCounty()
	{
		return m_strCounty;
	}

	public void setCounty(String strCounty)
	{
		this.m_strCounty = strCounty;
	}

	
	public String getCity()
	{
		return m_strCity;
	}

	public void setCity(String strCity)
	{
		this.m_strCity = strCity;
	}

	
	public String getDistrict()
	{
		return m_strDistrict;
	}

	public void setDistrict(String strDistrict)
	{
		this.m_strDistrict = strDistrict;
	}

	
	public String getStreet()
	{
		return m_strStreet;
	}

	public void setStreet(String strStreet)
	{
		this.m_strStreet = strStreet;
	}

	
	public String getHouseNumber()
	{
		return m_strHouseNumber;
	}

	public void setHouseNumber(String strHouseNumber)
	{
		this.m_strHouseNumber = strHouseNumber;
	}

	
	public String getPostalCode()
	{
		return m_strPostalCode;
	}

	public void setPostalCode(String strPostalCode)
	{
		this.m_strPostalCode = strPostalCode;
	}

}
