package geocodingservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Geocoding service replacement (not the real service): its gazetteer, read from gazetteer.txt
 * beside this class, and the matcher that both the single requests and the batch jobs use.
 */
public class Gazetteer
{
    // the gazetteer columns a request can name, in file order
    private static final String[] FIELDS = { "country", "state", "county", "city", "district", "postalcode", "street" };
    // weight of a match in each column: the city counts most, then the street
    private static final int[] WEIGHTS = { 1, 2, 4, 64, 8, 16, 32 };
    private static final String[] LEVELS = { "country", "state", "county", "city", "district", "postalCode", "street" };
    // columns from finest to coarsest, for the match level
    private static final int[] PRECISION = { 6, 5, 4, 3, 2, 1, 0 };
    private static final int COUNTRY = 0, CITY = 3, DISTRICT = 4, POSTAL_CODE = 5, STREET = 6, COUNTRY_CODE = 11;

    private List<String[]> m_listEntries = new ArrayList<String[]>();
    // the same entries normalized once, as every request compares against them
    private List<String[]> m_listNormalizedEntries = new ArrayList<String[]>();

    public Gazetteer() throws IOException
    {
        try (BufferedReader ptrReader = new BufferedReader(new InputStreamReader(Gazetteer.class.getResourceAsStream("gazetteer.txt"), StandardCharsets.UTF_8)))
        {
            String strLine;
            while ((strLine = ptrReader.readLine()) != null)
            {
                if ((strLine.trim().length() > 0) && !strLine.startsWith("#"))
                {
                    String[] straEntry = strLine.split("\\|", -1);
                    String[] straNormalized = new String[straEntry.length];
                    for (int i = 0; i < straEntry.length; i++)
                    {
                        straNormalized[i] = normalize(straEntry[i]);
                    }
                    m_listEntries.add(straEntry);
                    m_listNormalizedEntries.add(straNormalized);
                }
            }
        }
    }

    /** Lower case, words of letters and digits separated by single spaces. */
    static String normalize(String strText)
    {
        return (strText == null) ? "" : strText.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * The entry that matches the request most: searchtext against every column, or each
     * structured field (keys in lower case) against its column. A city, district, postal code or
     * street has to match; a structured field that differs from the entry rules it out. A country
     * matches by its name or its ISO 3166-1 alpha-3 code.
     * <p>
     * @return the match, or null when nothing matches
     */
    public Match find(Map<String, String> mapRequest)
    {
        String strText = normalize(mapRequest.get("searchtext"));
        boolean bFreeText = strText.length() > 0;
        String strPaddedText = " " + strText + " ";
        String[] straAsked = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++)
        {
            straAsked[i] = normalize(mapRequest.get(FIELDS[i]));
        }
        Match ptrBest = null;
        for (int iEntry = 0; iEntry < m_listEntries.size(); iEntry++)
        {
            String[] straNormalized = m_listNormalizedEntries.get(iEntry);
            boolean[] baMatched = new boolean[FIELDS.length];
            boolean bDiffers = false;
            int iScore = 0;
            for (int i = 0; i < FIELDS.length; i++)
            {
                String strValue = straNormalized[i];
                if (strValue.isEmpty() || (!bFreeText && straAsked[i].isEmpty()))
                {
                    continue;
                }
                baMatched[i] = bFreeText ? strPaddedText.contains(" " + strValue + " ")
                        : (straAsked[i].equals(strValue) || ((i == COUNTRY) && straAsked[i].equals(straNormalized[COUNTRY_CODE])));
                bDiffers |= !bFreeText && !baMatched[i];
                iScore += baMatched[i] ? WEIGHTS[i] : 0;
            }
            if (!bDiffers && (baMatched[CITY] || baMatched[DISTRICT] || baMatched[POSTAL_CODE] || baMatched[STREET])
                    && ((ptrBest == null) || (iScore > ptrBest.m_iScore)))
            {
                ptrBest = new Match(m_listEntries.get(iEntry), straNormalized, baMatched, iScore);
            }
        }
        if (ptrBest != null)
        {
            ptrBest.rate(mapRequest, strText, straAsked);
        }
        return ptrBest;
    }

    /**
     * One matched entry with the house number asked for, its match level and relevance.
     */
    public static class Match
    {
        private String[]  m_straEntry;
        private String[]  m_straNormalized;
        private boolean[] m_baMatched;
        private int       m_iScore;
        private String    m_strHouseNumber = "";
        private String    m_strMatchLevel;
        private double    m_dRelevance;

        private Match(String[] straEntry, String[] straNormalized, boolean[] baMatched, int iScore)
        {
            m_straEntry = straEntry;
            m_straNormalized = straNormalized;
            m_baMatched = baMatched;
            m_iScore = iScore;
        }

        /**
         * Relevance: the share of the search words, or of the structured fields given, that the
         * match explains. A house number counts only together with a matched street. strText and
         * straAsked are the search text and structured fields as find normalized them.
         */
        private void rate(Map<String, String> mapRequest, String strText, String[] straAsked)
        {
            int iGiven = 0;
            int iExplained = 0;
            if (strText.length() > 0)
            {
                List<String> listMatchedWords = new ArrayList<String>();
                for (int i = 0; i < FIELDS.length; i++)
                {
                    if (m_baMatched[i])
                    {
                        listMatchedWords.addAll(Arrays.asList(m_straNormalized[i].split(" ")));
                    }
                }
                for (String strWord : strText.split(" "))
                {
                    iGiven++;
                    if (listMatchedWords.contains(strWord))
                    {
                        iExplained++;
                    } else if (m_baMatched[STREET] && m_strHouseNumber.isEmpty() && Character.isDigit(strWord.charAt(0)))
                    {
                        m_strHouseNumber = strWord;
                        iExplained++;
                    }
                }
            } else
            {
                for (int i = 0; i < FIELDS.length; i++)
                {
                    iGiven += straAsked[i].isEmpty() ? 0 : 1;
                    iExplained += m_baMatched[i] ? 1 : 0;
                }
                String strHouseNumber = normalize(mapRequest.get("housenumber"));
                if (!strHouseNumber.isEmpty())
                {
                    iGiven++;
                    if (m_baMatched[STREET])
                    {
                        m_strHouseNumber = mapRequest.get("housenumber").trim();
                        iExplained++;
                    }
                }
            }
            m_dRelevance = Math.round(100.0 * iExplained / iGiven) / 100.0;
            for (int i : PRECISION)
            {
                if (m_baMatched[i])
                {
                    m_strMatchLevel = LEVELS[i];
                    break;
                }
            }
            // every level name fits in ten characters, as the plug-in's output table holds them
            if (!m_strHouseNumber.isEmpty())
            {
                m_strMatchLevel = "address";
            }
        }

        public double getRelevance()
        {
            return m_dRelevance;
        }

        /**
         * A value by its batch output column name (any case): a gazetteer column, houseNumber,
         * display/navigation latitude/longitude, matchLevel, matchType, locationType or relevance.
         */
        public String get(String strColumn)
        {
            String strName = strColumn.toLowerCase();
            int iField = Arrays.asList(FIELDS).indexOf(strName);
            if (iField != -1)
            {
                return m_straEntry[iField];
            }
            switch (strName)
            {
            case "housenumber":
                return m_strHouseNumber;
            case "displaylatitude":
                return m_straEntry[7];
            case "displaylongitude":
                return m_straEntry[8];
            case "navigationlatitude":
                return m_straEntry[9];
            case "navigationlongitude":
                return m_straEntry[10];
            case "matchlevel":
                return m_strMatchLevel;
            case "matchtype":
                return m_strHouseNumber.isEmpty() ? "interpolated" : "pointAddress";
            case "locationtype":
                return m_baMatched[STREET] ? "address" : "area";
            case "relevance":
                return String.valueOf(m_dRelevance);
            default:
                return "";
            }
        }
    }
}
