/*
 * Checks the Iletisim contact form against the contact server started by StandIns, which appends
 * each complete message to the messages file as "app mail: mesaj" and answers OK. The tests cover
 * the field checks made before any request, a reply other than OK, and a problem report opened
 * from a Giris long-press. Each successful send is awaited with waitUntil until the background
 * request finishes the activity.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.ContactEndpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IletisimTest extends StandIns {

    /**
     * Fills both fields and presses send. The caller checks the toast or the finish that follows.
     */
    static void send(Iletisim iletisim, String mail, String mesaj) {
        ((EditText) iletisim.findViewById(R.id.editMail)).setText(mail);
        ((EditText) iletisim.findViewById(R.id.editMesaj)).setText(mesaj);
        iletisim.findViewById(R.id.buttonGonder).performClick();
    }

    @Test
    public void formChecksItsFieldsAndSendsTheMessage() throws Exception {
        Iletisim iletisim = Robolectric.buildActivity(Iletisim.class).setup().get();
        // An empty message is rejected before any request is sent, and so is an address like
        // ali.example.com.
        send(iletisim, "ali@example.com", "");
        assertEquals("Boş alan bırakmayınız.", ShadowToast.getTextOfLatestToast());
        send(iletisim, "ali.example.com", "Merhaba");
        assertEquals("E-posta adresi geçersiz.", ShadowToast.getTextOfLatestToast());
        // The & must arrive intact, which needs the form body URL-encoded. The server decodes it
        // and stores the line under the app name mobiltv.
        send(iletisim, "ali@example.com", "Merhaba & kolay gelsin");
        waitUntil(iletisim::isFinishing);
        assertEquals("Mesajınız başarıyla gönderildi.", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.readString(messages.toPath()).contains("mobiltv ali@example.com: Merhaba & kolay gelsin\n"));
    }

    @Test
    public void replyOtherThanOkIsNotSent() throws Exception {
        // Port 80 belongs to the contact server, so that server is stopped before binding one that
        // answers 200 with "HATA". The app is expected to treat this reply as a failure, stay open
        // and enable send again.
        contactEndpoint.stop(0);
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("HATA\n".getBytes());
            exchange.close();
        });
        refusing.start();
        try {
            Iletisim iletisim = Robolectric.buildActivity(Iletisim.class).setup().get();
            send(iletisim, "ali@example.com", "Merhaba");
            waitUntil(() -> "Mesaj gönderilemedi!".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(iletisim.isFinishing());
            assertTrue(iletisim.findViewById(R.id.buttonGonder).isEnabled());
        } finally {
            refusing.stop(0);
            // Restored in finally so the later tests find the usual endpoint on port 80.
            contactEndpoint = ContactEndpoint.start(messages);
        }
    }

    @Test
    public void problemReportSendsTheChannelsText() throws Exception {
        Giris giris = giris();
        // Option 1 of row 0's long-press dialog is the problem report. It starts Iletisim with a
        // preset message and the message field disabled.
        longPress(giris, 0, 1);
        Intent report = shadowOf(giris).getNextStartedActivity();
        Iletisim iletisim = Robolectric.buildActivity(Iletisim.class, report).setup().get();
        assertFalse(iletisim.findViewById(R.id.editMesaj).isEnabled());
        iletisim.findViewById(R.id.buttonGonder).performClick();
        waitUntil(iletisim::isFinishing);
        // The report is sent with a preset mail value and the channel name in its text, so it
        // succeeds without any typing.
        assertTrue(Files.readString(messages.toPath()).contains("mobiltv sorunbildir@1: TRT 1 çalışmıyor.\n"));
    }
}
