/*
 * Starts the standalone root configuration in a mock servlet context and checks the beans it
 * exposes: paged site summaries, asset filters read from a serialized tag file, HTTP Basic sign-in
 * with a configurable admin password, and driver deregistration on close. Each test builds its
 * context through start, which stores it in m_context. tearDown closes it, deletes the shared tag
 * file and clears the system properties tests set, because all of these outlive a test and a later
 * context would read them.
 */
package com.belbeno.standalone.config;

import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.domain.FilterType;
import com.belbeno.nexpose.domain.SiteSummary;
import com.belbeno.nexpose.spi.IAssetFilterService;
import com.belbeno.nexpose.spi.ISiteSummaryService;
import com.belbeno.nexpose.spi.strategy.UnionFilteredResultMergeStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the standalone application through its root configuration, loaded as web.xml loads it.
 */
public class RootConfigurationTest {

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so m_context is null unless start ran in this test.
        if(m_context != null) {
            m_context.close();
        }
        // delete just returns false when no tag file exists, so tests that wrote none are
        // unaffected.
        TAG_FILE.delete();
        System.clearProperty("jdbc.driverClass");
        System.clearProperty("admin.password");
    }

    @Test
    public void siteSummariesArePagedAndSortedByName() throws Exception {
        ISiteSummaryService service = start().getBean(ISiteSummaryService.class);
        int count = service.getSiteSummaryCount();
        // Per the service contract, a null pageable asks for every site sorted by name, so size,
        // total and order are all checked against the count.
        Page<SiteSummary> all = service.findAll(null);
        List<String> names = names(all.getContent());
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(count, all.getTotalElements());
        assertEquals(count, names.size());
        assertEquals(sorted, names);

        Collections.reverse(sorted);
        // Page 1 of size 10 is the second page, holding indexes 10 to 19 of the descending names.
        // Math.min clips both ends to the count: with 14 sites it expects indexes 10 to 13, with 7
        // sites an empty list.
        Page<SiteSummary> page = service.findAll(new PageRequest(1, 10, Sort.Direction.DESC, "name"));
        assertEquals(sorted.subList(Math.min(10, count), Math.min(20, count)), names(page.getContent()));

        // Page 10 of size 10 starts at index 100, so this assumes at most 100 sites. The total
        // must still report every site.
        Page<SiteSummary> pastEnd = service.findAll(new PageRequest(10, 10));
        assertTrue(pastEnd.getContent().isEmpty());
        assertEquals(count, pastEnd.getTotalElements());
    }

    @Test
    public void assetFiltersComeFromTheTagFile() throws Exception {
        UUID office1 = UUID.randomUUID();
        UUID office2 = UUID.randomUUID();
        UUID alice = UUID.randomUUID();
        Map<String, Map<String, Set<UUID>>> tags = new HashMap<>();
        tags.put("LOCATION", new HashMap<>(Collections.singletonMap("office", new HashSet<>(Arrays.asList(office1, office2)))));
        tags.put("OWNER", new HashMap<>(Collections.singletonMap("alice", new HashSet<>(Arrays.asList(office1, alice)))));
        writeTags(tags);
        IAssetFilterService service = start().getBean(IAssetFilterService.class);

        Map<String, FilterType> types = new HashMap<>();
        // Results are keyed by tag name, which works because the two names here differ.
        for(Filter filter : service.getFilters()) {
            types.put(filter.getName(), filter.getType());
        }
        Map<String, FilterType> expected = new HashMap<>();
        expected.put("office", FilterType.LOCATION);
        expected.put("alice", FilterType.OWNER);
        assertEquals(expected, types);

        // These Filter objects are new, not the ones getFilters returned, so the lookup must work
        // on fresh objects. Bob has no tag and adds nothing. office1, under both office and alice,
        // appears once, giving three UUIDs rather than four.
        assertEquals(new HashSet<>(Arrays.asList(office1, office2, alice)), new HashSet<>(service.getFilteredUUIDResults(Arrays.asList(
                new Filter(FilterType.LOCATION, "office", 0),
                new Filter(FilterType.OWNER, "alice", 1),
                new Filter(FilterType.OWNER, "bob", 2)),
                new UnionFilteredResultMergeStrategy<UUID>())));
    }

    @Test
    public void unreadableTagFilesGiveNoFilters() throws Exception {
        // A missing tag file must give an empty filter list, not an exception.
        TAG_FILE.delete();
        assertTrue(start().getBean(IAssetFilterService.class).getFilters().isEmpty());
        // Closed by hand because the next start replaces m_context and tearDown closes only the
        // last one.
        m_context.close();

        Map<String, Map<String, Set<UUID>>> tags = new HashMap<>();
        // This file has a valid category and name and differs from a working file only in the
        // inner map being a case-insensitive TreeMap. It is still expected to give no filters.
        tags.put("OWNER", new TreeMap<String, Set<UUID>>(String.CASE_INSENSITIVE_ORDER));
        tags.get("OWNER").put("alice", new HashSet<>(Collections.singleton(UUID.randomUUID())));
        writeTags(tags);
        assertTrue(start().getBean(IAssetFilterService.class).getFilters().isEmpty());
    }

    /**
     * The unknown category must surface as IllegalArgumentException itself, not as
     * FilterServiceException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownCategoryFailsTheFilterList() throws Exception {
        Map<String, Map<String, Set<UUID>>> tags = new HashMap<>();
        tags.put("BOGUS", new HashMap<>(Collections.singletonMap("x", new HashSet<UUID>())));
        writeTags(tags);
        start().getBean(IAssetFilterService.class).getFilters();
    }

    @Test
    public void signInNeedsAKnownUser() throws Exception {
        javax.servlet.Filter filterChain = start().getBean("springSecurityFilterChain", javax.servlet.Filter.class);
        // The returned chain holds a request only if the security filters passed it on, so null
        // means the request was stopped.
        assertNull(signIn(filterChain, null, 401).getRequest());
        assertNull(signIn(filterChain, "admin:wrong", 401).getRequest());
        assertNotNull(signIn(filterChain, "admin:admin", 200).getRequest());

        AuthenticationManager manager = m_context.getBean(AuthenticationManager.class);
        // Each user signs in with its own name as password and must hold the "user" authority the
        // security rule requires.
        for(String user : Arrays.asList("admin", "ciadmin", "ciuser")) {
            assertTrue(manager.authenticate(new UsernamePasswordAuthenticationToken(user, user)).getAuthorities()
                    .contains(new SimpleGrantedAuthority("user")));
        }
        m_context.close();

        // The password is read when a context starts, so only the new context uses it, and the old
        // password then fails.
        System.setProperty("admin.password", "changed");
        filterChain = start().getBean("springSecurityFilterChain", javax.servlet.Filter.class);
        signIn(filterChain, "admin:admin", 401);
        signIn(filterChain, "admin:changed", 200);
    }

    @Test
    public void closingTheContextDeregistersTheDriver() throws Exception {
        System.setProperty("jdbc.driverClass", "org.h2.Driver");
        // Registered by hand so there is a driver to remove. The instanceof check afterwards
        // covers every H2 driver instance, not only this one.
        DriverManager.registerDriver(new org.h2.Driver());
        start().close();
        for(Driver driver : Collections.list(DriverManager.getDrivers())) {
            assertFalse(driver instanceof org.h2.Driver);
        }
    }

    /**
     * Loads the configuration class by name, as web.xml would. m_context is set before refresh, so
     * tearDown also closes a context that fails to start.
     */
    private AnnotationConfigWebApplicationContext start() {
        m_context = new AnnotationConfigWebApplicationContext();
        m_context.setServletContext(new MockServletContext());
        m_context.setConfigLocation(RootConfiguration.class.getName());
        m_context.refresh();
        return m_context;
    }

    /**
     * Sends GET / through the security filters, adding credentials as a Basic "user:password"
     * header when given. It asserts the status and returns the downstream chain so callers can
     * tell whether the request got through.
     */
    private static MockFilterChain signIn(javax.servlet.Filter filterChain, String credentials, int status) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        if(credentials != null) {
            request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filterChain.doFilter(request, response, chain);
        assertEquals(status, response.getStatus());
        return chain;
    }

    private static List<String> names(List<SiteSummary> sites) {
        List<String> names = new ArrayList<>();
        for(SiteSummary site : sites) {
            names.add(site.getName());
        }
        return names;
    }

    /**
     * Writes the whole object with Java serialization to the fixed path the tests expect the
     * service to read.
     */
    private static void writeTags(Object tags) throws Exception {
        try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(TAG_FILE))) {
            out.writeObject(tags);
        }
    }

    /**
     * One path shared by all tests, so tests in one JVM must not run concurrently.
     */
    private static final File TAG_FILE = new File("/tmp/asset_tags.ser");

    private AnnotationConfigWebApplicationContext m_context;
}
