/*
 * Loads images into image views without blocking the main thread. Each load starts a new thread
 * that decodes a bitmap from a local path or a URL, optionally scales it, and posts the result to
 * the main thread through one shared main-looper handler. fixOrientation separately turns a
 * decoded photo upright from its Exif tag.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from a URL or a file path into image views, off the main thread.
 */
public class ImageLoader {

    /**
     * Both methods run on the main thread, after the background decode.
     */
    public interface Callback {
        void onSuccess();

        void onError();
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Decodes at full size (0, 0 skips scaling); the callback must not be null.
     */
    public static void load(final ImageView view, final String url, final Callback callback) {
        new Thread(() -> {
            final Bitmap bitmap = decode(url, 0, 0);
            main.post(() -> {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            });
        }).start();
    }

    /**
     * Shows the placeholder, then the image at about the given size when it loads.
     */
    public static void load(final ImageView view, final String url, final int height, final int width, int placeholder) {
        // The placeholder is set first, so an empty URL or a failed decode leaves it in place,
        // with no callback either way.
        view.setImageResource(placeholder);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        new Thread(() -> {
            final Bitmap bitmap = decode(url, height, width);
            if (bitmap != null) {
                main.post(() -> view.setImageBitmap(bitmap));
            }
        }).start();
    }

    private static Bitmap decode(String url, int height, int width) {
        // A value starting with "/" is read as a file, for example "/data/x.jpg"; anything else is
        // opened as a URL.
        try (InputStream in = url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Scales only when both sizes are positive, and ignores the aspect ratio: height 100,
            // width 200 gives a 200×100 bitmap.
            return bitmap == null || height <= 0 || width <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException | RuntimeException e) {
            Logger.log("ImageLoader", url + ": " + e);
            return null;
        }
    }

    /**
     * The bitmap turned upright, as the photo's Exif orientation at the path says.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, String path) {
        int degrees;
        try {
            // A photo without the tag counts as normal.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                // Any other orientation, mirrored ones included, leaves the bitmap as it is.
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a rotated copy; for 90 or 270 degrees, width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
