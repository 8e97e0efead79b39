/*
 * Application object that sets up process-wide services at startup: a check that runs every five
 * seconds, the stored language, a first-launch timestamp, fonts, event-bus delivery to the current
 * screen, ad session reset and a connectivity receiver. Activities share static state with it:
 * setCurrentActivity and onActivityDetached decide whether bus messages reach a screen, and one
 * PubNub client is kept for one channel at a time. startSession creates the session manager and
 * its minute timer; after that, process start and stop events restart and cancel the timer. Local
 * data is cleaned on start and destroy when TCActivity holds no pending data.
 */
package com.melvovio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.scottyab.rootbeer.RootBeer;
import com.melvovio.app.session.SessionManager;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.modules.messaging.views.fragments.MessageReceiver;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.AuthKeyGenerator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DelayUtils;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventBus;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.MessageEvent;
import com.melvovio.app.utils.PrefsStore;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.DataCleaner;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.messaging.PubNubStatusListener;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.mkeventsmysg.R;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TCApplication extends MultiDexApplication implements LifecycleObserver {

    /**
     * Set once in onCreate and returned by getInstance; initPubNub reads the context through it.
     */
    private static TCApplication instance;
    /**
     * Channel the current pubNub was built for; it changes only when a client is actually created.
     */
    private static String currentChannel = "";
    private static PubNub pubNub;
    private SessionManager sessionManager;
    /**
     * Set true by setCurrentActivity and false by onActivityDetached; currentActivity itself is
     * kept after detaching.
     */
    private static boolean activityAttached;
    private Timer clearDataTimer;
    private Timer rootCheckTimer = new Timer();
    private static NetworkChangeReceiver networkReceiver;
    private static BaseActivity currentActivity;
    public static boolean isActivityAttached() {
        return activityAttached;
    }
/**
 * Run every minute by the timer from startClearTimer, which only starts once sessionManager is
 * set.
 */
private TimerTask clearDataTask = new TimerTask() {
        @Override
        public void run() {
            sessionManager.refresh();
        }
    };
    /**
     * Scheduled in onCreate to run at once and then every 5000 ms on the timer thread. m is null,
     * so each call made on it below throws NullPointerException when its condition holds, and
     * nothing here catches it.
     */
    private TimerTask rootCheckTask = new TimerTask() {
        @Override
        public void run() {
            String m = (String) null;

            // Crash on rooted devices
            if(new RootBeer(TCApplication.this).isRooted()) m.toString();
            // Crash when the app is debuggable
            if (((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) m.hashCode();
            // Check for known xposed apps and substrate apps installed
            List<ApplicationInfo> packages;
            PackageManager pm;
            pm = getPackageManager();
            // Scans every installed package name for the two package names below.
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals("de.robv.android.xposed.installer")) pubNub.toString(); // xposed
                if (packageInfo.packageName.equals("com.saurik.substrate")) pubNub.toString();  // substrate

            }

            // Inspect the current stack trace for hooking frameworks
            try {
                // The exception is thrown only to read the current call stack from its trace.
                throw new Exception("blah");
            } catch (Exception e) {
                int zygoteInitCount = 0;
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                        zygoteInitCount++;
                        // The second ZygoteInit frame in the same trace triggers the throw, not
                        // the first.
                        if (zygoteInitCount == 2) {
                            m.split("ao1");
                        }
                    }
                    if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") &&
                            stackTraceElement.getMethodName().equals("invoked")) {
                        m.split("1q0");
                    }
                    if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") &&
                            stackTraceElement.getMethodName().equals("main")) {
                        m.split("1qqz0");
                    }
                    if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") &&
                            stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                        m.charAt(17);
                    }
                }
            }
        }
    };
    private void initCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Bus events are observed on the main thread, so Toast and fragment calls are made there; with
     * no attached activity an event is dropped.
     */
    private static void subscribeMessages() {
        EventBus.bus.getDefault()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MessageEvent>() {
                    @Override
                    public void accept(MessageEvent v) throws Exception{
                        if (activityAttached && currentActivity != null) {
                            Fragment activeFragment =
                                    getActiveFragment();

                            // A non-null fragment that is not a MessageReceiver gets nothing and
                            // no Toast is shown either.
                            if (activeFragment != null) {
                                sendToFragment(activeFragment, v.getMessage());
                            } else {
                                Toast.makeText(
                                        currentActivity,
                                        v.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();

                                DelayUtils.helper.delay(currentActivity, 200L);
                            }
                        }
                    }
                });
    }

    public static void onActivityDetached() {
        activityAttached = false;
    }

    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    public static synchronized TCApplication getInstance() {
        return instance;
    }

    private void clearDataIfEmpty() {
        // Runs from both foreground and destroy handlers; a non-empty pendingData keeps local data
        // in place.
        if (TCActivity.pendingData == null || TCActivity.pendingData.isEmpty()) {
            Logger.log("FRD_TIMEOUT", "Data cleared (by app destroy or app launch)");
            DataCleaner.clean(getApplicationContext());
        }
    }

    /**
     * A fresh Timer is made on every call, with a fresh TimerTask that runs clearDataTask: a
     * TimerTask can be scheduled only once. The timer of an earlier call is cancelled first.
     */
    private void startClearTimer() {
        if (clearDataTimer != null) {
            clearDataTimer.cancel();
        }
        clearDataTimer = new Timer();
        clearDataTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                clearDataTask.run();
            }
        }, 60000, 60000);
    }

    /**
     * Stores the launch time in epoch milliseconds once; later launches find a non-empty value and
     * leave it untouched.
     */
    private void recordFirstLaunch() {
        String key = getString(R.string.barcode);
        String time = PrefsStore.getString(getApplicationContext(), "QXBw", key, "");
        if (StringUtils.isEmpty(time)) {
            String epoch = String.valueOf(System.currentTimeMillis());
            PrefsStore.putString(getApplicationContext(), "QXBw", key, epoch);
        }
    }

    /**
     * Returns the last non-null fragment in the manager's list, or null when there is none.
     */
    private static Fragment getActiveFragment() {
        List<Fragment> fragments = currentActivity.getSupportFragmentManager().getFragments();
        Fragment activeFragment = null;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    activeFragment = fragment;
                }
            }
        }
        return activeFragment;
    }

    /**
     * Lazily builds the client for the channel EventManager reports; the result can still be null
     * when that channel is empty or its keys are missing.
     */
    public static PubNub getPubNub() {
        if (pubNub == null) {
            String channel = EventManager.getInstance().getCurrentChannel();
            ensurePubNub(channel);
        }

        return pubNub;
    }

    /**
     * Sets logged_this_session to "0" in the ad analytics table, so each process start begins a
     * new ad session.
     */
    private void resetAdSessionLog() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("logged_this_session", "0");
        if(getApplicationContext() != null){
            AnalyticsTracker.update("ad", contentValues);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // sessionManager is only set in startSession, which also creates clearDataTimer, so the
        // timer is non-null here.
        if (sessionManager != null) {
            clearDataTimer.cancel();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        if (rootCheckTask != null) {
            rootCheckTask.cancel();
        }
        if (rootCheckTimer != null) {
            rootCheckTimer.cancel();
        }
        if (sessionManager != null) {
            clearDataTimer.cancel();
        }
        clearDataIfEmpty();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        clearDataIfEmpty();
        if (sessionManager != null) {
            startClearTimer();
        }
    }

    @Override
    public void onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        thirdparty.startup.init.StartupInitializer.init(this);
        // Scheduled before super.onCreate, so the first check runs right at process start.
        rootCheckTimer.scheduleAtFixedRate(rootCheckTask, 0, 5000);
        AppSettings.appCode = "QFZ";
        if (instance == null) {
            instance = this;
        }
        super.onCreate();
        AnalyticsTracker.init(this);
        // Passes no language; updateLocale uses only the stored language setting.
        updateLocale(this, null);
        LocalizationUtils.load();
        recordFirstLaunch();
        initCalligraphy();
       // Subscribes once per process; each bus event then goes through getActiveFragment and
       // sendToFragment.
       subscribeMessages();
        resetAdSessionLog();
        registerNetworkReceiver();
        // Registers this object for process-wide start and stop events, handled by the lifecycle
        // adapter. The process lifecycle never dispatches destroy, so onAppDestroy does not run from
        // here.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		AnalyticsTracker.track(this);
                resetAdSessionLog();
        
    }
    
    private static void sendToFragment(Fragment activeFragment, String v) {
        if (activeFragment instanceof MessageReceiver) {
            MessageReceiver messageReceiver = (MessageReceiver) activeFragment;
            // Only the message text is passed; the second argument is always null here.
            messageReceiver.onMessage(v, null);
        }
    }

    /**
     * An empty channel leaves pubNub unchanged. When either key is missing, pubNub becomes null
     * and currentChannel keeps its old value.
     */
    public static void initPubNub(String channel) {
        if (!StringUtils.isEmpty(channel)) {
            // Keys come from the messagingsettings row whose eventid equals the channel.
            DataRow dataRow = AnalyticsTracker.getRow("messagingsettings", "eventid", channel);
            PNConfiguration pnConfiguration = new PNConfiguration();
            if (!dataRow.has("pubnubsubscribekey") || !dataRow.has("pubnubpublishkey")) {
                pubNub = null;
            } else {
                pnConfiguration.setSubscribeKey(dataRow.getString("pubnubsubscribekey"));
                pnConfiguration.setPublishKey(dataRow.getString("pubnubpublishkey"));
                pnConfiguration.setSecure(true);

                // The device id is used as the client UUID and as the input for the auth key.
                if (getInstance().getApplicationContext() != null) {
                    String deviceId = DeviceInfo.getDeviceId(getInstance().getApplicationContext());
                    pnConfiguration.setUuid(deviceId);
                    String authKey = AuthKeyGenerator.generate(deviceId);
                    pnConfiguration.setAuthKey(authKey);
                }
                pubNub = new PubNub(pnConfiguration);
                // currentChannel is updated only after a client is created, so ensurePubNub
                // compares against the channel of a working client.
                pubNub.addListener(new PubNubStatusListener(getInstance().getApplicationContext()));
                currentChannel = channel;
            }
        }
    }

    public static void updateLocale(Context c, String language) {
        Configuration cfg = c.getResources().getConfiguration();
        // The language argument is not read; only this stored setting decides the locale.
        String Lang = DeviceInfo.getSetting(c,"language");
        Logger.log("FRD_LNG_TCA", "Lang: " + Lang);
        if (!StringUtils.isEmpty(Lang)) {
            // Use the full default locale when it is supported, otherwise only its language
            String confLang;
            // Example: default en_US is tested as "en_US" and "en-US"; if either is supported
            // confLang is "en-US", otherwise just "en".
            if (!DeviceInfo.supportedLocales.containsKey(Locale.getDefault().toString()) && !DeviceInfo.supportedLocales.containsKey(Locale.getDefault().toString().replace("_", "-"))) {
               confLang = Locale.getDefault().getLanguage().split("_")[0];
            } else {
              confLang = Locale.getDefault().toString().replace("_", "-");
            }

            Logger.log("FRD_LNG_TCA", "Locale Default: " + Locale.getDefault().toString());
            Logger.log("FRD_LNG_TCA", "Conflang: " + confLang);

            if (!Lang.equals(confLang)) {
                Locale locale;
                // The two Chinese codes map to built-in locales, since new Locale would take the
                // whole string "zh_CN" as a language.
                if (Lang.equals("zh_CN")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else if (Lang.equals("zh_TW")) {
                    locale = Locale.TRADITIONAL_CHINESE;
                } else {
                    locale = new Locale(Lang);
                }
                Logger.log("FRD_LNG_TCA", "Locale set by updateLanguae: " + locale.toString());
                // The locale is applied to the app resources, the JVM default and the system
                // resources together.
                cfg.locale = locale;
                Locale.setDefault(locale);
                c.getResources().updateConfiguration(cfg, c.getResources().getDisplayMetrics());

                Configuration systemConfig = Resources.getSystem().getConfiguration();

                systemConfig.locale = locale;

                Resources.getSystem().updateConfiguration(systemConfig, Resources.getSystem().getDisplayMetrics());
            }
        }

    }

    /**
     * Example: currentChannel "A" and channel "B" drops the client and builds one for "B"; if that
     * fails, pubNub stays null and currentChannel stays "A". An empty channel never creates a
     * client.
     */
    public static void ensurePubNub(String channel) {
        if (!currentChannel.equals(channel)) {
            pubNub = null;
        }
        if (pubNub == null) {
            initPubNub(channel);
        }
    }

    public static void setCurrentActivity( BaseActivity activity) {
        activityAttached = true;
        currentActivity = activity;
    }

    /**
     * Reuses the client only for the same channel; any other channel goes through ensurePubNub and
     * may return null.
     */
    public static PubNub getPubNubForChannel(String channel) {
        if (channel.equals(currentChannel) && pubNub != null) {
            return pubNub;
        } else {
            ensurePubNub(channel);
            return pubNub;
        }
    }

    /**
     * Creating the manager before startClearTimer keeps refresh from running on a null
     * sessionManager.
     */
    public void startSession() {
        sessionManager = new SessionManager();
        startClearTimer();
    }
}
