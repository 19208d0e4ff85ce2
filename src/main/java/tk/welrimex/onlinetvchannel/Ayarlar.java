/*
 * Settings screen where three checkboxes read and write boolean flags in the private "settings"
 * preferences file. Each box starts from the stored value, defaulting to false, and writes its new
 * state as soon as it is toggled, so the screen has no save step.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

public class Ayarlar extends AppCompatActivity {
    SharedPreferences preferences;
    CheckBox checkSaat;
    CheckBox checkSabitle;
    CheckBox checkListeYedek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayarlar);

        // Other screens only see these flags if they read the same "settings" file by the same key
        // strings; renaming a key here silently resets it to false.
        preferences = getSharedPreferences("settings",Context.MODE_PRIVATE);

        checkSabitle = findViewById(R.id.checkSabitle);
        // Load the stored state before attaching the listener, so restoring the box does not fire
        // a save and a toast.
        checkSabitle.setChecked(preferences.getBoolean("fixed-player",false));
        checkSabitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // apply() writes asynchronously; the toast confirms right away without waiting
                    // for the write to reach disk.
                    preferences.edit().putBoolean("fixed-player",isChecked).apply();
                    Toast.makeText(Ayarlar.this, "Kaydedildi.", Toast.LENGTH_SHORT).show();
            }
        });

        checkSaat = findViewById(R.id.checkSaat);
        checkSaat.setChecked(preferences.getBoolean("show-title-player",false));
        checkSaat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("show-title-player",isChecked).apply();
                Toast.makeText(Ayarlar.this, "Kaydedildi.", Toast.LENGTH_SHORT).show();
            }
        });

        checkListeYedek = findViewById(R.id.checkListeYedek);
        checkListeYedek.setChecked(preferences.getBoolean("list-same-hidden",false));
        checkListeYedek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("list-same-hidden",isChecked).apply();
                // The list is not rebuilt here; the message tells the user to refresh from the
                // menu before this flag takes effect.
                Toast.makeText(Ayarlar.this, "Listeyi yenilemek için menüyü kullanın.", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
