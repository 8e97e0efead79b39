package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.mkeventsmysg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the chat screens: keeps the screen's view across view recreation, has a progress dialog
 * and a menu, turns the composer on and off, and picks a picture from the device for the message.
 */
public abstract class BaseChatFragment extends BaseFragment {

    private static final int REQUEST_PICK_IMAGE = 1;

    protected View rootView;
    protected boolean viewReused;
    protected ProgressDialog progressDialog;

    /**
     * The picked picture, copied to the app's cache, and its bitmap (null when it does not decode).
     * The progress dialog is showing; the screen dismisses it.
     */
    public abstract void onImageReady(File file, Bitmap bitmap);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The dialog is made once per fragment, so it outlives recreations of the view.
        progressDialog = new ProgressDialog(getContext());
    }

    public void openImagePicker() {
        // Any app that can supply an image answers; the result comes back in onActivityResult
        // under REQUEST_PICK_IMAGE.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
    }

    /**
     * The text field and the buttons of the composer take input, or not.
     */
    public void setInputEnabled(boolean enabled) {
        // rootView must be set and must contain all three views.
        for (int id : new int[]{R.id.editText, R.id.iv_send, R.id.iv_add_attachment}) {
            rootView.findViewById(id).setEnabled(enabled);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, is ignored without notice.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The timestamp gives each pick its own cache file, which DataCleaner later removes.
            // The ".jpg" name is used whatever the picture's real format is.
            File file = new File(requireContext().getCacheDir(), "chat-" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // On failure the user sees the message and onImageReady is not called; a partly
                // written file can remain in the cache.
                Toast.makeText(requireContext(), String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialog.show();
            // decodeFile gives null when the content does not decode as an image; the file is
            // passed all the same.
            onImageReady(file, BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
    }
}
