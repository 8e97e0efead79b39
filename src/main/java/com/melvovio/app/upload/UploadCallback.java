package com.melvovio.app.upload;

/**
 * Hears how an image upload goes; called on the main thread.
 */
public interface UploadCallback {

    /**
     * onStart marks the beginning of an upload.
     */
    void onStart();

    /**
     * The image is stored; imagePath is where the backend keeps it.
     */
    void onSuccess(String imagePath);

    void onError(String message);
}
