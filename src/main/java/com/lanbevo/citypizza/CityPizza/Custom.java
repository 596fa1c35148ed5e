/*
 * Brand-specific helpers that other screens use through new Custom() as a plain object, not as a
 * started activity. They reach the main activity and shared settings through Utility.mem(). The
 * class builds font spans and header dialogs and manages Firebase topics for the two location ids
 * 14 and 137. It also runs the home-screen flow: initCustomViewHome loads images from baseURL plus
 * the folder resource and wires two of them, each tap sets location id and name, and
 * verificaPrimaEVai posts getLocation. When the service is active, that response loads labels,
 * delivery points, modules and languages through CityGram and then calls checkTipiDiServizio on
 * the main activity.
 */
package com.lanbevo.citypizza.CityPizza;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.TypefaceSpan;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Custom extends AppCompatActivity {



    public String orderByDefault = "";
    public String recuperaVia = "";

    public int logoInt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void test(){
        Log.i("TRACE","SONO IN EL BUEN");
    }

    /**
     * The dialog is built on the main activity, shown at once and returned already showing, with
     * the caller's layout as its content and no padding.
     */
    public Dialog skinDialog(LinearLayout view){

        Dialog dialog = new MaterialStyledDialog.Builder(Utility.mem().ma)
                .setDescription("")
                .setTitle("")
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderDrawable(R.drawable.originipizzeria)
                .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                .setHeaderColor(R.color.white)
                .setCustomView(view, 0,0,0,0)
                .show();

        return dialog;
    }



    public List<Extra> getDataExtra(String idExtra) {
        List<Extra> extra = new ArrayList<>();

        return extra;
    }


    public Typeface getFont(String font) {
        // Only the base name is passed; "fonts/" and ".otf" are added, so getFont("X") loads
        // fonts/X.otf from the main activity's assets.
        return Typeface.createFromAsset(Utility.mem().ma.getAssets(), "fonts/"+font+".otf");
    }



    public void setStyle(TextView view, String whatStyle) {
        if (whatStyle.equals("DESCRIZIONEPRODOTTO")) {

        }
    }

    /**
     * Wraps the whole text in one typeface span: SourceSansPro-Regular, or Poppins-SemiBold when
     * bold is true. For example getCustomFont("Ok", true) gives "Ok" in Poppins-SemiBold; an empty
     * string gets a zero-length span. Utility.mem().ma must already be set.
     */
    public Spannable getCustomFont(String testString, boolean bold) {
        String fontCityPizza = "SourceSansPro-Regular.ttf";
        if(bold) fontCityPizza = "Poppins-SemiBold.ttf";

        SpannableString s = new SpannableString(testString);
        // SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either edge does not take this
        // font.
        s.setSpan(new TypefaceSpan(Utility.mem().ma.getApplicationContext(), fontCityPizza), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /* Each topic exists once per location (14 and 137) */
    public static void topicSpecifici(String tipoTopic, boolean sub,String code){
        // "location" builds citypizza_location_14 and citypizza_location_137; "user" with code
        // "42" builds citypizza_14_42 and citypizza_137_42. Any other tipoTopic leaves all four
        // names empty.
        String topicLoc = "";
        if(tipoTopic.equals("location")) topicLoc = "citypizza_location_14";
        String topicUser = "";
        if(tipoTopic.equals("user")) topicUser = "citypizza_14_" + code;

        String topicLoc2 = "";
        if(tipoTopic.equals("location")) topicLoc2 = "citypizza_location_137";
        String topicUser2 = "";
        if(tipoTopic.equals("user")) topicUser2 = "citypizza_137_" + code;

        if(sub){
            // The two subscriptions run independently and each logs its own result, so one can
            // fail while the other succeeds.
            FirebaseMessaging.getInstance().subscribeToTopic(tipoTopic.equals("location") ? topicLoc : topicUser).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "FIREBASE TOPIC OK PRIMO";
                    if (!task.isSuccessful()) {
                        msg = "ERROR FIREBASE LOCATION TOPIC OK";
                    }
                    Log.i("FIREBASE CITYPIZZA", msg);
                }
            });
            FirebaseMessaging.getInstance().subscribeToTopic(tipoTopic.equals("location") ? topicLoc2 : topicUser2).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "FIREBASE TOPIC OK SECONDO";
                    if (!task.isSuccessful()) {
                        msg = "ERROR FIREBASE LOCATION TOPIC OK";
                    }
                    Log.i("FIREBASE CITYPIZZA", msg);
                }
            });
        }
        else{
            // Unsubscribing rebuilds the same two names, so it needs the same tipoTopic and code
            // that were used to subscribe.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(tipoTopic.equals("location") ? topicLoc : topicUser);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(tipoTopic.equals("location") ? topicLoc2 : topicUser2);
        }
    }



    /**
     * Must run when the main activity's layout holds imgLogo, imgBackground and the two location
     * images, because findViewById is called on Utility.mem().ma.
     */
    public void initCustomViewHome(){

        ImageView logo = Utility.mem().ma.findViewById(R.id.imgLogo);
        // Each URL is baseURL + the folder string resource + a fixed file name; Picasso loads the
        // images asynchronously into their views.
        Picasso.get().load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/logo.png").into(logo);

        ImageView background = Utility.mem().ma.findViewById(R.id.imgBackground);
        Picasso.get().load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/bg.jpg").into(background);

        ImageView origPizzeria = Utility.mem().ma.findViewById(R.id.originipizzeria);
        Picasso.get().load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/origini_pizzeria.png").into(origPizzeria);
        ImageView origCafe = Utility.mem().ma.findViewById(R.id.originicafe);
        Picasso.get().load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/origini_cafe.png").into(origCafe);

        origPizzeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location id is stored before verificaPrimaEVai because that request sends
                // Utility.mem().location.
                Utility.mem().location = "14";
                Utility.mem().locationName = "Sample Bistro";
                verificaPrimaEVai();
            }
        });

        origCafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.mem().location = "137";
                Utility.mem().locationName = "Sample Coffee Bar";
                verificaPrimaEVai();
            }
        });

        logo.setVisibility(View.VISIBLE);

    }

    /**
     * Fetches the chosen location's settings and, when the service is active, loads its data
     * before moving on to the service types.
     */
    private void verificaPrimaEVai(){

        if(!Utility.hasConnectivity(Utility.mem().ma, true)) { Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN")); return; }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams parameters = new RequestParams();
        // action travels in the body here, unlike checkGeofence, which puts it in the query
        // string.
        parameters.add("action","getLocation");
        parameters.add("IDLocation",Utility.mem().location);

        Log.i("TRACE","RECUPERO LOCATION:" +Utility.mem().location + " ---- " + Utility.mem().urlService);
        client.post(Utility.mem().urlService, parameters ,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("TRACE LOC",response);
                try {
                    JSONArray listaJSON = new JSONArray(response);

                    // Each array element overwrites servizioAttivo, latRoute and lonRoute, so
                    // after the loop they hold the last element's values; each active element
                    // triggers a full reload.
                    for(int n=0; n<listaJSON.length(); n++)
                    {
                        Utility.mem().servizioAttivo = listaJSON.getJSONObject(n).getString("ServizioAttivo");
                        Utility.mem().latRoute = listaJSON.getJSONObject(n).getString("Lat");
                        Utility.mem().lonRoute = listaJSON.getJSONObject(n).getString("Lon");

                        // Only the exact string "1" counts as active; any other value shows
                        // TESTOINFOHOMENONATTIVO.
                        if(Utility.mem().servizioAttivo.equals("1")){

                            CityGram citygram = new CityGram();
                            citygram.loadLabels(false);

                            citygram.caricaPuntiDiConsegna(listaJSON.getJSONObject(n).getJSONArray("PuntiConsegna"),listaJSON.getJSONObject(n).getJSONArray("PuntiConsegnaTutti"));
                            citygram.caricaModuli(listaJSON.getJSONObject(n).getJSONArray("Moduli"));
                            citygram.caricaLingue(listaJSON.getJSONObject(n).getJSONArray("Lingue"));

                            // Called after modules and languages are loaded, so the service-type
                            // check sees this location's data.
                            Utility.mem().ma.checkTipiDiServizio();
                        }
                        else{
                            Utility.mem().showError(Utility.mem().getLbl("TESTOINFOHOMENONATTIVO"), Utility.mem().ma);
                        }

                    }
                }
                catch (Exception e) {
                    // Parse errors are only logged; the user sees no message and the selection
                    // stays on the new location id.
                    Log.i("ERRORE loadLocation",e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.i("TRACE LOC","ERROR");
            }
        });

    }



    public void setNavigationTypeface(BottomNavigationView navigation){}

    public void setFontSection(TextView view){}

    public void setFontTextSezione(ImageView imgLeft, TextView view, boolean mainPage, int idLayout){}

    public void setFontText(TextView view, boolean info, int idLayout){}

    public void setFontTextLeaveColor(TextView view, boolean underline,int idLayout){}

    public void setFontButton(Button button, boolean mainPage, int idLayout, boolean genericButton){}



    public void sistemaVistaRegister(RegistratiActivity registratiActivity){}



    /**
     * Maps a section name to a layout id; only "HOME" is mapped and any other name returns -1.
     */
    public int getCustomFragment(String fragmentToManage){

        int returnedValue = -1;

        switch(fragmentToManage) {
            case "HOME":
                returnedValue = R.layout.fragment_custom_home;
                break;

        }

        return returnedValue;


    }



    public void colorSection(TextView section){}


    public void setIconMenu(int genericPosition, BottomNavigationItemView itemView){}


    public int getSectionHeight(){
        return 85;
    }
    
    
    public boolean skinAlert(String type, Button alertButton, LinearLayout liLay){
        return false;
    }

    public String getBasePath(){
        String basePathFinal = "";

        return basePathFinal;
    }



    public void setButtonSection(Button generics){}



    public boolean isDetailFullscreen(){
        return false;
    }



    public void setCustomActionBar(ActionBar ab){}



    public void numeroQrCodeObbligatorio(EditText numQrCode){}



    /**
     * Returns the two fixed locations in the order 14, then 137, matching the ids set by the
     * home-screen taps and used for the topics.
     */
    public List<Location> getLocationGrouped() {
        List<Location> _loc = new ArrayList<>();

        Location l = new Location();
        l.id = "14";
        l.name = "Sample Bistro";
        _loc.add(l);

        l = new Location();
        l.id = "137";
        l.name = "Sample Coffee Bar";
        _loc.add(l);

        return _loc;
    }

    public void customCoverDetail(ImageView view){}

    public void faiQualcosaConQuestoIndirizzo(String loc){}

}
