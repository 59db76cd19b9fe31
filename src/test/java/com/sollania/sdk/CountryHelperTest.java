package com.sollania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryHelperTest {

    @Test
    public void looksUpCountriesAndRegions() {
        final CountryHelper countries = new CountryHelper(RuntimeEnvironment.getApplication());

        assertEquals(4, countries.getCountries().length);
        assertEquals("Canada", countries.getCountryName(countries.indexOfCountry("Canada")));
        assertEquals(-1, countries.indexOfCountry("Atlantis"));
        assertEquals("IRL", countries.getCountryCode("Ireland"));
        assertEquals("USA", countries.getCountryCode(countries.getDefaultCountryName(Region.NORTH_AMERICA)));
        assertEquals("GBR", countries.getCountryCode(countries.getDefaultCountryName(Region.DEFAULT)));
        assertTrue(countries.isNorthAmerica(countries.indexOfCountry("United States")));
        assertTrue(countries.isNorthAmerica(countries.indexOfCountry("Canada")));
        assertFalse(countries.isNorthAmerica(countries.indexOfCountry("Ireland")));
        assertEquals(countries.indexOfCountry("United States"), countries.indexOfRegion(Region.NORTH_AMERICA));
        assertEquals(0, countries.indexOfRegion(Region.DEFAULT));
    }
}
