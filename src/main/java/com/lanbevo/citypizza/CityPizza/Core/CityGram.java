/*
 * Moves the ordering service's per-location data into the shared Utility.mem() state and answers
 * questions about it, reads the label table from the app's assets, and turns typed text into a
 * position or a house number through Android's Geocoder. The load methods only write fields of the
 * singleton, so screens read the results from Utility.mem() afterwards. loadLabels needs
 * Utility.mem().ma to be set first, because it opens the asset through that activity. Both
 * geocoding methods go through primoRisultato, and each makes its own query.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads what the ordering service sent for a location into Utility.mem(), the labels from the
 * app's assets, and geocodes the user's address.
 */
public class CityGram {

    /** Fills the labels from assets/labels.json; without ricarica, labels already loaded stay. */
    public void loadLabels(boolean ricarica) {
        // Labels are never cleared here, so a reload overwrites the keys found in the file and
        // keeps any others already loaded.
        if (!ricarica && !Utility.mem().labels.isEmpty()) return;
        try (InputStream in = Utility.mem().ma.getAssets().open("labels.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Utility.mem().labels.put(key, json.getString(key));
            }
        } catch (IOException | JSONException e) {
            // A missing or unparsable file stops the caller with an unchecked exception rather
            // than leaving the screens to show bare keys through getLbl.
            throw new IllegalStateException("labels.json", e);
        }
    }

    public void caricaPuntiDiConsegna(JSONArray puntiConsegna, JSONArray puntiConsegnaTutti) {
        // The arrays are stored as given, not copied.
        Utility.mem().puntiConsegna = puntiConsegna;
        Utility.mem().puntiConsegnaTutti = puntiConsegnaTutti;
    }

    public void caricaModuli(JSONArray moduli) throws JSONException {
        // Clearing first means a location that sends an empty array leaves none of the previous
        // location's modules; an exception part way through leaves the list partly filled.
        Utility.mem().moduli.clear();
        for (int n = 0; n < moduli.length(); n++) {
            Utility.mem().moduli.add(moduli.getString(n));
        }
    }

    public void caricaLingue(JSONArray lingue) {
        Utility.mem().lingue = lingue;
    }

    /** Whether the service sent this module for the chosen location. */
    public static boolean getModulo(String modulo) {
        return Utility.mem().moduli.contains(modulo);
    }

    /** The position of the geocoder's first result for the text, or null when there is none. */
    public static LatLng getLocationFromAddress(Context context, String indirizzo) throws IOException {
        Address address = primoRisultato(context, indirizzo);
        return address == null ? null : new LatLng(address.getLatitude(), address.getLongitude());
    }

    /** The house number of the geocoder's first result, or null when it has none. */
    public static String getHouseNumber(Context context, String indirizzo) throws IOException {
        Address address = primoRisultato(context, indirizzo);
        return address == null ? null : address.getSubThoroughfare();
    }

    private static Address primoRisultato(Context context, String indirizzo) throws IOException {
        // Asks for one result at most; an IOException from the geocoder reaches the caller
        // unchanged.
        List<Address> risultati = new Geocoder(context).getFromLocationName(indirizzo, 1);
        return risultati == null || risultati.isEmpty() ? null : risultati.get(0);
    }
}
