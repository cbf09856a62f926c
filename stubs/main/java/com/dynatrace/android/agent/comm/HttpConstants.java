// Stand-in for the Dynatrace agent, which no registry serves: beacon connection settings.
package com.dynatrace.android.agent.comm;

import java.security.KeyStore;
import javax.net.ssl.KeyManager;

public final class HttpConstants {
    public static boolean bGHttps, bGHttpsAnyCert;
    public static KeyManager[] keyMgrs;
    public static KeyStore keyStore;
    public static String CookieString;
}
