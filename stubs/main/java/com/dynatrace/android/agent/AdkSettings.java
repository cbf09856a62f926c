// Stand-in for the Dynatrace agent, which no registry serves: the context kept by startup.
package com.dynatrace.android.agent;

import android.content.Context;

public final class AdkSettings {
    private static final AdkSettings INSTANCE = new AdkSettings();
    volatile Context context;

    public static AdkSettings getInstance() {
        return INSTANCE;
    }

    /** The application context, or null before startup. */
    public Context getContext() {
        return context;
    }
}
