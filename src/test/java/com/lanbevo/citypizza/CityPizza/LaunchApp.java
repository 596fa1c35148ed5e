/*
 * Starts the app the way every test does. A local ordering service listens on the port of the
 * app's service_url, and Robolectric builds the launcher after the shared state is reset and the
 * permissions are granted. avvia returns the running MainActivity, and attendi waits for
 * asynchronous results by running the main looper. servizioStandIn gives tests a rule that starts
 * and stops the service around each test, and run prints a one-line summary of the started home
 * screen.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.squareup.picasso.PicassoProvider;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import service.OrderingService;

/**
 * The app's start on this machine: the launcher activity under Robolectric (the host), with the
 * ordering-service stand-in from stubs/ listening where the app's setting points.
 * Run: mvn test -Dtest=LaunchApp. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    static OrderingService servizio;

    /** Starts the stand-in on its data (stubs/service/data or a test's own folder). */
    static void avviaServizio(Path data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the same string that MainActivity uses for baseURL, so the app's
        // requests reach this service.
        servizio = OrderingService.start(URI.create(app.getString(R.string.service_url)).getPort(), data);
    }

    /** Does what the device does before the launcher runs, then starts the launcher. */
    static MainActivity avvia() throws Exception {
        // Clearing the singleton makes the labels, the restored address and the location data
        // start from nothing in each test.
        java.lang.reflect.Field memoria = Utility.class.getDeclaredField("memoria");
        memoria.setAccessible(true);
        memoria.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers Picasso's content provider under its authority so that Picasso has a context,
        // as it would on a device where the manifest starts the provider.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // setup() takes the activity through create, start and resume, so the loading in onCreate
        // has run by the time it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    static void attendi(BooleanSupplier condizione) throws InterruptedException {
        // idleFor runs what other threads posted to the main looper, and the real sleep gives
        // those threads time to post it; 200 rounds of 50 ms make the 10 s limit.
        for (int n = 0; n < 200 && !condizione.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        if (!condizione.getAsBoolean()) throw new AssertionError("not reached in 10 s");
    }

    /** Runs the stand-in on stubs/service/data around each test. */
    static ExternalResource servizioStandIn() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                avviaServizio(Path.of("stubs/service/data"));
            }

            @Override
            protected void after() {
                // Stops whichever instance servizio holds at that point, including one that a test
                // restarted.
                servizio.stop();
            }
        };
    }

    @Rule
    public ExternalResource servizioStandIn = servizioStandIn();

    @Test
    public void run() throws Exception {
        MainActivity home = avvia();
        ImageView logo = home.findViewById(R.id.imgLogo);
        attendi(() -> logo.getDrawable() != null);
        System.out.println("CityPizza started: " + home.getClass().getSimpleName() + " shows fragment_custom_home, logo "
                + (logo.isShown() ? "visible" : "hidden") + ", images from " + Utility.mem().baseURL + home.getString(R.string.folder));
    }
}
