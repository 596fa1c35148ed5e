/*
 * Lets the user set a delivery address, either taken from the "ADDRESS" intent extra or found by
 * reverse-geocoding one GPS fix. While a fix is pending, the address field is disabled and the
 * confirm, refresh and info views are hidden; onLocationChanged shows them again.
 * onAttachedToWindow moves the window to the bottom of the screen and calls customizzami, which
 * fills labels and colours from Utility.mem() and wires refresh (a new GPS lookup) and confirm
 * (checkFeedbackAddress). Confirm geocodes the typed text, requires a house number and writes the
 * address and coordinates into the shared Utility.mem() state. It then either finishes or, when
 * the LISTINIPERZONE module is on, posts the coordinates to the geofence service, stores the
 * returned zone on the order and finishes from the response.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Zona;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class MyAddressActivity extends AppCompatActivity implements LocationListener {

    private Location crtLoc;
    protected LocationManager locationManager;
    /**
     * Request code for the location permission; onRequestPermissionsResult only acts when this
     * value comes back.
     */
    private static final int ACCESS_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        // An empty extra means "find my position"; any other value is shown in the field as the
        // starting address.
        String addHintUtente = getIntent().getStringExtra("ADDRESS");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without the permission this pass only requests it; onRequestPermissionsResult starts the
        // GPS lookup or applies the hint once it is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this ,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION }, ACCESS_FINE_LOCATION);
        }
        else {

            // A non-empty hint skips GPS, so the field stays enabled and the confirm button keeps
            // its layout state.
            if(addHintUtente.equals("")){
                iniziaIlrecupero();
            }
            else{
                EditText txtMyAddress = findViewById(R.id.txtMyAddress);
                txtMyAddress.setText(new Custom().getCustomFont(addHintUtente,false));
            }

        }

        // Sets up ViewPump with SourceSansPro-Regular as the default font, applied through the
        // context wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Portrait is forced only below API 26; from Android O on, the requested orientation is
        // left alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; on denial nothing happens, so no GPS lookup runs
        // and the hint is not applied.
        if (requestCode == ACCESS_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String addHintUtente = getIntent().getStringExtra("ADDRESS");
            if(addHintUtente.equals("")){
                iniziaIlrecupero();
            }
            else{
                EditText txtMyAddress = findViewById(R.id.txtMyAddress);
                txtMyAddress.setText(new Custom().getCustomFont(addHintUtente,false));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closed before a fix arrived: the GPS updates stop with the screen.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Starts a lookup: GPS updates at most every 500 ms or 30 m, the field locked with the ATTENDI
     * label, and the confirm, info and refresh views hidden until onLocationChanged runs. The
     * refresh image calls this again, which registers a new request.
     */
    private void iniziaIlrecupero(){
        //recupero Gps per trovare automaticamente l'indirizzo
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 30, this);

        Button btnMyAddress = findViewById(R.id.bttCompletato);
        btnMyAddress.setVisibility(View.INVISIBLE);

        Custom myCustom = new Custom();

        EditText txtMyAddress = findViewById(R.id.txtMyAddress);
        txtMyAddress.setEnabled(false);
        txtMyAddress.setText(myCustom.getCustomFont(Utility.mem().getLbl("ATTENDI"),false));

        TextView txtInfoAddress = findViewById(R.id.txtInfoAddress);
        // Re-wraps the current info text in the regular font before hiding it; customizzami later
        // replaces that text with POSIZIONEATTUALEBODY.
        txtInfoAddress.setText(myCustom.getCustomFont(txtInfoAddress.getText().toString(),false));
        txtInfoAddress.setVisibility(View.INVISIBLE);

        final ImageView update = findViewById(R.id.imgRefresh);
        update.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i("ONPRIVDEREDISABLED", "disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("ONPRIVDERENABLED", "enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("TRACE","STATUS CHANGE");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are removed on the first fix, so each lookup geocodes exactly one location.
        locationManager.removeUpdates(this);
        Log.i("POSIZIONE OK",location.getLatitude()+"");

        // Default locale, so the address line comes back in the device language.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Only one result is requested. An empty list throws at get(0); the catch logs it and
            // empties the field and shows the controls, so the address can be typed or looked up again.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            Address address = addresses.get(0);
            String addressStr = address.getAddressLine(0); // 0 to obtain first possible address

            Custom myCustom = new Custom();

            final TextView txtMyAddress = findViewById(R.id.txtMyAddress);
            txtMyAddress.setText(myCustom.getCustomFont(addressStr,false));
            final Button btnMyAddress = findViewById(R.id.bttCompletato);
            // Keeps the label customizzami set but re-applies it in the bold font.
            btnMyAddress.setText(myCustom.getCustomFont(btnMyAddress.getText().toString(),true));
            btnMyAddress.setVisibility(View.VISIBLE);

            txtMyAddress.setText(myCustom.getCustomFont(txtMyAddress.getText().toString(),false));
            // Unlocks the field so the geocoded address can be corrected before confirming.
            txtMyAddress.setEnabled(true);

            TextView txtInfoAddress = findViewById(R.id.txtInfoAddress);
            txtInfoAddress.setText(myCustom.getCustomFont(txtInfoAddress.getText().toString(),false));
            txtInfoAddress.setVisibility(View.VISIBLE);

            final ImageView update = findViewById(R.id.imgRefresh);
            update.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Log.i("TRACE","ERR LOCATION:"+e.getMessage());
            EditText txtMyAddress = findViewById(R.id.txtMyAddress);
            txtMyAddress.setText("");
            txtMyAddress.setEnabled(true);
            findViewById(R.id.bttCompletato).setVisibility(View.VISIBLE);
            findViewById(R.id.txtInfoAddress).setVisibility(View.VISIBLE);
            findViewById(R.id.imgRefresh).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Applies labels, colours and click handlers. It runs from onAttachedToWindow, after onCreate
     * has already started any GPS lookup.
     */
    private void customizzami(){
        Custom myCustom = new Custom();

        Button btnMyAddress = findViewById(R.id.bttCompletato);
        btnMyAddress.setText(myCustom.getCustomFont(Utility.mem().getLbl("BTTCONFERMA"),true));
        // Colour strings come from Utility.mem(); Color.parseColor throws on a malformed value,
        // and onAttachedToWindow's catch then skips the rest of this method, including the click
        // handlers.
        btnMyAddress.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // MULTIPLY tints the existing button background with the configured colour instead of
        // replacing it.
        btnMyAddress.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(myCustom.getCustomFont(Utility.mem().getLbl("POSIZIONEATTUALETITLE"),false));

        TextView txtInfoAddress = findViewById(R.id.txtInfoAddress);
        txtInfoAddress.setText(myCustom.getCustomFont(Utility.mem().getLbl("POSIZIONEATTUALEBODY"),false));

        final ImageView update = findViewById(R.id.imgRefresh);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniziaIlrecupero();
            }
        });


        btnMyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFeedbackAddress();
            }
        });


    }

    /**
     * Validates and saves the typed address. It is the only caller of checkGeofence here.
     */
    private void checkFeedbackAddress(){
        final Button btnCompletato = findViewById(R.id.bttCompletato);
        final EditText myAddress = findViewById(R.id.txtMyAddress);
        final TextView info = findViewById(R.id.txtInfoAddress);


        Custom myCustom = new Custom();

        // The button stays disabled while the address is checked; each early return turns it back
        // on so the user can retry.
        btnCompletato.setEnabled(false);
        try{
            // A null result (address not found) and any thrown exception both end in the
            // ERRINDIRIZZO message shown in red.
            LatLng lt = CityGram.getLocationFromAddress(getApplicationContext(),myAddress.getText().toString());
            if(lt != null){
                Log.i("TRACE","OKKK:"+lt.latitude + " " + lt.longitude);

                /* controllo se ha messo civico */
                 String num = CityGram.getHouseNumber(getApplicationContext(),myAddress.getText().toString());
                 Log.i("TRACE","NUMERO CIVICO:"+num);

                 // The address is accepted only with a house number; a null or empty result shows
                 // INSERISCICIVICO and stops before anything is saved.
                 if(num == null || num.equals("")){
                     info.setText(myCustom.getCustomFont(Utility.mem().getLbl("INSERISCICIVICO"),false));
                     info.setTextColor(Color.parseColor("#FF0000"));

                     btnCompletato.setEnabled(true);
                     return;
                 }else{

                     // The same text goes into myAddress and lastIndirizzoCercato, with the
                     // geocoded point in myLocation, all before saveAddressUtente runs.
                     Utility.mem().myAddress = myAddress.getText().toString();
                     Utility.mem().lastIndirizzoCercato = myAddress.getText().toString();
                     Utility.mem().myLocation = lt;

                     Utility.mem().saveAddressUtente();
                 }

                 Log.i("TRACE","RIAVVOLGI:"+Utility.mem().riavvolgi);
                 // Set to true on every accepted address, whether or not the zone check follows.
                 Utility.mem().riavvolgi = true;
                 Log.i("TRACE","RIAVVOLGI 2:"+Utility.mem().riavvolgi);

            /* con i listini per zona serve verificare la zona dell'indirizzo */
                if(CityGram.getModulo("LISTINIPERZONE")){
                    // 0.0 means no distance filter; checkGeofence sends distanza as an empty
                    // string in that case.
                    checkGeofence(lt,0.0);
                }


                else{
                    finish();
                }

            }
            else {
                /*INDIRIZZO INESISTENTE*/
                info.setText(Utility.mem().getLbl("ERRINDIRIZZO"));
                info.setTextColor(Color.parseColor("#FF0000"));

                btnCompletato.setEnabled(true);
                return;
            }

        }catch(Exception e){
            /*INDIRIZZO INESISTENTE*/
            info.setText(myCustom.getCustomFont(Utility.mem().getLbl("ERRINDIRIZZO"),false));
            info.setTextColor(Color.parseColor("#FF0000"));

            btnCompletato.setEnabled(true);
            return;
        }

        // Reached after finish() or after the geofence request is started, since neither returns
        // early. The colour reset and re-enable leave the form usable if the activity stays open,
        // for example after an HTTP failure.
        info.setTextColor(Color.parseColor("#333333"));
        btnCompletato.setEnabled(true);

    }



    /* CHIAMO API CENTRALE PER CONTROLLO POSIZIONE */
    private void checkGeofence(LatLng coorLat, final Double distanza){
        // With no connectivity a message is shown and nothing is sent; the caller has already
        // re-enabled the button.
        if(!Utility.hasConnectivity(Utility.mem().ma, true)) { Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN")); return; }

        // AsyncHttpClient(false, 80, 443): no SSL workaround, default HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams parameters = new RequestParams();

        parameters.add("Lat",coorLat.latitude + "");
        parameters.add("Lon",coorLat.longitude + "");
        // distanza is in metres and is sent in kilometres; for example 2500.0 is sent as "2.5" and
        // 0.0 as "".
        if(distanza == 0.0){
            parameters.add("distanza","");
        }
        else {
            parameters.add("distanza", "" + (distanza / 1000));
        }

        Log.i("TRACE","CHIAMO LA GET");
        Log.i("TRACE", (distanza/1000) + "");
        // action, location id and language go in the query string; coordinates and distance go in
        // the form body.
        client.post(Utility.mem().urlService+"?action=checkGeofence&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, parameters ,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("TRACE","RESULT:"+response+""+Utility.mem().urlService);
                try {
                    JSONArray listaJSON = new JSONArray(response);

                    // Only the first zone in the array is used, even if the service returns
                    // several.
                    if(listaJSON.length() > 0) {

                        Zona z = new Zona();
                            z.id = listaJSON.getJSONObject(0).getString("IDZona");
                            z.nome = listaJSON.getJSONObject(0).getString("NomeZona");
                            // Extra must parse as a double; a non-numeric value throws into the
                            // catch below, so no zone is stored and finish() is not reached.
                            z.extra = Double.parseDouble(listaJSON.getJSONObject(0).getString("Extra"));
                            // An empty ImportoMinZona leaves the field at the default Zona gives
                            // it.
                            if(!listaJSON.getJSONObject(0).getString("ImportoMinZona").equals("")){
                                z.ImportoMinZona = Double.parseDouble(listaJSON.getJSONObject(0).getString("ImportoMinZona"));
                            }


                            /** LISTINI **/
                                // se l'ultima zona cercata non coincide con l'attuale
                                if(CityGram.getModulo("LISTINIPERZONE") && Utility.mem().provenienzaAddress.equals("LASTSTEP") && Utility.mem().lastZonaCercata != null && !Utility.mem().lastZonaCercata.id.equals(z.id)){
                                    // From LASTSTEP with a previous zone: a different zone id (say
                                    // "3" after "5") sets forceOpenMenu true; the same id or no
                                    // previous zone sets false. From MAIN it is always true, and
                                    // any other origin leaves the flag unchanged.
                                    Utility.mem().forceOpenMenu = true;
                                }
                                else if(CityGram.getModulo("LISTINIPERZONE") && Utility.mem().provenienzaAddress.equals("LASTSTEP")){
                                    Utility.mem().forceOpenMenu = false;
                                }
                                else if(CityGram.getModulo("LISTINIPERZONE") && Utility.mem().provenienzaAddress.equals("MAIN")){
                                    Utility.mem().forceOpenMenu = true;
                                }



                            Utility.mem().ordine.zona = z;
                            // Saved as lastZonaCercata so the next check from LASTSTEP compares
                            // against this zone.
                            Utility.mem().lastZonaCercata = z;
                    }
                    else{
                        Utility.mem().ordine.zona = null;
                        Utility.mem().lastZonaCercata = null;
                        // The zone is cleared on both the order and the last search before the
                        // POSIZIONENONSERVITA error is shown.
                        Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONSERVITA"),MyAddressActivity.this);
                    }

                    Log.i("TRACE","ZONA:"+Utility.mem().ordine.zona.id);

                    if(CityGram.getModulo("LISTINIPERZONE")){
                        finish();
                    }
                }
                catch (Exception e) {
                    Log.i("ERRORE JsonARRAY",e.getMessage());
                }

            }

            // Failures are only logged; the activity stays open with the button enabled, so
            // confirm can be pressed again.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.i("TRACE","ERROR");
            }
        });


    }



    /* PER I FONT */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's font interceptor act on views inflated by this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onAttachedToWindow() {
        // Runs once the window exists, which the layout-param update below needs.
        super.onAttachedToWindow();

        try {

            Log.i("TRACE","AQUI ARRIVO");

                    /** ALLINEO DIALOG IN BASSO **/
                    View view = getWindow().getDecorView();
                    // Bottom gravity anchors the window to the lower edge of the screen. Any
                    // exception from here or from customizzami is printed, and the rest of the
                    // block is skipped.
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM;
                    getWindowManager().updateViewLayout(view, layoutParams);

            customizzami();


        }catch (Exception e){ e.printStackTrace(); }

    }

}
