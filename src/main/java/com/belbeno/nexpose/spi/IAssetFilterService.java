package com.belbeno.nexpose.spi;

import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.spi.strategy.IFilteredResultMergeStrategy;

import java.util.Collection;
import java.util.UUID;

/**
 * Looks up assets by their tags.
 */
public interface IAssetFilterService {

    /**
     * @return one filter per asset tag
     * @throws FilterServiceException if the filters can't be read
     */
    Collection<Filter> getFilters() throws FilterServiceException;

    /**
     * @param filters the filters to apply
     * @param mergeStrategy merges the assets found under each filter
     * @return the merged asset UUIDs
     */
    Collection<UUID> getFilteredUUIDResults(Collection<Filter> filters, IFilteredResultMergeStrategy<UUID> mergeStrategy);
}
