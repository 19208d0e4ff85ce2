// Stand-in for the Android launcher, run by the README's start command (mvn test -Dtest=Launcher):
// it starts the servers' stand-ins, opens under Robolectric the MAIN/LAUNCHER activity that
// AndroidManifest.xml names, waits (bounded) for the channel list, prints what the main screen shows,
// and stops the stand-ins.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tk.welrimex.onlinetvchannel.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        HttpsServer listHost = ListHost.start(new File(System.getProperty("stub.root")), new File(System.getProperty("stub.keystore")));
        HttpServer contactEndpoint = ContactEndpoint.start(new File("target/messages.txt"));
        try {
            Application application = RuntimeEnvironment.getApplication();
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();
            ListView liste = activity.findViewById(R.id.liste);
            // Unlike a real launcher, which leaves the app running, this waits at most 100 rounds
            // of 100 ms (about 10 seconds), idling the main looper each round, then prints
            // whatever the screen shows, even with no list.
            for (int i = 0; i < 100 && liste.getAdapter() == null && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + activity.getTitle());
            ListAdapter rows = liste.getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                View row = rows.getView(i, null, liste);
                TextView aciklama = row.findViewById(R.id.txtAciklama);
                System.out.println(((TextView) row.findViewById(R.id.txtAd)).getText()
                        + (aciklama.getVisibility() == View.VISIBLE ? " - " + aciklama.getText() : ""));
            }
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            listHost.stop(0);
            contactEndpoint.stop(0);
        }
    }
}
