/*
 * Boots the Nexpose-linked root configuration in a mock servlet context. It then sends one GET
 * with no credentials through the security filter chain and checks both that startup succeeds and
 * that the request is refused with 401.
 */
package com.belbeno.controls.nexpose.config;

import javax.servlet.Filter;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import static org.junit.Assert.assertEquals;

/**
 * Tests the application joined to a Nexpose console through its root configuration, loaded as web.xml loads it.
 */
public class RootConfigurationTest {

    @Test
    public void startsWithIntegrationContextAndRefusesAnonymousRequests() throws Exception {
        // try-with-resources closes the context even when refresh or the assertion fails.
        try(AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext()) {
            context.setServletContext(new MockServletContext());
            context.setConfigLocation(RootConfiguration.class.getName());
            context.refresh();
            MockHttpServletResponse response = new MockHttpServletResponse();
            // The filter chain is fetched by the bean name Spring Security registers it under. The
            // request carries no Authorization header.
            context.getBean("springSecurityFilterChain", Filter.class).doFilter(new MockHttpServletRequest("GET", "/"), response, new MockFilterChain());
            assertEquals(401, response.getStatus());
        }
    }
}
