/*
 * Reads a '|'-separated text file whose header names its columns, turns each data row into a
 * BatchGeocodeAddress, and stores the list on the model. It later writes the model's geocoded
 * results to a CSV file in the same folder. The header is scanned once to map column names to
 * positions, and every later row is read through that map, with column 0 always taken as the
 * record id. A combined street-and-house-number column is split after its row is read. All file
 * names go through resolveInFolder, which keeps them inside the model's output target folder.
 */
package com.nokia.batchgeocoding;

import com.navteq.RDF_Viewer.util.AddressUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class BatchGeocodeAlgorithmDefinedFieldsViaFile extends BatchGeocodeAlgorithm
{
	
	public BatchGeocodeAlgorithmDefinedFieldsViaFile()
	{
		setAlgorithmName("Defined Fields via Input Textfile");
	}


	@Override
	public boolean parseInputFile() throws Exception
	{
		boolean bRet = false;
		
		if ((m_ptrController != null) && (m_ptrModel != null))
		{
			m_ptrController.logWithTime("Start parsing choosen file.");
			
			if ((m_ptrModel.getInputSource() != null) && (m_ptrModel.getInputSource().length() > 0))
			{																			
				// start parsing
				String strLine = null;
				
				List<BatchGeocodeAddress> listAddressesToGeocode = new ArrayList<>();
								
				// The input is opened inside the output target folder and decoded as UTF-8.
				try (InputStreamReader ptrInputStreamReader 
						= new InputStreamReader(new FileInputStream(resolveInFolder(m_ptrModel.getOutputTarget(), m_ptrModel.getInputSource())), "UTF-8"))
				{
											
					try (BufferedReader ptrReader = new BufferedReader(ptrInputStreamReader))
					{					
											
						// A position stays -1 when its column is missing from the header; -1 never
						// equals a loop index, so that field keeps its "" default.
						int iCountryPosition = -1;
						int iStatePosition = -1;
						int iCountyPosition = -1;
						int iCityPosition = -1;
						int iDistrictPosition = -1;
						int iPostalCodePosition = -1;
						int iStreetPosition = -1;
						int iHouseNumberPosition = -1;
						int iStreetAndHouseNumberPosition = -1;
						
						int iCurrLine = 0;
						
						while((strLine=ptrReader.readLine()) != null)
						{
							if (iCurrLine == 0)
							{
								// cut first line till 'recID'
								int iRecIdIndex = strLine.indexOf("recID");
								// Any characters before the first "recID" on the header line are
								// dropped. This search is case-sensitive, while the check below
								// ignores case.
								if (iRecIdIndex != -1)
								{
									strLine = strLine.substring(iRecIdIndex, strLine.length());
								}
							}
							
							// split drops trailing empty strings, so a row ending in "||" yields
							// fewer cells and the fields it leaves out stay "". An empty line
							// yields one empty cell and still adds an address with an empty id.
							String[] straLineSplitted = strLine.split("\\|");
							
							if (iCurrLine == 0)
							{
								// Names are compared ignoring case but are not trimmed, so " city"
								// with a leading space is not recognised. If a name appears twice,
								// its last position wins.
								for (int i=0; i<straLineSplitted.length; i++)
								{
									String strTmp = straLineSplitted[i];
									
									if (strTmp.equalsIgnoreCase("country"))
									{
										iCountryPosition = i;
									}
									else if (strTmp.equalsIgnoreCase("state"))
									{
										iStatePosition = i;
									}
									else if (strTmp.equalsIgnoreCase("county"))
									{
										iCountyPosition = i;
									}
									else if (strTmp.equalsIgnoreCase("city"))
									{
										iCityPosition = i;
									}
									else if (strTmp.equalsIgnoreCase("district"))
									{
										iDistrictPosition = i;
									}
									else if (strTmp.equalsIgnoreCase("postalcode"))
									{
										iPostalCodePosition = i;
									}
									else if (strTmp.equalsIgnoreCase("street"))
									{
										iStreetPosition = i;
									}
									else if (strTmp.equalsIgnoreCase("housenumber"))
									{
										iHouseNumberPosition = i;
									}
									else if (strTmp.equalsIgnoreCase("street_hnr"))
									{
										iStreetAndHouseNumberPosition = i;
									}
								}																
								
								// Only the first column is trimmed for this check. The header must
								// start with recID and name at least one address column; otherwise
								// the needed header is logged and false is returned before the
								// model is touched.
								if (!straLineSplitted[0].trim().equalsIgnoreCase("recID"))
								{
									m_ptrController.logWithTime("Wrong input file format: First column must be 'recID'\n"+getNeededFileHeader());	
																		
									return bRet;
								}
								else if ((iCountryPosition == -1) && (iStatePosition == -1)
										&& (iCountyPosition == -1) && (iCityPosition == -1)
										&& (iDistrictPosition == -1) && (iPostalCodePosition == -1)
										&& (iStreetPosition == -1) && (iHouseNumberPosition == -1)
										&& (iStreetAndHouseNumberPosition == -1))
								{
									m_ptrController.logWithTime("Wrong input file format. At least one of the optional fields must be present.\n"+getNeededFileHeader());
																		
									return bRet;
								}
							
								
							}
							else
							{
								BatchGeocodeAddress ptrAddress = new BatchGeocodeAddress();
								
								boolean bStreetHouseNrSplittNeeded = false;								
								
								for (int i=0; i<straLineSplitted.length; i++)
								{
									String strTextToSet = straLineSplitted[i].trim();
									
									// Column 0 is always the id; because the header check requires
									// recID there, no address column can also sit at index 0.
									if (i == 0)
									{
										ptrAddress.setId(strTextToSet);
									}
									else if (i == iCountryPosition)
									{
										ptrAddress.setCountry(strTextToSet);
									}
									else if (i == iStatePosition)
									{
										ptrAddress.setState(strTextToSet);
									}
									else if (i == iCountyPosition)
									{
										ptrAddress.setCounty(strTextToSet);
									}
									else if (i == iCityPosition)
									{
										ptrAddress.setCity(strTextToSet);
									}
									else if (i == iDistrictPosition)
									{
										ptrAddress.setDistrict(strTextToSet);
									}
									else if (i == iPostalCodePosition)
									{
										ptrAddress.setPostalCode(strTextToSet);
									}
									else if (i == iStreetPosition)
									{
										ptrAddress.setStreet(strTextToSet);
									}
									else if (i == iHouseNumberPosition)
									{
										ptrAddress.setHouseNumber(strTextToSet);
									}
									else if (i == iStreetAndHouseNumberPosition)
									{
										// The combined text goes into street and is flagged for
										// splitting. If the row also has a street column,
										// whichever of the two comes later in the row supplies the
										// text that is split.
										bStreetHouseNrSplittNeeded = true;
										ptrAddress.setStreet(strTextToSet);
									}
								}
								
								if (bStreetHouseNrSplittNeeded)
								{
									String[] straStreetHouseNumber = AddressUtil.splitStreetAndHouseNumber(ptrAddress.getStreet());
									
									// A null split result leaves the unsplit text in street and
									// the house number unchanged.
									if (straStreetHouseNumber != null)
									{
										// The parts are used by count: two parts give street and
										// house number, and one part gives only the street. Three
										// or more parts take the last as the house number and join
										// the rest with spaces, so ["Main","Street","12"] gives
										// "Main Street" and "12".
										if (straStreetHouseNumber.length == 2)
										{
											ptrAddress.setStreet(straStreetHouseNumber[0]);
											ptrAddress.setHouseNumber(straStreetHouseNumber[1]);
										}
										else if (straStreetHouseNumber.length == 1)
										{
											ptrAddress.setStreet(straStreetHouseNumber[0]);
										}
										else
										{
											// take the last element as house number, the rest as street
											String strHouseNumber = straStreetHouseNumber[straStreetHouseNumber.length - 1];
											String strStreet = "";
											
											for (int i=0; i<=(straStreetHouseNumber.length - 2); i++)
											{
												strStreet += straStreetHouseNumber[i] + " ";
											}
											
											ptrAddress.setHouseNumber(strHouseNumber);
											ptrAddress.setStreet(strStreet.trim());												
										}
										
									}
								}								
								
								listAddressesToGeocode.add(ptrAddress);
								
							}
							
							iCurrLine++;
						}

					
						ptrInputStreamReader.close();

						// The list is stored only after every line has been read. A header with no
						// data rows, or a completely empty file that skips the header checks,
						// still returns true with an empty list.
						m_ptrModel.setParsedAddresses(listAddressesToGeocode);
						
						bRet = true;
						
					}
				}
							
			}			
			
		}

		return bRet;
		
	}

	
	@Override
	public String saveGeocodedAddressesInfoToOutputFile() throws IOException
	{
		
		// Output naming: for example "addresses.txt" gives "GeocodingResultsFor_addresses.csv",
		// and a name without a dot is kept whole.
		String strInputFileName = m_ptrModel.getInputSource();
		
		int iIndexOfDot = strInputFileName.lastIndexOf(".");
		
		if ((iIndexOfDot != -1) && (iIndexOfDot < strInputFileName.length()))
		{
			
			strInputFileName = strInputFileName.substring(0, iIndexOfDot);
			
		}
					
		String strOutputFileName = "GeocodingResultsFor_"+strInputFileName+".csv";
		
		m_ptrModel.setOutputFileName(strOutputFileName);		
		
		// The returned path joins target and name as plain text, the same string the File below is
		// built from. A target such as "/data/out" without a trailing separator therefore gives
		// "/data/outGeocodingResultsFor_...".
		String strOutputFilePath = m_ptrModel.getOutputTarget() + strOutputFileName;
		
		File ptrOutputFile = resolveInFolder(m_ptrModel.getOutputTarget(), strOutputFileName);
		
		if (ptrOutputFile.exists())
		{				
			ptrOutputFile.delete();				
		}
		
		ptrOutputFile.createNewFile();			
		
		
		try(Writer ptrWriter = new BufferedWriter(new FileWriter(ptrOutputFile)))
		{
			
			// Header fields are quoted, separated by ", ", begin with a space and end in CRLF; the
			// data rows below use "," without spaces.
			ptrWriter.write(" \"recID\", \"RELEVANCE\", \"MATCHLEVEL\", \"MATCHTYPE\", \"LOCATIONTYPE\", "
							+ "\"DISPLAYPOSITION_LAT\", \"DISPLAYPOSITION_LON\", \"NAVIGATIONPOSITION_LAT\", \"NAVIGATIONPOSITION_LON\" \r\n");
			
			List<BatchGeocodeAddressResult> listGeocodedAddresses = m_ptrModel.getGeocodedAddressList();
			
			// This check runs after the file has been recreated and the header written, so the
			// exception leaves a file that holds only the header.
			if ((listGeocodedAddresses == null) || (listGeocodedAddresses.isEmpty()))
			{
				throw new IOException("Got no result list of geocoded addresses");
			}
			
			for (BatchGeocodeAddressResult ptrGeocodedAddress : listGeocodedAddresses)
			{
				
				// Writes one row per result in header order, each value wrapped in double quotes
				// and each row ended by CRLF.
				ptrWriter.write(" \"" + ptrGeocodedAddress.getId() + "\","
								+ "\"" + ptrGeocodedAddress.getRelevance() + "\","
										+ "\"" + ptrGeocodedAddress.getMatchLevel() + "\","
												+ "\"" + ptrGeocodedAddress.getMatchType() + "\","
														+ "\"" + ptrGeocodedAddress.getLocationType() + "\","
																+ "\"" + ptrGeocodedAddress.getLatDisplayCoord_WGS84() + "\","
																		+ "\"" + ptrGeocodedAddress.getLonDisplayCoord_WGS84() + "\","
																				+ "\"" + ptrGeocodedAddress.getLatNavigationCoord_WGS84() + "\","
																						+ "\"" + ptrGeocodedAddress.getLonNavigationCoord_WGS84() + "\"\r\n");
				
			}
			
		}			
					
		return strOutputFilePath;
		
	}

	
	@Override
	public String getNeededFileHeader()
	{
		return "The defined fields batch geocoding algorithm needs a file with following header: \r\n"
				+ "recID|\r\n"
				+ "and at least one of following optional fields (random order): \r\n"
				+ "country|state|county|city|district|postalcode|street|housenumber\r\n"
				+ "Columns separated by '|'.";
	}	

	@Override
	public BatchGeocodeInputType getSupportedInputType()
	{
		return BatchGeocodeInputType.BATCH_INPUT_FILE;
	}
	
	
	/**
	 * Joins folder and name as plain text, then requires the canonical file path to start with the
	 * canonical folder path plus a separator. The added separator keeps "/data/outer" from passing
	 * as inside "/data/out". For example, "/data/out/" with "../x.csv" resolves to "/data/x.csv"
	 * and throws IOException. A folder without a trailing separator is treated as a name prefix,
	 * so its parent becomes the root. An empty folder means the working directory, and a null
	 * folder becomes the text "null".
	 */
	private static File resolveInFolder(String strFolder, String strFileName) throws IOException
	{
		String strBase = String.valueOf(strFolder);
		File ptrFile = new File(strBase + strFileName);
		File ptrFolder = new File(strBase).getAbsoluteFile();
		if (!strBase.isEmpty() && !strBase.endsWith("/") && !strBase.endsWith(File.separator) && (ptrFolder.getParentFile() != null))
		{
			ptrFolder = ptrFolder.getParentFile();
		}
		String strFolderPath = ptrFolder.getCanonicalPath();
		if (!strFolderPath.endsWith(File.separator))
		{
			strFolderPath += File.separator;
		}
		if (!ptrFile.getCanonicalPath().startsWith(strFolderPath))
		{
			throw new IOException("File name leads outside of folder: " + strFileName);
		}
		return ptrFile;
	}
	
}
