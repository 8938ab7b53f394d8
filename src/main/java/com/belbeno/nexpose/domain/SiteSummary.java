/*
 * Immutable site name and identifier. Only the name has a getter, and two summaries are equal only
 * if they are the same object.
 */
package com.belbeno.nexpose.domain;

/**
 * Summary of a site.
 */
public class SiteSummary {

    /**
     * @param name the site name
     * @param id the site identifier
     */
    public SiteSummary(String name, int id) {
        m_name = name;
        m_id = id;
    }

    /**
     * @return the site name
     */
    public String getName() {
        return m_name;
    }

    private final String m_name;

    private final int m_id;
}
