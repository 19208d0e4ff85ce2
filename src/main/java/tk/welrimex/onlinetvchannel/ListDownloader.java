/*
 * Downloads the channel list as JSON text in the background. On the UI thread it turns that text
 * into Kanal objects for the channels and the categories. It then builds a new KanalAdapter on the
 * Giris activity, attaches the categories to it and sets it on the activity's list. A saved
 * setting, read at construction, decides whether later channels that repeat an earlier name are
 * dropped.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDownloader extends AsyncTask<Void, Void, String> {

    static String TAG = "ListDownlader";
    Giris mGiris;
    SharedPreferences preferences;
    Boolean hideSameChannels;

    public ListDownloader(Giris pGiris) {
        mGiris = pGiris;
        preferences = pGiris.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read once here, so a change to the setting applies only to the next download.
        hideSameChannels = preferences.getBoolean("list-same-hidden", false);
    }

    @Override
    protected String doInBackground(Void... params) {
        String json = "";
        try {
            URL url = new URL("https://raw.githubusercontent.com/sample-owner/server/master/mobiltv/setup.exe");
            HttpURLConnection conn = (HttpsURLConnection) url.openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                // Lines are joined with newlines, so any line read makes the result non-empty. An
                // empty string therefore marks a failed or empty download.
                while ((line = reader.readLine()) != null)
                    json = json + line + "\n";
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // Reset so that a partial read is treated as no data.
            json = "";
        }
        return json;
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            if (!s.isEmpty()) {
                JSONObject json = new JSONObject(s);
                // optJSONArray returns null when Y is absent. The length call then throws, and the
                // catch below logs it without setting an adapter.
                JSONArray kanallar = json.optJSONArray("Y");
                List<Kanal> kanalList = new ArrayList<>();
                List<String> kanalAdList = new ArrayList<>();
                for (int i = 0; i < kanallar.length(); i++) {
                    JSONObject jkanal = kanallar.optJSONObject(i);
                    Kanal kanal = new Kanal();
                    // getString throws if any of these keys is missing, which abandons the whole
                    // list.
                    kanal.no = jkanal.getString("A");
                    kanal.ad = jkanal.getString("B");
                    kanal.kategoriNo = jkanal.getString("C");
                    kanal.aciklama = jkanal.getString("D");
                    kanal.logo = jkanal.getString("E");
                    kanal.url = jkanal.getString("F");
                    kanal.playerType = jkanal.getString("G");
                    kanal.openType = jkanal.getString("H");
                    kanal.patternText = jkanal.getString("I");
                    kanal.staticText = jkanal.getString("J");
                    kanal.linkIndex = jkanal.getString("K");
                    kanal.headers = jkanal.getString("L");
                    kanal.userAgent = jkanal.getString("M");
                    // With the setting on, only the first channel of each name is kept: names A,
                    // B, A give A, B. With it off, every channel is added.
                    if (!hideSameChannels || !kanalAdList.contains(kanal.ad)) {
                        kanalList.add(kanal);
                        kanalAdList.add(kanal.ad);
                    }
                }
                // The adapter is assigned before the categories are parsed. A failure in the loop
                // below leaves the new adapter on Giris but not set on the list.
                mGiris.adapter = new KanalAdapter(mGiris, kanalList);
                JSONArray kategoriler = json.optJSONArray("X");
                List<Kanal> kategoriList = new ArrayList<>();
                for (int i = 0; i < kategoriler.length(); i++) {
                    JSONObject jkategori = kategoriler.optJSONObject(i);
                    // Categories reuse Kanal and fill only kategoriNo, ad, logo and aciklama; the
                    // other fields stay empty.
                    Kanal kategori = new Kanal();
                    kategori.kategoriNo = jkategori.getString("A");
                    kategori.ad = jkategori.getString("B");
                    kategori.logo = jkategori.getString("C");
                    kategori.aciklama = jkategori.getString("D");
                    kategoriList.add(kategori);
                }
                mGiris.adapter._kategoriler = kategoriList;
                mGiris.liste.setAdapter(mGiris.adapter);
            } else {
                Toast.makeText(mGiris, "İnternet bağlantınızı kontol edin!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

}
