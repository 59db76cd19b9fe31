/*
 * CardSchemeLabel and CountryHelper.indexOfRegion single out NORTH_AMERICA; DEFAULT takes their
 * other branch.
 */
package com.sollania.sdk;

/**
 * The regions whose terms wording differs.
 */
public enum Region {
    NORTH_AMERICA, DEFAULT
}
