/*
 * Plays one channel's stream full screen in a VideoView. The activity reads display options from
 * the "settings" preferences and rebuilds a Kanal from the intent. For "pattern" and
 * "staticpattern" types it downloads a page in the background and builds the stream address from a
 * regex match; for "direct" it uses the stored address. setVideoURI then hands the address and any
 * headers to the VideoView. A double tap opens a dialog with brightness and music-volume sliders.
 */
package tk.welrimex.onlinetvchannel.players;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tk.welrimex.onlinetvchannel.Kanal;
import tk.welrimex.onlinetvchannel.R;

public class Player extends AppCompatActivity {
    TextView txtKanal;
    ProgressBar progressBar;
    VideoView videoView;
    /**
     * Set on the first tap and cleared 500 ms later, so a second tap inside that window counts as
     * a double tap.
     */
    Boolean catchDoubleTap = false;
    /**
     * Assigned only in onDoubleTap; the slider listeners in that dialog read these two fields.
     */
    WindowManager.LayoutParams layoutParams;
    AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // The title and fullscreen requests must come before setContentView. With the default
        // false, the player is fullscreen unless "show-title-player" is set.
        if( !sharedPreferences.getBoolean("show-title-player", false)) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_player);
        if( sharedPreferences.getBoolean("fixed-player", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        txtKanal = findViewById(R.id.txtKanal);
        progressBar = findViewById(R.id.progressBar);
        videoView = findViewById(R.id.videoView);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The spinner and channel name stay visible until the stream is prepared.
                progressBar.setVisibility(View.GONE);
                txtKanal.setVisibility(View.GONE);
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(Player.this, "Video oynatılamıyor!", Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        });

        // openType picks the path below. A value other than the three handled ones starts nothing,
        // so the spinner stays on screen.
        final Kanal kanal = Kanal.fromStringArray(getIntent().getStringArrayExtra("KANAL"));
        txtKanal.setText(kanal.ad);

        // patternler için işlemler
        if (kanal.openType.equals("staticpattern") || kanal.openType.equals("pattern")) {
            // sayfa arka planda indirilip pattern aranır
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // This runs on the background thread, since network access is not allowed
                        // on the UI thread.
                        URLConnection urlConnection = new URL(kanal.url).openConnection();
                        // The connect step and each read are bounded, at 3000 ms.
                        urlConnection.setConnectTimeout(3000);
                        urlConnection.setReadTimeout(3000);
                        // başlıkları verelim
                        Map<String, String> headers = kanal.getHeaders();
                        for (String h : headers.keySet()) {
                            // The same headers are sent with the page request and again with the
                            // video request.
                            urlConnection.addRequestProperty(h, headers.get(h));
                        }
                        String output, data = "";
                        // readLine drops line endings, so each line gets "\n" back and a pattern
                        // can span lines.
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                            while ((output = br.readLine()) != null) {
                                data += output + "\n";
                            }
                        }
                        // eşleşmeyi bulalım
                        Matcher m = Pattern.compile(kanal.patternText).matcher(data);
                        if (m.find()) {
                            kanal.url = kanal.staticText + m.group(1);
                            return kanal.url;
                        }
                    } catch (Exception ex) {
                        // A timeout, a bad pattern or a missing group all end here and fall
                        // through to return "".
                        Log.e("Player", ex.getMessage(), ex);
                    }
                    // An empty string means no address was found; isValidUrl rejects it below.
                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    // bulunan adres doğruysa
                    s = s.replace("\\/", "/"); // kaçışlı slash'ları düz slash yap
                    if (URLUtil.isValidUrl(s)) {
                        setVideoURI(s, kanal.getHeaders());
                    } else {
                        Toast.makeText(Player.this, "Bu kanal açılamıyor!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            };
            asyncTask.execute();
        }

        if (kanal.openType.equals("direct")) {
            setVideoURI(kanal.url.replace("\\/", "/"), kanal.getHeaders());
        }
    }

    void setVideoURI(String url, Map<String, String> headers) {
        // videoURI ayarla, header'sız
        if (headers.size() == 0) {
            videoView.setVideoURI(Uri.parse(url));
        } else {
            // videoURI ayarla, header'lı (yansıma ile çağrılır)
            try {
                // The two-argument overload is looked up at runtime. If the lookup or the call
                // fails, it is only logged and playback never starts.
                Method method = videoView.getClass().getMethod("setVideoURI", new Class[]{Uri.class, Map.class});
                method.invoke(videoView, Uri.parse(url), headers);
            } catch (Exception ex) {
                Log.e("Player", ex.getMessage(), ex);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up events are counted. Returning true consumes every touch event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!catchDoubleTap) {
                catchDoubleTap = true;
                // The Handler is created on the UI thread, so the reset runs there and needs no
                // locking.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        catchDoubleTap = false;
                    }
                }, 500);
            } else {
                onDoubleTap();
            }
        }
        return true;
    }

    private void onDoubleTap() {
        // The window's own attributes object is changed and pushed back with setAttributes on each
        // slider move.
        layoutParams = getWindow().getAttributes();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 0);

        TextView txt = new TextView(this);
        txt.setText("Işık Yoğunluğu");
        txt.setPadding(5, 0, 0, 5);
        layout.addView(txt);
        SeekBar seekBar = new SeekBar(this);
        // A negative screenBrightness means no override is set, so the bar starts at 100.
        // Otherwise 0.4 maps to 40 on the default 0–100 scale.
        seekBar.setProgress(layoutParams.screenBrightness >= 0 ? (int) (layoutParams.screenBrightness *100) : 100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0–100 maps to 0.0–1.0; for example, 25 becomes 0.25.
                layoutParams.screenBrightness = progress / 100f;
                getWindow().setAttributes(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        layout.addView(seekBar);
        txt = new TextView(this);
        txt.setText("Ses Seviyesi");
        txt.setPadding(5, 10, 0, 5);
        layout.addView(txt);
        seekBar = new SeekBar(this);
        // These are stream steps, not percent. Progress is set before the max while the default
        // max is 100; with a max of 15, a volume of 7 still shows as 7 of 15.
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Passing flag 0 changes the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        layout.addView(seekBar);
        // The positive button has a null listener, so it only closes the dialog; slider changes
        // were already applied live.
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("Tamam", null)
                .show();
    }
}
