/*
 * Country lookups by list index or by name; CountryHelper implements them over parallel arrays of
 * names and codes.
 */
package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.Region;

public interface CountryRepository {

    boolean isNorthAmerica(int index);

    int indexOfRegion(Region region);

    String getCountryName(int index);

    int indexOfCountry(String name);

    String[] getCountries();

    String getDefaultCountryName(Region region);

    String getCountryCode(String name);
}
