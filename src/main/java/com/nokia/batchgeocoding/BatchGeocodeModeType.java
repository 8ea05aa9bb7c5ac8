/*
 * Identifies which kind of mode a BatchGeocodeMode reports through getModeType.
 */
package com.nokia.batchgeocoding;

public enum BatchGeocodeModeType
{
    BATCH_GEOCODE_MODE_SINGLE_GEOCODES,
    BATCH_GEOCODE_MODE_BATCH_GEOCODE,
}
