/*
 * Fetches a URI and decodes its bytes into a Bitmap.
 */
package mobi.dorvaza.builtin.cinema;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads posters on the calling thread; a poster that can't be had is null.
 */
public class PosterLoader {
  public PosterLoader(Context context) {
  }

  public Bitmap load(Uri uri) {
    try {
      InputStream in = new URL(uri.toString()).openStream();
      try {
        // decodeStream yields null for bytes it can't decode. The stream is closed in the finally
        // below whether decoding succeeds or not.
        return BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
