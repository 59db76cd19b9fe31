/*
 * Serves country lookups over two resource arrays read once in the constructor, names and codes.
 * They are matched by position, so both must list the countries in the same order, and a name maps
 * to its code through their shared index.
 */
package com.sollania.sdk;

import android.content.Context;

import com.sollania.sdk.data.abstraction.CountryRepository;

import java.util.Arrays;
import java.util.List;

/**
 * The countries a card can be issued in, from the fdl_country_names and fdl_country_codes arrays.
 */
public class CountryHelper implements CountryRepository {

    private final String[] names;
    private final List<String> codes;

    public CountryHelper(Context context) {
        names = context.getResources().getStringArray(R.array.fdl_country_names);
        codes = Arrays.asList(context.getResources().getStringArray(R.array.fdl_country_codes));
    }

    @Override
    public String[] getCountries() {
        // Returns the stored array itself, so a change made by the caller changes later lookups.
        return names;
    }

    @Override
    public String getCountryName(int index) {
        return names[index];
    }

    @Override
    public int indexOfCountry(String name) {
        return Arrays.asList(names).indexOf(name);
    }

    @Override
    public String getCountryCode(String name) {
        // An unknown name gives index -1, and the get then throws.
        return codes.get(indexOfCountry(name));
    }

    @Override
    public boolean isNorthAmerica(int index) {
        return codes.get(index).equals("USA") || codes.get(index).equals("CAN");
    }

    /**
     * The index of the region's default country: the United States, or the first country.
     */
    @Override
    public int indexOfRegion(Region region) {
        // If the codes lack "USA", this gives -1 and getDefaultCountryName then throws.
        return region == Region.NORTH_AMERICA ? codes.indexOf("USA") : 0;
    }

    @Override
    public String getDefaultCountryName(Region region) {
        return names[indexOfRegion(region)];
    }
}
