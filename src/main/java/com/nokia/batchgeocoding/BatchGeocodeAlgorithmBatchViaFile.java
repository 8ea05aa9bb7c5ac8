/*
 * Handles an input file that is passed on whole rather than read row by row. Parsing only resolves
 * the input name to a File inside the model's output target folder and stores it on the model.
 * Saving writes the model's result bytes to a zip-named file in that same folder and returns the
 * file's path. Both steps go through resolveInFolder, which rejects names that lead outside the
 * folder.
 */
package com.nokia.batchgeocoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BatchGeocodeAlgorithmBatchViaFile extends BatchGeocodeAlgorithm
{
	
	public BatchGeocodeAlgorithmBatchViaFile()
	{
		setAlgorithmName("Batch File via Input TextFile");
	}
	
	
	@Override
	public boolean parseInputFile() throws Exception
	{

		boolean bRet = false;
		if ((m_ptrController != null) && (m_ptrModel != null))
		{
			m_ptrController.logWithTime("Start reading choosen file.");
			
			if ((m_ptrModel.getInputSource() != null) && (m_ptrModel.getInputSource().length() > 0))
			{
																						
				// The input name is resolved against the output target, so the input and the
				// result file are looked up in the same directory; resolveInFolder may throw
				// IOException here.
				File ptrFile = resolveInFolder(m_ptrModel.getOutputTarget(), m_ptrModel.getInputSource());
				m_ptrModel.setInputFilePointer(ptrFile);

				bRet = true;
			}
		}
		
		return bRet;		
	}	
	

	@Override
	public String saveGeocodedAddressesInfoToOutputFile() throws IOException
	{
				
		
		// The result bytes come from the model; a null or zero-length array ends in IOException
		// before any file is touched.
		if ((m_ptrModel.getOutputStream() != null) && (m_ptrModel.getOutputStream().length != 0))
		{
					
			String strInputFileName = m_ptrModel.getInputSource();
			
			// Only the last extension is cut: for example "addr.v2.txt" becomes
			// "GeocodingResultsFor_addr.v2.zip", and a name without a dot is kept whole.
			int iIndexOfDot = strInputFileName.lastIndexOf(".");
			
			if ((iIndexOfDot != -1) && (iIndexOfDot < strInputFileName.length()))
			{
				
				strInputFileName = strInputFileName.substring(0, iIndexOfDot);
				
			}
						
			
			String strOutputFileName = "GeocodingResultsFor_"+strInputFileName+".zip";
			
			m_ptrModel.setOutputFileName(strOutputFileName);
			
			String strOutputFilePath = m_ptrModel.getOutputTarget() + strOutputFileName;
				    						
			File ptrOutputFile = resolveInFolder(m_ptrModel.getOutputTarget(), strOutputFileName);
			
			// An older result with the same name is deleted and recreated, so the bytes below
			// start a fresh file.
			if (ptrOutputFile.exists())
			{				
				ptrOutputFile.delete();				
			}
			
			ptrOutputFile.createNewFile();			
			
			
			try(FileOutputStream ptrOut = new FileOutputStream(ptrOutputFile))
			{
				
				ptrOut.write(m_ptrModel.getOutputStream());
				
			}			
						
			return strOutputFilePath;			
		}
		else
		{
			throw new IOException("Got no result output stream");
		}
		
	}
	
	
	@Override
	public String getNeededFileHeader()
	{
		return "File header flexible, should include 'recId'. Columns separated by '|'.";
	}	

	@Override
	public BatchGeocodeInputType getSupportedInputType()
	{
		return BatchGeocodeInputType.BATCH_INPUT_FILE;
	}
	
	
	/**
	 * Joins folder and name as plain text, then requires the canonical result to lie under the
	 * folder's canonical path plus a separator. For example, "/data/out/" with "../x.zip" resolves
	 * to "/data/x.zip" and throws IOException.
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
