/*
 * Copies every per-filter result set into one new HashSet, so an element found under several
 * filters appears once. Null sets, or an empty map, contribute nothing, and no order is kept.
 */
package com.belbeno.nexpose.spi.strategy;

import com.belbeno.nexpose.domain.Filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Merges filter results into their union. A null result adds nothing.
 * @param <T> the result type
 */
public class UnionFilteredResultMergeStrategy<T> implements IFilteredResultMergeStrategy<T> {

    @Override
    public Collection<T> merge(Map<Filter, Set<T>> results) {
        Set<T> union = new HashSet<>();
        for(Set<T> result : results.values()) {
            if(result != null) {
                union.addAll(result);
            }
        }
        return union;
    }
}
