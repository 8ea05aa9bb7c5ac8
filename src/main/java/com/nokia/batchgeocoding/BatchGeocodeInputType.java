package com.nokia.batchgeocoding;

/**
 * Type of input source for batch processing.
 */
public enum BatchGeocodeInputType
{
    /**
     * Decides whether setSourceInfo treats its string as a file path or a table name.
     */
    BATCH_INPUT_FILE,
    BATCH_INPUT_TABLE
}
