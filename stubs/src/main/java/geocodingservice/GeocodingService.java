/*
 * Serves two contexts on the loopback address. handleSingle answers a geocode.json query with JSON
 * built from the best gazetteer match. handleBatch stores each uploaded job under a random hex id
 * in a concurrent map, then serves that job's status or result ZIP by its id. Both refuse a
 * request that has no token before doing anything else.
 */
package geocodingservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Geocoding service replacement (not the real service): a small HTTP server on localhost that
 * answers the requests the plug-in's two modes send, computed from the request and the gazetteer.
 * Single requests: GET /search/6.2/geocode.json. Batch jobs under /search-batch/6.2/: POST
 * jobs.json?action=run, GET jobs/{id}?action=status|cancel, GET jobs/{id}/all/ (a ZIP). Jobs are
 * geocoded when they are uploaded and kept in memory; mailto is accepted and no mail is sent.
 * <p>
 * Start: GeocodingService [port], default port 8080.
 */
public class GeocodingService
{
    private Gazetteer m_ptrGazetteer;
    private HttpServer m_ptrServer;
    private Map<String, Job> m_mapJobs = new ConcurrentHashMap<String, Job>();

    /** One batch job: its status, counts and result file text. */
    private static class Job
    {
        String m_strStatus;
        int    m_iTotalCount;
        int    m_iErrorCount;
        String m_strResult;
    }

    public GeocodingService(int iPort) throws IOException
    {
        m_ptrGazetteer = new Gazetteer();
        m_ptrServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        m_ptrServer.createContext("/search/6.2/", this::handleSingle);
        m_ptrServer.createContext("/search-batch/6.2/", this::handleBatch);
        m_ptrServer.start();
    }

    public int getPort()
    {
        return m_ptrServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException
    {
        GeocodingService ptrService = new GeocodingService((args.length > 0) ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Geocoding service replacement on http://localhost:" + ptrService.getPort() + "/search/6.2/ and /search-batch/6.2/");
    }

    private static Map<String, String> parseQuery(HttpExchange ptrExchange)
    {
        Map<String, String> mapParams = new HashMap<String, String>();
        String strQuery = ptrExchange.getRequestURI().getRawQuery();
        if (strQuery != null)
        {
            for (String strPair : strQuery.split("&"))
            {
                int iEquals = strPair.indexOf('=');
                if (iEquals > 0)
                {
                    mapParams.put(strPair.substring(0, iEquals).toLowerCase(), URLDecoder.decode(strPair.substring(iEquals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return mapParams;
    }

    private static void send(HttpExchange ptrExchange, int iStatus, String strContentType, byte[] aBody) throws IOException
    {
        ptrExchange.getResponseHeaders().set("Content-Type", strContentType);
        ptrExchange.sendResponseHeaders(iStatus, aBody.length);
        try (OutputStream ptrOut = ptrExchange.getResponseBody())
        {
            ptrOut.write(aBody);
        }
    }

    private static void sendText(HttpExchange ptrExchange, int iStatus, String strText) throws IOException
    {
        send(ptrExchange, iStatus, "text/plain; charset=UTF-8", strText.getBytes(StandardCharsets.UTF_8));
    }

    /** A request without token is refused with 401; the caller then stops. */
    private static boolean refuseWithoutToken(HttpExchange ptrExchange, Map<String, String> mapParams) throws IOException
    {
        if ((mapParams.get("token") == null) || mapParams.get("token").isEmpty())
        {
            sendText(ptrExchange, 401, "Unauthorized: token missing");
            return true;
        }
        return false;
    }

    private void handleSingle(HttpExchange ptrExchange) throws IOException
    {
        Map<String, String> mapParams = parseQuery(ptrExchange);
        if (!ptrExchange.getRequestURI().getPath().endsWith("/geocode.json"))
        {
            sendText(ptrExchange, 404, "Not found");
            return;
        }
        if (refuseWithoutToken(ptrExchange, mapParams))
        {
            return;
        }
        ObjectMapper ptrMapper = new ObjectMapper();
        ObjectNode ptrResponse = ptrMapper.createObjectNode();
        ObjectNode ptrBody = ptrResponse.putObject("Response");
        ptrBody.putObject("MetaInfo").put("RequestId", mapParams.get("requestid"));
        Gazetteer.Match ptrMatch = m_ptrGazetteer.find(mapParams);
        if (ptrMatch != null)
        {
            ObjectNode ptrResult = ptrBody.putArray("View").addObject().putArray("Result").addObject();
            ptrResult.put("Relevance", ptrMatch.getRelevance());
            ptrResult.put("MatchLevel", ptrMatch.get("matchLevel"));
            ptrResult.put("MatchType", ptrMatch.get("matchType"));
            ObjectNode ptrLocation = ptrResult.putObject("Location");
            ptrLocation.put("LocationType", ptrMatch.get("locationType"));
            putPosition(ptrLocation.putObject("DisplayPosition"), ptrMatch.get("displayLatitude"), ptrMatch.get("displayLongitude"));
            putPosition(ptrLocation.putArray("NavigationPosition").addObject(), ptrMatch.get("navigationLatitude"), ptrMatch.get("navigationLongitude"));
        } else
        {
            ptrBody.putArray("View");
        }
        send(ptrExchange, 200, "application/json; charset=UTF-8", ptrMapper.writeValueAsBytes(ptrResponse));
    }

    private static void putPosition(ObjectNode ptrPosition, String strLatitude, String strLongitude)
    {
        ptrPosition.put("Latitude", Double.parseDouble(strLatitude));
        ptrPosition.put("Longitude", Double.parseDouble(strLongitude));
    }

    private void handleBatch(HttpExchange ptrExchange) throws IOException
    {
        Map<String, String> mapParams = parseQuery(ptrExchange);
        if (refuseWithoutToken(ptrExchange, mapParams))
        {
            return;
        }
        String strPath = ptrExchange.getRequestURI().getPath().substring("/search-batch/6.2/".length());
        if (strPath.equals("jobs.json") && "POST".equals(ptrExchange.getRequestMethod()) && "run".equals(mapParams.get("action")))
        {
            Job ptrJob = runJob(IOUtils.toString(ptrExchange.getRequestBody(), StandardCharsets.UTF_8), mapParams);
            String strId = UUID.randomUUID().toString().replace("-", "");
            m_mapJobs.put(strId, ptrJob);
            ObjectMapper ptrMapper = new ObjectMapper();
            ObjectNode ptrResponse = ptrMapper.createObjectNode();
            ObjectNode ptrBody = ptrResponse.putObject("Response");
            ptrBody.putObject("MetaInfo").put("RequestId", strId);
            ptrBody.put("Status", "accepted");
            ptrBody.put("TotalCount", ptrJob.m_iTotalCount);
            send(ptrExchange, 200, "application/json; charset=UTF-8", ptrMapper.writeValueAsBytes(ptrResponse));
            return;
        }
        String[] straParts = strPath.split("/");
        Job ptrJob = ((straParts.length >= 2) && straParts[0].equals("jobs")) ? m_mapJobs.get(straParts[1]) : null;
        if (ptrJob == null)
        {
            sendText(ptrExchange, 404, "Unknown job");
            return;
        }
        if ((straParts.length == 3) && straParts[2].equals("all"))
        {
            ByteArrayOutputStream ptrZipBytes = new ByteArrayOutputStream();
            try (ZipOutputStream ptrZip = new ZipOutputStream(ptrZipBytes))
            {
                ptrZip.putNextEntry(new ZipEntry(straParts[1] + "_out.txt"));
                ptrZip.write(ptrJob.m_strResult.getBytes(StandardCharsets.UTF_8));
                ptrZip.closeEntry();
            }
            send(ptrExchange, 200, "application/octet-stream", ptrZipBytes.toByteArray());
            return;
        }
        if ("cancel".equals(mapParams.get("action")))
        {
            ptrJob.m_strStatus = "cancelled";
        }
        // ProcessedCount always equals TotalCount, and the status is final from the first query.
        // The real service instead works through a job after accepting it and reports it as
        // accepted, then running, before it finishes.
        sendText(ptrExchange, 200, "<Response><MetaInfo><RequestId>" + straParts[1] + "</RequestId></MetaInfo><Status>" + ptrJob.m_strStatus
                + "</Status><TotalCount>" + ptrJob.m_iTotalCount + "</TotalCount><ProcessedCount>" + ptrJob.m_iTotalCount
                + "</ProcessedCount><ErrorCount>" + ptrJob.m_iErrorCount + "</ErrorCount></Response>");
    }

    /**
     * Geocodes every row of the uploaded file. Its first line names the columns (recId, searchText
     * or structured fields, any case), split by indelim; the result has a header line of recId and
     * the outcols, then one line per row, joined by outdelim. A row not found keeps its recId only.
     */
    private Job runJob(String strInput, Map<String, String> mapParams)
    {
        String strInDelim = mapParams.getOrDefault("indelim", "|");
        String strOutDelim = mapParams.getOrDefault("outdelim", "|");
        String[] straOutCols = mapParams.getOrDefault("outcols", "displayLatitude,displayLongitude").split(",");
        Job ptrJob = new Job();
        StringBuilder ptrResult = new StringBuilder("recId");
        for (String strCol : straOutCols)
        {
            ptrResult.append(strOutDelim).append(strCol);
        }
        ptrResult.append('\n');
        String[] straLines = strInput.split("\r?\n");
        String[] straHeader = straLines[0].split(Pattern.quote(strInDelim), -1);
        for (int iLine = 1; iLine < straLines.length; iLine++)
        {
            if (straLines[iLine].trim().isEmpty())
            {
                continue;
            }
            String[] straValues = straLines[iLine].split(Pattern.quote(strInDelim), -1);
            Map<String, String> mapRow = new HashMap<String, String>();
            for (int i = 0; (i < straHeader.length) && (i < straValues.length); i++)
            {
                mapRow.put(straHeader[i].trim().toLowerCase(), straValues[i].trim());
            }
            Gazetteer.Match ptrMatch = m_ptrGazetteer.find(mapRow);
            ptrJob.m_iTotalCount++;
            ptrJob.m_iErrorCount += (ptrMatch == null) ? 1 : 0;
            ptrResult.append(mapRow.getOrDefault("recid", ""));
            for (String strCol : straOutCols)
            {
                ptrResult.append(strOutDelim).append((ptrMatch == null) ? "" : ptrMatch.get(strCol));
            }
            ptrResult.append('\n');
        }
        ptrJob.m_strResult = ptrResult.toString();
        // a job in which no row could be geocoded has failed
        ptrJob.m_strStatus = ((ptrJob.m_iTotalCount > 0) && (ptrJob.m_iErrorCount == ptrJob.m_iTotalCount)) ? "failed" : "completed";
        return ptrJob;
    }
}
