/*
 * Drives the Giris main screen under Robolectric against the HTTPS list host and the contact
 * server that StandIns starts, whose files sit under BASE. Most tests build Giris through giris(),
 * which waits until the channel list has loaded off the main thread. They then tap rows, menu
 * items and dialogs and check the adapter, the title, the toasts and the intents that Giris
 * starts. Background work is awaited with waitUntil, which idles the main looper between polls so
 * that callbacks posted from worker threads run. Tests that stop the static listHost restart it in
 * finally, because every test in the class shares it.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tk.welrimex.onlinetvchannel.players.Player;
import tk.welrimex.onlinetvchannel.players.WebPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GirisTest extends StandIns {
    /**
     * This is the root of the served list, and URLs built from it must match the paths the list
     * host answers. For example, BASE + "logo/red.png" is requested as
     * /sample-owner/server/master/mobiltv/logo/red.png.
     */
    static final String BASE = "https://raw.githubusercontent.com/sample-owner/server/master/mobiltv/";

    /**
     * Reads the text of a row's TextView by id. The row must contain that id, or findViewById
     * returns null and getText throws.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsARowPerChannelWithDescriptionsHiddenWhenEmpty() throws Exception {
        Giris giris = giris();
        // Eight rows are expected, one per channel, in the order the list file gives them.
        assertEquals(8, giris.liste.getAdapter().getCount());
        View trt = giris.liste.getAdapter().getView(0, null, giris.liste);
        assertEquals("TRT 1", text(trt, R.id.txtAd));
        assertEquals("Ulusal yayın", text(trt, R.id.txtAciklama));
        View haber = giris.liste.getAdapter().getView(1, null, giris.liste);
        assertEquals("Haber", text(haber, R.id.txtAd));
        // An empty description hides its TextView with GONE, so the row takes no space for it
        // instead of showing a blank line.
        assertEquals(View.GONE, haber.findViewById(R.id.txtAciklama).getVisibility());
    }

    @Test
    public void refreshLoadsTheListAgainDroppingSameNamesWhenSet() throws Exception {
        Giris giris = giris();
        // The first adapter is kept so the wait can detect the reload, since refresh is expected
        // to install a new adapter rather than change the old one.
        KanalAdapter first = giris.adapter;
        // The setting is written straight into the file Ayarlar uses, so the settings screen never
        // has to be opened.
        giris.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("list-same-hidden", true).apply();
        shadowOf(giris).clickMenuItem(R.id.app_bar_refresh);
        waitUntil(() -> giris.liste.getAdapter() != first);
        // With list-same-hidden on, a row whose name repeats an earlier one is dropped. Row 6, a
        // second TRT 1, goes, so 8 rows become 7. The first TRT 1 with its description is kept,
        // and "Bize Yazın" moves up from row 7 to row 6.
        assertEquals(7, giris.adapter.getCount());
        assertEquals("Ulusal yayın", giris.adapter.kanallar.get(0).aciklama);
        assertEquals("Bize Yazın", giris.adapter.kanallar.get(6).ad);
    }

    @Test
    public void withoutConnectionTheListToasts() throws Exception {
        // With the host stopped, the load fails. Giris is expected to toast and leave the list
        // without an adapter, which is why giris() cannot be used here: it would wait for an
        // adapter forever.
        listHost.stop(0);
        try {
            Giris giris = Robolectric.buildActivity(Giris.class).setup().get();
            waitUntil(() -> "İnternet bağlantınızı kontol edin!".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(giris.liste.getAdapter());
        } finally {
            // Restarted in finally so the later tests in the class, which share the static server,
            // still find it.
            startListHost();
        }
    }

    @Test
    public void logoIsFetchedOnceAndSetOnItsRow() throws Exception {
        Giris giris = giris();
        ImageView logo = giris.adapter.getView(0, null, giris.liste).findViewById(R.id.imgLogo);
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable);
        // Building the row starts the logo download, and the file is cached in the files dir under
        // the URL-encoded full URL as its name.
        assertTrue(new File(giris.getFilesDir(), URLEncoder.encode(BASE + "logo/blue.png", "UTF-8")).exists());
        // With the host stopped no fetch can succeed, so a second row view that still gets a
        // bitmap must have read it from the cached file.
        listHost.stop(0);
        try {
            ImageView again = giris.adapter.getView(0, null, giris.liste).findViewById(R.id.imgLogo);
            waitUntil(() -> again.getDrawable() instanceof BitmapDrawable);
        } finally {
            startListHost();
        }
    }

    @Test
    public void logoCutOffPartWayIsFetchedAgain() throws Exception {
        // The first request for the red logo stalls part way through, until the app's read times out.
        listHost.createContext("/sample-owner/server/master/mobiltv/logo/red.png", exchange -> {
            // The handler removes its own context first, so only this request is cut off; the next
            // request for the same path falls through to the host's normal file handler.
            listHost.removeContext(exchange.getHttpContext());
            // Announces 1000 bytes but sends only 100, so a reader that stopped early would be
            // left holding a truncated file.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        Giris giris = giris();
        giris.adapter.getView(1, null, giris.liste);
        ImageView logo = giris.adapter.getView(2, null, giris.liste).findViewById(R.id.imgLogo);
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable);
        File served = new File(System.getProperty("stub.root"), "sample-owner/server/master/mobiltv/logo/red.png");
        File cached = new File(giris.getFilesDir(), URLEncoder.encode(BASE + "logo/red.png", "UTF-8"));
        // A byte-for-byte match with the served file shows the 100-byte partial download was not
        // kept and the logo was fetched again in full.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        Giris giris = giris();
        SearchView search = (SearchView) shadowOf(giris).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();
        // "trt" matches "TRT 1" regardless of case. The two matches are the two rows named TRT 1,
        // rows 0 and 6 of the full list.
        search.setQuery("trt", false);
        // Polled rather than checked at once, as the filtered result may only arrive after
        // setQuery returns.
        waitUntil(() -> giris.adapter.getCount() == 2);
        assertEquals("TRT 1", giris.adapter.kanallar.get(1).ad);
        // An empty query brings back all 8 rows.
        search.setQuery("", false);
        waitUntil(() -> giris.adapter.getCount() == 8);
    }

    @Test
    public void categoryShowsItsChannelsUnderItsNameAndBackReturns() throws Exception {
        Giris giris = giris();
        // The category menu fills the same adapter with category rows under the title
        // "Kategoriler". Row 0 is the all entry and row 1 is the first category.
        shadowOf(giris).clickMenuItem(R.id.app_bar_categories);
        assertEquals("Kategoriler", giris.getTitle());
        assertEquals("Ulusal", giris.adapter.kanallar.get(1).ad);
        // Picking row 1 keeps only the channels whose kategoriNo is "1", four of the eight, and
        // titles the screen with the category name.
        click(giris, 1);
        waitUntil(() -> "Ulusal".contentEquals(giris.getTitle()));
        assertEquals(4, giris.adapter.getCount());
        for (Kanal kanal : giris.adapter.kanallar)
            assertEquals("1", kanal.kategoriNo);
        // Back from a category restores the full list and the app title, not the category list.
        giris.onBackPressed();
        assertEquals("Online TV", giris.getTitle());
        assertEquals(8, giris.adapter.getCount());

        // Row 0 is expected to show all 8 channels under the title "Tümü".
        shadowOf(giris).clickMenuItem(R.id.app_bar_categories);
        click(giris, 0);
        waitUntil(() -> "Tümü".contentEquals(giris.getTitle()));
        assertEquals(8, giris.adapter.getCount());
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        Giris giris = giris();
        // With no favourites, the menu only toasts and the main list stays as it was.
        shadowOf(giris).clickMenuItem(R.id.app_bar_favorites);
        assertEquals("Hiç favori eklemediniz.", ShadowToast.getTextOfLatestToast());
        // Option 0 of the long-press dialog on row 1 (Haber) adds it to favourites.
        longPress(giris, 1, 0);
        shadowOf(giris).clickMenuItem(R.id.app_bar_favorites);
        waitUntil(() -> "Favoriler".contentEquals(giris.getTitle()));
        assertEquals(1, giris.adapter.getCount());
        assertEquals("Haber", giris.adapter.kanallar.get(0).ad);

        // Inside favourites the long-press dialog offers removal as option 0. Taking it empties
        // the list from 1 row to 0, and back then returns all 8.
        giris.liste.getOnItemLongClickListener().onItemLongClick(giris.liste, null, 0, 0);
        assertEquals("Favorilerden Kaldır", latestDialog().getListView().getAdapter().getItem(0));
        latestDialog().getListView().performItemClick(null, 0, 0);
        waitUntil(() -> giris.adapter.getCount() == 0);
        giris.onBackPressed();
        assertEquals(8, giris.adapter.getCount());
    }

    @Test
    public void menuSharesAndOpensSettingsAndContact() throws Exception {
        // Built without waiting for the list, as sharing, settings and contact do not need the
        // channels.
        Giris giris = Robolectric.buildActivity(Giris.class).setup().get();
        shadowOf(giris).clickMenuItem(R.id.app_bar_share);
        Intent share = shadowOf(giris).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=tk.welrimex.onlinetvchannel"));
        shadowOf(giris).clickMenuItem(R.id.app_bar_settings);
        // started() takes each intent off the queue, so the next check sees the next started
        // screen.
        assertEquals(Ayarlar.class.getName(), started(giris));
        shadowOf(giris).clickMenuItem(R.id.app_bar_communication);
        assertEquals(Iletisim.class.getName(), started(giris));
    }

    @Test
    public void bannerShowsAndEveryThirdClickHoldsTheChannelBehindAnInterstitial() throws Exception {
        // Starting the counter at 2 makes the very next counted tap the one that shows an
        // interstitial.
        Giris.adCounter = 2;
        Giris giris = giris();
        // The banner is expected to be visible once its ad reports loaded.
        assertEquals(View.VISIBLE, giris.findViewById(R.id.adView).getVisibility());
        // performItemClick is called directly rather than click(), so the looper is not idled. The
        // channel held behind the ad then shows up as no started activity.
        giris.liste.performItemClick(null, 0, 0);
        assertNull(shadowOf(giris).getNextStartedActivity());
        // Idling runs the ad's close callback, posted by show(), and that is when the held channel
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.class.getName(), started(giris));
        giris.liste.performItemClick(null, 0, 0);
        assertEquals(Player.class.getName(), started(giris));
        giris.liste.performItemClick(null, 2, 2); // graphm3u8: no ad, and the count stays
        giris.liste.performItemClick(null, 0, 0);
        assertEquals(Player.class.getName(), started(giris));
        // After the ad, two counted taps opened Player directly; this third one is expected to be
        // held behind an ad again.
        giris.liste.performItemClick(null, 0, 0);
        assertNull(shadowOf(giris).getNextStartedActivity());
    }

    @Test
    public void webPlayerChannelOpensItsUrl() throws Exception {
        Giris giris = giris();
        // Row 3 is a web-player channel. Its intent is fed to a fresh WebPlayer, and the WebView
        // that WebPlayer creates is the only child of the content view.
        click(giris, 3);
        Intent intent = shadowOf(giris).getNextStartedActivity();
        WebPlayer webPlayer = Robolectric.buildActivity(WebPlayer.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) webPlayer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(BASE + "pages/web.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    /**
     * Appends a channel with only its player type and url set, taps it as the last row and returns
     * the intent it started. The adapter's list is changed in place, so each call adds one row for
     * later steps.
     */
    static Intent open(Giris giris, String playerType, String url) {
        Kanal kanal = new Kanal();
        kanal.playerType = playerType;
        kanal.url = url;
        giris.adapter.kanallar.add(kanal);
        click(giris, giris.adapter.getCount() - 1);
        return shadowOf(giris).getNextStartedActivity();
    }

    @Test
    public void openBrowserFallsBackToWebPlayer() throws Exception {
        Giris giris = giris();
        // With Robolectric not checking activities, the ACTION_VIEW for the page is started as
        // though a browser existed.
        click(giris, 4);
        Intent view = shadowOf(giris).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(BASE + "pages/web.html", view.getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent.
        // Giris is then expected to fall back to WebPlayer, passing the page in the "URL" extra.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(giris, 4);
        Intent web = shadowOf(giris).getNextStartedActivity();
        assertEquals(WebPlayer.class.getName(), web.getComponent().getClassName());
        assertEquals(BASE + "pages/web.html", web.getStringExtra("URL"));
        assertEquals("https://www.facebook.com/12345", open(giris, "openbrowser", "fb://page/12345").getStringExtra("URL"));
        assertEquals("https://www.youtube.com/watch?v=abc", open(giris, "openbrowser", "vnd.youtube://watch/abc").getStringExtra("URL"));
    }

    @Test
    public void graphM3u8PageGivesItsLinks() throws Exception {
        Giris giris = giris();
        // Row 2 is a graphm3u8 channel. Its page is fetched in the background while a loading
        // toast shows, and then a dialog lists the two links found on it.
        click(giris, 2);
        assertEquals("Yükleniyor...", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> latestDialog() != null);
        TextView title = latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Link Seçiniz", title.getText().toString());
        assertEquals(2, latestDialog().getListView().getAdapter().getCount());
        // Choosing link 1 starts Player with a copy of the channel whose url is that link, query
        // string kept, and whose openType is direct. The listed channel still reads graphm3u8.
        latestDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Kanal chosen = Kanal.fromStringArray(shadowOf(giris).getNextStartedActivity().getStringArrayExtra("KANAL"));
        assertEquals(BASE + "streams/spor2.m3u8?token=abc", chosen.url);
        assertEquals("direct", chosen.openType);
        assertEquals("graphm3u8", giris.adapter.kanallar.get(2).openType);

        // A copy made through the string-array round trip, with linkIndex "0", skips the dialog
        // and opens the first link at once. It is added as row 8, after the 8 loaded rows.
        Kanal indexed = Kanal.fromStringArray(giris.adapter.kanallar.get(2).toStringArray());
        indexed.linkIndex = "0";
        giris.adapter.kanallar.add(indexed);
        click(giris, 8);
        waitUntil(() -> shadowOf(giris).peekNextStartedActivity() != null);
        chosen = Kanal.fromStringArray(shadowOf(giris).getNextStartedActivity().getStringArrayExtra("KANAL"));
        assertEquals(BASE + "streams/spor1.m3u8", chosen.url);

        // A page with no links gives one toast, and a page that cannot be fetched gives another.
        indexed.url = BASE + "pages/haber.html";
        click(giris, 8);
        waitUntil(() -> "Bağlantı bulunamadı!".equals(ShadowToast.getTextOfLatestToast()));
        indexed.url = BASE + "pages/yok.html";
        click(giris, 8);
        waitUntil(() -> "Kanal açılamıyor!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mxPlayerChannelOffersTheStoreUnlessInstalled() throws Exception {
        Giris giris = giris();
        // Row 5 needs the external player. While that player is not installed, nothing starts, and
        // the dialog's positive button opens the store details page for its package.
        click(giris, 5);
        assertNull(shadowOf(giris).getNextStartedActivity());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(giris).getNextStartedActivity().getDataString().endsWith("details?id=com.mxtech.videoplayer.ad"));

        PackageInfo mxPlayer = new PackageInfo();
        mxPlayer.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(giris.getPackageManager()).installPackage(mxPlayer);
        click(giris, 5);
        Intent play = shadowOf(giris).getNextStartedActivity();
        assertEquals(BASE + "streams/film.m3u8", play.getDataString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void communicationChannelOpensTheContactForm() throws Exception {
        Giris giris = giris();
        // Row 7, "Bize Yazın", opens the contact form instead of a player.
        click(giris, 7);
        assertEquals(Iletisim.class.getName(), started(giris));
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        Giris giris = Robolectric.buildActivity(Giris.class).setup().get();
        giris.onBackPressed();
        assertEquals("Çıkmak için tekrar dokunun.", ShadowToast.getTextOfLatestToast());
        // Idling exactly 2 s puts the second press outside the window, so it only toasts again and
        // re-arms. The third press follows with no time passing, falls inside the window and
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        giris.onBackPressed();
        assertFalse(giris.isFinishing());
        giris.onBackPressed();
        assertTrue(giris.isFinishing());
    }
}
