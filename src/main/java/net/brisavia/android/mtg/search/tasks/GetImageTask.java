package net.brisavia.android.mtg.search.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;

import lombok.SneakyThrows;

import net.brisavia.android.mtg.search.card.tasks.ExecutorTools;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base class for get image helper.
 */
public abstract class GetImageTask extends AsyncTask<String, Void, Bitmap> {

    /** Base application directory. */
    protected static final String SDCARD_BASE_DIR = Environment
            .getExternalStorageDirectory() + "/mtgtracker/";

    /**
     * Gets image from an URL.
     * @param imageUrl
     *      URL to be downloaded.
     * @return
     *      Downloaded image, or null if the request or decoding failed.
     *      I/O errors of the request are passed on to the caller.
     */
    @SneakyThrows
    protected Bitmap downloadFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        final String tag = "DownloadImageTask";

        Log.d(tag, imageUrl);

        final HttpClient httpClient = new DefaultHttpClient();

        // Create request.
        final HttpGet httpGet = new HttpGet(URI.create(imageUrl));
        // The IOException from execute is rethrown unchecked by @SneakyThrows, so callers must
        // catch Exception to handle network errors.
        final HttpResponse response = httpClient.execute(httpGet);

        // Any status other than 200 gives a null bitmap and logs the reason phrase.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            final BufferedInputStream input = new BufferedInputStream(response
                    .getEntity().getContent());
            final ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            final BufferedOutputStream output = new BufferedOutputStream(byteArrayStream);

            byte[] buffer = new byte[256];
            int count;

            // read returns -1 at end of stream, so only that ends the loop.
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            // Without the flush, bytes still held in the BufferedOutputStream would be missing
            // from toByteArray.
            output.flush();

            // Decode byte array
            try {
                // decodeByteArray returns null when the bytes are not a decodable image.
                bitmap = BitmapFactory.decodeByteArray(byteArrayStream.toByteArray(), 0,
                        byteArrayStream.size());
            } catch (OutOfMemoryError err) {
                // An out-of-memory decode leaves bitmap null.
                System.gc();
            }

        } else {
            Log.e(tag, response.getStatusLine().getReasonPhrase());
        }
        return bitmap;
    }

    /**
     * Executes in as efficient a way as possible.
     */
    public final AsyncTask<String, Void, Bitmap> executeSomehow(String... args) {
        // Declared final so every image task is started the same way.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ExecutorTools
                .execute(this, args) : super.execute(args));
    }
}
