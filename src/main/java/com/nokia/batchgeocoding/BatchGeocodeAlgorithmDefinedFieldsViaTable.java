/*
 * Reads address rows from a database table into the model, then writes the geocoding results into
 * a newly created output table. parseInputFile checks which address columns the input table has,
 * selects only those, maps each row onto a BatchGeocodeAddress and hands the list to the model
 * through setParsedAddresses. saveGeocodedAddressesInfoToOutputFile takes the model's geocoded
 * result list, creates the target table and inserts one row per result, with two helpers turning
 * empty strings into SQL NULL. Both methods reach the database through the map of the controller's
 * main component, so m_ptrController and m_ptrModel must be set before either is called.
 */
package com.nokia.batchgeocoding;

import com.navteq.RDF_Viewer.util.AddressUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**Algorithm for batch geocoding of defined address fields via input table+++++++++++++++++++++++++++++++*/
public class BatchGeocodeAlgorithmDefinedFieldsViaTable extends BatchGeocodeAlgorithm 
{
	public BatchGeocodeAlgorithmDefinedFieldsViaTable() 
	{
		super();
		setAlgorithmName("Defined Fields via Input Table");
	}

	@Override
	public boolean parseInputFile() throws Exception 
	{
		boolean bRet = false;
		
		// Returns false without logging anything, because the log itself goes through the
		// controller.
		if(m_ptrController == null || m_ptrModel == null)
			return bRet;
		
		m_ptrController.logWithTime("Start getting input information from table.");
		
		List<BatchGeocodeAddress> listAddressesToGeocode = new ArrayList<BatchGeocodeAddress>();
		
		int iAddressCount = 0;
		// A blank or whitespace-only table name logs an error and leaves bRet false; the closing
		// log at the end still reports 0 addresses.
		if(m_ptrModel.getInputSource() == null || m_ptrModel.getInputSource().trim().length() <=0)
		{
			m_ptrController.logWithTime("Error: Input table name not valid.");
		}
		else
		{
			// prepare query string
		    String strSelectStatement = "";
			
		    // Each probe is a separate lookup against the input table. Its result decides both
		    // whether the column is selected and whether rs.getString reads it, so a column is
		    // never read unless it was selected.
		    final boolean bIsoExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "ISO_COUNTRY_CODE");
		    final boolean bCountryExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "COUNTRY");
		    final boolean bStateExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "STATE");
		    final boolean bCountyExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "COUNTY");
		    final boolean bCityExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "CITY");
		    final boolean bDistrictExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "DISTRICT");
		    final boolean bPostalCodeExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "POSTAL_CODE");
		    final boolean bStreetExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "STREET");
		    final boolean bHouseNumberExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "HOUSE_NUMBER");
		    final boolean bStreetAndHouseNumberExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrModel.getInputSource(), "STREET_HNR");
		    
			try
			{
				// RECID is always selected. For example, a table with only CITY and STREET gives
				// "select t.RECID ,t.CITY ,t.STREET from X t ".
				strSelectStatement = "select t.RECID" + 
			    					(bIsoExists ? " ,t.ISO_COUNTRY_CODE" : "") + 
			            			(bCountryExists ? " ,t.COUNTRY" : "") + 
			            			(bStateExists ? " ,t.STATE" : "") + 
				                	(bCountyExists ? " ,t.COUNTY" : "") + 
				                    (bCityExists ? " ,t.CITY" : "") + 
				                    (bDistrictExists ? " ,t.DISTRICT" : "") +
				                	(bPostalCodeExists ? " ,t.POSTAL_CODE" : "") + 
				                	(bStreetExists ? " ,t.STREET" : "") + 
				                	(bHouseNumberExists ? " ,t.HOUSE_NUMBER" : "") + 
				                	(bStreetAndHouseNumberExists ? " ,t.STREET_HNR" : "") + 
				                	" from " + m_ptrModel.getInputSource() + " t ";
				
				// execute query
				try (PreparedStatement pStmt = m_ptrController.getMainComponent().getMap().prepareForAnyDB(strSelectStatement)) 
				{
					try (ResultSet rs = pStmt.executeQuery()) 
					{
						while(rs.next())
						{	
							// A row is kept only if one of the address columns exists.
							if (bIsoExists || bCountryExists || bStateExists || bCountyExists || bCityExists || bDistrictExists || bPostalCodeExists ||
						 		bStreetExists ||  bHouseNumberExists || bStreetAndHouseNumberExists) 
							{
								BatchGeocodeAddress ptrAddress = new BatchGeocodeAddress();
								ptrAddress.setId(rs.getString("RECID"));
								
								if(bIsoExists)
									ptrAddress.setCountry(rs.getString("ISO_COUNTRY_CODE"));
								
								// Runs after the ISO code branch, so when both columns exist the
								// COUNTRY value overwrites ISO_COUNTRY_CODE.
								if(bCountryExists)
									ptrAddress.setCountry(rs.getString("COUNTRY"));
								
								if(bStateExists)
									ptrAddress.setState(rs.getString("STATE"));
								
								if(bCountyExists)
									ptrAddress.setCounty(rs.getString("COUNTY"));
								
								if(bCityExists)
									ptrAddress.setCity(rs.getString("CITY"));
								
								if(bDistrictExists)
									ptrAddress.setDistrict(rs.getString("DISTRICT"));
								
								if(bPostalCodeExists)
									ptrAddress.setPostalCode(rs.getString("POSTAL_CODE"));
								
								if (bStreetExists)
									ptrAddress.setStreet(rs.getString("STREET"));
								
								if (bHouseNumberExists)
									ptrAddress.setHouseNumber(rs.getString("HOUSE_NUMBER"));
								
								// Handled last, so its split values overwrite STREET and
								// HOUSE_NUMBER. A one-element split replaces only the street and
								// keeps any HOUSE_NUMBER value, while a null result or any other
								// length leaves both unchanged.
								if (bStreetAndHouseNumberExists) 
								{
									final String strStreetAndHnr = rs.getString("STREET_HNR");
									String[] straStreetHouseNumber = AddressUtil.splitStreetAndHouseNumber(strStreetAndHnr);
									if (straStreetHouseNumber != null) 
									{
										if (straStreetHouseNumber.length == 2) {
											ptrAddress.setStreet(straStreetHouseNumber[0]);
											ptrAddress.setHouseNumber(straStreetHouseNumber[1]);
										} 
										else if (straStreetHouseNumber.length == 1) {
											ptrAddress.setStreet(straStreetHouseNumber[0]);
										}
									}
								}
								// log progress every 1000 addresses
								iAddressCount++;
								// Counts only kept rows. With 2500 kept rows, progress is logged
								// at 1000 and 2000.
								if(iAddressCount % 1000 ==0)
									m_ptrController.logWithTime("Fetched " + iAddressCount + " Addresses.");
								// hold list of addresses for later geocoding
								listAddressesToGeocode.add(ptrAddress);
							}// if
						}// while next
					} // try->DB resultSet
				} // try->DB Query
				// all queried addresses read -> update model
				m_ptrModel.setParsedAddresses(listAddressesToGeocode);
				// Also true when the table has no rows, in which case the model receives an empty
				// list.
				bRet = true;
			}
			catch (SQLException sqlException)
			{
				// The model's parsed addresses are not replaced on failure, and the query text is
				// logged to help find the failing column or table.
				bRet = false;
				m_ptrController.logWithTime("Error: Executing SQL statement for getting address infos: " + sqlException.getMessage());
				m_ptrController.logWithTime("Error Query: " + strSelectStatement, true);
				sqlException.printStackTrace();
			}
		} // if proper input table name

		// On an SQL failure this reports how many rows were read before the error.
		m_ptrController.logWithTime("Got " + iAddressCount + " Addresses for BatchGeocoding.");
		return bRet;
	}

	@Override
	public String saveGeocodedAddressesInfoToOutputFile() throws IOException, SQLException 
	{
		// Throws before any table is created if the target name is blank or there are no results
		// to write.
		List<BatchGeocodeAddressResult> listGeocodedAddresses = m_ptrModel.getGeocodedAddressList();
		if(m_ptrModel.getOutputTarget() == null || m_ptrModel.getOutputTarget().trim().isEmpty() || listGeocodedAddresses == null || listGeocodedAddresses.isEmpty())
			throw new IOException("Got no list of geocoded addresses, or got no output target file");
		
		// Create output table
	    String strCreateTable = "create table "+ m_ptrModel.getOutputTarget() +" (RECID varchar(10)"+
								                                              " ,DISPLAY_LAT number(10)" +
								                                              " ,DISPLAY_LON number(10)" +
								                                              " ,LAT number(10)" +
								                                              " ,LON number(10)" +
								                                              " ,RELEVANCE number(10)" +
								                                              " ,MATCH_LEVEL varchar(10)" +
								                                              " ,LOCATION_TYPE varchar(60)" +
								                                              " ,MATCH_TYPE varchar(60)" +
								                                              ")";
		// The table is created with number(10) coordinate columns, which hold the integers
		// produced by setScaledCoordinate.
		m_ptrController.getMainComponent().getMap().sqlUpdate(strCreateTable);
	
		String strInsertInto = "insert into "+ m_ptrModel.getOutputTarget() +
                " (RECID, DISPLAY_LAT, DISPLAY_LON, LAT, LON, RELEVANCE, MATCH_LEVEL, LOCATION_TYPE, MATCH_TYPE) values " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ? )";
		// A single prepared statement is reused for all rows; each iteration sets all nine
		// parameters again, so no value carries over from the previous result.
		try (PreparedStatement pStmt = m_ptrController.getMainComponent().getMap().prepareForAnyDB(strInsertInto))
		{
			for (BatchGeocodeAddressResult ptrGeocodedAddress : listGeocodedAddresses) 
			{
					// coordinates are stored as integers scaled by 100000
					pStmt.setString(1, ptrGeocodedAddress.getId());
					setScaledCoordinate(pStmt, 2, ptrGeocodedAddress.getLatDisplayCoord_WGS84());
					setScaledCoordinate(pStmt, 3, ptrGeocodedAddress.getLonDisplayCoord_WGS84());
					setScaledCoordinate(pStmt, 4, ptrGeocodedAddress.getLatNavigationCoord_WGS84());
					setScaledCoordinate(pStmt, 5, ptrGeocodedAddress.getLonNavigationCoord_WGS84());
					setOptionalString(pStmt, 6, ptrGeocodedAddress.getRelevance());
					setOptionalString(pStmt, 7, ptrGeocodedAddress.getMatchLevel());
					setOptionalString(pStmt, 8, ptrGeocodedAddress.getLocationType());
					setOptionalString(pStmt, 9, ptrGeocodedAddress.getMatchType());
						
					pStmt.executeUpdate();
					// Commits after each insert, so rows written before a failing insert stay in
					// the table when the SQLException propagates.
					m_ptrController.getMainComponent().getMap().commit();
			}
		}
		
		// Returns a description of where the results went rather than a file path, unlike the
		// file-based algorithm.
		return "table " + m_ptrModel.getOutputTarget();
	}

	/**
	 * Parses the coordinate as a double, multiplies it by 100000 and truncates toward zero with
	 * the int cast; for example "52.5" becomes 5250000. An empty string becomes an INTEGER NULL, a
	 * non-numeric string throws NumberFormatException, and a null argument throws
	 * NullPointerException at equals.
	 */
	private static void setScaledCoordinate(PreparedStatement pStmt, int iIndex, String strCoord) throws SQLException
	{
		if (!strCoord.equals(""))
			pStmt.setInt(iIndex, (int)(Double.parseDouble(strCoord)*100000));
		else
			pStmt.setNull(iIndex, Types.INTEGER);
	}

	/**
	 * Only the empty string maps to a VARCHAR NULL; any other value, including whitespace, is
	 * stored unchanged, and a null argument throws NullPointerException.
	 */
	private static void setOptionalString(PreparedStatement pStmt, int iIndex, String strValue) throws SQLException
	{
		if (!strValue.equals(""))
			pStmt.setString(iIndex, strValue);
		else
			pStmt.setNull(iIndex, Types.VARCHAR);
	}

	@Override
	public String getNeededFileHeader() 
	{
		// Fixed help text for the user; parseInputFile does not consult it when it decides which
		// columns to read.
		return "The defined fields batch geocoding algorithm needs a table with \r\n" +
			   "recID\r\n" +
			   "and at least one of following column(s): \r\n"+
			   "iso_country_code,country,state,county,city,district,postalcode,street,housenumber\r\n";
	}

	@Override
	public BatchGeocodeInputType getSupportedInputType() 
	{
		// Tells callers that this algorithm takes a table name as its input source instead of a
		// file.
		return BatchGeocodeInputType.BATCH_INPUT_TABLE;
	}
}
