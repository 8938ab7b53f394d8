package com.belbeno.nexpose.spi;

/**
 * Thrown when the site summary service fails.
 */
public class SiteSummaryServiceException extends Exception {
}
