package com.navteq.RDF_Viewer.util;

/**
 * Plain stand-in of the host viewer: address helpers.
 */
public class AddressUtil
{
    /**
     * Splits "street housenumber" text. A house number is a token that starts with a digit, at the
     * end ("Hauptstrasse 5a") or at the start ("5a Hauptstrasse") of the text.
     * <p>
     * @return null for null or blank text, {street, number} when a house number was found, {street}
     *         when there is none
     */
    public static String[] splitStreetAndHouseNumber(String strText)
    {
        if ((strText == null) || (strText.trim().length() == 0))
        {
            return null;
        }
        String strTrimmed = strText.trim();
        int iLastSpace = strTrimmed.lastIndexOf(' ');
        int iFirstSpace = strTrimmed.indexOf(' ');
        if ((iLastSpace != -1) && Character.isDigit(strTrimmed.charAt(iLastSpace + 1)))
        {
            return new String[] { strTrimmed.substring(0, iLastSpace).trim(), strTrimmed.substring(iLastSpace + 1) };
        }
        if ((iFirstSpace != -1) && Character.isDigit(strTrimmed.charAt(0)))
        {
            return new String[] { strTrimmed.substring(iFirstSpace + 1).trim(), strTrimmed.substring(0, iFirstSpace) };
        }
        return new String[] { strTrimmed };
    }
}
