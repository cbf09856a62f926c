/*
 * Launch screen that starts crash reporting, logs in through SessionController, then opens the
 * home screen. In a debug build, onResume first shows a backend chooser whose callback starts the
 * login. In a release build, or once the chooser is shown, onResume starts it directly.
 * LoginCallback chooses between logging in again as a guest, showing a launcher error, or storing
 * the session and moving on. proceed turns a parcel notification's order id into the home start
 * URL.
 */
package de.belvevel.lib.ui;

import android.os.Bundle;
import android.util.Log;

import com.dynatrace.android.agent.Dynatrace;

import de.belvevel.BuildConfig;
import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.api.model.Response;
import de.belvevel.lib.api.model.Status;
import de.belvevel.lib.login.CookieUtil;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.login.UserController;
import de.belvevel.lib.ui.util.BackendDialogController;
import de.belvevel.lib.util.IntentUtil;
import de.belvevel.lib.util.SectionsUtil;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;

public class SplashActivity extends BelvevelFragmentActivity
		implements BackendDialogController.BackendChosenCallback {

	@Inject
	SessionController sessionController;

	@Inject
	UserController userController;

	private static final String TAG = SplashActivity.class.getName();

	private BackendDialogController backendDialogController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Injector.inject(this);

		Dynatrace.enableCrashReporting(true);
		// Starts Dynatrace with the app name and the API URL before any login request is made.
		Dynatrace.startup(this, getString(R.string.app_name), UrlUtil.getUrl(), true, null);

		if (BuildConfig.DEBUG) {
			// Only debug builds create the controller. onResume checks BuildConfig.DEBUG before it
			// touches the field.
			backendDialogController = new BackendDialogController(this, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A debug build chooses the backend first; the choice then starts the login.
		if (BuildConfig.DEBUG && !backendDialogController.isBackendDialogShown()) {
			backendDialogController.startBackendSelection();
		} else {
			start();
		}
	}

	@Override
	public void onBackendChosen() {
		start();
	}

	@Override
	public void onErrorRetry() {
		// Retry repeats the whole initial login.
		start();
	}

	private void start() {
		sessionController.performInitialLogin(new LoginCallback());
	}

	/**
	 * Only error codes 1 and -1 count. A null status counts as no such error.
	 */
	private boolean isUsernameCredentialOrSessionError(Status status) {
		if (status != null
				&& (status.getErrorCode() == 1 || status.getErrorCode() == -1)) {
			return true;
		}

		return false;
	}

	/**
	 * Failure shows a launcher connection error without retry; a bad result clears credentials and
	 * cookies and logs in again as a guest, or shows that error for a guest.
	 */
	private class LoginCallback implements Callback<Response> {

		@Override
		public void failure(RetrofitError error) {
			hideProgressLoadingDialog();
			showConnectionErrorFromLauncherApi("A1_R1", false);
		}

		@Override
		public void success(Response response,
				retrofit.client.Response response2) {
			// Any one of these counts as bad: a null result, the error flag, missing navigation,
			// or status code 1 or -1.
			if (response.getResult() == null || response.isError()
					|| response.getResult().getNavigation() == null
					|| isUsernameCredentialOrSessionError(response.getStatus())) {
				hideProgressLoadingDialog();
				Log.e(TAG, "load error: " + response.getStatus());
				// Stored credentials are cleared and a guest login follows; a guest's bad result
				// shows the launcher error, whose retry logs in again.
				if (userController.getUserCredentials().isValid()) {
					userController.clearUserCredentials();
					CookieUtil.deleteSessionCookies();
					start();
				} else {
					showConnectionErrorFromLauncherApi("A1_E", false);
				}
			} else {
				// The session is stored before proceed opens the home screen.
				sessionController.setSessionResultFromResponse(response);
				proceed();
			}
		}
	}

	private void proceed() {
		hideProgressLoadingDialog();

		String startUrl = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// type defaults to the empty string, so the equals check never sees null.
			String type = extras.getString("type", "");
			if (type.equals("parcelNotification")) {
				String orderId = extras.getString("orderId");
				// orderId goes to createOrderStatusUrl as is, even if the extra is missing. A null
				// startUrl leaves the home intent's URL to the builder.
				startUrl = SectionsUtil.createOrderStatusUrl(orderId);
			}
		}

		startActivity(IntentUtil.buildHomeIntent(this, startUrl));

		overridePendingTransition(0, 0);
		// finish takes the splash screen off the back stack.
		finish();
	}
}
