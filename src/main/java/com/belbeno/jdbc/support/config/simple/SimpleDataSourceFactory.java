package com.belbeno.jdbc.support.config.simple;

import com.belbeno.jdbc.support.config.DataSourceFactory;

/**
 * Simple data source factory.
 */
public class SimpleDataSourceFactory implements DataSourceFactory {
}
