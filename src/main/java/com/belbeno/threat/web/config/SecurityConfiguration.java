/*
 * Installs one Spring Security rule for all requests, whatever their path or method. A request
 * passes only for an authenticated principal holding the exact authority string "user", with no
 * role prefix added. Credentials come from HTTP Basic headers.
 */
package com.belbeno.threat.web.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Web security: every request needs the "user" authority, signed in with HTTP Basic.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.authorizeRequests().anyRequest().hasAuthority("user").and().httpBasic();
    }
}
