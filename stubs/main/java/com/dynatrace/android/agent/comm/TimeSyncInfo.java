// Stand-in for the Dynatrace agent, which no registry serves: send (t1) and answer (t2) times.
package com.dynatrace.android.agent.comm;

public class TimeSyncInfo {
    public long t1, t2;
}
