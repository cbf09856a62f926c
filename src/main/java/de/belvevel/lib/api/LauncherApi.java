/*
 * Wraps a Retrofit proxy of LauncherService. The constructor configures the endpoint, the HTTP
 * client and a Gson converter with UTF-8 encoding. Each public method forwards to the matching
 * service call and supplies BuildConfig.VERSION_NAME as the version argument. Callback variants
 * deliver the parsed Response asynchronously, while synchronous variants block the calling thread.
 */
package de.belvevel.lib.api;

import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;

import de.belvevel.BuildConfig;
import de.belvevel.lib.api.model.Response;
import de.belvevel.lib.login.UserCredentials;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.converter.GsonConverter;

public class LauncherApi {

	private static final String TAG = LauncherApi.class.getName();

	private final LauncherService service;

	public LauncherApi(String baseUrl, Client client) {
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(baseUrl)
			.setClient(client)
			.setConverter(new GsonConverter(new Gson(), Xml.Encoding.UTF_8.toString()))
			.build();

		// Full request and response logging is on only when BuildConfig.DEBUG, filled in from a
		// build property, is true.
		restAdapter.setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE);

		service = restAdapter.create(LauncherService.class);
	}

	public LauncherApi(String baseUrl) {
		// Defaults to the client supplied by HttpClientHelper.getClient.
		this(baseUrl, HttpClientHelper.getClient());
	}

	public void session(UserCredentials userCredentials, Callback<Response> cb) {

		// Null credentials leave user and password null, and Retrofit omits null @Query values, so
		// the session request then carries no login.
		String user = null, password = null;
		if (userCredentials != null) {
			user = userCredentials.getUsername();
			password = userCredentials.getPassword();
		}

		Log.i(TAG, "session " + user);
		service.session(BuildConfig.VERSION_NAME, user, password, cb);
	}

	public Response sessionSynchronous(UserCredentials userCredentials) {

		String user = null, password = null;
		if (userCredentials != null) {
			user = userCredentials.getUsername();
			password = userCredentials.getPassword();
		}

		// Blocks until the response is parsed; failures surface as Retrofit exceptions instead of
		// through a callback.
		return service.sessionSynchronous(BuildConfig.VERSION_NAME, user, password);
	}

	public void subscription(String userEmail, String deviceTokenNew, String deviceTokenOld, Callback<Response> cb) {
		service.subscription(BuildConfig.VERSION_NAME, userEmail, deviceTokenNew, deviceTokenOld, cb);
	}

	public Response subscriptionSynchronous(String userEmail, String deviceTokenNew, String deviceTokenOld) {
		return service.subscriptionSynchronous(BuildConfig.VERSION_NAME, userEmail, deviceTokenNew, deviceTokenOld);
	}
}
