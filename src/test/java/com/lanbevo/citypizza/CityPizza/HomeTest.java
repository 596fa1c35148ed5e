/*
 * Checks the launcher screen under Robolectric, with the rule running the ordering service locally
 * on its default data. The images load; tapping a location fills Utility.mem() and opens
 * MyAddressActivity; an inactive location or a missing network shows a dialog instead. Every test
 * starts the app through LaunchApp.avvia, which clears the shared Utility instance, so the values
 * asserted here come from that run alone. customHooks calls Custom's dialog, font and push-topic
 * hooks directly.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanbevo.citypizza.CityPizza.Aggregatore.MyAddressActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.TypefaceSpan;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The home with its two locations, and the flavour's hooks on Custom. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();

    @Rule
    public ExternalResource servizioStandIn = LaunchApp.servizioStandIn();

    @Test
    public void homeLoadsTheFlavourImagesAndShowsTheLogo() throws Exception {
        MainActivity home = LaunchApp.avvia();
        int[] immagini = {R.id.imgLogo, R.id.imgBackground, R.id.originipizzeria, R.id.originicafe};
        for (int id : immagini) {
            ImageView immagine = home.findViewById(id);
            // The images arrive asynchronously, so each one waits up to 10 s for its drawable
            // while the main looper runs.
            LaunchApp.attendi(() -> immagine.getDrawable() != null);
        }
        assertTrue(home.findViewById(R.id.imgLogo).isShown());
    }

    @Test
    public void anActiveLocationLoadsItsDataAndOpensTheAddressStep() throws Exception {
        MainActivity home = LaunchApp.avvia();
        home.findViewById(R.id.originipizzeria).performClick();
        LaunchApp.attendi(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent indirizzo = shadowOf(home).getNextStartedActivity();
        assertEquals(MyAddressActivity.class.getName(), indirizzo.getComponent().getClassName());
        // Empty, because this test's preferences hold no saved address.
        assertEquals("", indirizzo.getStringExtra("ADDRESS"));
        Utility mem = Utility.mem();
        assertEquals("MAIN", mem.provenienzaAddress);
        assertEquals("45.4642", mem.latRoute);
        // The label table was loaded, so getLbl returns the text rather than the key.
        assertEquals("Conferma", mem.getLbl("BTTCONFERMA"));
        assertEquals(2, mem.puntiConsegnaTutti.length());
        assertEquals(2, mem.lingue.length());
        assertTrue(mem.moduli.contains("LISTINIPERZONE"));

        home.findViewById(R.id.originicafe).performClick();
        LaunchApp.attendi(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("137", mem.location);
        // The cafe's data brings no modules, and caricaModuli clears the list first, so the
        // pizzeria's LISTINIPERZONE does not linger.
        assertTrue(mem.moduli.isEmpty());
    }

    @Test
    public void anInactiveLocationAndNoConnectionAreShown() throws Exception {
        // The location list is copied into a temporary folder with its second entry marked as not
        // active, and the service is restarted on that folder.
        JSONArray locations = new JSONArray(Files.readString(Path.of("stubs/service/data/locations.json")));
        locations.getJSONObject(1).put("ServizioAttivo", "0");
        Files.writeString(cartella.getRoot().toPath().resolve("locations.json"), locations.toString());
        // servizio is static, so after the restart the rule's after() stops this new instance.
        LaunchApp.servizio.stop();
        LaunchApp.avviaServizio(cartella.getRoot().toPath());

        MainActivity home = LaunchApp.avvia();
        home.findViewById(R.id.originicafe).performClick();
        String nonAttivo = Utility.mem().getLbl("TESTOINFOHOMENONATTIVO");
        LaunchApp.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(nonAttivo, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The label differs from its key, which shows that real text was displayed, and no modules
        // were loaded for the inactive location.
        assertTrue(!nonAttivo.equals("TESTOINFOHOMENONATTIVO") && Utility.mem().moduli.isEmpty());
        assertNull(shadowOf(home).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap shows the no-connection dialog straight away, with no
        // wait on the looper.
        shadowOf(cm).setActiveNetworkInfo(null);
        home.findViewById(R.id.originipizzeria).performClick();
        AlertDialog nessunaConnessione = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Utility.mem().getLbl("TITLENOCONN"), shadowOf(nessunaConnessione).getTitle().toString());
        assertEquals(Utility.mem().getLbl("DESCRNOCONN"), shadowOf(nessunaConnessione).getMessage().toString());
    }

    @Test
    public void customHooks() throws Exception {
        MainActivity home = LaunchApp.avvia();
        Custom custom = new Custom();

        LinearLayout vista = new LinearLayout(home);
        Dialog dialog = custom.skinDialog(vista);
        assertTrue(dialog.isShowing());
        // The view's root is the dialog window's decor view, so skinDialog made the view the
        // dialog's content.
        assertSame(dialog.getWindow().getDecorView(), vista.getRootView());

        Spannable testo = custom.getCustomFont("Margherita", true);
        // Exactly one TypefaceSpan must cover the whole text, from 0 to its length.
        TypefaceSpan[] span = testo.getSpans(0, testo.length(), TypefaceSpan.class);
        assertEquals(1, span.length);
        assertEquals(0, testo.getSpanStart(span[0]));
        assertEquals(testo.length(), testo.getSpanEnd(span[0]));
        TextPaint paint = new TextPaint();
        // Drawing through the span must set a typeface on the paint.
        span[0].updateDrawState(paint);
        assertNotNull(paint.getTypeface());

        FirebaseMessaging push = FirebaseMessaging.getInstance();
        Custom.topicSpecifici("location", true, "");
        Custom.topicSpecifici("user", true, "42");
        // "location" subscribes to one topic per location, 14 and 137, and "user" to one per
        // location for user id 42.
        assertTrue(push.getSubscribedTopics().containsAll(java.util.List.of(
                "citypizza_location_14", "citypizza_location_137", "citypizza_14_42", "citypizza_137_42")));
        // Waits for four entries under the log tag, matching the four subscriptions.
        LaunchApp.attendi(() -> ShadowLog.getLogsForTag("FIREBASE CITYPIZZA").size() == 4);
        Custom.topicSpecifici("location", false, "");
        Custom.topicSpecifici("user", false, "42");
        // Passing false removes every topic added above.
        assertTrue(push.getSubscribedTopics().isEmpty());
    }
}
