/*
 * Contact screen that sends a mail address and a message to a web endpoint as a form POST. When
 * started with a KANAL extra, it fills both fields from that channel and locks them, so sending
 * becomes a one-tap broken-channel report. The click handler checks the input first. An AsyncTask
 * then posts in the background while the send button stays disabled. The screen closes only when
 * the server's first reply line is OK.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class Iletisim extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iletisim);
        final EditText editMail = findViewById(R.id.editMail);
        final EditText editMesaj = findViewById(R.id.editMesaj);
        final Button buttonGonder = findViewById(R.id.buttonGonder);
        Intent intent = getIntent();
        // The extra is the array made by Kanal.toStringArray. The hidden mail field must still
        // pass the non-empty and '@' checks below, which the built address does.
        if (intent.hasExtra("KANAL")) {
            final Kanal kanal = Kanal.fromStringArray(intent.getStringArrayExtra("KANAL"));
            editMail.setText("sorunbildir@" + kanal.no);
            editMail.setEnabled(false);
            editMail.setVisibility(View.GONE);
            editMesaj.setText(kanal.ad + " çalışmıyor.");
            editMesaj.setEnabled(false);
        }
        buttonGonder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mail = editMail.getText().toString();
                final String mesaj = editMesaj.getText().toString();
                // Empty fields are rejected before the address is looked at. The address test only
                // checks that '@' is present, so "a@" passes.
                if (!mail.isEmpty() && !mesaj.isEmpty()) {
                    if (!mail.contains("@")) {
                        Toast.makeText(Iletisim.this, "E-posta adresi geçersiz.", Toast.LENGTH_SHORT).show();
                    } else {
                        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                Boolean b;
                                try {
                                    // Each value is URL-encoded, so mail "a b@c" with message
                                    // "x&y" becomes mail=a+b%40c&mesaj=x%26y and cannot break the
                                    // field split.
                                    String urlParameters = "app=mobiltv" + "&mail=" + URLEncoder.encode(mail, "utf-8") + "&mesaj=" + URLEncoder.encode(mesaj, "utf-8");
                                    byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                                    int postDataLength = postData.length;
                                    URL url = new URL("http://messages.example/communication/communication.php");
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    conn.setDoOutput(true);
                                    conn.setInstanceFollowRedirects(false);
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                    conn.setRequestProperty("charset", "utf-8");
                                    // Content-Length counts bytes, not characters. After encoding,
                                    // the body is ASCII, so both counts are equal.
                                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                                    conn.setUseCaches(false);
                                    try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                                        wr.write(postData);
                                    }
                                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                                        // Success needs the first line to be exactly OK. An empty
                                        // reply makes readLine return null, and the equals call
                                        // then throws; the catch below turns that into a failure.
                                        if (reader.readLine().equals("OK"))
                                            b = true;
                                        else
                                            b = false;
                                    }
                                } catch (Exception ex) {
                                    // Any network, encoding or read error is reported as an unsent
                                    // message rather than crashing the activity.
                                    b = false;
                                }
                                return b;
                            }

                            @Override
                            protected void onPreExecute() {
                                // Runs on the UI thread before the request starts, so a second tap
                                // cannot start a duplicate send.
                                buttonGonder.setEnabled(false);
                            }

                            @Override
                            protected void onPostExecute(Boolean status) {
                                // Re-enabled in both outcomes so that a failed send can be
                                // retried.
                                buttonGonder.setEnabled(true);
                                if (status) {
                                    Toast.makeText(Iletisim.this, "Mesajınız başarıyla gönderildi.", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(Iletisim.this, "Mesaj gönderilemedi!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        task.execute();
                    }
                } else {
                    Toast.makeText(Iletisim.this, "Boş alan bırakmayınız.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
