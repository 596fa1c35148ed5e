/*
 * Robolectric shadow for Geocoder whose @Implementation methods search only the fixed list LUOGHI,
 * so tests get the same answers with no network.
 */
package com.lanbevo.citypizza.CityPizza;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder in the tests: forward and reverse look-ups in a few known places. */
@Implements(Geocoder.class)
public class TestGeocoder {

    /**
     * Via Roma 10 and Via Roma (no civico, so a null sub-thoroughfare) lie 0.0002 and 0.0005
     * degrees apart, beyond the 1e-4 reverse-lookup tolerance.
     */
    static final List<Address> LUOGHI = List.of(
            luogo("Via Roma 10, Milano", "10", 45.4650, 9.1910),
            luogo("Via Roma, Milano", null, 45.4648, 9.1905),
            luogo("Viale Argonne 5, Milano", "5", 45.5010, 9.2490),
            luogo("Via Lontana 1, Bergamo", "1", 45.6900, 9.6700));

    static Address luogo(String riga, String civico, double lat, double lon) {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, riga);
        address.setSubThoroughfare(civico);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String nome, int max) {
        List<Address> trovati = new ArrayList<>();
        // Matches the whole first line ignoring case, trimming only the query, so "via roma" finds
        // nothing; max caps how many are returned.
        for (Address a : LUOGHI) if (a.getAddressLine(0).equalsIgnoreCase(nome.trim()) && trovati.size() < max) trovati.add(a);
        return trovati;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        List<Address> trovati = new ArrayList<>();
        // Both coordinates must be within 1e-4 degrees: 45.46505, 9.19105 finds only Via Roma 10.
        for (Address a : LUOGHI) if (Math.abs(a.getLatitude() - lat) < 1e-4 && Math.abs(a.getLongitude() - lon) < 1e-4 && trovati.size() < max) trovati.add(a);
        return trovati;
    }
}
