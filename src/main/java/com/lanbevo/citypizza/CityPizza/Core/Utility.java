/*
 * Holds every piece of cross-screen state in one lazily created instance with public fields, which
 * the activities and CityGram read and write directly. MainActivity fills ma and the service
 * addresses at start, so the methods that go through ma (showMSG and the address persistence) work
 * only after that. The user's address and position survive restarts through the app's private
 * preferences file: saveAddressUtente writes them and loadAddressUtente reads them back.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Zona;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The app's one shared state, reached through mem(): the main activity, the service addresses,
 * the chosen location, the user's address and the order.
 */
public class Utility {

    private static final String PREFS = "CityPizza";
    /**
     * Created on the first mem() call; LaunchApp sets it back to null by reflection so that each
     * test starts from fresh state.
     */
    private static Utility memoria;

    public MainActivity ma;
    public String baseURL = "";
    public String urlService = "";
    public String lang = "1";

    public String location = "";
    public String locationName = "";
    public String servizioAttivo = "";
    public String latRoute = "";
    public String lonRoute = "";

    public String ColorBg = "#FFFFFF";
    public String ColorBgBtn = "#B71C1C";

    public String myAddress = "";
    public String lastIndirizzoCercato = "";
    public LatLng myLocation;
    public boolean riavvolgi = false;
    public String provenienzaAddress = "";
    public Zona lastZonaCercata;
    public boolean forceOpenMenu = false;
    public Ordine ordine = new Ordine();

    public Map<String, String> labels = new HashMap<>();
    public List<String> moduli = new ArrayList<>();
    public JSONArray puntiConsegna = new JSONArray();
    public JSONArray puntiConsegnaTutti = new JSONArray();
    public JSONArray lingue = new JSONArray();

    public static Utility mem() {
        if (memoria == null) memoria = new Utility();
        return memoria;
    }

    /** With connessa false, a network that is still connecting counts too. */
    public static boolean hasConnectivity(Context context, boolean connessa) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rete = cm.getActiveNetworkInfo();
        // With no active network, as when a test clears it, the answer is false whatever connessa
        // says.
        return rete != null && (connessa ? rete.isConnected() : rete.isConnectedOrConnecting());
    }

    /** The loaded label of the key, or the key itself when no label was loaded for it. */
    public String getLbl(String key) {
        String lbl = labels.get(key);
        return lbl != null ? lbl : key;
    }

    public void showMSG(String title, String text) {
        // Needs ma to be set, because the dialog is built on the main activity; showError takes
        // its activity as an argument instead.
        new AlertDialog.Builder(ma).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showError(String text, Activity activity) {
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public void saveAddressUtente() {
        SharedPreferences.Editor editor = ma.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("myAddress", myAddress);
        // Without a position only the address is written, and any earlier myLat and myLon stay in
        // the file.
        if (myLocation != null) {
            // Coordinates are kept as their decimal strings, so 45.465 becomes "45.465", and
            // loadAddressUtente parses them back.
            editor.putString("myLat", myLocation.latitude + "");
            editor.putString("myLon", myLocation.longitude + "");
        }
        // apply() writes to disk in the background, but the values can be read from the
        // preferences at once.
        editor.apply();
    }

    /** Reads back what saveAddressUtente kept. */
    public void loadAddressUtente() {
        SharedPreferences prefs = ma.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        myAddress = prefs.getString("myAddress", "");
        // myLocation is left as it is when no position was ever saved; the "0" defaults matter
        // only if myLon alone is missing.
        if (prefs.contains("myLat")) {
            myLocation = new LatLng(Double.parseDouble(prefs.getString("myLat", "0")), Double.parseDouble(prefs.getString("myLon", "0")));
        }
    }
}
