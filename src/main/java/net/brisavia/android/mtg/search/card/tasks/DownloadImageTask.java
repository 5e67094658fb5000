package net.brisavia.android.mtg.search.card.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.tasks.GetImageTask;

/**
 * Image downloading AsyncTask.
 */
public class DownloadImageTask extends GetImageTask {
    /** Base directory for images. */
    private static final String SDCARD_IMAGE_BASE_DIR = SDCARD_BASE_DIR + "images/";
    /** Default image sub dir. */
    static final String SDCARD_IMAGE_DIR = SDCARD_IMAGE_BASE_DIR + "default/";

    private DownloadImageTaskListener mListener;
    private Context mContext;
    private String mMultiverseId;
    private boolean mAnimate;

    /**
     * Default constructor.
     * @param listener Card image downloaded listener.
     * @param context Context used for reading preferences.
     * @param animate Should the image be animated.
     */
    public DownloadImageTask(final DownloadImageTaskListener listener,
                             final Context context,
                             final boolean animate) {
        mListener = listener;
        mContext = context;
        mAnimate = animate;
    }

    @Override
    protected Bitmap doInBackground(final String... values) {
        // First parameter is the card name, third the multiverse id
        final String cardName = values[0];
        final String expansion;
        
        // Kept in a field so onPostExecute can hand it to the listener with the image.
        mMultiverseId = values[2];
        
        Bitmap bitmap = null;
        
        // With one argument the default subdirectory is used; otherwise values[1] names a
        // subdirectory under images/.
        if (values.length == 1) {
        	expansion = SDCARD_IMAGE_DIR;
        } else {
        	expansion = SDCARD_IMAGE_BASE_DIR + values[1];
        }
        
        // Check if the image is already downloaded
        try {
            // The file name must match the one storeCardImage writes, so both go through
            // escapeCardName.
            final String fileName = escapeCardName(cardName) + ".jpg";
            final File cachedImage = new File(expansion, fileName);
            bitmap = null;
            // A missing file makes FileInputStream throw, which is caught below and leads to
            // the download.
            try (FileInputStream input = new FileInputStream(cachedImage)) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (OutOfMemoryError err) {
                System.gc();
                // bitmap is still null here, so an out-of-memory decode returns null at once and
                // no download is tried.
                return bitmap;
            }

            // Check if byte array was decoded to image
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            Log.d("DownloadImageTask", "Image not cached");
        }

        // Image is not in the cache so download
        try {
            // For ids "0" and "=0" the image is looked up by card name in the special-card table
            // instead of by id. A name not in that table leaves bitmap null for the fallback.
            if (mMultiverseId.equals("=0") ||
                mMultiverseId.equals("0")) {
                if (getImageUrlOfSpecialCards(cardName).length() > 0) {
                    bitmap = downloadFromUrl(getImageUrlOfSpecialCards(cardName));
                }
            } else {
                bitmap = downloadFromUrl(CardUtils.getImageMultiverseIdUrl(mMultiverseId));
            }

            // Only a null result (non-200 status or undecodable data) reaches this fallback. An
            // I/O error from downloadFromUrl jumps straight to the catch below.
            if (bitmap == null) {
                bitmap = downloadFromUrl(CardUtils.getImageUrl(values));
            }

            // Get preference whether to store card images
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Defaults to true, so images are cached unless the preference has been turned off.
            final boolean downloadCardImages = prefs.getBoolean("store_images", true);
            if (downloadCardImages) {
                // Called even when bitmap is null; storeCardImage swallows the resulting
                // exception.
                storeCardImage(bitmap, cardName, expansion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, out-of-memory included, is reported to the listener as a null image.
            bitmap = null;
        } catch (OutOfMemoryError err) {
            bitmap = null;
        }

        return bitmap;
    }

    private String getImageUrlOfSpecialCards(final String cardName) {
    	if (cardName.equals("Celestine Reef")) {
    		return "http://magiccards.info/extras/plane/planechase/celestine-reef-pre-release-promo.jpg";
    	} else if (cardName.equals("Horizon Boughs")) {
    		return "http://magiccards.info/extras/plane/planechase/horizon-boughs-gateway-promo.jpg";
    	} else if (cardName.equals("Mirrored Depths")) {
    		return "http://magiccards.info/extras/plane/planechase/mirrored-depths.jpg";
    	} else if (cardName.equals("Tember City")) {
    		return "http://magiccards.info/extras/plane/planechase/tember-city.jpg";
    		
    	} else if (cardName.equals("Perhaps You've Met My Cohort")) {
    		return "http://magiccards.info/extras/scheme/archenemy/perhaps-youve-met-my-cohort.jpg";
    	} else if (cardName.equals("Plots That Span Centuries")) {
    		return "http://magiccards.info/extras/scheme/archenemy/plots-that-span-centuries.jpg";
    	} else if (cardName.equals("Your Inescapable Doom")) {
    		return "http://magiccards.info/extras/scheme/archenemy/your-inescapable-doom.jpg";
    	} else if (cardName.equals("Imprison This Insolent Wretch")) {
    		return "http://magiccards.info/extras/scheme/archenemy/imprison-this-insolent-wretch.jpg";
    	} else if (cardName.equals("Drench the Soil in Their Blood")) {
    		return "http://magiccards.info/extras/scheme/archenemy/drench-the-soil-in-their-blood.jpg";
    	}
    	
    	return "";
    }
    
    /**
     * Store downloaded card image to disk.
     * @param bitmap Bitmap to store.
     * @param cardName Name of the card.
     * @param expansion Location to store the image.
     */
    private void storeCardImage(final Bitmap bitmap,
            final String cardName,
            final String expansion) {
        try {
            // Creates any missing parent directories. The .nomedia file keeps the media scanner
            // from indexing the cached images.
            new File(expansion).mkdirs();
            final File noMedia = new File(expansion, ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
            final String fileName = escapeCardName(cardName) + ".jpg";
            final FileOutputStream fos = new FileOutputStream(
                    new File(expansion, fileName));
            // JPEG at quality 80. A null bitmap or any I/O error ends in the empty catch, so
            // storing never changes the returned image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
        }
    }

    private String escapeCardName(String cardName) {
        // "//" in a file name would create directories, so "Fire // Ice" is stored as "Fire _
        // Ice.jpg".
        return cardName.replace("//", "_");
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        super.onPostExecute(result);
        // Runs on the UI thread. The multiverse id lets the listener match the image to the card
        // it asked for.
        mListener.onDownloadCardImageCompleted(result, mMultiverseId, mAnimate);
    }

    /**
     * Listener for Card Image Downloader Task.
     */
    public interface DownloadImageTaskListener {
        /**
         * Called when card image has been downloaded.
         * @param image Downloaded image.
         * @param multiverseId Multiverse id of the card.
         * @param animate Should the image be animated.
         */
        void onDownloadCardImageCompleted(final Bitmap image,
                                          final String multiverseId,
                                          final boolean animate);
    }
}
