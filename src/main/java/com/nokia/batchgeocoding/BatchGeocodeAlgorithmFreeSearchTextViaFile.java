package com.nokia.batchgeocoding;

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

/**Algorithm for batch geocoding of freesearchtext via textfile+++++++++++++++++++++++++++++++*/
public class BatchGeocodeAlgorithmFreeSearchTextViaFile extends BatchGeocodeAlgorithm 
{
	public BatchGeocodeAlgorithmFreeSearchTextViaFile() 
	{
		super();
		setAlgorithmName("FreeSearch via Input Textfile");
	}

	@Override
	public boolean parseInputFile() throws Exception 
	{
		boolean bRet = false;
		
		if(m_ptrController == null || m_ptrModel == null)
			return bRet;
		
		m_ptrController.logWithTime("Start parsing chosen file.");
		// An empty input name returns false without logging anything.
		if(m_ptrModel.getInputSource() == null || m_ptrModel.getInputSource().length() <= 0)
		{
			// Error: No input file for parsing (needs at least one for input source)
		}
		else
		{
			// Get list of addresses to do lookup for
			List<BatchGeocodeAddress> listAddressesToGeocode = new ArrayList<BatchGeocodeAddress>();
			
			// The input path is the output target string followed directly by the input name, so
			// the target has to end with a path separator.
			try(BufferedReader ptrReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_ptrModel.getOutputTarget()+m_ptrModel.getInputSource()), "UTF-8"))) 
			{
				String strLine = null;
				int iCurrLine = 0;
				// reading whole input line by line
				while((strLine = ptrReader.readLine()) != null)
				{
					if(iCurrLine == 0) // first line
					{
						// drop anything in front of the header; a line without recID is kept whole
						strLine = strLine.substring(Math.max(strLine.indexOf("recID"), 0), strLine.length()); 
					}
					// split current line at | and move split results into array
					String straLineSplitted[] = strLine.split("\\|");
					if(iCurrLine == 0)
					{
						// wrong header
						if(straLineSplitted.length < 2 || !straLineSplitted[0].trim().equalsIgnoreCase("recID") || !straLineSplitted[1].trim().equalsIgnoreCase("searchText"))
						{
							// Error: wrong input file header
							m_ptrController.logWithTime("Wrong input file format.\n" + getNeededFileHeader());
							// A wrong header leaves the parsed addresses unchanged.
							return bRet;
						}
						iCurrLine++;
						continue;
					}
					// proceed following lines with free search terms
					BatchGeocodeAddress ptrAddress = new BatchGeocodeAddress();
					// Extra fields are ignored. A blank line or "7|" splits into one element and
					// gets an empty search text, as a short row does in the defined-fields file.
					String strFirst = straLineSplitted[0].trim();
					String strSecond = (straLineSplitted.length > 1) ? straLineSplitted[1].trim() : "";
					ptrAddress.setId(strFirst);
					ptrAddress.setSearchText(strSecond);
					listAddressesToGeocode.add(ptrAddress);
					iCurrLine++;
				}
			}
			// all input strings processed -> update model for upcoming geocoding process
			m_ptrModel.setParsedAddresses(listAddressesToGeocode);
			bRet = true;
		}
		return bRet;
	}

	@Override
	public String saveGeocodedAddressesInfoToOutputFile() throws IOException 
	{
		// Convert Input File Name to Output File Name
		String strInputFileName = m_ptrModel.getInputSource();
		// "a.b.txt" becomes "a.b" and a name with no dot is kept whole, giving
		// "GeocodingResultsFor_a.b.csv".
		int iIndexOfDot = strInputFileName.lastIndexOf(".");
		if(iIndexOfDot != -1 &&iIndexOfDot < strInputFileName.length())
			strInputFileName = strInputFileName.substring(0, iIndexOfDot);

		String strOutputFileName = "GeocodingResultsFor_" + strInputFileName + ".csv"; 
		m_ptrModel.setOutputFileName(strOutputFileName);
		String strOutputFilePath = m_ptrModel.getOutputTarget() + strOutputFileName;
		
		// Recreate output file
		File ptrOutputFile = new File(strOutputFilePath);
		// Any earlier result file with the same name is replaced.
		if(ptrOutputFile.exists())
			ptrOutputFile.delete();
		
		ptrOutputFile.createNewFile();
		
		// Write header and geocoding results into output file
		try(Writer ptrWriter = new BufferedWriter(new FileWriter(ptrOutputFile)))
		{
			ptrWriter.write(" \"recID\", \"RELEVANCE\", \"MATCHLEVEL\", \"MATCHTYPE\", \"LOCATIONTYPE\", \"DISPLAYPOSITION_LAT\", \"DISPLAYPOSITION_LON\", \"NAVIGATIONPOSITION_LAT\", \"NAVIGATIONPOSITION_LON\" \r\n");
			List<BatchGeocodeAddressResult> listGeocodedAddresses = m_ptrModel.getGeocodedAddressList();
			// By this point the header is already written, so a null list leaves a header-only
			// file.
			if(listGeocodedAddresses == null)
				throw new IOException("Got no list of geocoded addresses");
			
			for (BatchGeocodeAddressResult ptrGeocodedAddress : listGeocodedAddresses) 
			{
				ptrWriter.write(" \"" + ptrGeocodedAddress.getId() + "\"," + 
								"\"" + ptrGeocodedAddress.getRelevance() + "\"," + 
								"\"" + ptrGeocodedAddress.getMatchLevel() + "\","+ 
								"\"" + ptrGeocodedAddress.getMatchType() + "\"," + 
								"\"" + ptrGeocodedAddress.getLocationType() + "\"," +
								"\"" + ptrGeocodedAddress.getLatDisplayCoord_WGS84() + "\","+ 
								"\"" + ptrGeocodedAddress.getLonDisplayCoord_WGS84() + "\"," +
								"\"" + ptrGeocodedAddress.getLatNavigationCoord_WGS84() + "\"," +
								"\"" + ptrGeocodedAddress.getLonNavigationCoord_WGS84() + "\"" +
								"\r\n");
			}
		}
		
		return strOutputFilePath;
	}

	@Override
	public String getNeededFileHeader() 
	{
		return "The freesearch batch geocoding algorithm needs a file with following header: \r\n" +
			   "recID | searchText\r\n" +
				"Columns separated by '|'.";
	}

	@Override
	public BatchGeocodeInputType getSupportedInputType() 
	{
		return BatchGeocodeInputType.BATCH_INPUT_FILE;
	}
}
