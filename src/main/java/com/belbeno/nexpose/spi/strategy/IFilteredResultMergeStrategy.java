package com.belbeno.nexpose.spi.strategy;

import com.belbeno.nexpose.domain.Filter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Merges the results found under several filters into one.
 * @param <T> the result type
 */
public interface IFilteredResultMergeStrategy<T> {

    /**
     * @param results the results of each filter; a value may be null
     * @return the merged results
     */
    Collection<T> merge(Map<Filter, Set<T>> results);
}
