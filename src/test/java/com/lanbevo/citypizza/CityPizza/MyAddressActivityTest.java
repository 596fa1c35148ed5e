/*
 * Checks MyAddressActivity, the step after a location is chosen. An address typed or received
 * through the ADDRESS extra is geocoded by TestGeocoder on confirm, is refused without a house
 * number or when unknown, is saved across runs, and for the pizzeria is matched to a delivery zone
 * by the local ordering service. passoIndirizzo starts the app and returns the intent the home
 * sends, and conferma replays that intent with a chosen address and presses the confirm button.
 * Other tests feed simulated positions through Robolectric's LocationManager shadow and check the
 * permission request and how long the listener lives.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Aggregatore.MyAddressActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The address step, from a hint or from GPS, and the delivery-zone check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class MyAddressActivityTest {

    @Rule
    public ExternalResource servizioStandIn = LaunchApp.servizioStandIn();

    /** Starts the app, taps the location and returns the intent of the address step it opens. */
    private static Intent passoIndirizzo(int locale) throws Exception {
        MainActivity home = LaunchApp.avvia();
        home.findViewById(locale).performClick();
        LaunchApp.attendi(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    private static MyAddressActivity conferma(Intent passo, String indirizzo) {
        // A copy of the home's intent with ADDRESS replaced, so one intent can be confirmed
        // several times with different addresses.
        MyAddressActivity schermo = Robolectric.buildActivity(MyAddressActivity.class,
                new Intent(passo).putExtra("ADDRESS", indirizzo)).setup().get();
        assertEquals(indirizzo, ((TextView) schermo.findViewById(R.id.txtMyAddress)).getText().toString());
        schermo.findViewById(R.id.bttCompletato).performClick();
        return schermo;
    }

    private static TextView info(MyAddressActivity schermo) {
        return schermo.findViewById(R.id.txtInfoAddress);
    }

    @Test
    public void anAddressFromTheHintIsKeptAcrossRuns() throws Exception {
        MyAddressActivity schermo = conferma(passoIndirizzo(R.id.originicafe), "Via Roma 10, Milano");
        assertTrue(schermo.isFinishing());
        assertEquals("Via Roma 10, Milano", Utility.mem().myAddress);
        // TestGeocoder places this address at 45.4650, 9.1910.
        assertEquals(45.4650, Utility.mem().myLocation.latitude, 1e-9);
        assertTrue(Utility.mem().riavvolgi);

        // The second start resets Utility but reads the address and position back from the
        // preferences, so both the hint and the longitude are still there.
        Intent secondaVolta = passoIndirizzo(R.id.originicafe);
        assertEquals("Via Roma 10, Milano", secondaVolta.getStringExtra("ADDRESS"));
        assertEquals(9.1910, Utility.mem().myLocation.longitude, 1e-9);
    }

    @Test
    public void anAddressWithoutHouseNumberOrUnknownIsRefused() throws Exception {
        Intent passo = passoIndirizzo(R.id.originicafe);
        MyAddressActivity schermo = conferma(passo, "Via Roma, Milano");
        // A refused address keeps the screen open, shows the message in red and saves nothing.
        assertFalse(schermo.isFinishing());
        assertEquals(Utility.mem().getLbl("INSERISCICIVICO"), info(schermo).getText().toString());
        assertEquals(Color.RED, info(schermo).getCurrentTextColor());

        schermo = conferma(passo, "Via Inesistente 1, Milano");
        assertFalse(schermo.isFinishing());
        assertEquals(Utility.mem().getLbl("ERRINDIRIZZO"), info(schermo).getText().toString());
        assertEquals(Color.RED, info(schermo).getCurrentTextColor());
        assertEquals("", Utility.mem().myAddress);
    }

    @Test
    public void theDeliveryZoneComesFromTheService() throws Exception {
        // Here the screen finishes only later, so the test waits up to 10 s instead of checking at
        // once.
        MyAddressActivity schermo = conferma(passoIndirizzo(R.id.originipizzeria), "Via Roma 10, Milano");
        LaunchApp.attendi(schermo::isFinishing);
        assertEquals("1", Utility.mem().ordine.zona.id);
        // Zone 1 asks for a minimum order of 10,00.
        assertEquals(10.0, Utility.mem().ordine.zona.ImportoMinZona, 0);
        assertEquals(Utility.mem().ordine.zona, Utility.mem().lastZonaCercata);
        assertTrue(Utility.mem().forceOpenMenu);
    }

    @Test
    public void forceOpenMenuFromLastStepAndAPointOutsideEveryZone() throws Exception {
        Intent passo = passoIndirizzo(R.id.originipizzeria);
        // The first confirm stores zone 1 as the last zone searched.
        LaunchApp.attendi(conferma(passo, "Via Roma 10, Milano")::isFinishing);

        // With provenienzaAddress set to LASTSTEP, forceOpenMenu is raised only when the zone
        // changes.
        Utility.mem().provenienzaAddress = "LASTSTEP";
        LaunchApp.attendi(conferma(passo, "Via Roma 10, Milano")::isFinishing);
        assertFalse("the same zone again", Utility.mem().forceOpenMenu);

        LaunchApp.attendi(conferma(passo, "Viale Argonne 5, Milano")::isFinishing);
        assertTrue("another zone", Utility.mem().forceOpenMenu);
        assertEquals("2", Utility.mem().lastZonaCercata.id);
        // Zone 2 adds an extra charge of 1,50 and has a minimum of 0.
        assertEquals(1.5, Utility.mem().ordine.zona.extra, 0);
        assertEquals(0.0, Utility.mem().ordine.zona.ImportoMinZona, 0);

        conferma(passo, "Via Lontana 1, Bergamo");
        // A point outside every zone clears both the order's zone and the last zone, and shows the
        // not-served alert.
        LaunchApp.attendi(() -> Utility.mem().ordine.zona == null);
        assertNull(Utility.mem().lastZonaCercata);
        assertEquals(Utility.mem().getLbl("POSIZIONENONSERVITA"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anAddressFromGps() throws Exception {
        MyAddressActivity schermo = Robolectric.buildActivity(MyAddressActivity.class, passoIndirizzo(R.id.originicafe)).setup().get();
        TextView campo = schermo.findViewById(R.id.txtMyAddress);
        // With no address in the extra, the field is disabled and shows the wait label, and the
        // confirm button stays hidden until a position arrives.
        assertFalse(campo.isEnabled());
        assertEquals(Utility.mem().getLbl("ATTENDI"), campo.getText().toString());
        assertEquals(View.INVISIBLE, schermo.findViewById(R.id.bttCompletato).getVisibility());

        LocationManager gps = (LocationManager) schermo.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(posizione(45.5010, 9.2490));
        // Delivers the position, and whatever it posted to the main looper, before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Viale Argonne 5, Milano", campo.getText().toString());
        assertTrue(campo.isEnabled());
        assertEquals(View.VISIBLE, schermo.findViewById(R.id.bttCompletato).getVisibility());
        // The refresh icon appears only once a position has filled in the address.
        assertEquals(View.VISIBLE, schermo.findViewById(R.id.imgRefresh).getVisibility());

        schermo.findViewById(R.id.imgRefresh).performClick();
        // The refresh icon hides while a new position is awaited and comes back once that position
        // is handled.
        assertEquals(View.INVISIBLE, schermo.findViewById(R.id.imgRefresh).getVisibility());
        shadowOf(gps).simulateLocation(posizione(45.4650, 9.1910));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Via Roma 10, Milano", campo.getText().toString());

        schermo.findViewById(R.id.imgRefresh).performClick();
        shadowOf(gps).simulateLocation(posizione(44.0, 8.0));
        shadowOf(Looper.getMainLooper()).idle();
        // A position with no address leaves the field empty and enabled, so the user can type an
        // address.
        assertTrue("no address here: it can be typed", campo.isEnabled());
        assertEquals("", campo.getText().toString());
        assertEquals(View.VISIBLE, schermo.findViewById(R.id.bttCompletato).getVisibility());
        assertEquals(View.VISIBLE, schermo.findViewById(R.id.imgRefresh).getVisibility());
    }

    @Test
    public void withoutThePermissionItIsRequestedAndGpsRunsWhileTheScreenIsOpen() throws Exception {
        Intent passo = passoIndirizzo(R.id.originicafe);
        // The permission is denied after passoIndirizzo, whose avvia grants it, so only the
        // address screen finds it missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MyAddressActivity> controller = Robolectric.buildActivity(MyAddressActivity.class, passo).setup();
        MyAddressActivity schermo = controller.get();
        String[] permesso = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(permesso, shadowOf(schermo).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permesso);
        // Request code 1 with a grant makes the screen register itself as the location listener
        // while the field shows the wait label.
        schermo.onRequestPermissionsResult(1, permesso, new int[] {PackageManager.PERMISSION_GRANTED});
        LocationManager gps = (LocationManager) schermo.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(List.of(schermo), shadowOf(gps).getLocationUpdateListeners());
        assertEquals(Utility.mem().getLbl("ATTENDI"), ((TextView) schermo.findViewById(R.id.txtMyAddress)).getText().toString());

        // Closing the screen before any position arrives must unregister it.
        controller.pause().stop().destroy();
        assertTrue("closed before a fix", shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    private static Location posizione(double lat, double lon) {
        // Builds a GPS-provider position at the given coordinates, with the current time as its
        // timestamp.
        Location posizione = new Location(LocationManager.GPS_PROVIDER);
        posizione.setLatitude(lat);
        posizione.setLongitude(lon);
        posizione.setTime(System.currentTimeMillis());
        return posizione;
    }
}
