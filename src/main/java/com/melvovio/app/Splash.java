package com.melvovio.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvovio.app.account.AccountManager;
import com.melvovio.app.auth.OidcLoginHandler;
import com.melvovio.app.auth.SessionController;
import com.melvovio.app.auth.SessionFactory;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdWizardActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.session.model.SessionState;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.DeepLinkResolver;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.LoopdSupport;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NotificationRouter;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.mkeventsmysg.R;

public class Splash extends TCActivity implements SessionController.Listener, OidcLoginHandler.Listener {

    /**
     * Stays null unless SessionFactory returns a valid state, which is why the lifecycle methods
     * check both the state and the controller before using it.
     */
    private SessionController sessionController = null;
    /**
     * Assigned in onActivityResult after a successful login result; onLoginComplete calls process
     * on it.
     */
    private OidcLoginHandler oidcLoginHandler = null;
    private SessionState sessionState;
    /**
     * Either 0 or 1: counts the single silent retry that onConnectionError makes before it shows a
     * dialog.
     */
    private int errorRetryCount = 0;

    /**
     * The last update broadcast and whether any arrived, kept so onRequestPermissionsResult can
     * replay it once the permission dialog closes.
     */
    private Intent pendingIntent;
    private boolean pendingStart;
    /**
     * True from the permission request in continueStartup until the result for code 244 arrives;
     * while true, onReceive only stores the broadcast.
     */
    private boolean permissionPending;
    /**
     * Set when a non-empty remote URL starts loading, or directly from the "updatingEvent"
     * broadcast extra; while true, showSplashImage does nothing.
     */
    private boolean splashImageShown = false;
    /**
     * Taken from the broadcast's "eventid" extra; when non-empty, showSplashImage looks up
     * event-specific image URLs.
     */
    private String eventId = null;

    /**
     * Runs from routeStartup and from every broadcast, so sessionState and sessionController can
     * be replaced more than once during startup.
     */
    private void initSessionController() {
        sessionState = SessionFactory.create(AppLogger.logger);
        if (sessionState != null && sessionState.isValid()) {
            sessionController = new SessionController(this, sessionState, Splash.this);
        }
    }

    /**
     * Needs sessionController to exist: callers either checked for a valid state first or are
     * callbacks from the controller itself.
     */
    private void runAuthFlow() {
        sessionController.login(Splash.this);
    }

    private void handleIntentRouting() {
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        ViewUtils.setup(this);

        String loadingText = LocalizationUtils.strings.getText("general_alert_message_loading");
        // A lookup that returns the key itself is treated as a missing translation, so the label
        // is shown empty instead of the raw key.
        if ("general_alert_message_loading".equals(loadingText)) {
            loadingText = "";
        }
        TextView loadingLabel = findViewById(R.id.loading_bar).findViewById(R.id.splashloading);
        loadingLabel.setText(loadingText);
        
        Navigator.Result deepLinkResult = null;
        Intent intent = getIntent();
        if (intent != null) {
            android.net.Uri data = intent.getData();
            if (data != null) {
                String link = data.toString();
                if (link.startsWith("loopdevents://")) {
                    deepLinkResult = DeepLinkResolver.resolve(this, link);
                }
            }

            // Only a launch from the recent apps (flags exactly NEW_TASK | LAUNCHED_FROM_HISTORY)
            // that carries "notificationClicked" gets that extra reset to false. This keeps
            // continueStartup from routing the same notification again.
            if (intent.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) && intent.hasExtra("notificationClicked")) {
                Bundle b = getIntent().getExtras();
                b.putBoolean("notificationClicked", false);
                intent.putExtras(b);
            }
        }

        // A resolved deep link replaces all other startup routing, including the Loopd and
        // notification paths.
        if (deepLinkResult != null) {
            startActivity(deepLinkResult.intent);
            finish();
        } else {
            routeLoopdStart(intent);
        }
    }

    /**
     * Picks the bundled drawable by device type and, on tablets, by orientation; this is what
     * shows before any remote image from showSplashImage.
     */
    public void updateSplashImage() {
        ImageView splashView = findViewById(R.id.splash);
        if (DeviceUtils.isTablet(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splashView.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                splashView.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            splashView.setImageResource(R.drawable.splash);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request is handled; a result code that is neither OK nor canceled is
        // ignored.
        if (requestCode == SessionController.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                 oidcLoginHandler = new OidcLoginHandler(data, Splash.this, Splash.this);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onOidcCancelled();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The bundled drawable for the new orientation replaces whatever the image view currently
        // shows.
        updateSplashImage();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logger.log("FRD_FROMURL", "Splash ON Create");
        setContentView(R.layout.splash);
        updateSplashImage();
        super.onCreate(savedInstanceState);
        // Routing is deferred by 2000 ms so the bundled splash drawable stays visible first.
        // It is posted on delayHandler, so onDestroy cancels it.
        delayHandler.postDelayed(this::handleIntentRouting, 2000);
    }

    @Override
    protected void onDestroy() {

        // The receiver is registered only in continueStartup's non-notification branch, and
        // unregistering one that was never registered throws, hence the catch.
        if (updateReceiver != null) {

            try {
                //Unregister the receiver
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                AppLogger.logger.log("Splash", "Error while unregister");

            }

        }

        // Cancels the deferred handleIntentRouting and any queued what=111 or what=0 message, so
        // none of them runs after the activity is gone.
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
   
        if (sessionState != null && sessionState.isValid() && sessionController != null) {
            sessionController.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.logger.log("FRD_FROMURL", "Splash ON NEW INtent");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 244 matches the request in continueStartup; the grant results are not inspected, so a
        // stored broadcast is replayed whether permission was granted or denied.
        if (requestCode == 244) {
            permissionPending = false;
            if (pendingStart) {
                updateReceiver.onReceive(this, pendingIntent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sessionState != null && sessionState.isValid() && sessionController != null) {
            sessionController.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (sessionState != null && sessionState.isValid() && sessionController != null) {
            sessionController.pause();
        }
    }

    public void showSplashImage() {
        // Guards against loading a second remote image when both the delayed what=111 message and
        // a "startnext" broadcast arrive.
        if (splashImageShown) {
            return;
        }

        String imgUrl;

        // The localized key depends on device type and orientation; with an eventId set, the
        // event-specific lookup is used for the same key.
        if (DeviceUtils.isTablet(getApplicationContext())) {

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (StringUtils.isEmpty(eventId))
                    imgUrl = LocalizationUtils.strings.getString("splashscreenipadlandscape");
                else
                    imgUrl = LocalizationUtils.strings.getStringForEvent("splashscreenipadlandscape", AppLogger.logger, eventId);
            } else {
                if (StringUtils.isEmpty(eventId))
                    imgUrl = LocalizationUtils.strings.getString("splashscreenipadportrait");
                else
                    imgUrl = LocalizationUtils.strings.getStringForEvent("splashscreenipadportrait", AppLogger.logger, eventId);
            }
        } else {
            if (StringUtils.isEmpty(eventId))
                imgUrl = LocalizationUtils.strings.getString("splashscreeniPhone5");
            else
                imgUrl = LocalizationUtils.strings.getStringForEvent("splashscreeniPhone5", AppLogger.logger, eventId);

        }

        // After the load either succeeds or fails, what=0 is posted 3000 ms later, leaving the
        // image on screen before NotificationRouter.route runs. Without a URL, what=0 is sent at
        // once from a background thread, and the handler still runs it on its own thread. The
        // guard flag stays false in that case.
        if (!StringUtils.isEmpty(imgUrl)) {
            splashImageShown = true;
            ImageView splashView = findViewById(R.id.splash);
            ImageLoader.load(splashView, imgUrl, new ImageLoader.Callback() {
                @Override
                public void onSuccess() {
                    delayHandler.sendEmptyMessageDelayed(0, 3000);
                }

                @Override
                public void onError() {
                    delayHandler.sendEmptyMessageDelayed(0, 3000);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    delayHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    //****************************************** Callbacks from Session Controller **********************
    @Override
    public void onOidcCancelled() {
        // Confirming the dialog restarts the whole login flow through the same session controller.
        AlertDialogs.show(this, false, "", "splashscreen_error_oidc_cancelled", LocalizationUtils.textStrings.getText("splashscreen_error_try_again"), (view, dialog) -> {
            dialog.dismiss();
            runAuthFlow();
        });
    }
    @Override
    public void onSwitchToPicker() {
        // SplashPicker immediately relaunches Splash with its extras, so this restarts startup
        // after the session has been started.
        TCApplication.getInstance().startSession();
        startActivity(new Intent(Splash.this, SplashPicker.class));
        finish();
    }

    private void routeLoopdStart(Intent intent) {
        if (LoopdSupport.isSupported()) {
            Intent loopdIntent;
            // The access code screen is used when any event is stored or either location
            // permission is already granted; the wizard only on a first run with neither
            // permission.
            if (Database.db.count("events") > 0 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                loopdIntent = new Intent(this, LoopdAccessCodeActivity.class);
            } else {
                loopdIntent = new Intent(this, LoopdWizardActivity.class);
            }
            // Extras are copied so notification data reaches the Loopd activity.
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    loopdIntent.putExtras(extras);
                }
            }
            startActivity(loopdIntent);
            finish();
        } else {
            continueStartup(intent == null ? null : intent.getExtras());
        }
    }

    private void continueStartup(Bundle extras) {
        // The notification branch skips the permission request, receiver registration and
        // routeStartup entirely.
        if (extras != null && extras.getBoolean("notificationClicked", false)) {
            String currentEventid = extras.getString("eventid");
            // A message notification without an eventid returns here, leaving the splash screen up
            // with no further routing.
            if (!StringUtils.isEmpty(extras.getString("messageid")) && StringUtils.isEmpty(currentEventid)) {
                return;
            }
            String conversationId = getIntent().getStringExtra("conversationId");
            EventManager.getInstance().selectEvent(this, currentEventid);
            NotificationRouter.routeNotification(this, getIntent(), currentEventid, conversationId);
        } else {
            ((TextView) findViewById(R.id.unable_to_connect_label)).setText(LocalizationUtils.strings.getText("splash_label_unable_to_connect"));
            // Both permissions are requested if either is missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 244);
                permissionPending = true;
            }
            // Registered before routeStartup, so the receiver is already listening when
            // routeStartup starts UpdateService. RECEIVER_NOT_EXPORTED keeps broadcasts from other
            // apps out.
            ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter(getPackageName() + ".update"), ContextCompat.RECEIVER_NOT_EXPORTED);
            routeStartup();
        }
    }

    //****************************************** Callbacks from Session Controller **********************
    @Override
    public void onConnectionError(String message) {
        // Example: first error retries silently (count 0→1), second shows the dialog (count reset
        // to 0), and an error after the dialog's retry gets one silent retry again.
        if (errorRetryCount == 0) {
            // Retry once immediately
            runAuthFlow();
            errorRetryCount++;
        } else {
            errorRetryCount = 0;
            AlertDialogs.show(this, false, "", message, LocalizationUtils.textStrings.getText("splashscreen_error_try_again"), (view, dialog) -> {
                dialog.dismiss();
                runAuthFlow();
            });
        }
    }

    //****************************************** Callbacks from OIDC login **********************
    @Override
    public void onLoginComplete() {
        // Processes the login result before clearing AccountManager, then restarts through
        // SplashPicker with CLEAR_TOP so the activities above it in the task are removed.
        oidcLoginHandler.process();
        AccountManager.clear(this);

        Intent intent = new Intent(Splash.this, SplashPicker.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void routeStartup() {
        DataRow appRow = Database.db.getRow("app", "id", AppLogger.logger);
        // Stored events plus an apptypeid on the app row mean local data exists: with a valid
        // session it authenticates, otherwise what=111 shows the splash image after 3000 ms.
        // Without local data only an update can proceed; otherwise the "unable" view is shown.
        if (Database.db.count("events") != 0 && appRow.has("apptypeid")) {
            if (DeviceUtils.needsUpdate(getApplicationContext())) {
                startService(new Intent(this, UpdateService.class));
            } else {
                initSessionController();
                if (sessionState != null && sessionState.isValid()) {
                    runAuthFlow();
                } else {
                    Message message = new Message();
                    message.what = 111;
                    delayHandler.sendMessageDelayed(message, 3000);
                }
            }
        } else if (DeviceUtils.needsUpdate(getApplicationContext())) {
            startService(new Intent(this, UpdateService.class));
        } else {
            findViewById(R.id.unable).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity.
     * Runnables posted to it, such as handleIntentRouting, run their own code instead of
     * handleMessage. what=111 shows the splash image; any other value routes through
     * NotificationRouter when the app row has an apptypeid. Exceptions are only printed, leaving
     * the splash screen up.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                if (message.what == 111) {
                    showSplashImage();
                } else {
                    if (Database.db.getRow("app",
                            "id", AppLogger.logger).has("apptypeid")) {
                        NotificationRouter.route(Splash.this, getIntent());
                    } else {
                        findViewById(R.id.unable)
                                .setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called on every broadcast so the session state reflects any data the update has just
            // written.
            initSessionController();
            pendingIntent = intent;
            pendingStart = true;
            // With the permission dialog open, the broadcast is only stored;
            // onRequestPermissionsResult calls this method again with it.
            if (permissionPending) {
                return;
            }

            if (intent.hasExtra("eventid"))
                eventId = intent.getStringExtra("eventid");

            boolean updating = intent.getBooleanExtra("updatingEvent", false);

            // A broadcast with "updatingEvent" only sets splashImageShown to its value: true
            // suppresses a later showSplashImage, false allows it again.
            if (intent.hasExtra("updatingEvent")) {
                splashImageShown = updating;
            } else if (intent.getBooleanExtra("startnext", false)) {
                showSplashImage();
            } else if (intent.getBooleanExtra("activate", false)) {
                // Activation reads the "eventId" extra, which is a different key from the
                // "eventid" stored in the field above.
                boolean isPasswordRecovery = intent.getBooleanExtra("passwordRecovery", false);
                String eventId = intent.getStringExtra("eventId");
                Intent iActivateAccount = ActivateAccountActivity.createIntent(Splash.this, eventId, false, isPasswordRecovery, false);
                startActivity(iActivateAccount);
                finish();
            } else if (intent.getBooleanExtra("passwordRecovery", false)) {
                Intent iLogin = Login.createIntent(Splash.this);
                iLogin.putExtra("homebutton", iLogin.getBooleanExtra("loginintent", false));
                iLogin.putExtra("isPincode", iLogin.getBooleanExtra("isPincode", false));
                // The event id is forwarded to Login only when present and non-empty.
                if (intent.hasExtra("eventid") && !StringUtils.isEmpty(intent.getStringExtra("eventid"))) {
                    iLogin.putExtra("eventid", intent.getStringExtra("eventid"));
                }

                intent.putExtra("passwordRecovery", true);
                startActivity(iLogin);
                finish();
            } else {
                // Default path: authenticate if the session state is valid, otherwise send the
                // user to Login with the event id forwarded.
                if (sessionState != null && sessionState.isValid()) {
                    runAuthFlow();
                } else {
                    Intent iLogin = Login.createIntent(Splash.this);
                    iLogin.putExtra("homebutton", iLogin.getBooleanExtra("loginintent", false));
                    iLogin.putExtra("isPincode", iLogin.getBooleanExtra("isPincode", false));
                    if (intent.hasExtra("eventid") && !StringUtils.isEmpty(intent.getStringExtra("eventid"))) {
                        iLogin.putExtra("eventid", intent.getStringExtra("eventid"));
                    }
                    startActivity(iLogin);
                    finish();
                }
            }
        }
    };
}
