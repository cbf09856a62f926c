// Stand-in for the Dynatrace agent, which no registry serves: sends beacons until one is rejected (404).
package com.dynatrace.android.agent.comm;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

public class BeaconSender extends ApacheCommHandler {
    private static final String TAG = Global.LOG_PREFIX + "BeaconSender";
    private volatile boolean stopped;

    /** The server's answer, or null on failure or once stopped. */
    public String send(String url, String beacon, TimeSyncInfo timeSync, int timeoutSeconds) {
        try {
            return stopped ? null : executeRequest(url, beacon, timeSync, timeoutSeconds);
        } catch (RuntimeException | LinkageError e) {
            Utility.zlogE(TAG, "beacon not sent", e);
            return null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    protected void handleInvalidBeacon() {
        Utility.zlogD(TAG, "invalid beacon: stopped until the next startup");
        stopped = true;
    }
}
