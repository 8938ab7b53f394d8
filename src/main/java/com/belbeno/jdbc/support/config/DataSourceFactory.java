package com.belbeno.jdbc.support.config;

/**
 * Factory of the application's data sources.
 */
public interface DataSourceFactory {
}
