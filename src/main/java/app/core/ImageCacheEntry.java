/*
 * Holds one cached bitmap with a flag and a timestamp. The timestamp stays -1 unless the long
 * constructor supplies one.
 */
package app.core;

import android.graphics.Bitmap;

public final class ImageCacheEntry {
    public Bitmap bitmap;
    public boolean flagged;
    public long timestamp = -1;

    public ImageCacheEntry () {}
    public ImageCacheEntry (long timestamp) {
        this.timestamp = timestamp;
    }
    public ImageCacheEntry (Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
