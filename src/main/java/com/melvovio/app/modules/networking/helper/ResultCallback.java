package com.melvovio.app.modules.networking.helper;

/**
 * Receives the outcome of a sync with the backend, as a result code.
 */
public interface ResultCallback {

    /**
     * Only a code comes back. ServiceResponse is the type that carries an item with a code.
     */
    void onResult(String result);
}
