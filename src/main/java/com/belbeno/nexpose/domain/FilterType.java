/*
 * Four tag categories, matched by exact, case-sensitive constant name.
 */
package com.belbeno.nexpose.domain;

/**
 * Asset tag categories. A category key of the asset tag file is the name of one of these constants.
 */
public enum FilterType {
    CUSTOM,
    LOCATION,
    OWNER,
    CRITICALITY
}
