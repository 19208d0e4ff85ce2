/*
 * Main screen that downloads the channel list, shows it in a ListView through KanalAdapter, and
 * opens a tapped channel by choosing a route from its playerType and openType: the system browser,
 * a web view, the in-app player, an external player app, or a background lookup that pulls m3u8
 * links out of a page. One ListView switches among all channels, favorites and categories by
 * swapping adapter.kanallar and registering a matching pair of click listeners; the inFavories and
 * inCategories flags record which view is shown so Back can return to the full list. An
 * interstitial ad is shown on about one channel open in three, and the channel is held in
 * showingKanal until the ad closes. Favorites are kept in the activity's preferences as a
 * ";"-delimited string of channel numbers.
 */
package tk.welrimex.onlinetvchannel;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tk.welrimex.onlinetvchannel.players.Player;
import tk.welrimex.onlinetvchannel.players.WebPlayer;

public class Giris extends AppCompatActivity {

    InterstitialAd mInterstitialAd;
    ListView liste;
    ProgressBar progressBar;
    KanalAdapter adapter;
    /**
     * Static, so the count survives activity re-creation within the process. Starting at 2 lets
     * the very first eligible open reach the show branch.
     */
    static Integer adCounter = 2;
    /**
     * Channel waiting for the interstitial to close; onAdClosed opens it and clears it.
     */
    Kanal showingKanal = null;
    Boolean inFavories = false;
    Boolean inCategories = false;

    /**
     * True for two seconds after the first Back press on the main list; a second press in that
     * window exits.
     */
    Boolean requestExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giris);

        liste = findViewById(R.id.liste);
        progressBar = findViewById(R.id.progressBar);

        downloadList();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        final AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is made visible only after an ad has actually loaded.
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // An interstitial can be shown only once, so a new one is requested after every close. The
        // held channel is opened first, so the user still gets what they tapped.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                if(showingKanal!=null) {
                    showKanal(showingKanal);
                    showingKanal = null;
                }
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        liste_setKanalListeners();

    }

    /**
     * Channel-mode listeners. They are re-registered every time the list returns to channels,
     * because category mode replaces them with its own.
     */
    private void liste_setKanalListeners(){
        liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Kanal kanal = (Kanal) adapterView.getAdapter().getItem(i);
                // graphm3u8 channels skip the ad here because showKanal only starts a page lookup
                // for them; their ad check happens later, in the link-picker dialog.
                if(mInterstitialAd.isLoaded() && !kanal.openType.equals("graphm3u8")){
                    // When an ad is on screen, the channel is held and opened from onAdClosed.
                    // Otherwise it opens at once.
                    if(showInterstitial())
                        showingKanal = kanal;
                    else
                        showKanal(kanal);
                }else{
                    showKanal(kanal);
                }
            }
        });

        liste.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final Kanal kanal = adapter.kanallar.get(i);
                // Entries with no URL get no menu; returning false leaves the long press
                // unconsumed.
                if(kanal.url.isEmpty())
                    return false;

                final String favoriler = getPreferences(MODE_PRIVATE).getString("favorites","");
                // The delimiters stop partial matches. For example, ";3;12;" contains ";12;" but
                // not ";1;".
                final Boolean isItemInFavorites = favoriler.contains(";"+kanal.no+";");

                String[] secenekler = new String[]{
                        isItemInFavorites?"Favorilerden Kaldır":"Favorilere Ekle",
                        "Sorun Bildir"
                };

                new AlertDialog.Builder(Giris.this)
                        .setTitle("Seçenekler")
                        .setItems(secenekler, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0:
                                        if(isItemInFavorites) {
                                            // Removal collapses the token to a single delimiter:
                                            // ";3;12;" with 12 removed becomes ";3;", which keeps
                                            // the format.
                                            getPreferences(MODE_PRIVATE).edit().putString("favorites", favoriler.replace(";" + kanal.no + ";", ";")).apply();
                                            Toast.makeText(Giris.this, "Favorilerden kaldırıldı.", Toast.LENGTH_LONG).show();
                                        }else{
                                            String favoriText = favoriler;
                                            // An empty string gets a leading ";" so the first
                                            // added channel 7 is stored as ";7;".
                                            if(favoriText.isEmpty()) favoriText = ";";
                                            getPreferences(MODE_PRIVATE).edit().putString("favorites",favoriText+kanal.no+";").apply();
                                            Toast.makeText(Giris.this, "Favorilere eklendi.", Toast.LENGTH_LONG).show();
                                        }
                                        // If favorites are on screen, rebuild them so the change
                                        // shows at once.
                                        if(inFavories)
                                            listFavorites();
                                        break;
                                    case 1:
                                        Intent intent = new Intent(Giris.this, Iletisim.class);
                                        intent.putExtra("KANAL",kanal.toStringArray());
                                        Giris.this.startActivity(intent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
    }

    /**
     * Category-mode listeners. A tap swaps in that category's channels and switches back to
     * channel listeners.
     */
    private void liste_setKategoriListeners(){
        liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Kanal kategori = adapter._kategoriler.get(i);
                new AsyncTask<Void,Void,List<Kanal>>(){
                    @Override
                    protected List<Kanal> doInBackground(Void... voids) {
                        List<Kanal> kanallar;
                        // A category number that is empty or "0" stands for all channels, so the
                        // full list is reused as is instead of being filtered.
                        if(!kategori.kategoriNo.isEmpty() && !kategori.kategoriNo.equals("0")) {
                            kanallar = new ArrayList<Kanal>();
                            for (Kanal kanal : adapter._kanallar) {
                                if (kanal.kategoriNo.equals(kategori.kategoriNo))
                                    kanallar.add(kanal);
                            }
                        }else{
                            kanallar = adapter._kanallar;
                        }
                        return kanallar;
                    }

                    @Override
                    protected void onPostExecute(List<Kanal> kanals) {
                        // The adapter is updated on the UI thread in onPostExecute; only the
                        // filtering runs in the background.
                        adapter.kanallar = kanals;
                        adapter.notifyDataSetChanged();
                        liste_setKanalListeners();
                        setTitle(kategori.ad);
                    }
                }.execute();
            }
        });

        // Long presses are consumed with no action, so no channel menu opens on a category row.
        liste.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return true;
            }
        });
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Trace from 2: this call shows the ad and resets the counter to 0, the next two calls return
     * false (0→1, 1→2), and the third shows again. The counter resets even when no ad is loaded,
     * so that turn is skipped.
     */
    private Boolean showInterstitial(){
        if(adCounter<2) {
            adCounter++;
            return false;
        } else {
            adCounter = 0;
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_giris, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering only works once the list has loaded and adapter is set; before
                    // that, the query is not handled.
                    if (adapter != null) {
                        adapter.getFilter().filter(newText);
                        return true;
                    }
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void downloadList() {
        new ListDownloader(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.app_bar_refresh:
                downloadList();
                break;
            case R.id.app_bar_categories:
                listCategories();
                break;
            case R.id.app_bar_favorites:
                listFavorites();
                break;
            case R.id.app_bar_settings:
                showSettings();
                break;
            case R.id.app_bar_communication:
                gotoCommunication();
                break;
            case R.id.app_bar_share:
                shareThisApp();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In favorites or categories, Back returns to the full channel list instead of counting
        // toward exit.
        if(inFavories || inCategories) {
            listChannels();
        }else{
            if(!requestExit){
                requestExit = true;
                Toast.makeText(this, "Çıkmak için tekrar dokunun.", Toast.LENGTH_SHORT).show();
                // The flag clears after 2000 ms, so two presses further apart than that do not
                // exit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestExit = false;
                    }
                },2000);
            }else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Only channels with a non-empty URL go through the routing below. Every branch that opens
     * something returns, so the later branches are fallbacks.
     */
    private void showKanal(final Kanal kanal){
        if(!kanal.url.isEmpty()) {
            // Any URL with a scheme is first handed to ACTION_VIEW. If no app can handle it,
            // startActivity throws and the catch tries web-based fallbacks.
            if (kanal.playerType.equals("openbrowser") && Pattern.compile("(.*?)://(.*?)$").matcher(kanal.url).find()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(kanal.url));
                    this.startActivity(intent);
                    return;
                } catch (Exception ex) {
                    Matcher matcher = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$").matcher(kanal.url);
                    if (matcher.find()) {
                        // http and https URLs reopen in the in-app WebPlayer with the original URL
                        // unchanged.
                        if(matcher.groupCount()>0 && (matcher.group(1).equals("http") || matcher.group(1).equals("https"))){
                            Intent intent = new Intent(this,WebPlayer.class);
                            intent.putExtra("URL",kanal.url);
                            this.startActivity(intent);
                            return;
                        }else if(matcher.groupCount()==3 && matcher.group(1).equals("fb") && !matcher.group(3).isEmpty()) {
                            Intent intent = new Intent(this,WebPlayer.class);
                            intent.putExtra("URL", "https://www.facebook.com/"+matcher.group(3));
                            this.startActivity(intent);
                            return;
                        }else if(matcher.groupCount()==3 && matcher.group(1).equals("vnd.youtube") && !matcher.group(3).isEmpty()) {
                            Intent intent = new Intent(this,WebPlayer.class);
                            intent.putExtra("URL", "https://www.youtube.com/watch?v="+matcher.group(3));
                            this.startActivity(intent);
                            return;
                        }
                    }
                }
            }

            // graphm3u8 means the URL is a page to download and scan for stream links, not a
            // stream itself. The channel's own headers are sent with the request, and 3-second
            // connect and read timeouts apply.
            if(kanal.openType.equals("graphm3u8")){
                new AsyncTask<Void,Void,String>(){
                    @Override
                    protected String doInBackground(Void... voids) {
                        URLConnection conn;
                        String veri = "";
                        try {
                            conn = new URL(kanal.url).openConnection();
                            conn.setConnectTimeout(3000);
                            conn.setReadTimeout(3000);
                            Map<String,String> headers = kanal.getHeaders();
                            for(String key : headers.keySet())
                                conn.addRequestProperty(key,headers.get(key));
                            try (BufferedReader in = new BufferedReader(
                                    new InputStreamReader(conn.getInputStream()))) {
                                String inputLine;

                                while ((inputLine = in.readLine()) != null)
                                    veri += inputLine+"\n";
                            }
                        } catch (Exception e) {
                            // A failed or partial download counts as no data
                            veri = "";
                        }

                        return veri;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        if(!s.isEmpty()) {
                            Matcher matcher = Pattern.compile("https?:(//|\\\\/\\\\/)[-+a-zA-Z0-9\\\\/\\.&=_:~@]*\\.m3u8[\\?a-zA-Z0-9\\-\\+_:=\\\\/&~@]*").matcher(s);
                            List<String> list = new ArrayList<String>();
                            while (matcher.find())
                                list.add(matcher.group(0).replace("\\/", "/"));
                            final String[] dizi = new String[list.size()];
                            list.toArray(dizi);
                            if(list.size()==0){
                                Toast.makeText(Giris.this, "Bağlantı bulunamadı!", Toast.LENGTH_SHORT).show();
                            }else{
                                String[] baslik = new String[dizi.length];
                                for(int i=0;i<baslik.length;i++)
                                    baslik[i] = "Link " + (i+1);
                                // With a single link, or a preset linkIndex, playback starts
                                // directly without a dialog. A linkIndex that is not a number, or
                                // is out of range, falls back to 0: "2" with two links fails 2<2
                                // and picks index 0.
                                if(dizi.length==1 || !kanal.linkIndex.isEmpty()) {
                                    int index = 0;
                                    if(!kanal.linkIndex.isEmpty()){
                                        try{
                                            Integer linkIndex = Integer.valueOf(kanal.linkIndex);
                                            if(linkIndex<dizi.length)
                                                index = linkIndex;
                                        }catch (Exception ex){
                                            Log.e("Giris",ex.getMessage(),ex);
                                        }
                                    }
                                    // The round trip through the string array makes a copy, so the
                                    // stored channel keeps openType graphm3u8 and its page URL for
                                    // later taps. Only the copy becomes a direct stream.
                                    Kanal yeni_kanal = Kanal.fromStringArray(kanal.toStringArray());
                                    yeni_kanal.openType = "direct";
                                    yeni_kanal.url = dizi[index];
                                    Intent intent = new Intent(Giris.this, Player.class);
                                    intent.putExtra("KANAL", yeni_kanal.toStringArray());
                                    Giris.this.startActivity(intent);
                                }else {
                                    new AlertDialog.Builder(Giris.this)
                                            .setTitle("Link Seçiniz")
                                            .setItems(baslik, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Kanal yeni_kanal = Kanal.fromStringArray(kanal.toStringArray());
                                                    yeni_kanal.openType = "direct";
                                                    yeni_kanal.url = dizi[i];
                                                    // This is the ad check skipped at tap time for
                                                    // graphm3u8. A held copy is later opened by
                                                    // showKanal through its playerType route.
                                                    if(showInterstitial())
                                                        showingKanal = yeni_kanal;
                                                    else {
                                                        Intent intent = new Intent(Giris.this, Player.class);
                                                        intent.putExtra("KANAL", yeni_kanal.toStringArray());
                                                        Giris.this.startActivity(intent);
                                                    }
                                                }
                                            })
                                            .show();
                                }
                            }
                        }else {
                            Toast.makeText(Giris.this, "Kanal açılamıyor!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
                // Shown at once while the download runs in the background; the result arrives
                // later in onPostExecute.
                Toast.makeText(this, "Yükleniyor...", Toast.LENGTH_SHORT).show();
                return;
            }

            // webplayer receives only the URL. The next three player types all open Player with
            // the full channel array, which carries the headers and other fields.
            if(kanal.playerType.equals("webplayer")){
                Intent intent = new Intent(this, WebPlayer.class);
                intent.putExtra("URL",kanal.url);
                this.startActivity(intent);
                return;
            }else if(kanal.playerType.equals("defaultplayer")){
                Intent intent = new Intent(this, Player.class);
                intent.putExtra("KANAL",kanal.toStringArray());
                this.startActivity(intent);
                return;
            }else if(kanal.playerType.equals("mediaplayer")) {
                Intent intent = new Intent(this, Player.class);
                intent.putExtra("KANAL", kanal.toStringArray());
                this.startActivity(intent);
                return;
            }else if(kanal.playerType.equals("vitamioplayer")) {
                Intent intent = new Intent(this, Player.class);
                intent.putExtra("KANAL", kanal.toStringArray());
                this.startActivity(intent);
                return;
            }else if(kanal.playerType.equals("mxplayer")){
                try {
                    // getPackageInfo throws when the external player's package is not installed.
                    // That exception leads to the install prompt instead of a failed ACTION_VIEW.
                    getPackageManager().getPackageInfo("com.mxtech.videoplayer.ad", PackageManager.GET_META_DATA);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(kanal.url), "video/*");
                    this.startActivity(intent);
                    return;
                }catch (Exception ex){
                    new AlertDialog.Builder(this)
                            .setTitle("MX Player")
                            .setMessage("MX Player yüklensin mi?")
                            .setPositiveButton("Yükle", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Giris.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                                }
                            })
                            .setNegativeButton("İptal",null)
                            .show();
                    return;
                }
            }
        }

        // Reached by any channel not handled above, including those with an empty URL; only this
        // playerType and openType pair opens the contact screen.
        if(kanal.playerType.equals("application") && kanal.openType.equals("communication")) {
            startActivity(new Intent(this,Iletisim.class));
        }
    }

    /**
     * Favorites are built from the loaded channel list. With saved favorites but no loaded list,
     * nothing happens and no message is shown.
     */
    private void listFavorites(){
        final String favoriler = getPreferences(MODE_PRIVATE).getString("favorites","");
        if(favoriler.isEmpty())
            Toast.makeText(this, "Hiç favori eklemediniz.", Toast.LENGTH_SHORT).show();
        else if(!favoriler.isEmpty() && adapter!=null && adapter._kanallar.size()>0){
            new AsyncTask<Void,Void,List<Kanal>>(){
                @Override
                protected List<Kanal> doInBackground(Void... voids) {
                    List<Kanal> kanals = new ArrayList<Kanal>();
                    for(Kanal kanal : adapter._kanallar){
                        // Uses the same ";no;" token test as the long-press menu. A favorite whose
                        // channel is missing from the current list is simply not shown.
                        if(favoriler.contains(";"+kanal.no+";"))
                            kanals.add(kanal);
                    }
                    return kanals;
                }

                @Override
                protected void onPostExecute(List<Kanal> kanals) {
                    adapter.kanallar = kanals;
                    adapter.notifyDataSetChanged();
                    liste_setKanalListeners();
                    inFavories = true;
                    setTitle("Favoriler");
                }
            }.execute();
        }
    }

    /**
     * Categories come straight from the adapter's category list with no background work.
     * Category-mode listeners are swapped in so a tap filters instead of playing.
     */
    private void listCategories(){
        if(adapter!=null) {
            adapter.kanallar = adapter._kategoriler;
            adapter.notifyDataSetChanged();
            liste_setKategoriListeners();
            inCategories = true;
            setTitle("Kategoriler");
        }
    }

    /**
     * Restores the full list, channel listeners, both view flags and the app title, undoing
     * whatever category, favorite or search-driven view was active.
     */
    private void listChannels() {
        if(adapter!=null) {
            adapter.kanallar = adapter._kanallar;
            adapter.notifyDataSetChanged();
            liste_setKanalListeners();
            inCategories = false;
            inFavories = false;
            setTitle(getString(R.string.app_name));
        }
    }

    private void showSettings(){
        Intent intent = new Intent(this,Ayarlar.class);
        startActivity(intent);
    }

    private void gotoCommunication(){
        Intent intent = new Intent(this,Iletisim.class);
        startActivity(intent);
    }

    /**
     * Shares a fixed text message with the store link through the system share sheet.
     */
    private void shareThisApp(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Online TV uygulamasını denediniz mi? https://play.google.com/store/apps/details?id=tk.welrimex.onlinetvchannel");
        startActivity(intent);
    }

}
