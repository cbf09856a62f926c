/*
 * Keeps the current launcher API session result in memory and as JSON in SharedPreferences, and
 * runs logout, resume and auto-login against that API. Most login paths go through performLogin,
 * which calls the session endpoint, passes the result to the caller's callback and, on success,
 * sends the Firebase token to the subscription endpoint. Callers store a response through
 * setSessionResultFromResponse, which also syncs the session cookie. The getters read through
 * getSessionResult, which reloads from preferences when the in-memory copy is null. init must be
 * given the activity before any path that reaches onReceivedAuthDetails or subscribeWithToken,
 * because both use that field.
 */
package de.belvevel.lib.login;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.LauncherApi;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.api.model.NavigationItem;
import de.belvevel.lib.api.model.Response;
import de.belvevel.lib.api.model.SessionResult;
import de.belvevel.lib.api.model.UserStatus;
import de.belvevel.lib.ui.BelvevelFragmentActivity;
import de.belvevel.lib.util.FirebaseTokenService;

import java.util.List;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;

public class SessionController {

	private static final String TAG = SessionController.class.getName();

	/**
	 * Preferences key under which the session result is saved as JSON.
	 */
	private static final String KEY_SESSION_RESULT = "sessionResult";

	@Inject
	UserController userController;
	@Inject
	SharedPreferences sharedPreferences;

	/**
	 * Stays null until a response is stored or syncSessionResult finds saved JSON.
	 */
	private SessionResult sessionResult;

	private BelvevelFragmentActivity activity;

	public SessionController() {
		Injector.inject(this);
	}

	public void doLogout(final LogoutCallback callback) {
		// Clearing first means performInitialLogin sees invalid credentials, deletes the session
		// cookies and opens an anonymous session. The logout URL is then read from that new
		// session.
		userController.clearUserCredentials();

		performInitialLogin(new Callback<Response>() {
			@Override
			public void failure(RetrofitError error) {
				// The message is "R1" followed by the error kind name, e.g. "R1NETWORK".
				callback.failure("R1" + error.getKind().name());
			}

			@Override
			public void success(Response session, retrofit.client.Response response) {
				SessionController.this.setSessionResultFromResponse(session);
				callback.success(getLogoutUrl());
			}
		});
	}

	public String getApiScanUrl() {
		return getSessionResult().getApiScanURL();
	}

	public int getBasketCount() {
		// Gives 0 when there is no session result or no user status.
		return getUserStatus() == null ? 0 : getUserStatus().getBasketCount();
	}

	/**
	 * only use in case of force changes the userstatus
	 *
	 * @param basketCount
	 */
	private void setBasketCount(int basketCount) {
		// Does nothing when no user status is known. The change lands only on the in-memory status
		// and is not written to preferences.
		if (getUserStatus() != null) {
			getUserStatus().setBasketCount(basketCount);
		}
	}

	public String getBasketUrl() {
		return getSessionResult() == null ? null : getSessionResult().getBasketUrl();
	}

	public String getLoginUrl() {
		return getSessionResult() == null ? null : getSessionResult().getLoginUrl();
	}

	public String getLogoutUrl() {
		return getSessionResult() == null ? null : getSessionResult().getLogoutURL();
	}

	public List<NavigationItem> getNavigationItems() {
		return getSessionResult() == null ? null : getSessionResult().getNavigation();
	}

	public String getOrderHistoryUrl() {
		return getSessionResult() == null ? null : getSessionResult().getOrderHistoryUrl();
	}

	public void handleUpdateUserData(final String login, final String pwDecrypted,
			final BelvevelFragmentActivity activity, int basketCount, String targetUrl,
			final boolean launchBasket) {

		// The count is applied before any login check, so it is set even when no auto-login
		// follows.
		setBasketCount(basketCount);

		// Auto-login needs a target URL and no logged-in user, and only URLs containing "/account"
		// or "/checkout" qualify. For example ".../checkout/step1" continues, while ".../basket"
		// stops here.
		if (targetUrl != null && !isLoggedIn()) {
			// auto login with params
			if (targetUrl.contains("/account") || targetUrl.contains("/checkout")) {
				if (login != null && pwDecrypted != null) {
					// with user login data
					if (launchBasket) {
						activity.showProgressLoadingBarDialog(true);
					}
					// credentials from app scan
					final UserCredentials userCredentials = new UserCredentials(login, pwDecrypted);
					// onReceivedAuthDetails logs in with the scanned credentials only if they
					// differ from the stored ones.
					onReceivedAuthDetails(userCredentials);

				} else {
					// With no credentials passed in, the cookie is synced and the stored
					// credentials are sent. If that session counts as logged in,
					// onReceivedAuthDetails gets the same stored credentials, so it only calls
					// onSessionCompleted.
					CookieUtil.syncSessionCookie();
					// no login data. try with sessionId
					final LauncherApi launcherApi = new LauncherApi(UrlUtil.getBaseUrl());
					// This calls LauncherApi directly rather than performLogin, so no token
					// subscription follows it.
					launcherApi.session(userController.getUserCredentials(), new Callback<Response>() {
						@Override
						public void success(Response session,
								retrofit.client.Response response) {

							SessionController.this.setSessionResultFromResponse(session);
							if (isLoggedIn()) {
								onReceivedAuthDetails();
							}
						}

						@Override
						public void failure(RetrofitError error) {
							// do nothing
						}
					});
				}
			}
		}
	}

	public void init(BelvevelFragmentActivity activity) {
		this.activity = activity;
	}

	public boolean isLoggedIn() {
		final UserStatus userStatus = getUserStatus();
		final UserCredentials userCredentials = userController.getUserCredentials();
		// A user status is required. Beyond that, either the stored credentials must be valid or
		// the welcome message must be non-null. An empty message counts here, unlike in
		// isLoggedInWithoutCredentials.
		return (userCredentials.isValid() && userStatus != null)
				|| (userStatus != null && userStatus.getWelcomeMessage() != null);
	}

	public void onResume(final BelvevelFragmentActivity activity) {
		// Reloads the saved result first, in case the in-memory copy was lost.
		syncSessionResult();

		// A session with a non-empty welcome message but no valid stored credentials is refreshed
		// with a new login. onSessionCompleted runs on both success and failure, and a failure
		// also clears the credentials. When the condition is false, nothing is called.
		if (isLoggedInWithoutCredentials()) {
			performLogin(new Callback<Response>() {
				@Override
				public void failure(RetrofitError error) {
					Log.e(TAG, error.getMessage(), error.getCause());
					userController.clearUserCredentials();
					activity.onSessionCompleted();
				}

				@Override
				public void success(Response session, retrofit.client.Response response) {
					SessionController.this.setSessionResultFromResponse(session);
					activity.onSessionCompleted();
				}
			});
		}
	}

	public void performInitialLogin(Callback<Response> callback) {
		final UserCredentials userCredentials = userController.getUserCredentials();
		if (!userCredentials.isValid()) { // user is not logged in -> reset
			// Without valid credentials the old cookies are dropped, so the call starts a fresh
			// session instead of continuing the previous one.
			CookieUtil.deleteSessionCookies();
		}
		performLogin(userCredentials, callback);
	}

	public void performLogin(Callback<Response> callback) {
		performLogin(userController.getUserCredentials(), callback);
	}

	public void setSessionResultFromResponse(Response session) {
		// A null response is ignored, and the previous session result stays.
		if (session != null) {
			setSessionResult(session.getResult());
			CookieUtil.syncSessionCookie();
		}
	}

	private SessionResult getSessionResult() {
		// Lazy reload: the field is read from preferences only when it is null.
		syncSessionResult();
		return sessionResult;
	}

	private void setSessionResult(final SessionResult sessionResult) {
		this.sessionResult = sessionResult;
		// Every in-memory change is written through to preferences.
		saveSessionResult(sessionResult);
	}

	@Nullable
	private UserStatus getUserStatus() {
		return getSessionResult() == null ? null : getSessionResult().getUserStatus();
	}

	private boolean isLoggedInWithoutCredentials() {
		final UserStatus userStatus = getUserStatus();
		final UserCredentials userCredentials = userController.getUserCredentials();
		return !userCredentials.isValid() && userStatus != null
				&& !TextUtils.isEmpty(userStatus.getWelcomeMessage());
	}

	private void onReceivedAuthDetails() {
		final UserCredentials userCredentials = userController.getUserCredentials();
		onReceivedAuthDetails(userCredentials);
	}

	private void onReceivedAuthDetails(final UserCredentials userCredentials) {
		// The comparison must happen before setUserCredentials; afterwards the stored and given
		// credentials would be equal.
		final boolean changed = !userCredentials.equals(userController.getUserCredentials());
		userController.setUserCredentials(userCredentials);

		// login to API if creds are available and differ from the stored ones
		if (userCredentials.isValid() && changed) {
			performLogin(userCredentials, new Callback<Response>() {
				@Override
				public void failure(RetrofitError error) {
					Log.e(TAG, error.getMessage(), error.getCause());
					userController.clearUserCredentials();
				}

				@Override
				public void success(Response session, retrofit.client.Response response) {
					SessionController.this.setSessionResultFromResponse(session);
					activity.onSessionCompleted();
				}
			});
		} else {
			Log.i(TAG, "login -> invalid or identical creds: skip session login.");
			activity.onSessionCompleted();
		}
	}

	private void performLogin(final UserCredentials userCredentials, final Callback<Response> callback) {
		Log.i(TAG, "performLogin");
		// Builds a new API client per call from the current base URL.
		final LauncherApi launcherApi = new LauncherApi(UrlUtil.getBaseUrl());
		launcherApi.session(userCredentials, new Callback<Response>() {
			@Override
			public void success(Response session, retrofit.client.Response response) {

				// The callback may be null; then the response is only used for the token
				// subscription.
				if (callback != null) {
					callback.success(session, response);
				}

				// Runs after the caller's success handler and only on success. Its outcome is
				// ignored.
				subscribeWithToken(launcherApi, userCredentials);
			}

			@Override
			public void failure(RetrofitError error) {
				if (callback != null) {
					callback.failure(error);
				}
			}
		});
	}

	private void subscribeWithToken(LauncherApi launcherApi, UserCredentials userCredentials) {
		// send firebase token with the current login.
		final String token = FirebaseTokenService.getFirebaseToken(activity);
		launcherApi.subscription(userCredentials.getUsername(), token, null, new Callback<Response>() {
			@Override
			public void success(Response result, retrofit.client.Response response) {
				// don't do anything if everything went well
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	private void saveSessionResult(final SessionResult sessionResult) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SESSION_RESULT, new Gson().toJson(sessionResult));
		// apply() writes asynchronously, so the in-memory field is the immediate source of truth.
		editor.apply();
	}

	private void syncSessionResult() {
		// Once the field is set, preferences are not read again.
		if (sessionResult == null) {
			String authResultString = sharedPreferences.getString(KEY_SESSION_RESULT, null);
			if (authResultString != null) {
				sessionResult = new Gson().fromJson(authResultString,
						SessionResult.class);
			}
		}
	}

	/**
	 * success receives the logout URL of the fresh session, which may be null. failure receives a
	 * code such as "R1NETWORK".
	 */
	public interface LogoutCallback {
		void success(String logoutUrl);

		void failure(String errorMessage);
	}
}
