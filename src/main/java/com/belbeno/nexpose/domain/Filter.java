/*
 * Immutable asset filter made of a tag category, a tag name and an index. Equality is object
 * identity, since equals and hashCode keep their Object defaults, so two filters with equal fields
 * are still distinct map keys.
 */
package com.belbeno.nexpose.domain;

/**
 * An asset filter: a tag of the given category and name.
 */
public class Filter {

    /**
     * @param type the tag category
     * @param name the tag name
     * @param id the filter's index in its result
     */
    public Filter(FilterType type, String name, int id) {
        m_type = type;
        m_name = name;
        m_id = id;
    }

    /**
     * @return the tag category
     */
    public FilterType getType() {
        return m_type;
    }

    /**
     * @return the tag name
     */
    public String getName() {
        return m_name;
    }

    private final FilterType m_type;

    private final String m_name;

    private final int m_id;
}
