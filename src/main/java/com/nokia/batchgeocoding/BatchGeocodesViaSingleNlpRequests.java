/*
 * Geocodes the model's parsed addresses one at a time, turning each into an HTTP GET query,
 * parsing the JSON reply and storing the results in the model. startGeocoding drives the loop: it
 * always works on the head of the parsed-address list and builds the URL from getRequestBeginPart,
 * the encoded address fields and getRequestEndPart. It sends that URL through processThisRequest,
 * turns the reply into results with processResponse, and removes the head only after a success or
 * a second failed attempt. The controller holds the shared state: the last request and its id for
 * error logs, the cancel flag checked between steps, and the accumulated server time.
 */
package com.nokia.batchgeocoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class BatchGeocodesViaSingleNlpRequests extends BatchGeocodeMode{
	
	/**
	 * Base URL that getRequestBeginPart joins directly to "geocode.json", so a value passed to
	 * setUrl needs its own trailing slash.
	 */
	private String m_strUrlStart;
	
	public BatchGeocodesViaSingleNlpRequests() {
		super();
		this.setModeName("Batch Geocoding via single geocode calls");
		m_strUrlStart = "http://geocoding.example/search/6.2/";
	}
	
	@Override
	public boolean startGeocoding() throws UnsupportedEncodingException {
		
		m_ptrController.logWithTime("Start with Geocoding");
		int iTotalGeocodingCount = m_ptrModel.getParsedAddresses().size();
		int iProcessedCount = 0;
		long lCurrDuration = 0;
		
		int iCount = 0;
		int iRetryCount = 0;

		// The loop ends only when the list is empty or on cancellation; a failing address is
		// dropped after two attempts, so it cannot block the loop forever.
		while(m_ptrModel.getParsedAddresses().size() > 0)
		{
			// Cancelling returns false and leaves the unprocessed addresses in the parsed list.
			if(m_ptrController.getCancelGeocoding() )
				return false;
			

			long lStartTime = System.currentTimeMillis();

			// create request
			BatchGeocodeAddress ptrAddressToProcess = m_ptrModel.getParsedAddresses().get(0);
			// Free search text wins; the structured fields below are used only when it is null or
			// empty, so the two forms are never mixed.
			String strsearchText ="";
			// UTF-8 URL encoding keeps spaces and ampersands from breaking the query, e.g. "Main
			// St 5" becomes "&searchtext=Main+St+5".
			if( ptrAddressToProcess.getSearchText()!= null && !ptrAddressToProcess.getSearchText().isEmpty())
				strsearchText = "&searchtext=" + URLEncoder.encode(ptrAddressToProcess.getSearchText(), "UTF-8");
			else 
			{
				// Structured fields are appended in a fixed order and empty ones are left out; if
				// all are empty the request carries no address parameter at all.
				if( ptrAddressToProcess.getCountry()!= null && !ptrAddressToProcess.getCountry().isEmpty())
					strsearchText += "&country=" + URLEncoder.encode(ptrAddressToProcess.getCountry(), "UTF-8");
				
				if( ptrAddressToProcess.getState()!= null && !ptrAddressToProcess.getState().isEmpty())					
					strsearchText += "&state=" + URLEncoder.encode(ptrAddressToProcess.getState(), "UTF-8");
				
				if( ptrAddressToProcess.getCounty()!= null && !ptrAddressToProcess.getCounty().isEmpty())
					strsearchText += "&county=" + URLEncoder.encode(ptrAddressToProcess.getCounty(), "UTF-8");
				
				if( ptrAddressToProcess.getCity()!= null && !ptrAddressToProcess.getCity().isEmpty())
					strsearchText += "&city=" + URLEncoder.encode(ptrAddressToProcess.getCity(), "UTF-8");
				
				if( ptrAddressToProcess.getDistrict()!= null && !ptrAddressToProcess.getDistrict().isEmpty())
					strsearchText += "&district=" + URLEncoder.encode(ptrAddressToProcess.getDistrict(), "UTF-8");
				
				if( ptrAddressToProcess.getStreet()!= null && !ptrAddressToProcess.getStreet().isEmpty())
					strsearchText += "&street=" + URLEncoder.encode(ptrAddressToProcess.getStreet(), "UTF-8");
				
				if( ptrAddressToProcess.getHouseNumber()!= null && !ptrAddressToProcess.getHouseNumber().isEmpty())
					strsearchText += "&housenumber=" + URLEncoder.encode(ptrAddressToProcess.getHouseNumber(), "UTF-8");
				
				if( ptrAddressToProcess.getPostalCode()!= null && !ptrAddressToProcess.getPostalCode().isEmpty())
					strsearchText += "&postalcode=" + URLEncoder.encode(ptrAddressToProcess.getPostalCode(), "UTF-8");
			}
	

			String strRequestBegin = getRequestBeginPart();
			String strRequestEnd = getRequestEndPart(ptrAddressToProcess);
			
			// The begin part ends with the token or app_id, so the address part and end part, each
			// starting with "&", join onto it as further query parameters.
			String strRequest = strRequestBegin + strsearchText + strRequestEnd;
			
			// set as last request, just in case we get a crash and have to log with description
			m_ptrController.setLastSendRequest(strRequest);
			// The id is stored so that the catch blocks and retry messages below can name the
			// address being processed.
			m_ptrController.setLastUsedRequestId(ptrAddressToProcess.getId());
			
			JsonNode ptrJsonNode = null;
			List<BatchGeocodeAddressResult> listResultInfo = null;
			
			// Only the first request of a new run is logged as an example; clearing the flag stops
			// it from repeating.
			if( m_ptrController.getIsNewRun())
			{
				m_ptrController.logWithTime("Example Request:");
				m_ptrController.logWithTime( strRequest );
				m_ptrController.setNewRun(false);
			}
			
			m_ptrController.logWithTime( "Request: " + strRequest, true);
			// Any transport or parse exception is turned into a null node, which is then handled
			// below as a failed attempt.
			try
			{
				ptrJsonNode = processThisRequest( strRequest );
			}
			catch (Exception e) {
				ptrJsonNode = null;
				m_ptrController.logWithTime("Error during geocoding processing id " + m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: " + e.getMessage(), true);
				m_ptrController.logWithTime("3 Last request used: " + m_ptrController.getLastSendRequest(), true);
			}
			try
			{
				if( ptrJsonNode != null)
				{
					listResultInfo = processResponse( ptrJsonNode , ptrAddressToProcess.getId());
					// When cancellation made processResponse return null, no error is logged; the
					// next loop pass returns false.
					if( (listResultInfo == null || listResultInfo.size() == 0) && !m_ptrController.getCancelGeocoding() )
					{
						m_ptrController.logWithTime("Error processing geocoding processing id " + m_ptrController.getLastUsedRequestId());
						m_ptrController.logWithTime("4 Last request used: " + m_ptrController.getLastSendRequest(), true);
					}
				}
			}
			catch (Exception e) {
				m_ptrController.logWithTime("Error processing geocoding processing id " + m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: " + e.getMessage(), true);
				m_ptrController.logWithTime("5 Last request used: " + m_ptrController.getLastSendRequest(), true);
			}

			// Success resets the retry counter and removes the head, so the next pass takes the
			// following address.
			if( listResultInfo != null && listResultInfo.size() > 0)
			{
				for (BatchGeocodeAddressResult ptrAddressResultInfo : listResultInfo) {
					m_ptrModel.addGeocodedAddressNode(ptrAddressResultInfo);
				}
				iCount++;
				iProcessedCount++;
				iRetryCount = 0;
				
				m_ptrModel.getParsedAddresses().remove(0);
			}
			else 
			{
				if( ptrJsonNode != null )
				{
					m_ptrController.logWithTime("Error processing response of geocoded address with id " + m_ptrController.getLastUsedRequestId());
				}
				
				// The retry counter belongs to the current head address. On its second consecutive
				// failure an empty result carrying only the id is stored, so the output still gets
				// one entry per input address.
				iRetryCount++;
				if( iRetryCount == 2)
				{
					m_ptrController.logWithTime("Skip geocoding with id " + m_ptrController.getLastUsedRequestId());
					BatchGeocodeAddressResult ptrEmptyResult = new BatchGeocodeAddressResult();
					ptrEmptyResult.setId(ptrAddressToProcess.getId());
					m_ptrModel.addGeocodedAddressNode(ptrEmptyResult);
					iCount++;
					iProcessedCount++;
					m_ptrModel.getParsedAddresses().remove(0);
					iRetryCount = 0;
				}
			}

			long lEndTime = System.currentTimeMillis();
			lCurrDuration += (lEndTime - lStartTime);
			
			// Progress is logged in blocks of 100 finished addresses. Example: with 250 in total
			// and 100 processed, (100/250)*100 is printed as "40 % done".
			if( iTotalGeocodingCount == iCount || iCount == 100)
			{
				m_ptrController.logWithTime(((int)((double)iProcessedCount / iTotalGeocodingCount * 100)) + " % done." + " Processed geocode " + iProcessedCount + "/" + iTotalGeocodingCount);
				if( iProcessedCount > 0) 
				{
					// End time is now plus remaining count times average duration. Example: 50,000
					// ms for 100 processed is 500 ms each, and 150 remaining puts the end 75,000
					// ms ahead; the average includes failed attempts.
					Date ptrDate = new Date( System.currentTimeMillis() + ( (iTotalGeocodingCount - iProcessedCount) * (lCurrDuration / iProcessedCount ) ) ); 
					// The pattern gives day.month hour:minute with no year.
					SimpleDateFormat ptrDateFormatter = new SimpleDateFormat("dd.MM. HH:mm");
					m_ptrController.logWithTime("Estimated end time: " + ptrDateFormatter.format(ptrDate));						
				}
				iCount = 0;
			}
		}
		
		return true;

	}
		
	/**
	 * Appends fixed query parameters and the URL-encoded address id as requestid, so each reply
	 * can be matched to its address.
	 */
	private static String getRequestEndPart(BatchGeocodeAddress ptrAddressToProcess) throws UnsupportedEncodingException {
		String strRequestEnd = "";
		
		// add verbose mode
		strRequestEnd += "&verboseMode=0";				
		
		strRequestEnd += "&responseattrites=none";
		
		strRequestEnd += "&requestid=" + URLEncoder.encode(ptrAddressToProcess.getId(), "UTF-8");
		return strRequestEnd;
	}

	/**
	 * Adds the controller's token, and app_id only when that value is not an empty string.
	 */
	private String getRequestBeginPart() {
		String strRequestBegin = m_strUrlStart + "geocode.json?token=" + m_ptrController.getNlpToken()
				+ (!m_ptrController.getNlpAppIdToken().equals("") ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
		return strRequestBegin;
	}

	/**
	 * A new client is created for every request. The measured time runs until the status line
	 * arrives and is added to the controller. Non-200 replies are logged and give null; otherwise
	 * the body is parsed into a tree. IO and parse exceptions reach the caller.
	 */
	private JsonNode processThisRequest( String strRequest ) throws IOException {
			
	    // send request
	    DefaultHttpClient  httpClient = new DefaultHttpClient();
	    // The handler retries up to 3 times on IO errors, and false means a request that was
	    // already fully sent is not sent again.
	    httpClient.setHttpRequestRetryHandler( new DefaultHttpRequestRetryHandler( 3, false) );
	    HttpGet ptrMethod = new HttpGet(strRequest);
	        
	    HttpParams ptrParams = ptrMethod.getParams();
	    // Socket timeout of 30,000 ms while waiting for response data.
	    ptrParams.setParameter( CoreConnectionPNames.SO_TIMEOUT, 30 * 1000 );
	    
	    // measure server duration time
	    long lStartTime = System.currentTimeMillis();

		HttpResponse ptrResponse = httpClient.execute( ptrMethod );
		
		int iStatusCode = ptrResponse.getStatusLine().getStatusCode();
		
		long lEndTime = System.currentTimeMillis();
		long lDuration = (lEndTime - lStartTime);
		m_ptrController.addServerDurationTime( lDuration );
		
	    if ( iStatusCode != HttpStatus.SC_OK ) 
	    {
	    	m_ptrController.logWithTime( "Geocoding Request Failed: Status " + iStatusCode  + " - "  + ptrResponse.getStatusLine(), true );
	    	m_ptrController.logWithTime( strRequest, true ); 
	      
	    	// release connection
	      ptrMethod.releaseConnection();
	      return null;
	    }

	// parse JSON response	    
	    ObjectMapper ptrObjectMapper = new ObjectMapper();

	    // The whole body stream is read into the tree before the connection is released, so the
	    // release has to come after this read.
	    JsonNode ptrRoot = ptrObjectMapper.readTree(ptrResponse.getEntity().getContent());
	    
	    // release connection
	    ptrMethod.releaseConnection();
	    
	    return ptrRoot;
	    
	}
	
	/**
	 * Builds one result per element of the first "Result" node found. It returns null when
	 * cancelled at any checkpoint, an empty list when there is no "Result", and throws when a
	 * result lacks "Location", which discards results already built from the same reply.
	 */
	private List<BatchGeocodeAddressResult> processResponse(JsonNode ptrRootNode, String strID) throws Exception    {

		List<BatchGeocodeAddressResult> listResultInfo = new ArrayList<BatchGeocodeAddressResult>();
		
	    if(m_ptrController.getCancelGeocoding() )
	    	return null;

	    if( ptrRootNode != null)
	    {
	    	// iterate over result array
	    	m_ptrController.logWithTime( "Response: " + ptrRootNode.toString(), true );
	    	// findValue searches the whole tree depth-first, so "Result" is found at any nesting
	    	// level.
	    	JsonNode ptrResultArrayNode = ptrRootNode.findValue("Result");
	    	if( ptrResultArrayNode != null )
	    	{
	    		for (int i = 0; i < ptrResultArrayNode.size(); i++) {
			    	JsonNode ptrResultNode = ptrResultArrayNode.get(i);
			    	// each result starts empty, so a field it lacks is not taken from the one before
			    	String strRelevance = "";
			    	String strMatchLevel = "";
			    	String strMatchType = "";
			    	
			    	String strLocationType = "";
			    	String strLatDisplayCoord_WGS84 = "";
			    	String strLonDisplayCoord_WGS84 = "";
			    	
			    	String strLatNavigationCoord_WGS84 = "";
			    	String strLonNavigationCoord_WGS84 = "";
			    	
			    	// findValuesAsText collects every match at any depth inside this result as
			    	// text; only the first match is used.
			    	List<String> listRelevance = ptrResultNode.findValuesAsText("Relevance");
			    	List<String> listMatchLevel = ptrResultNode.findValuesAsText("MatchLevel");

					if( listRelevance != null && listRelevance.size() > 0)
					{
						strRelevance = listRelevance.get(0); 
					}
					
					if( listMatchLevel != null && listMatchLevel.size() > 0)
					{
						strMatchLevel = listMatchLevel.get(0); 
					}

					if(m_ptrController.getCancelGeocoding() )
						return null;
					
			    	List<String> listMatchType = ptrResultNode.findValuesAsText("MatchType");
			    			
					if( listMatchType != null && listMatchType.size() > 0)
					{
						strMatchType = listMatchType.get(0); 
					}
							
					if(m_ptrController.getCancelGeocoding() )
						return null;
					
			    	// A missing Location throws; startGeocoding catches the exception, logs it and
			    	// counts the attempt as failed.
			    	JsonNode ptrLocationNode = ptrResultNode.findValue("Location");
					if( ptrLocationNode == null )
					{
						throw new Exception("No 'Location' element found");
					}
					
					List<String> listLocationType = ptrLocationNode.findValuesAsText("LocationType");
					if( listLocationType != null && listLocationType.size() > 0 )
					{
						strLocationType = listLocationType.get(0);
					}
					
					if(m_ptrController.getCancelGeocoding() )
						return null;
					
					JsonNode ptrDisplayPositionNode = ptrLocationNode.findValue("DisplayPosition");
					if( ptrDisplayPositionNode != null )
					{
						List<String> listLatitude = ptrDisplayPositionNode.findValuesAsText("Latitude");
						List<String> listLongitude = ptrDisplayPositionNode.findValuesAsText("Longitude");

						// Coordinates are taken only when both latitude and longitude exist, so a
						// pair is never half-filled.
						if( listLatitude != null && listLatitude.size() > 0 && 
								listLongitude != null && listLongitude.size() > 0)
						{
							strLatDisplayCoord_WGS84 = listLatitude.get(0);
							strLonDisplayCoord_WGS84 = listLongitude.get(0);
						}
					}
					
					JsonNode ptrNavigationPositionNode = ptrLocationNode.findValue("NavigationPosition");
					if( ptrNavigationPositionNode != null )
					{

						List<String> listLatitude = ptrNavigationPositionNode.findValuesAsText("Latitude");
						List<String> listLongitude = ptrNavigationPositionNode.findValuesAsText("Longitude");

						if( listLatitude != null && listLatitude.size() > 0 && 
								listLongitude != null && listLongitude.size() > 0)
						{
							strLatNavigationCoord_WGS84 = listLatitude.get(0);
							strLonNavigationCoord_WGS84 = listLongitude.get(0);
						}
					}
					
					BatchGeocodeAddressResult ptrResultInfo = new BatchGeocodeAddressResult();
					// Every result of one reply gets the same request id, so several matches for
					// one address share that id in the model.
					ptrResultInfo.setId(strID);
					ptrResultInfo.setRelevance(strRelevance);
					ptrResultInfo.setMatchLevel( strMatchLevel);
					ptrResultInfo.setLocationType( strLocationType );					
					ptrResultInfo.setMatchType(strMatchType);
					
					ptrResultInfo.setLatDisplayCoord_WGS84(strLatDisplayCoord_WGS84);
					ptrResultInfo.setLonDisplayCoord_WGS84(strLonDisplayCoord_WGS84);

					ptrResultInfo.setLatNavigationCoord_WGS84(strLatNavigationCoord_WGS84);
					ptrResultInfo.setLonNavigationCoord_WGS84(strLonNavigationCoord_WGS84);

					listResultInfo.add(ptrResultInfo);
	    		}
	    	}
	    }
		
		return listResultInfo;
	}

	@Override
	public void setUrl(String strUrl) {
		// Replaces the base URL; getRequestBeginPart uses it from the next request on.
		m_strUrlStart = strUrl;
	}

	@Override
	public String getUrl() {
		return m_strUrlStart;
	}

	@Override
	public BatchGeocodeModeType getModeType() {
		// Identifies this mode as the one that sends one geocode request per address.
		return BatchGeocodeModeType.BATCH_GEOCODE_MODE_SINGLE_GEOCODES;
	}
}
