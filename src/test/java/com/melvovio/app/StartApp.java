/*
 * Runs the app's real startup under Robolectric and narrates each step on standard output. start
 * launches a BackendServer, points ApiRequest at it and opens the launcher intent. It then loops,
 * idling the main looper, while step handles one pending side effect per call: a started service,
 * a permission request, a browser view intent or an activity start. Each handled step resets a
 * three-second quiet clock. screen holds the front activity's controller, open replaces it, and
 * print reads its visible texts and draws it to a PNG.
 */
package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import backend.BackendServer;

import com.melvovio.app.utils.ApiRequest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (runs only with -Dstart): the backend stand-in, then the app under
 * Robolectric from the launcher intent. It plays Android's part while startup runs: it starts the
 * services and activities the app starts, allows the permissions asked for, and is the sign-in's
 * browser. After three quiet seconds it prints where startup landed and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Controller of the activity in front. open replaces it; step and print read it. It is
     * non-null from the first open onward.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Counts started services. The pre-increment in step gives each startCommand a distinct start
     * id, counting up from 1.
     */
    private int services;

    @Test
    public void start() throws Exception {
        // Without -Dstart the method returns at once, so an ordinary test run passes without
        // starting anything.
        if (System.getProperty("start") == null) {
            return;
        }
        // Port 0 lets the server take any free port; baseUrl then reports the real address for the
        // app's requests.
        BackendServer backend = BackendServer.start(0);
        ApiRequest.baseUrl = backend.baseUrl();
        // Runs the provider that normally initialises ProcessLifecycleOwner at app start, so the
        // app receives process lifecycle events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Mimics a launcher tap on Splash, with the NEW_TASK flag a launcher sets.
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Splash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The loop ends only after three seconds pass with no step acting. For example, if step
        // acts at 1.0 s and again at 2.5 s, the loop ends near 5.5 s.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 3000; ) {
            // Advances the paused main looper by 100 ms of clock time, running the messages due in
            // that window.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // The real sleep gives background threads, such as network calls to the backend, time
            // to finish and post back.
            Thread.sleep(20);
            try {
                if (step()) {
                    quietSince = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // A failing step ends the loop but still falls through to print and backend.stop,
                // so the screen where startup stopped is reported.
                System.out.println("could not go on: " + e);
                break;
            }
        }
        print();
        backend.stop();
    }

    /** Does what Android, the user or the browser would do next; false when nothing is to be done. */
    private boolean step() throws Exception {
        Activity current = screen.get();
        // Pending services are taken first, and the activity queue is read only when none is left,
        // so each call handles exactly one item. Taking an item removes it from its queue, so
        // nothing is handled twice.
        Intent service = shadowOf(current.getApplication()).getNextStartedService();
        Intent next = service == null ? shadowOf(current).getNextStartedActivity() : null;
        if (service != null) {
            System.out.println("service started: " + service.getComponent().getClassName());
            // Builds the named service with its intent, then runs onCreate and onStartCommand with
            // flags 0 and the next start id.
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, ++services);
        } else if (next == null) {
            // With nothing pending, start's quiet clock keeps running.
            return false;
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            // Robolectric records requestPermissions as a started activity with this action; the
            // permission names and request code come from the last recorded request.
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            System.out.println("permission dialog, allowed: " + String.join(", ", request.requestedPermissions));
            shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
            // A fresh int array holds only zeros, which equal PERMISSION_GRANTED, so every
            // requested permission is reported as granted, matching the grant above.
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        } else if (Intent.ACTION_VIEW.equals(next.getAction())) {
            Intent redirect = browse(next);
            System.out.println("browser opened " + next.getData() + ", redirected to " + redirect.getData());
            // Hands the redirect back as a RESULT_OK activity result for the view intent, as a
            // browser returning to the app would.
            shadowOf(current).receiveResult(next, Activity.RESULT_OK, redirect);
        } else {
            // Any other start is treated as an explicit activity intent, so getComponent must not
            // be null.
            System.out.println("activity started: " + next.getComponent().getClassName() + " " + next.getExtras());
            open(next);
        }
        return true;
    }

    /** The browser on the sign-in page: the user signs in and the page redirects to the app. */
    static Intent browse(Intent page) throws Exception {
        // Fetches the page over a real connection; the body must be JSON with a redirect field.
        try (InputStream in = new URL(page.getDataString()).openStream()) {
            // The \A delimiter makes next return the whole stream as a single token; an empty body
            // throws NoSuchElementException.
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new Intent().setData(Uri.parse(new JSONObject(answer).getString("redirect")));
        }
    }

    /**
     * Follows Android's order: pause the old screen, bring the new one up to resumed, then stop
     * the old one.
     */
    private void open(Intent intent) throws ReflectiveOperationException {
        ActivityController<? extends Activity> previous = screen;
        if (previous != null) {
            previous.pause();
        }
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        if (previous != null) {
            previous.stop();
            // An activity that did not call finish stays stopped, as it would in a back stack, and
            // is not destroyed.
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
    }

    private void print() throws Exception {
        Activity current = screen.get();
        View root = current.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // A dialog draws in its own window, so the texts of a dialog that is showing are added
        // after the activity's texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("landed on: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : "")
                + " " + current.getIntent().getExtras());
        System.out.println("texts on screen: " + texts);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void collectTexts(View view, List<String> texts) {
        // The walk is depth-first in child order. A view that is not VISIBLE adds no text and its
        // children are not visited.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
