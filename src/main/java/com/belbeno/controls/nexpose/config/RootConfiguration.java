package com.belbeno.controls.nexpose.config;

import com.belbeno.threat.web.config.SecurityConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.stereotype.Component;

/**
 * Root configuration for the application.
 */
@Configuration
@ComponentScan(value = {"com.belbeno.threat.service.config", "com.belbeno.threat.repository"}, includeFilters = @ComponentScan.Filter(
        {Configuration.class, Component.class}), useDefaultFilters = false)
@Import(SecurityConfiguration.class)
@ImportResource("classpath:com/belbeno/controls/nexpose/config/integration-context.xml")
public class RootConfiguration {
}
