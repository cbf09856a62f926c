// Stand-in for the Dynatrace agent, which no registry serves: startup, error and crash beacons,
// sent one at a time on a background thread.
package com.dynatrace.android.agent;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import com.dynatrace.android.agent.comm.BeaconSender;
import com.dynatrace.android.agent.comm.HttpConstants;
import com.dynatrace.android.agent.comm.TimeSyncInfo;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class Dynatrace {
    private static final int TIMEOUT_SECONDS = 10;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dynatrace");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean crashReporting, crashHandler;
    private static volatile String appName, beaconUrl;
    private static volatile BeaconSender sender;

    /** Read at startup, which then installs the crash handler once; off, that handler only passes crashes on. */
    public static void enableCrashReporting(boolean enable) {
        crashReporting = enable;
    }

    /** Keeps the settings, starts a new session and sends a startup beacon. */
    public static synchronized void startup(Activity activity, String appName, String beaconUrl,
            boolean trustAnyCert, KeyStore keyStore) {
        AdkSettings.getInstance().context = activity.getApplicationContext();
        HttpConstants.bGHttps = beaconUrl != null && beaconUrl.regionMatches(true, 0, "https:", 0, 6);
        HttpConstants.bGHttpsAnyCert = trustAnyCert;
        HttpConstants.keyStore = keyStore;
        Dynatrace.appName = appName;
        Dynatrace.beaconUrl = beaconUrl;
        sender = new BeaconSender();
        if (crashReporting && !crashHandler) {
            crashHandler = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                Future<?> sent = crashReporting ? send("crash", error.getMessage(), error, null) : null;
                try {
                    if (sent != null) {
                        sent.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    }
                } catch (Exception ignored) { // the crash goes on regardless
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
        }
        send("startup", null, null, new TimeSyncInfo());
    }

    /** Sends an error beacon; does nothing before startup. */
    public static void reportError(String message, Throwable error) {
        send("error", message, error, null);
    }

    private static Future<?> send(String kind, String message, Throwable error, TimeSyncInfo timeSync) {
        BeaconSender s = sender;
        String url = beaconUrl;
        if (s == null || url == null || s.isStopped()) {
            return null;
        }
        String beacon = "app=" + encode(appName) + "&kind=" + kind + "&msg=" + encode(message)
                + "&error=" + (error == null ? "" : error.getClass().getName()) + "&ts=__tsNow__";
        return EXECUTOR.submit(() -> {
            try {
                HttpConstants.CookieString = CookieManager.getInstance().getCookie(url);
            } catch (RuntimeException noWebView) {
                HttpConstants.CookieString = null;
            }
            s.send(url, beacon, timeSync, TIMEOUT_SECONDS);
        });
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }
}
