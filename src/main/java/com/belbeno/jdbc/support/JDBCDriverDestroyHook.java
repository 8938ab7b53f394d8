/*
 * Removes from DriverManager every registered driver whose runtime class name equals the name
 * given at construction. Each removal is logged. A failed removal is logged as a warning, and the
 * loop goes on to the remaining drivers.
 */
package com.belbeno.jdbc.support;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deregisters the application's JDBC driver, so that a stopped or redeployed web application
 * doesn't keep it.
 */
public class JDBCDriverDestroyHook {

    /**
     * @param driverClassName the class name of the driver to deregister
     */
    public JDBCDriverDestroyHook(String driverClassName) {
        m_driverClassName = driverClassName;
    }

    /**
     * Deregisters each registered driver of the configured class.
     */
    public void unregisterMainDriver() {
        for(Driver driver : Collections.list(DriverManager.getDrivers())) {
            // The match is on the exact class name, so a driver subclass with another name stays
            // registered, and a null configured name matches nothing.
            if(driver.getClass().getName().equals(m_driverClassName)) {
                try {
                    DriverManager.deregisterDriver(driver);
                    ms_logger.info("deregistered JDBC driver {}", driver);
                } catch(SQLException e) {
                    ms_logger.warn("Problem deregistering JDBC driver " + driver, e);
                }
            }
        }
    }

    private static final Logger ms_logger = LoggerFactory.getLogger(JDBCDriverDestroyHook.class);

    private final String m_driverClassName;
}
