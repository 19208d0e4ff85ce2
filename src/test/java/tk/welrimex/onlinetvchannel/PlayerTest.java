/*
 * Checks the Player screen: how it gets a stream URL from the channel passed in its KANAL
 * string-array extra, and how it answers the VideoView's prepared and error callbacks. It also
 * covers the double-tap dialog for brightness and volume, and how the settings preferences shape
 * its window. Channels come either from tapping a row of a loaded Giris or from a Kanal built by
 * hand. The video view is inspected through Robolectric's shadow and, for headers, by reflection.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import tk.welrimex.onlinetvchannel.players.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.welrimex.onlinetvchannel.GirisTest.BASE;

public class PlayerTest extends StandIns {

    /**
     * Taps a Giris row and builds Player from the intent that tap started. The row must open
     * Player directly, not a dialog or another app.
     */
    static Player play(Giris giris, int position) {
        click(giris, position);
        return Robolectric.buildActivity(Player.class, shadowOf(giris).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds Player from a channel made by hand. Its patternText is chosen so that a pattern
     * channel's page holds no match for it.
     */
    static Player play(String openType, String url) {
        Kanal kanal = new Kanal();
        kanal.ad = "Deneme";
        kanal.openType = openType;
        kanal.url = url;
        kanal.patternText = "yok: (.*)";
        return Robolectric.buildActivity(Player.class, new Intent().putExtra("KANAL", kanal.toStringArray())).setup().get();
    }

    static ShadowVideoView video(Player player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoView));
    }

    @Test
    public void directChannelPlaysItsUrlWithItsHeaders() throws Exception {
        Giris giris = giris();
        assertEquals(BASE + "streams/trt1.m3u8", video(play(giris, 0)).getVideoURIString());
        // Row 6 carries request headers, which VideoView keeps in private fields, so they are read
        // by reflection: a user agent and a Referer equal to BASE.
        VideoView withHeaders = play(giris, 6).findViewById(R.id.videoView);
        assertEquals(Uri.parse(BASE + "streams/trt1-yedek.m3u8"), ReflectionHelpers.getField(withHeaders, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(withHeaders, "mHeaders");
        assertEquals("OnlineTV/1.0", headers.get("user-agent"));
        assertEquals(BASE, headers.get("Referer"));
    }

    @Test
    public void patternChannelPlaysTheUrlFoundInItsPageOrCloses() throws Exception {
        // Row 1 is a pattern channel. Its page is fetched in the background and the regex match
        // supplies the stream URL, hence the wait.
        Player player = play(giris(), 1);
        waitUntil(() -> (BASE + "streams/haber.m3u8").equals(video(player).getVideoURIString()));
        // The same page with a pattern that does not occur on it makes Player toast and finish.
        Player noMatch = play("pattern", BASE + "pages/haber.html");
        waitUntil(noMatch::isFinishing);
        assertEquals("Bu kanal açılamıyor!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preparedStartsAndErrorCloses() {
        Player player = play("direct", BASE + "streams/trt1.m3u8");
        // Firing the prepared callback by hand hides the progress bar and the channel name and
        // starts playback. An error callback then toasts and finishes the activity.
        video(player).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.txtKanal).getVisibility());
        assertTrue(((VideoView) player.findViewById(R.id.videoView)).isPlaying());
        video(player).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Video oynatılamıyor!", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void doubleTapSetsBrightnessAndVolume() {
        Player player = play("direct", BASE + "streams/trt1.m3u8");
        // Two ups 600 ms apart are too far apart to count as a double tap. The third up follows
        // the second at once and opens the dialog.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        player.onTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        player.onTouchEvent(up);
        assertNull(latestDialog());
        player.onTouchEvent(up);
        // The dialog's custom view holds a layout whose children 1 and 3 are the brightness and
        // volume bars. Brightness progress 40 gives screenBrightness 0.4, and volume progress 3
        // sets the music stream to 3.
        ViewGroup layout = (ViewGroup) ((ViewGroup) latestDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        ((SeekBar) layout.getChildAt(1)).setProgress(40);
        assertEquals(0.4f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        ((SeekBar) layout.getChildAt(3)).setProgress(3);
        assertEquals(3, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsShapeTheWindow() {
        // With no settings saved, Player is fullscreen, free to rotate and has no action bar.
        Player plain = play("direct", BASE + "streams/trt1.m3u8");
        assertTrue(shadowOf(plain.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, plain.getRequestedOrientation());
        assertNull(plain.getSupportActionBar());

        // apply() updates the in-memory preferences at once, so the next Player reads them.
        // fixed-player locks the screen to sensor landscape, and show-title-player drops
        // fullscreen and shows the action bar.
        plain.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("fixed-player", true).putBoolean("show-title-player", true).apply();
        Player shaped = play("direct", BASE + "streams/trt1.m3u8");
        assertFalse(shadowOf(shaped.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, shaped.getRequestedOrientation());
        assertTrue(shaped.getSupportActionBar().isShowing());
    }
}
