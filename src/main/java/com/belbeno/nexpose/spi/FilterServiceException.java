package com.belbeno.nexpose.spi;

/**
 * Thrown when the asset filter service fails.
 */
public class FilterServiceException extends Exception {
}
