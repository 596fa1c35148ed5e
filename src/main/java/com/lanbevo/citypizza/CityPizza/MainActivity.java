/*
 * Starts the app: it records itself and the service addresses in Utility.mem(), restores the saved
 * address, loads the labels, then has Custom build and wire the home screen. checkTipiDiServizio
 * is the next step once a location is chosen.
 */
package com.lanbevo.citypizza.CityPizza;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Aggregatore.MyAddressActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

/** The launcher: the flavour's home with its two locations, then the address step. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the next calls, which reach the preferences and the assets through
        // ma.
        Utility.mem().ma = this;
        Utility.mem().baseURL = getString(R.string.service_url);
        Utility.mem().urlService = Utility.mem().baseURL + "service";
        Utility.mem().loadAddressUtente();
        new CityGram().loadLabels(false);

        Custom custom = new Custom();
        setContentView(custom.getCustomFragment("HOME"));
        custom.initCustomViewHome();
    }

    /** The chosen location is active: the user gives the delivery address next. */
    public void checkTipiDiServizio() {
        Utility.mem().provenienzaAddress = "MAIN";
        Intent intent = new Intent(this, MyAddressActivity.class);
        // Passes the saved address, or an empty one when none was restored, to fill in the address
        // step.
        intent.putExtra("ADDRESS", Utility.mem().myAddress == null ? "" : Utility.mem().myAddress);
        startActivity(intent);
    }
}
