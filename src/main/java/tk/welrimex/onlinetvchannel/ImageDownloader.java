/*
 * Fetches an image from a URL on a background thread and caches the raw bytes in the app's files
 * directory. The decoded bitmap is handed to a listener on the UI thread. When a cached file
 * already exists, no network request is made, so repeated calls for the same URL decode from disk.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class ImageDownloader {

    Context mContext;
    String mUrl;
    OnImageDownloadedListener mListener;

    ImageDownloader(Context pContext, String pUrl, OnImageDownloadedListener pListener) {
        mContext = pContext;
        mUrl = pUrl;
        mListener = pListener;
    }

    /**
     * Callback whose method does nothing by default, so callers override onDownloadComplete. It
     * receives null when the download or the decode fails.
     */
    static class OnImageDownloadedListener {

        protected void onDownloadComplete(Bitmap resim) {
        }

    }

    void download() {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                try {
                    String resimAd = URLEncoder.encode(mUrl, "UTF-8");
                    File dosya = new File(mContext.getFilesDir(), resimAd);
                    if (!dosya.exists()) {
                        URLConnection conn = new URL(mUrl).openConnection();
                        // Three-second connect and read limits keep a slow host from holding the
                        // background thread for long.
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        int length;
                        byte[] buffer = new byte[2048];
                        // The download goes to a side file, so one cut off part way is not taken
                        // for the cached image.
                        File gecici = new File(mContext.getFilesDir(), resimAd + ".part");
                        try (InputStream ism = conn.getInputStream();
                             FileOutputStream fos = new FileOutputStream(gecici)) {
                            while ((length = ism.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        }
                        gecici.renameTo(dosya);
                    }
                    // Checked again because renameTo can fail without throwing, and in that case
                    // no bitmap is returned.
                    if (dosya.exists()) {
                        bitmap = BitmapFactory.decodeFile(dosya.getAbsolutePath());
                    }
                } catch (Exception ex) {
                }
                // Any exception leaves bitmap null, so the listener sees it exactly like a failed
                // decode.
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Called on the UI thread, so the listener may update views directly.
                mListener.onDownloadComplete(bitmap);
            }
        };
        task.execute();
    }

}
