package tk.welrimex.onlinetvchannel;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ContactEndpoint;
import standin.ListHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test class against the servers' stand-ins, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIns {
    static HttpsServer listHost;
    static HttpServer contactEndpoint;
    static final File messages = new File("target/messages.txt");

    @BeforeClass
    public static void startStandIns() throws Exception {
        startListHost();
        contactEndpoint = ContactEndpoint.start(messages);
    }

    static void startListHost() throws Exception {
        listHost = ListHost.start(new File(System.getProperty("stub.root")), new File(System.getProperty("stub.keystore")));
    }

    @AfterClass
    public static void stopStandIns() {
        listHost.stop(0);
        contactEndpoint.stop(0);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The main screen once its list has loaded. */
    static Giris giris() throws InterruptedException {
        Giris giris = Robolectric.buildActivity(Giris.class).setup().get();
        waitUntil(() -> giris.liste.getAdapter() != null);
        return giris;
    }

    /** Taps a row, letting an interstitial that it shows close again. */
    static void click(Giris giris, int position) {
        giris.liste.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the screen that the activity started last, taking it off the list. */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses a row and picks an option of its dialog. */
    static void longPress(Giris giris, int position, int option) {
        giris.liste.getOnItemLongClickListener().onItemLongClick(giris.liste, null, position, position);
        latestDialog().getListView().performItemClick(null, option, option);
    }
}
