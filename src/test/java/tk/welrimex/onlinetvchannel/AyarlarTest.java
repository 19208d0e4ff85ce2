/*
 * Checks that the Ayarlar screen writes each checkbox to the "settings" preferences under its own
 * key as soon as the box is ticked, and that a newly built Ayarlar reads those values back into
 * its boxes.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AyarlarTest {

    @Test
    public void eachBoxIsSavedUnderItsKeyAndShownAgain() {
        Ayarlar ayarlar = Robolectric.buildActivity(Ayarlar.class).setup().get();
        ((CheckBox) ayarlar.findViewById(R.id.checkSabitle)).setChecked(true);
        ((CheckBox) ayarlar.findViewById(R.id.checkListeYedek)).setChecked(true);
        // Ticking alone is expected to save, with no save button pressed. A box that was never
        // ticked is never written, so its key stays absent rather than being stored as false.
        SharedPreferences settings = ayarlar.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("fixed-player", false));
        assertTrue(settings.getBoolean("list-same-hidden", false));
        assertFalse(settings.contains("show-title-player"));

        Ayarlar again = Robolectric.buildActivity(Ayarlar.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkSabitle)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkSaat)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkListeYedek)).isChecked());
    }
}
