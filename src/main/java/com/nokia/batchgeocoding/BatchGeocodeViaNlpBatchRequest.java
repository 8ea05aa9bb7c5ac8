/*
 * Runs one geocoding job on a batch web service over HTTP: the input file is uploaded with a POST,
 * the returned job id is polled for status every ten seconds, and once the job stops the
 * compressed result is downloaded, decoded into the model and also stored as raw bytes.
 * startGeocoding drives this whole sequence. The private helpers build every URL from the base URL
 * m_strUrlStart and the job id m_strRequestId, so status, download and cancel URLs are only usable
 * after startGeocoding has stored the id. The controller's cancel flag is checked before the
 * upload, while reading the id and on each poll. Failures are logged with the last sent request
 * and reported as false.
 */
package com.nokia.batchgeocoding;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Class for doing the geocoding via the batch geocoding URL request. 
 */
public class BatchGeocodeViaNlpBatchRequest extends BatchGeocodeMode
{	
	/**
	 * Base URL that every request path is appended to directly (for example "jobs.json" or
	 * "jobs/<id>"), so a value passed to setUrl must end with a slash.
	 */
	private String m_strUrlStart;
	/**
	 * Job id from the start response; status, download and cancel URLs embed it, and it is reset
	 * to empty at the start of each run.
	 */
	private String m_strRequestId = "";
	
	/**
	 * Constructor
	 */
	public BatchGeocodeViaNlpBatchRequest()
	{
		// Default base URL; setUrl can replace it.
		setModeName("Geocode via BatchGeocoding");
		m_strUrlStart = "http://jobs.example/search-batch/6.2/";
	}
	
	/**
	 * Start the batch geocoding URL request.
	 */
	@Override
	public boolean startGeocoding() throws UnsupportedEncodingException
	{
		m_ptrController.logWithTime("Start with Geocoding");
		
		// Clears the id of any previous run so a failed start cannot poll or download an old job.
		m_strRequestId = "";
		
		// Without an input file there is nothing to upload, so the run stops before any request is
		// sent.
		if(m_ptrModel.getInputFilePointer() == null)
		{
			m_ptrController.logWithTime("Error: No Input File set.");
			return false;
		}
		
		if(m_ptrController.getCancelGeocoding())
		{
			cancelGeocoding();
			return false;
		}
		
		// The elapsed time measured from here to the end of polling includes the ten second waits
		// but not the download.
		long lStartTime = System.currentTimeMillis();
		
		//get start geocoding request
		String strRequest = getTriggerBatchJobRequest();
		
		m_ptrController.setLastSendRequest(strRequest);
		// Placeholder id so the error log below has a value before the real job id is known.
		m_ptrController.setLastUsedRequestId("0");
        
	    JsonNode ptrJsonNode = null;
	    
	    if(m_ptrController.getIsNewRun() == true)
	    {
	    	m_ptrController.logWithTime("Initial Request:");
	    	
	    	m_ptrController.logWithTime(strRequest);
	    	
	    	m_ptrController.setNewRun(false);
	    }
	    
	    m_ptrController.logWithTime("Initial Request: " + strRequest, true);
	    
	    try
	    {
	    	// Uploads the input file; a null result means the service answered with an error
	    	// status or no body, which was already logged.
	    	ptrJsonNode = processStartRequest(strRequest);
	    }
	    catch(Exception e)
		{
	    	ptrJsonNode = null;
	    	
			m_ptrController.logWithTime("Error during batch geocoding processing request.");
			m_ptrController.logWithTime("Error message: " + e.getMessage(),true);
			m_ptrController.logWithTime("3 Last request used: " + m_ptrController.getLastSendRequest(),true);
			
			return false;
		}
	    
	    try
	    {
	    	if(ptrJsonNode == null)
	    	{
	    		return false;
	    	}
	    	
	    	// An empty id is treated as a failure only when no cancel was requested.
	    	m_strRequestId = processGetRequestId(ptrJsonNode);
	    	
	    	if((m_strRequestId == null || m_strRequestId.trim().length() == 0) && m_ptrController.getCancelGeocoding() == false)
	    	{
				m_ptrController.logWithTime("Error processing geocoding processing id " + m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("4 Last request used: " + m_ptrController.getLastSendRequest(),true);
			    
				return false;
	    	}
	    }
	    catch(Exception e)
	    {
	    	m_ptrController.logWithTime("Error processing geocoding processing id " + m_ptrController.getLastUsedRequestId());			
	    	m_ptrController.logWithTime("Error message: " + e.getMessage(),true);
	    	m_ptrController.logWithTime("5 Last request used: " + m_ptrController.getLastSendRequest(),true);
	    	
	    	return false;
	    }
	    
	    boolean bStillInProgress = true;
	    int iJobStatus = 0;
	    
	    // Each pass sleeps, honours a cancel request, then asks for the job status; the loop ends
	    // only when a status arrives that is not running or submitted, or when the status request
	    // fails.
	    while(bStillInProgress)
	    {
            try
            {
            	//wait 10 seconds
                Thread.sleep(10000);
            }
            catch (InterruptedException e)
            {
	    		m_ptrController.logWithTime("Error during waiting for geocoding results.");
	    		m_ptrController.logWithTime("Error message: " + e.getMessage(),true);
	    		m_ptrController.logWithTime("8 Last request used: " + m_ptrController.getLastSendRequest(),true);
	    		
            	// An interrupt ends the run without sending a cancel request to the service.
            	return false;
            }
            
            if(m_ptrController.getCancelGeocoding())
            {
            	cancelGeocoding();
            	
            	bStillInProgress = false;
            }
            
            //the job status is still polled after a cancel, until the job no longer runs
            try
            {
            	m_ptrController.setLastSendRequest(getJobStatusRequest());
            	
            	String strJobStatus = getJobStatus(getJobStatusRequest());
            	
            	if(strJobStatus != "")
            	{
            		iJobStatus = processJobStatus(strJobStatus);
            		
	            	// Status codes come from processJobStatus: 0 running and 4 submitted keep
	            	// polling, 1 completed, 2 failed, 3 unknown and 5 cancelled end the loop.
	            	if(iJobStatus == 0 || iJobStatus == 4)
	            	{
	            		//job is still in progress, wait 10 seconds
	            		bStillInProgress = true;
	            		continue;
	            	}
	            	else if(iJobStatus == 1 || iJobStatus == 2 || iJobStatus == 3 || iJobStatus == 5)
	            	{
	            		//stop processing
	            		bStillInProgress = false;
	            	}
            	}
            	else
            	{
            		m_ptrController.logWithTime("Error during job status request for geocoding results.");
    	    		m_ptrController.logWithTime("9 Last request used: " + m_ptrController.getLastSendRequest(),true);
            		bStillInProgress = false;
            	}
            }
            catch(Exception e)
            {
    			m_ptrController.logWithTime("Error during job status request for geocoding results.");
    			m_ptrController.logWithTime("Error message: " + e.getMessage(),true);
    			m_ptrController.logWithTime("10 Last request used: " + m_ptrController.getLastSendRequest(),true);
    			
    			return false;
            }
	    }
            
	    long lEndTime = System.currentTimeMillis();
	    
	    m_ptrController.addServerDurationTime(lEndTime - lStartTime);
	    
	    // The download is attempted whenever the local cancel flag is not set, whatever the final
	    // job status was, including a failed or cancelled job.
	    if(m_ptrController.getCancelGeocoding() == false)
	    {	    
		    if(iJobStatus == 1)
		    {
		    	m_ptrController.logWithTime("Batch geocoding done.");
		    }
		    else if(iJobStatus == 2)
		    {
		    	m_ptrController.logWithTime("Batch geocoding of all addresses failed.");
		    }
		    else if(iJobStatus == 3)
		    {
		    	m_ptrController.logWithTime("Batch geocoding failed with unknown error.");
		    }
		    
		    byte[] aOutputStream = null;
		    
		    try
		    {
		    	m_ptrController.logWithTime("Start downloading results.");
		    	
		        m_ptrController.setLastSendRequest(getDownloadRequest());
		        		
		    	m_ptrController.logWithTime("Download Request: " + getDownloadRequest());
		    	
		    	// downloadResults also decodes the archive into the model, so the result lines are
		    	// already added when this returns.
		    	aOutputStream = downloadResults(getDownloadRequest());
		    	
		    	// A null or empty result means the download failed; the raw bytes are stored only
		    	// when something was received.
		    	if(aOutputStream != null && aOutputStream.length > 0)
		    	{
		    		m_ptrModel.setOutputStream(aOutputStream);
		    	}
		    	else
		    	{
		    		m_ptrController.logWithTime("Error during downloading for geocoding results.");
		    		m_ptrController.logWithTime("11 Last request used: " + m_ptrController.getLastSendRequest(),true);
		    		return false;
		    	}
		    }
		    catch(Exception e)
		    {
		    		m_ptrController.logWithTime("Error during downloading for geocoding results.");
		    		m_ptrController.logWithTime("Error message: " + e.getMessage(),true);
		    		m_ptrController.logWithTime("12 Last request used: " + m_ptrController.getLastSendRequest(),true);
		    		return false;
		    }
	    }
	    else
	    {
	    	// A run cancelled locally never downloads and always reports false.
	    	return false;
	    }		    		    
	    
		return true;
	}
	
	/**
	 * Return the request for the batch geocoding trigger request.
	 * @return Returns the url for the batch geocoding trigger request as string.
	 * @throws UnsupportedEncodingException
	 */
	private String getTriggerBatchJobRequest() throws UnsupportedEncodingException
	{
		//start URL +:
		String strRequestBegin = m_strUrlStart + "jobs.json?action=run&token=" + m_ptrController.getNlpToken() +
				 (!m_ptrController.getNlpAppIdToken().equals("") ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
        
		//add the email address, if set
        strRequestBegin = strRequestBegin +
                ( !m_ptrController.getBatchEmailAddress().equals("") ? "&mailto=" + URLEncoder.encode(m_ptrController.getBatchEmailAddress(), "UTF-8") : "" );
        
        //add in- and outdelimiter, always pipes
        strRequestBegin = strRequestBegin +  
                "&header=true&indelim=" + URLEncoder.encode("|", "UTF-8") + "&outdelim=" + URLEncoder.encode("|", "UTF-8");
        
        //add the output columns
        strRequestBegin = strRequestBegin +  
                "&outcols=" + URLEncoder.encode("country,state,county,district,postalCode,street,houseNumber,"+
                		"displayLatitude,displayLongitude,navigationLatitude,navigationLongitude,matchLevel,matchType,locationType,relevance", "UTF-8");
        
        //always take one result
        strRequestBegin = strRequestBegin +  
                "&maxresults=1";
        
        // Asks for all results in one combined output.
        strRequestBegin = strRequestBegin +  
        		"&outputCombined=true";
        
        // Requests a compressed result, which the download step reads as a ZIP archive.
        strRequestBegin = strRequestBegin +  
        		"&outputCompressed=true";
        
		return strRequestBegin;
	}
	
	/**
	 * Returns the request for getting the job status.
	 * @return The job status request as String.
	 */
	private String getJobStatusRequest()
	{
		//start URL +:
		String strJobStatusRequest = m_strUrlStart + "jobs/" + m_strRequestId +
				"?action=status&token=" + m_ptrController.getNlpToken() +
				 (!m_ptrController.getNlpAppIdToken().equals("") ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
		
		return strJobStatusRequest;
	}
	
	/**
	 * Return the request for downloading the result.
	 * @return The download request as String.
	 */
	private String getDownloadRequest()
	{
		// The download path is jobs/<id>/all/ followed by the token and, when non-empty, the app
		// id.
		String strDownloadRequest = m_strUrlStart + "jobs/" + m_strRequestId + "/all/?" +
				"token=" + m_ptrController.getNlpToken() +
				 (!m_ptrController.getNlpAppIdToken().equals("") ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
		return strDownloadRequest;
	}
	
	/**
	 * Builds the URL that asks the service to cancel the job with the current id, using the same
	 * token and optional app id as the other requests.
	 */
	private String getCancelRequest()
	{
		String strCancelRequest = m_strUrlStart + "jobs/" + m_strRequestId +
				"?action=cancel&token=" + m_ptrController.getNlpToken() +
				 (!m_ptrController.getNlpAppIdToken().equals("") ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
		return strCancelRequest;
	}
		
	/**
	 * Process the batch geocoding trigger request.
	 * @param strRequest The batch geocoding trigger request as String.
	 * @return The JSONNode from the response.
	 * @throws IOException
	 */
    private JsonNode processStartRequest(String strRequest) throws IOException
	{
	    // A new client is created for every request, and no client or connection is shared between
	    // calls.
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	            
        HttpPost ptrMethod = new HttpPost(strRequest);
        ptrMethod.addHeader("Content-Type", "text/xml; charset=UTF-8");
        ptrMethod.setHeader("Accept-Charset", "utf-8");
        
        //set socket timeout 9 seconds
        HttpParams ptrParams = ptrMethod.getParams();
        // The timeout is set on this request's parameters only, so each request type sets its own.
        ptrParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 9000);
            
        // The first three bytes are read from a separate stream just to reject a UTF-8 byte order
        // mark, for example a file starting EF BB BF fails here with an IOException.
        try(FileInputStream ptrInputStream = new FileInputStream(m_ptrModel.getInputFilePointer()))
        {
        	byte[] bom = new byte[3];
        	int n = ptrInputStream.read(bom);
        	//check for BOM
        	if(n >= 3 && bom[0] == (byte)0xef && bom[1] == (byte)0xbb && bom[2] == (byte)0xbf)
        		throw new IOException("Input file must not start with the UTF-8 byte order marker EF BB BF");
        }
        
        // The file is opened again so the upload starts at byte 0 and not after the three bytes
        // read by the check above.
        try(FileInputStream ptrInputStream = new FileInputStream(m_ptrModel.getInputFilePointer()))
        {	
            // The file length is given as the content length, so the whole file is streamed as the
            // request body.
            InputStreamEntity ptrFileEntity = new InputStreamEntity(ptrInputStream,
        		m_ptrModel.getInputFilePointer().length());
            ptrFileEntity.setContentEncoding("UTF-8");
            ptrFileEntity.setContentType("text/xml; charset=\"UTF-8\"");
            
            ptrMethod.setEntity(ptrFileEntity);
            
            HttpResponse ptrResponse = httpClient.execute(ptrMethod);
            
	        // An error status or a missing body returns null after logging the response text;
	        // startGeocoding then returns false.
	        if (ptrResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || ptrResponse.getEntity() == null)
	        {
	        	m_ptrController.logWithTime("Batchgeocoding Request Failed: Status " + 
	        			ptrResponse.getStatusLine().getStatusCode() + " - " + ptrResponse.getStatusLine());
	        	
	        	if(ptrResponse.getEntity() != null)
	        	{
		    		StringWriter strWriter = new StringWriter();
		    		
		    		IOUtils.copy(ptrResponse.getEntity().getContent(), strWriter, "UTF-8");
		    		
		    		m_ptrController.logWithTime("Response: " + strWriter.toString());
	        	}
	            
	            ptrMethod.releaseConnection();
	            return null;
	        }        
	               
	        ObjectMapper ptrObjectMapper = new ObjectMapper();
	        // The body is parsed as JSON; processGetRequestId then looks up the job id in this
	        // tree.
	        JsonNode ptrRoot = ptrObjectMapper.readTree(new InputStreamReader(ptrResponse.getEntity().getContent(),"UTF-8"));
	        
	        ptrMethod.releaseConnection();
	        return ptrRoot;
        }
	}
    
    /**
     * Sends the job status request and returns it as XML string.
     * @param strRequest The job status request as String.
     * @return The response as XML string.
     * @throws IOException
     */
    private String getJobStatus(String strRequest) throws IOException
    {
	    // Sends the status request and returns the body as text, or an empty string after logging
	    // when the status is not 200.
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	            
	    HttpGet ptrMethod = new HttpGet(strRequest);
	    
	    //set socket timeout 9 seconds
        HttpParams ptrParams = ptrMethod.getParams();
    	ptrParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 9000);
        
        // Every status URL is logged, so each ten second poll adds one log line here.
        m_ptrController.logWithTime(strRequest);
        
        HttpResponse ptrResponse = httpClient.execute(ptrMethod);
        
        if (ptrResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
        	m_ptrController.logWithTime("Batchgeocoding job status request failed: Status " + 
        			ptrResponse.getStatusLine().getStatusCode() + " - " + ptrResponse.getStatusLine());
        	
        	if(ptrResponse.getEntity() != null)
        	{
	    		StringWriter strWriter = new StringWriter();
	    		
	    		IOUtils.copy(ptrResponse.getEntity().getContent(), strWriter, "UTF-8");
	    		
	    		String strJobStatus = strWriter.toString();
	    		
	    		m_ptrController.logWithTime("Response: " + strJobStatus);
        	}
            
            ptrMethod.releaseConnection();
            return "";
        }
        
        StringWriter strWriter = new StringWriter();
		
		IOUtils.copy(ptrResponse.getEntity().getContent(), strWriter, "UTF-8");
		
		String strJobStatus = strWriter.toString();
    
        ptrMethod.releaseConnection();
        return strJobStatus;
    }   
    
    /**
     * Downloads the results from the geocoding result request and returns it as ByteArray.
     * @param strRequest The download results request as String.
     * @return The ZIP response as byte array.
     * @throws IOException
     */
    private byte[] downloadResults(String strRequest) throws IOException
    {
	    // Fetches the result archive, checks that the full body arrived and decodes it into the
	    // model before returning the raw bytes.
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	            
	    HttpGet ptrMethod = new HttpGet(strRequest);
	    
	    //set socket timeout 9 seconds
        HttpParams ptrParams = ptrMethod.getParams();
    	ptrParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 9000);
        
        HttpResponse ptrResponse = httpClient.execute(ptrMethod);
        
        if (ptrResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
        	m_ptrController.logWithTime("Batchgeocoding download result request failed: Status " + 
        			ptrResponse.getStatusLine().getStatusCode() + " - " + ptrResponse.getStatusLine());
        	
        	if(ptrResponse.getEntity() != null)
        	{
	    		StringWriter strWriter = new StringWriter();
	    		
	    		IOUtils.copy(ptrResponse.getEntity().getContent(), strWriter, "UTF-8");
	    		
	    		m_ptrController.logWithTime("Response: " + strWriter.toString());
        	}
            
            ptrMethod.releaseConnection();
            return null;
        }        
        
        InputStream ptrIn = ptrResponse.getEntity().getContent();
        // The length is -1 when the server does not send it, and then the size check below is
        // skipped.
        long lLength = ptrResponse.getEntity().getContentLength();
        byte[] aBuff = IOUtils.toByteArray(ptrIn);
        
        // Fewer bytes than announced, for example 500 of 800, means the body was cut off and the
        // download fails with an IOException.
        if(lLength >= 0 && aBuff.length < lLength)
        	throw new IOException("Reading of download result failed.");
        
        decodeGeocodedAddresses(aBuff);
    
        ptrMethod.releaseConnection();
        return aBuff;
    }   
    
    /**
     * Sends the cancel URL and returns true only for a 200 answer; cancelGeocoding does not use
     * the result.
     */
    private boolean cancelJob(String strRequest) throws IOException
    {
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	            
	    HttpGet ptrMethod = new HttpGet(strRequest);
	    
	    //set socket timeout 9 seconds
        HttpParams ptrParams = ptrMethod.getParams();
    	ptrParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 9000);
        
        HttpResponse ptrResponse = httpClient.execute(ptrMethod);
        
        if (ptrResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
        	m_ptrController.logWithTime("Batchgeocoding cancel failed: Status " + 
        			ptrResponse.getStatusLine().getStatusCode() + " - " + ptrResponse.getStatusLine());
        	
        	if(ptrResponse.getEntity() != null)
        	{
	    		StringWriter strWriter = new StringWriter();
	    		
	    		IOUtils.copy(ptrResponse.getEntity().getContent(), strWriter, "UTF-8");
	    		
	    		m_ptrController.logWithTime("Response: " + strWriter.toString());
        	}
            
            ptrMethod.releaseConnection();
            return false;
        }
        
        ptrMethod.releaseConnection();
        return true;
    }  
    
    
	/**
	 * Process the batch geocoding request and returns the request id. 
	 * @param ptrRootNode The start request response as JSONNode.
	 * @return The request id of the job.
	 */
    private String processGetRequestId(JsonNode ptrRootNode)
	{
		String strRequestId = "";
		
		// A cancel requested while the start response is handled sends a cancel request and
		// returns an empty id.
		if(m_ptrController.getCancelGeocoding())
		{
			cancelGeocoding();
			return strRequestId;
		}
		
		if(ptrRootNode != null)
		{
			m_ptrController.logWithTime("Response: " + ptrRootNode.toString(),true);
			// findValue searches the whole tree, so MetaInfo is found at any depth; the first
			// RequestId below it is taken as the job id.
			JsonNode ptrMetaInfoNode = ptrRootNode.findValue("MetaInfo");
			
			if(ptrMetaInfoNode != null)
			{
				List<String> listRequestId = ptrMetaInfoNode.findValuesAsText("RequestId");

				if(listRequestId != null && listRequestId.size() > 0)
				{
					strRequestId = listRequestId.get(0);
				}
			}
		}
		
		return strRequestId;
	}
    
    /**
     * Reads the status response as text with plain substring searches rather than an XML parser,
     * logs the progress counts and returns the numeric status code used by the polling loop.
     */
    private int processJobStatus(String strJobStatus)
    {
    	int iRet = 0;
    	
    	// "<Status>" is 8 characters long, so adding 8 starts the substring right after the
    	// opening tag, for example "<Status>running</Status>" gives "running".
    	String strStatus = strJobStatus.substring(strJobStatus.indexOf("<Status>") + 8, strJobStatus.indexOf("</Status>"));
    	
    	if(strStatus.equalsIgnoreCase("running"))
    	{
    		iRet = 0;
    	}
    	else if(strStatus.equalsIgnoreCase("completed"))
    	{
    		iRet = 1;
    	}
    	else if(strStatus.equalsIgnoreCase("failed"))
    	{
    		iRet = 2;
    	}
    	else if(strStatus.equalsIgnoreCase("submitted"))
    	{
    		iRet = 4;
    	}
    	else if(strStatus.equalsIgnoreCase("cancelled"))
    	{
    		iRet = 5;
    	}
    	else
    	{
    		// Any status text not listed above, including an empty one, maps to 3, which the
    		// polling loop treats as finished.
    		iRet = 3;
    	}
    	
    	// The offsets 12, 16 and 12 are the lengths of the opening tags "<TotalCount>",
    	// "<ProcessedCount>" and "<ErrorCount>".
    	String strTotalCount = strJobStatus.substring(strJobStatus.indexOf("<TotalCount>") + 12, strJobStatus.indexOf("</TotalCount>"));
    	String strProcessedCount = strJobStatus.substring(strJobStatus.indexOf("<ProcessedCount>") + 16, strJobStatus.indexOf("</ProcessedCount>"));
    	String strErrorCount = strJobStatus.substring(strJobStatus.indexOf("<ErrorCount>") + 12, strJobStatus.indexOf("</ErrorCount>"));
    	
    	String strOutput = strProcessedCount + "/" + strTotalCount + " done. ErrorCount so far: " + strErrorCount;
    	
    	m_ptrController.logWithTime(strOutput); 
    	
    	// A non-numeric total count throws NumberFormatException here, which the polling loop
    	// catches and turns into a failed run.
    	m_ptrController.setCountAddresses(Integer.valueOf(strTotalCount));
    	
    	return iRet;
    }
    
	/**
	 * Set the URL request.
	 */
	@Override
	public void setUrl(String strUrl)
	{
		// Replaces the base URL for all later requests; it must end with a slash because paths are
		// appended without one.
		m_strUrlStart = strUrl;
	}

	/**
	 * Returns the start of the request URL.
	 */
	@Override
	public String getUrl()
	{
		// Returns the base URL that every request path is appended to.
		return m_strUrlStart;
	}
	
	/**
	 * Sends a cancel request for the current job id; any error is only logged so that cancelling
	 * never stops the caller's own handling.
	 */
	private void cancelGeocoding()
	{
		//send cancel request
        try
        {
        	m_ptrController.setLastSendRequest(getCancelRequest());
        	
        	cancelJob(getCancelRequest());
        }
        catch(Exception e)
    	{
    		m_ptrController.logWithTime("Error during cancelling request.");
    		m_ptrController.logWithTime("Error message: " + e.getMessage(),true);
    		m_ptrController.logWithTime("14 Last request used: " + m_ptrController.getLastSendRequest(),true);
    	}
	}
	
    /**
     * Decodes the given ZIP response. The first entry ending with "_out.txt" is read as pipe separated text,
     * and the record id and display coordinates of each result line are added to the model.
     * @param aOutputByteArray
     */
    private void decodeGeocodedAddresses(byte[] aOutputByteArray)
    {
    	// Nothing to decode for a null or empty array, so the model stays unchanged.
    	if(aOutputByteArray == null || aOutputByteArray.length <= 0)
    	{
    		return;
    	}
    	
    	try(ZipInputStream ptrZip = new ZipInputStream(new ByteArrayInputStream(aOutputByteArray)))
    	{
	    	ZipEntry ptrEntry;
	    	while ((ptrEntry = ptrZip.getNextEntry()) != null)
	    	{
	            String strPath = ptrEntry.getName();
	            if (strPath.length() == 0)
	            {
	                continue;
	            }
	            
	            // Only an entry whose name ends with "_out.txt" is read; other entries are
	            // skipped.
	            if(strPath.endsWith("_out.txt"))
	            {
	            	// The entry is copied to a temporary file that is removed when the JVM exits,
	            	// and then read back as UTF-8 text.
	            	File ptrTempFile = File.createTempFile(strPath, "tmp"); 
	            	ptrTempFile.deleteOnExit();
	            	FileOutputStream ptrFileOutput = new FileOutputStream(ptrTempFile);
	            	
	            	int len = 0; 
	            	
	            	byte[] buffer = new byte[1024];
	                // read returns -1 at the end of the current entry, which ends the copy without
	                // touching later entries.
	                while ((len = ptrZip.read(buffer)) > 0)
	                {
	                    ptrFileOutput.write(buffer, 0, len);
	                }
	                ptrFileOutput.flush();
	                ptrFileOutput.close();
	                
	                try(BufferedReader ptrReader = new BufferedReader(new InputStreamReader(new FileInputStream(ptrTempFile), "UTF-8")))
	                {
		                String strLine = null;
		                int iRecIdPosition = -1;
		                int iDisplayLatPosition = -1;
		                int iDisplayLonPosition = -1;
			            
		                int iCurrLine = 0;
		            	while((strLine = ptrReader.readLine()) != null)
		            	{
		          			// Lines are split on pipes, matching the pipe delimiter requested in
		          			// the start URL; trailing empty fields are dropped by split, so a
		          			// missing last column just leaves that value unset.
		          			String straLineSplitted[] = strLine.split("\\|");
		          			
		            		// The first line is the header, whose names give the column positions,
		            		// matched without regard to case; for example
		            		// "recId|seqNumber|displayLatitude|displayLongitude" gives positions
		            		// 0, 2 and 3.
		            		if(iCurrLine == 0)
		            		{
		          				//determine the header fields
		          				for(int i = 0 ; i < straLineSplitted.length ; i++)
		          				{
		          					String strTmp = straLineSplitted[i];
		          					
		          					if(strTmp.equalsIgnoreCase("recId"))
		          					{
		          						iRecIdPosition = i;
		          					}
		          					else if(strTmp.equalsIgnoreCase("displayLatitude"))
		          					{
		          						iDisplayLatPosition = i;
		          					}
		          					else if(strTmp.equalsIgnoreCase("displayLongitude"))
		          					{
		          						iDisplayLonPosition = i;
		          					}
		          				}
		          				
		          				iCurrLine++;
		          				
		          				continue;
		            		}
		            		
		                    // If the header had none of the three names, the first data line logs
		                    // an error and decoding stops with nothing added.
		                    if(iRecIdPosition != -1 || iDisplayLatPosition != -1 || iDisplayLonPosition != -1)
		                    	//found at least one header field
		                    {
		                        // One result object per data line; with the header example above,
		                        // "7|1|52.5|13.4" gives id "7", latitude "52.5" and longitude
		                        // "13.4".
		                        BatchGeocodeAddressResult ptrResultAddress = new BatchGeocodeAddressResult();
		                                        		            		        
		          				for(int i = 0 ; i < straLineSplitted.length ; i++)
		          				{
		          					String strTextToSet = straLineSplitted[i];
		          					strTextToSet = strTextToSet.trim();
		          					
		          					if(i == iRecIdPosition)
		          					{
		          						ptrResultAddress.setId(strTextToSet);
		          					}
		          					else if(i == iDisplayLatPosition)
		          					{
		          						ptrResultAddress.setLatDisplayCoord_WGS84(strTextToSet);
		          					}
		          					else if(i == iDisplayLonPosition)
		          					{
		          						ptrResultAddress.setLonDisplayCoord_WGS84(strTextToSet);
		          					}
		          				}
		          				
		          				iCurrLine++;
		          				
		          				// Each decoded line is added to the model in file order.
		          				m_ptrModel.addGeocodedAddressNode(ptrResultAddress);
		                    }
		                    else
		                    {
		                        //error during parsing request results
		                		m_ptrController.logWithTime("1 Error during decoding request for visualization.");
		                        return;
		                    }
		            	}
	                }
	                
	                //only the first result file is read
	                break;
	            }
	    	}
    	}
    	catch(Exception e)
    	{
            //error during parsing request results
    		m_ptrController.logWithTime("2 Error during decoding request for visualization.");
    	}
    }

	/**
	 * Identifies this class as the batch geocode mode.
	 */
	@Override
	public BatchGeocodeModeType getModeType()
	{
		return BatchGeocodeModeType.BATCH_GEOCODE_MODE_BATCH_GEOCODE;
	}
}
