/*
 * Android helpers: whether an implicit intent has an activity to handle it, a destination uri for
 * a new picture, decoding a picture at no more pixels than needed, and the app's version code.
 */
package mobi.dorvaza.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class AppUtils {

    /**
     * True when some activity answers the action.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        // MATCH_DEFAULT_ONLY counts only activities taking the default category, the ones
        // startActivity can pick for an implicit intent.
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * A file uri for a new picture in the public pictures folder, which is made if missing.
     */
    public static Uri createPictureUri() {
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the folder already exists, so its result is not checked.
        folder.mkdirs();
        // The file is only named here, by the current time in milliseconds; nothing is created on
        // disk.
        return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Decodes the picture scaled down by a power of two while it stays at least width x height.
     * Null when the file can't be decoded.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, with no pixel memory allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still covers the target: 4000x3000 for
        // 1000x700 goes 1, 2, 4 and stops, since 8 would give 500x375.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
            throw new IllegalStateException(e);
        }
    }
}
