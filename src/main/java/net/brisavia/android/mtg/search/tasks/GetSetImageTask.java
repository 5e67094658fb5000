package net.brisavia.android.mtg.search.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import net.brisavia.android.mtg.Application;
import net.brisavia.android.mtg.search.card.SetInfo;

/**
 * Task for fetching set image.
 */
public class GetSetImageTask extends GetImageTask {
    /** Directory to which set image is stored. */
    private static final String SDCARD_IMAGE_BASE_DIR = SDCARD_BASE_DIR + "setimages/";

    private SetInfo mSetInfo;
    private SetImageTaskListener mListener;

    /**
     * Default constructor.
     * @param setInfo
     *  Set's information. Shortname and rarity are required.
     * @param listener
     *  Listener for task result.
     */
    public GetSetImageTask(SetInfo setInfo, SetImageTaskListener listener) {
        mListener = listener;
        mSetInfo = setInfo;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Check for cached image.
        Bitmap bitmap;
        // Example: short name "M10" and rarity "C" give "M10_C.png".
        final String fileName = getFileName(mSetInfo);
        try {
            File imgFile = new File(SDCARD_IMAGE_BASE_DIR, fileName);
            // Only an exception, such as a missing file, leads to the download. A file that exists
            // but decodes to null returns null without downloading.
            try (FileInputStream input = new FileInputStream(imgFile)) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            try {
                bitmap = downloadFromUrl(getImageUrl());
                // A null download makes storeImage throw, and any exception from download or store
                // ends in a null result.
                storeImage(bitmap, fileName, SDCARD_IMAGE_BASE_DIR);
            } catch (Exception e1) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * @return Gets URL to a set image downloader.
     */
    private String getImageUrl() {
        // Short name and rarity are appended to the query without encoding.
        return PreferenceManager.getDefaultSharedPreferences(Application.sContext).getString("imageServerSetSymbol", "http://gatherer.wizards.com/Handlers/Image.ashx?type=symbol&set=")
            + mSetInfo.getShortName() + "&size=small&rarity=" + mSetInfo.getRarity();
    }

    /**
     * Stores an image to a directory with a file name.
     * @param image
     *     Image to store.
     * @param fileName
     *     File name for the image
     * @param directory
     *     Directory which the image is stored
     * @throws IOException
     *     If there are problems during creating required files.
     */
    private void storeImage(Bitmap image, String fileName, String directory)
            throws IOException {
        new File(directory).mkdirs();

        final File noMedia = new File(directory, ".nomedia");
        if (!noMedia.exists()) {
            noMedia.createNewFile();
        }

        final FileOutputStream fos = new FileOutputStream(new File(directory, fileName));
        // PNG is lossless, so Bitmap.compress ignores the quality value.
        image.compress(Bitmap.CompressFormat.PNG, 80, fos);
        fos.close();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // The set name lets the listener tell which request this result answers.
        mListener.onDownloadSetImageCompleted(result, mSetInfo.getName());
    }

    /**
     * Gets an image from the disk.
     * @param info
     *     Set whose image is needed.
     * @return
     *     Set image or null, if no image found.
     */
    public static Bitmap getFromDisk(SetInfo info) {
        Bitmap bitmap;
        try {
            File imgFile = new File(SDCARD_IMAGE_BASE_DIR, getFileName(info));
            // Uses the same file name as doInBackground, so this finds images the task cached.
            try (FileInputStream input = new FileInputStream(imgFile)) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Gets filename of a set.
     * @param info
     *     Set info.
     * @return
     *     Filename for the set.
     */
    private static String getFileName(SetInfo info) {
        // Short name and rarity together identify one symbol image, since each rarity has its own
        // symbol.
        return info.getShortName() + "_" + info.getRarity() + ".png";
    }

    /**
     * Tries to start set download task.
     * @param setInfo
     *    Set information.
     * @param listener
     *    Listener for the result.
     */
    public static void getSetImage(SetInfo setInfo, SetImageTaskListener listener) {
        try {
            // Uses plain execute() rather than executeSomehow. A full executor queue throws
            // RejectedExecutionException, and the listener is then called right away on the
            // calling thread.
            new GetSetImageTask(setInfo, listener).execute();
        } catch (RejectedExecutionException r) {
            // The task could not be queued, report no image.
            listener.onDownloadSetImageCompleted(null, setInfo.getName());
        }
    }

    /**
     * Listener for task completion.
     */
    public interface SetImageTaskListener {
        /**
         * Called when the download task has finished.
         * @param image Downloaded image or null.
         * @param setName Name of the downloaded set.
         */
        void onDownloadSetImageCompleted(Bitmap image, String setName);
    }
}
