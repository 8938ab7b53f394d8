package com.belbeno.standalone.config;

import com.belbeno.jdbc.support.JDBCDriverDestroyHook;
import com.belbeno.jdbc.support.config.DataSourceFactory;
import com.belbeno.jdbc.support.config.simple.SimpleDataSourceFactory;
import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.domain.FilterType;
import com.belbeno.nexpose.domain.SiteSummary;
import com.belbeno.nexpose.spi.FilterServiceException;
import com.belbeno.nexpose.spi.IAssetFilterService;
import com.belbeno.nexpose.spi.ISiteSummaryService;
import com.belbeno.nexpose.spi.SiteSummaryServiceException;
import com.belbeno.nexpose.spi.strategy.IFilteredResultMergeStrategy;
import com.belbeno.threat.web.config.SecurityConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Root Spring configuration for the application
 */
@Configuration
@ComponentScan(value = {
        "com.belbeno.asset.repository",
        "com.belbeno.asset.service",
        "com.belbeno.threat.service",
        "com.belbeno.threat.repository"
        },
        includeFilters = @ComponentScan.Filter(Configuration.class),
        useDefaultFilters = false
)
@Import(SecurityConfiguration.class)
public class RootConfiguration {

    /**
     * Loads the serialized asset tags, if the file exists.
     */
    public RootConfiguration() {
        // Reads the map of category to tag name to asset UUIDs. Each class descriptor in the
        // stream is checked against ASSET_TAG_CLASSES, and any other name fails with
        // InvalidClassException. The IOException handler below logs that failure and leaves
        // m_assetTags null.
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream("/tmp/asset_tags.ser")) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if(!ASSET_TAG_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in asset tag file");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Streams holding dynamic proxy classes are always rejected, whatever
                    // interfaces they name.
                    throw new InvalidClassException("Unexpected proxy class in asset tag file");
                }
            }) {
            // The cast is unchecked, so the nested key and value types are only checked when later
            // code uses them.
            m_assetTags = (Map<String, Map<String, Set<UUID>>>) in.readObject();
        } catch(FileNotFoundException e) {
            // A missing file is an expected case. m_assetTags stays null, and the filter service
            // then reports no filters and no matches.
            ms_logger.info("no asset tag file");
        } catch(IOException | ClassNotFoundException e) {
            ms_logger.info("Problem reading asset tag file", e);
        }
    }

    /**
     * Deregister the JDBC driver when the context is destroyed
     * @return the database driver destroy hook
     */
    @Bean(destroyMethod = "unregisterMainDriver")
    public JDBCDriverDestroyHook jdbcDriverDestroyHook() {
        // The driver class comes from the jdbc.driverClass setting. Spring calls
        // unregisterMainDriver on this hook when the context closes.
        return new JDBCDriverDestroyHook(m_environment.getProperty("jdbc.driverClass"));
    }

    /**
     * @return the data source factory
     */
    @Bean
    public DataSourceFactory dataSourceFactory() {
        return new SimpleDataSourceFactory();
    }

    /**
     * @return Authentication manager backed by the single authentication provider
     */
    @Bean
    public AuthenticationManager authenticationManager() {
        // Inside a @Configuration class, the call to authenticationProvider() returns the
        // container's singleton bean rather than a fresh provider.
        return new ProviderManager(Arrays.asList(authenticationProvider()));
    }

    /**
     * @return Authentication provider backed by the in-memory user details service
     */
    @Bean
    public AuthenticationProvider authenticationProvider() {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        // Passwords are checked against the in-memory users from userDetailsService(), again
        // resolved as the shared bean.
        provider.setUserDetailsService(userDetailsService());
        return provider;
    }

    /**
     * @return Simple in-memory user details service with the users admin, ciadmin and ciuser, each with the "user" authority
     */
    @Bean
    public UserDetailsService userDetailsService() {
        // Each password is read from the setting <user name>.password and defaults to the user
        // name. All three users get only the "user" authority.
        final UserDetails adminUser = new User("admin",m_environment.getProperty("admin.password", "admin"), Arrays.asList(new SimpleGrantedAuthority("user")));
        final UserDetails ciadminUser = new User("ciadmin",m_environment.getProperty("ciadmin.password", "ciadmin"), Arrays.asList(new SimpleGrantedAuthority("user")));
        final UserDetails ciuserUser = new User("ciuser",m_environment.getProperty("ciuser.password", "ciuser"), Arrays.asList(new SimpleGrantedAuthority("user")));
        return new InMemoryUserDetailsManager(Arrays.asList(adminUser, ciadminUser, ciuserUser));
    }

    @Bean
    public IAssetFilterService assetFilterService() {
        // Answers filter queries from m_assetTags as loaded by the constructor, with no external
        // service involved.
        return new IAssetFilterService() {
            @Override
            public Collection<Filter> getFilters() throws FilterServiceException {
                Collection<Filter> filters = new ArrayList<>();
                // The index runs across all categories. For example, two names under the first
                // category get indices 0 and 1, and the next category starts at 2.
                int index = 0;
                if(m_assetTags != null) {
                    for (Map.Entry<String, Map<String, Set<UUID>>> entry : m_assetTags.entrySet()) {
                        String category = entry.getKey();
                        for (String name : entry.getValue().keySet()) {
                            // FilterType.valueOf throws IllegalArgumentException if a category key
                            // in the file doesn't match a FilterType constant.
                            filters.add(new Filter(FilterType.valueOf(category), name, index));
                            index++;
                        }
                    }
                }
                return filters;
            }

            @Override
            public Collection<UUID> getFilteredUUIDResults(Collection<Filter> filters, IFilteredResultMergeStrategy<UUID> mergeStrategy) {
                // Each requested filter maps to its matching UUID set, which is null when no tags
                // match. The merge strategy decides how the sets combine into one result.
                Map<Filter, Set<UUID>> results = new HashMap<>();
                for(Filter filter : filters) {
                    Set<UUID> uuids = findByFilter(filter);
                    results.put(filter, uuids);
                }
                return mergeStrategy.merge(results);
            }

            // Looks up by the filter type's enum name and then the tag name, mirroring the two map
            // levels that getFilters walks.
            private Set<UUID> findByFilter(Filter filter) {
                Set<UUID> uuidResults = null;
                if(m_assetTags != null) {
                    Map<String, Set<UUID>> nameMap = m_assetTags.get(filter.getType().name());
                    if(nameMap != null) {
                        uuidResults = nameMap.get(filter.getName());
                    }
                }
                return uuidResults;
            }
        };
    }

    @Bean
    public ISiteSummaryService siteSummaryService() {
        return new ISiteSummaryService() {
            @Override
            public Page<SiteSummary> findAll(Pageable pageable) throws SiteSummaryServiceException {
                // Sorting works on a copy, so the shared cached list keeps its generated order
                // between calls.
                List<SiteSummary> contentCopy = new ArrayList<>(m_cachedContent);
                if(pageable == null) {
                    // Without paging input, the whole list is returned as one page sorted by name
                    // in the default ascending direction.
                    pageable = new PageRequest(0, Integer.MAX_VALUE, new Sort(SITE_NAME_SORT_PROPERTY));
                }
                sortContent(contentCopy, pageable.getSort());
                int offset = pageable.getOffset();
                int size = pageable.getPageSize();
                int total = contentCopy.size();

                List<SiteSummary> content = new ArrayList<>();
                // Worked example: offset 20, size 10 and total 25 give endIdx 29, which is clamped
                // to 24, so the page holds 5 items. An offset at or past the total yields an empty
                // page that still reports the full total.
                if(offset >= 0 && size >= 0) {
                    if(offset < total) {
                        int endIdx = offset + size - 1;
                        if(endIdx >= contentCopy.size()) {
                            endIdx = contentCopy.size() - 1;
                        }
                        for(int i = offset; i <= endIdx; i++) {
                            content.add(contentCopy.get(i));
                        }
                    }
                }

                return new PageImpl<>(content, pageable, total);
            }

            @Override
            public int getSiteSummaryCount() {
                // Counts the whole cached list, independent of any paging.
                return m_cachedContent.size();
            }
        };
    }

    // Only the "name" sort property is honoured. Other properties leave the list in its generated
    // order.
    private void sortContent(List<SiteSummary> content, Sort sort) {
        if(sort == null) {
            return;
        }
        Sort.Order order = sort.getOrderFor(SITE_NAME_SORT_PROPERTY);
        if(order != null) {
            Comparator<SiteSummary> nameComparator = new Comparator<SiteSummary>() {
                @Override
                public int compare(SiteSummary o1, SiteSummary o2) {
                    // Names compare as strings, so "site10" sorts before "site2".
                    int val = o1.getName().compareTo(o2.getName());
                    // Descending order negates the comparison result.
                    return order.isAscending() ? val : val * -1;
                }
            };
            Collections.sort(content, nameComparator);
        }
    }

    /**
     * Generates a random number (0-99) of fake site summaries.
     */
    private List<SiteSummary> generateTotalContent() {
        // Seeded from the clock, so each run gets a different count.
        Random random = new Random(System.currentTimeMillis());
        List<SiteSummary> content = new ArrayList<>();
        // nextFloat is below 1, so the cast truncates to a size from 0 to 99. Entries are named
        // "site0" upward, with the loop index as their second constructor argument.
        int size = (int) (random.nextFloat() * 100f);
        for(int i = 0; i < size; i++) {
            content.add(new SiteSummary("site" + i, i));
        }
        return content;
    }

    private Logger ms_logger = LoggerFactory.getLogger(RootConfiguration.class);

    // The only sort key that findAll and sortContent recognise.
    private static final String SITE_NAME_SORT_PROPERTY = "name";

    // Names of the only classes the asset tag stream may contain, which are the map, set, String
    // and UUID types that the expected nested map is built from.
    private static final Set<String> ASSET_TAG_CLASSES = new HashSet<>(Arrays.asList(
            HashMap.class.getName(),
            java.util.LinkedHashMap.class.getName(),
            java.util.TreeMap.class.getName(),
            HashSet.class.getName(),
            java.util.LinkedHashSet.class.getName(),
            java.util.TreeSet.class.getName(),
            String.class.getName(),
            UUID.class.getName()));

    // Generated once per configuration instance, so every findAll call and every count sees the
    // same list.
    private List<SiteSummary> m_cachedContent = generateTotalContent();

    // Stays null when the tag file is missing or can't be read, and each reader checks for that.
    private Map<String, Map<String, Set<UUID>>> m_assetTags;

    @Autowired
    private Environment m_environment;
}
