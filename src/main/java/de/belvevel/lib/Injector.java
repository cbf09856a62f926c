/*
 * Builds one Dagger object graph from AppModule when the application starts and serves it through
 * static calls: inject fills an object's @Inject fields, get returns a provided instance. init
 * must run before inject or get, because both read objectGraph, which stays null until then.
 * Singletons live as long as the graph, so calling init again replaces the graph and every
 * singleton in it.
 */
package de.belvevel.lib;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import de.belvevel.lib.basket.BasketCountViewController;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.login.UserController;
import de.belvevel.lib.photoupload.PhotoUploadActivity;
import de.belvevel.lib.photoupload.PhotoUploadConfirmActivity;
import de.belvevel.lib.photoupload.PhotoUploadHelper;
import de.belvevel.lib.ui.HomeActivity;
import de.belvevel.lib.ui.SplashActivity;
import de.belvevel.lib.ui.util.ActionBarItemsController;
import de.belvevel.lib.util.FirebaseTokenService;
import de.belvevel.lib.util.SearchBarController;
import de.belvevel.lib.util.SectionsUtil;
import de.belvevel.lib.util.web.BelvevelJavaScriptInterface;
import de.belvevel.lib.util.web.BelvevelWebViewClientImpl;
import de.belvevel.lib.util.web.WebViewController;

import javax.inject.Singleton;

/**
 * Holds the app's object graph: the shared controllers are singletons, while each screen gets its
 * own ActionBarItemsController, since its items belong to that screen's menu.
 */
public class Injector {

	/**
	 * Set only by init; inject and get both depend on it already being set.
	 */
	private static ObjectGraph objectGraph;

	public static void init(Application application) {
		objectGraph = ObjectGraph.create(new AppModule(application));
	}

	public static void inject(Object target) {
		objectGraph.inject(target);
	}

	public static <T> T get(Class<T> type) {
		return objectGraph.get(type);
	}

	@Module(injects = {
			SessionController.class, BasketCountViewController.class, ActionBarItemsController.class,
			WebViewController.class, BelvevelJavaScriptInterface.class, BelvevelWebViewClientImpl.class,
			SearchBarController.class, SectionsUtil.class, FirebaseTokenService.class, UserController.class,
			HomeActivity.class, SplashActivity.class, PhotoUploadActivity.class,
			PhotoUploadConfirmActivity.class })
	static class AppModule {

		private final Application application;

		AppModule(Application application) {
			this.application = application;
		}

		// The application's default preferences; provideUserController takes this same instance as
		// its store.
		@Provides
		@Singleton
		SharedPreferences provideSharedPreferences() {
			return PreferenceManager.getDefaultSharedPreferences(application);
		}

		@Provides
		@Singleton
		Picasso providePicasso() {
			return Picasso.with(application);
		}

		// Dagger fills the parameter from provideSharedPreferences, so credentials are kept in the
		// default preferences.
		@Provides
		@Singleton
		UserController provideUserController(SharedPreferences sharedPreferences) {
			return new UserController(sharedPreferences);
		}

		@Provides
		@Singleton
		SessionController provideSessionController() {
			return new SessionController();
		}

		@Provides
		@Singleton
		WebViewController provideWebViewController() {
			return new WebViewController();
		}

		@Provides
		@Singleton
		SearchBarController provideSearchBarController() {
			return new SearchBarController();
		}

		@Provides
		@Singleton
		SectionsUtil provideSectionsUtil() {
			return new SectionsUtil();
		}

		@Provides
		@Singleton
		BasketCountViewController provideBasketCountViewController() {
			return new BasketCountViewController();
		}

		@Provides
		@Singleton
		PhotoUploadHelper providePhotoUploadHelper() {
			return new PhotoUploadHelper();
		}

		@Provides
		ActionBarItemsController provideActionBarItemsController() {
			return new ActionBarItemsController(application);
		}
	}
}
