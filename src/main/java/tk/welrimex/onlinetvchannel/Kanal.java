/*
 * Plain holder for one channel, also reused for a category, in which every field is a string. It
 * converts to and from a fixed 13-element array so it can travel in an Intent extra. It also
 * builds request headers from its user agent and a JSON header text.
 */
package tk.welrimex.onlinetvchannel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Kanal {

    public String no, ad, kategoriNo, aciklama, logo, url, playerType, openType, patternText, staticText, linkIndex, headers, userAgent;

    /**
     * Every field starts as an empty string rather than null, so callers can test isEmpty
     * directly.
     */
    public Kanal() {
        no = ""; ad = ""; kategoriNo = ""; aciklama = ""; logo = ""; url = ""; playerType = ""; openType = ""; patternText = "";
        staticText = "";
        linkIndex = "";
        headers = "";
        userAgent = "";
    }

    /**
     * The order must match fromStringArray index for index, so adding a field means changing both
     * methods.
     */
    String[] toStringArray() {
        return new String[]{no, ad, kategoriNo, aciklama, logo, url, playerType, openType, patternText, staticText, linkIndex, headers, userAgent};
    }

    /**
     * The user agent is put in first, so a user-agent key inside the headers JSON replaces it. Bad
     * JSON is logged, and the map keeps whatever was added before the failure.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<>();
        if (!userAgent.isEmpty())
            map.put("user-agent", userAgent);
        if (!headers.isEmpty()) {
            try {
                JSONObject object = new JSONObject(headers);
                // Each pass takes the first key from a fresh iterator and then removes it, so the
                // object is never changed during an iteration. For example,
                // {"Referer":"r","X":"y"} ends as two map entries and an empty object.
                while (object.keys().hasNext()) {
                    String key = object.keys().next();
                    map.put(key, object.getString(key));
                    object.remove(key);
                }
            } catch (Exception ex) {
                Log.e("Kanal", ex.getMessage(), ex);
            }
        }
        return map;
    }

    /**
     * Expects at least 13 elements in toStringArray order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Kanal fromStringArray(String[] dizi) {
        Kanal kanal = new Kanal();
        kanal.no = dizi[0];
        kanal.ad = dizi[1];
        kanal.kategoriNo = dizi[2];
        kanal.aciklama = dizi[3];
        kanal.logo = dizi[4];
        kanal.url = dizi[5];
        kanal.playerType = dizi[6];
        kanal.openType = dizi[7];
        kanal.patternText = dizi[8];
        kanal.staticText = dizi[9];
        kanal.linkIndex = dizi[10];
        kanal.headers = dizi[11];
        kanal.userAgent = dizi[12];
        return kanal;
    }

}
