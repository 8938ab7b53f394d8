package com.belbeno.nexpose.spi;

import com.belbeno.nexpose.domain.SiteSummary;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Serves site summaries.
 */
public interface ISiteSummaryService {

    /**
     * @param pageable the page to return, or null for all sites sorted by name
     * @return the requested page of site summaries
     * @throws SiteSummaryServiceException if the sites can't be read
     */
    Page<SiteSummary> findAll(Pageable pageable) throws SiteSummaryServiceException;

    /**
     * @return the number of sites
     */
    int getSiteSummaryCount();
}
