package de.belvevel;

import android.app.Application;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;

/**
 * Sets up the object graph and the shop's base URL before any screen starts.
 */
public class BelvevelApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Injector.init(this);
		UrlUtil.init(this);
	}
}
