/*
 * Carries one geocoding result as strings: the record id, the display and navigation positions as
 * separate WGS84 latitude and longitude texts, and the relevance, match level, location type and
 * match type values. The defined-fields writer reads the getters in a fixed order to build one CSV
 * row: id, relevance, match level, match type, location type, display lat, display lon, navigation
 * lat, navigation lon. Nothing is parsed or checked, so each value is written exactly as it was
 * set.
 */
package com.nokia.batchgeocoding;

public class BatchGeocodeAddressResult
{
	private String m_strId;
	
	/**
	 * Display and navigation positions are kept as two separate lat/lon pairs, and the CSV writer
	 * outputs both pairs for every row.
	 */
	private String m_strLatDisplayCoord_WGS84;
	
	private String m_strLonDisplayCoord_WGS84;
	
	private String m_strLatNavigationCoord_WGS84;
	
	private String m_strLonNavigationCoord_WGS84;	
	
	private String m_strRelevance;
	
	private String m_strMatchLevel;
	
	private String m_strLocationType;
	
	private String m_strMatchType;
	
	
	/**
	 * Every field starts as "". An unset value is therefore written as an empty quoted field
	 * instead of the text "null" that string concatenation would produce.
	 */
	public BatchGeocodeAddressResult()
	{
		
		setId("");
		
		setLatDisplayCoord_WGS84("");
		
		setLonDisplayCoord_WGS84("");
		
		setLatNavigationCoord_WGS84("");
		
		setLonNavigationCoord_WGS84("");
		
		setRelevance("");
		
		setMatchLevel("");
		
		setLocationType("");
		
		setMatchType("");
	}	
	
	
	public String getId()
	{
		return m_strId;
	}	

	public void setId(String strId)
	{
		this.m_strId = strId;
	}	
	

	public String getLatDisplayCoord_WGS84()
	{
		return m_strLatDisplayCoord_WGS84;
	}

	public void setLatDisplayCoord_WGS84(String strlatDisplayCoord_WGS84)
	{
		this.m_strLatDisplayCoord_WGS84 = strlatDisplayCoord_WGS84;
	}

	
	public String getLonDisplayCoord_WGS84()
	{
		return m_strLonDisplayCoord_WGS84;
	}

	public void setLonDisplayCoord_WGS84(String strlonDisplayCoord_WGS84)
	{
		this.m_strLonDisplayCoord_WGS84 = strlonDisplayCoord_WGS84;
	}


	
	public String getLatNavigationCoord_WGS84()
	{
		return m_strLatNavigationCoord_WGS84;
	}

	public void setLatNavigationCoord_WGS84(String strlatNavigationCoord_WGS84)
	{
		this.m_strLatNavigationCoord_WGS84 = strlatNavigationCoord_WGS84;
	}

	
	public String getLonNavigationCoord_WGS84()
	{
		return m_strLonNavigationCoord_WGS84;
	}

	public void setLonNavigationCoord_WGS84(String strlonNavigationCoord_WGS84)
	{
		this.m_strLonNavigationCoord_WGS84 = strlonNavigationCoord_WGS84;
	}

	
	public String getRelevance()
	{
		return m_strRelevance;
	}

	public void setRelevance(String strRelevance)
	{
		this.m_strRelevance = strRelevance;
	}

	
	public String getMatchLevel()
	{
		return m_strMatchLevel;
	}

	public void setMatchLevel(String strMatchLevel)
	{
		this.m_strMatchLevel = strMatchLevel;
	}

	
	public String getLocationType()
	{
		return m_strLocationType;
	}

	public void setLocationType(String strLocationType)
	{
		this.m_strLocationType = strLocationType;
	}

	
	public String getMatchType()
	{
		return m_strMatchType;
	}

	public void setMatchType(String strMatchType)
	{
		this.m_strMatchType = strMatchType;
	}
	
}
