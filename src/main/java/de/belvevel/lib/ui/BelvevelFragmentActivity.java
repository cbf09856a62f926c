/*
 * Base screen for the app's activities. It injects its controllers in onCreate, builds the toolbar
 * from the current section, and routes menu clicks, permission results and activity results, most
 * of them to the WebViewController. Photo capture keeps its target in imageUri: startCamera or
 * startGallery sets it, saved state carries it across recreation, and onActivityResult hands it to
 * the web view. One loading dialog is created lazily and shared by the show, hide, progress and
 * destroy paths. Hiding it drops the reference, so the next show builds a new one. Each error
 * dialog shown through the public helpers is also logged as an analytics event with its type and
 * code.
 */
package de.belvevel.lib.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.belvevel.BuildConfig;
import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.photoupload.PhotoUploadActivity;
import de.belvevel.lib.photoupload.PhotoUploadHelper;
import de.belvevel.lib.ui.util.ActionBarItemsController;
import de.belvevel.lib.ui.util.DialogBuilder;
import de.belvevel.lib.ui.util.LoadingScreen;
import de.belvevel.lib.ui.util.ProgressBarLoadingDialog;
import de.belvevel.lib.ui.util.ProgressBarLoadingDialogDim;
import de.belvevel.lib.util.IntentUtil;
import de.belvevel.lib.util.PermissionUtil;
import de.belvevel.lib.util.SearchBarController;
import de.belvevel.lib.util.SectionsUtil;
import de.belvevel.lib.util.debug.ViewTracesActivity;
import de.belvevel.lib.util.web.WebViewController;

import javax.inject.Inject;

/**
 * Subclasses supply onErrorRetry from ErrorRetryDelegate, and the retry button built in showError
 * calls it.
 */
public abstract class BelvevelFragmentActivity extends AppCompatActivity
        implements ErrorRetryDelegate, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The injected fields are filled when onCreate calls Injector.inject, so code that runs before
     * that call sees them as null.
     */
    @Inject
    ActionBarItemsController actionBarItemsController;

    @Inject
    PhotoUploadHelper photoUploadHelper;

    @Inject
    SearchBarController searchBarController;

    @Inject
    SectionsUtil sectionsUtil;

    @Inject
    SessionController sessionController;

    @Inject
    WebViewController webViewController;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Target URI for the current photo. startCamera and startGallery set it, a gallery result with
     * data replaces it with the picked item, and it is kept across recreation under KEY_IMAGE_URI.
     */
    private Uri imageUri;
    /**
     * Null means no dialog. It is created on the first show and set back to null after a dismiss.
     */
    private LoadingScreen progressBarLoadingDialog;
    /**
     * Both views are looked up in setToolbarTitleAndLogo only while no support action bar is set.
     * setLogoInToolbar and setLoadingProgress read them directly, so those calls expect that setup
     * to have run.
     */
    private ProgressBar progressIndicator;
    private Toolbar toolbar;

    private static final String TAG = BelvevelFragmentActivity.class.getName();
    private static final String KEY_IMAGE_URI = "imageUri";

    public SectionsUtil.Section getCurrentSection() {
        // Only one fact comes from this class, whether it is a PhotoUploadActivity. sectionsUtil
        // derives the section from it.
        return sectionsUtil.getSection(this instanceof PhotoUploadActivity);
    }

    public void hideProgressLoadingDialog() {
        // Nulling the field after the dismiss makes the next showProgressLoadingBarDialog build a
        // fresh dialog, possibly in the other style, dim or plain.
        if (progressBarLoadingDialog != null && progressBarLoadingDialog.isShowing()) {
            progressBarLoadingDialog.dismiss();
            progressBarLoadingDialog = null;
        }
    }

    public void loadHome() {
        loadHome(null);
    }

    /**
     * url may be null, as loadHome() passes, and goes to the home intent builder as is. The zero
     * transition plus finish swaps screens without animation, and the dialog is hidden first so it
     * does not outlive this activity.
     */
    public void loadHome(String url) {
        startActivity(IntentUtil.buildHomeIntent(this, url));
        overridePendingTransition(0, 0);
        hideProgressLoadingDialog();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // A barcode scan with contents is handled on its own and ends the method. A cancelled scan
        // and every other request code fall through to the checks below.
        if (!handleBarcodeScannerResult(requestCode, resultCode, intent)) {
            if (resultCode == RESULT_OK) {
                // Code 2 takes the picked item's URI from the result. Code 1 keeps imageUri as set
                // earlier, for example by startCamera. Either way showAcquiredBitmap starts the
                // upload, or shows the server error alert if the URI is null.
                if (requestCode == 2 && intent != null && intent.getData() != null) {
                    imageUri = intent.getData();
                    showAcquiredBitmap();
                } else if (requestCode == 1) {
                    showAcquiredBitmap();
                }
            }

            // Code 3 in any result, and a cancelled code 1 or 2, return the web view to the
            // product. Code 4 reloads home. For example, code 2 with RESULT_OK only runs the
            // upload branch above.
            if (requestCode == 3 ||
                    (resultCode == RESULT_CANCELED && (requestCode == 2 || requestCode == 1))) {
                webViewController.goBackToProduct();
            } else if (requestCode == 4) {
                loadHome();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is applied both here and in onCreateOptionsMenu, so each menu rebuild matches
        // the section current at that moment.
        actionBarItemsController.setVisibilityFor(this, menu, getCurrentSection());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarItemsController.setVisibilityFor(this, menu, getCurrentSection());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after a page load. Home resets the toolbar, and login raises the keyboard. The action
     * bar items are then refreshed without a menu object and the loading dialog closes.
     */
    public void onLoadFinished() {
        SectionsUtil.Section section = getCurrentSection();
        Log.i(TAG, "loaded section:" + section.toString());
        if (section == SectionsUtil.Section.HOME) {
            setToolbarTitleAndLogo(null);
        } else if (section == SectionsUtil.Section.LOGIN) {
            webViewController.showKeyboard();
        }
        actionBarItemsController.setVisibilityFor(this, null, getCurrentSection());
        hideProgressLoadingDialog();
    }

    /**
     * Items handled here return true. Only the photo action, and items that neither controller
     * claims, go on to super, whose return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            handleBackPressed(false);
        } else {
            // In the UPLOAD_PHOTO section the photo action skips this branch and goes on to the
            // search bar and action bar controllers, then to super.
            if (itemId == R.id.action_photo && getCurrentSection() != SectionsUtil.Section.UPLOAD_PHOTO) {
                webViewController.startPhotoUpload();
                result = super.onOptionsItemSelected(item);
            } else if (itemId == R.id.action_photo_camera) {
                // When the permission check returns false, the camera can still start later from
                // onRequestPermissionsResult with request code 1.
                if (PermissionUtil.requestPermissionsForCamera(this)) {
                    startCamera();
                }
            } else if (itemId == R.id.action_photo_gallery) {
                if (PermissionUtil.requestPermissionsForGallery(this)) {
                    // This path calls the web view directly and leaves imageUri as it is. The
                    // private startGallery, used after a permission grant, also refreshes
                    // imageUri.
                    webViewController.startGallery();
                }
            } else if (itemId == R.id.action_basket) {
                webViewController.showCart();
            } else if (!searchBarController.onOptionsItemSelected(itemId) && !actionBarItemsController.handleItemClicked(itemId)) {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // When verifyPermissions accepts the grants, codes 0, 1 and 2 resume the scan, camera or
        // gallery. Otherwise a long toast shows the string that PermissionUtil picks for the
        // refused permissions.
        if (PermissionUtil.verifyPermissions(grantResults)) {
            if (requestCode == 0) {
                startScan();
            } else if (requestCode == 1) {
                startCamera();
            } else if (requestCode == 2) {
                startGallery();
            }
        } else {
            showErrorToast(PermissionUtil.getStringIdForPermissions(permissions, grantResults));
        }
    }

    public void onSessionCompleted() {
        webViewController.redirectIfPossible();
    }

    public void scrollToTop() {
        View view = findViewById(R.id.content);
        // A layout without the content view is ignored, so the method does nothing there.
        if (view != null) {
            view.scrollTo(0, 0);
        }
    }

    /**
     * The toolbar becomes the action bar only once. If no toolbar view exists yet, the method
     * returns before title and logo, so a later call, such as HomeActivity makes after
     * setContentView, does the setup.
     */
    public void setToolbarTitleAndLogo(String toolbarTitle) {
        if (getSupportActionBar() == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            progressIndicator = (ProgressBar) findViewById(R.id.toolbarProgressBar);
            if (toolbar == null) {
                return;
            }
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(null);
        }
        SectionsUtil.Section section = getCurrentSection();
        // The returned title may have been replaced for UPLOAD_HOWTO. An empty or null title shows
        // the logo instead, and only HOME hides the up arrow.
        toolbarTitle = setTitleInToolbar(toolbarTitle, section);
        setLogoInToolbar(TextUtils.isEmpty(toolbarTitle));
        setHomeAsUp(section == SectionsUtil.Section.HOME);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // With a view, the keyboard is shown for it and the view takes focus. With null, the soft
        // input is toggled, which closes it if it is already open.
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            view.requestFocus();
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    public void showProgressLoadingBarDialog(boolean showShadow) {
        // An existing dialog is reused even if showShadow differs, so its style is fixed until
        // hide clears the field.
        if (progressBarLoadingDialog == null) {
            if (showShadow) {
                progressBarLoadingDialog = new ProgressBarLoadingDialogDim(
                        this);
            } else {
                progressBarLoadingDialog = new ProgressBarLoadingDialog(this);
            }

            // Back can cancel the dialog, but a touch outside it cannot.
            progressBarLoadingDialog.setCancelable(true);
            progressBarLoadingDialog.setCanceledOnTouchOutside(false);
        }

        // Nothing is shown if the dialog is already visible or the activity is finishing.
        if (!progressBarLoadingDialog.isShowing() && !isFinishing()) {
            progressBarLoadingDialog.show();
        }
    }

    /**
     * A server error always offers retry and is tracked as recoverable.
     */
    public void showServerError(String message) {
        showError(R.string.label_server_error_headline, R.string.label_server_error_text, message, true);
        trackAlertDialogShown(DialogBuilder.DialogType.SERVER_ERROR, message, true);
    }

    public void showConnectionError(String message, boolean retry) {
        showError(R.string.label_connection_error_headline, R.string.label_connection_error_text, message, retry);
        trackAlertDialogShown(DialogBuilder.DialogType.CONNECTION_ERROR, message, retry);
    }

    /**
     * A slow connection uses an info dialog without retry and is tracked as not recoverable.
     */
    public void showSlowConnectionError(String message) {
        showSlowConnectionError(R.string.label_connection_info_headline, R.string.label_connection_info_text, message);
        trackAlertDialogShown(DialogBuilder.DialogType.SLOW_CONNECTION, message, false);
    }

    public void showConnectionErrorFromLauncherApi(String message, boolean retry) {
        showError(R.string.label_connection_error_headline, R.string.label_connection_error_text, message, retry);
        trackAlertDialogShown(DialogBuilder.DialogType.CONNECTION_ERROR_LAUNCHER_API, message, retry);
    }

    /**
     * The event carries the type's case number turned into a string, its description, the message
     * as errorCode, and whether retry is offered. The same facts go to the error log.
     */
    private void trackAlertDialogShown(DialogBuilder.DialogType dialogType, String message, boolean retry) {
        Bundle params = new Bundle();
        params.putString("caseFromWiki", "" + dialogType.caseFromWiki);
        params.putString("description", dialogType.description);
        params.putString("errorCode", message);
        params.putBoolean("recoverable", retry);
        firebaseAnalytics.logEvent("alert_dialog_shown", params);
        Log.e("connection error", "Showing alert dialog because of " + dialogType.description + ", code:" + message + ". This is error case " + dialogType.caseFromWiki);
    }

    public void startScan() {
        // The scan result comes back through onActivityResult, where handleBarcodeScannerResult
        // picks it up before any other handling.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    public boolean isLoadingDialogShowing() {
        return progressBarLoadingDialog != null && progressBarLoadingDialog.isShowing();
    }

    /**
     * With true, back goes straight to the default handling. With false, the web view gets the
     * first chance to step back, and the activity handles back only when the web view declines.
     */
    protected void handleBackPressed(boolean stopActivityWhenEmpty) {
        if (stopActivityWhenEmpty || !webViewController.handleBackSteps()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before setToolbarTitleAndLogo and sessionController.init, because
        // both use injected fields.
        Injector.inject(this);
        setToolbarTitleAndLogo(null);
        sessionController.init(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // On recreation imageUri is read back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to this URI while the activity may be recreated.
        outState.putParcelable(KEY_IMAGE_URI, imageUri);
    }

    @Override
    protected void onResume() {
        super.onResume();

        sessionController.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open loading dialog while the activity is torn down.
        hideProgressLoadingDialog();
    }

    protected void showAlert(String title, String message) {
        if (!isFinishing()) {
            DialogBuilder.buildMessageDialog(this, title, message).show();
        }
    }

    private boolean handleBarcodeScannerResult(int requestCode, int resultCode, Intent intent) {
        boolean result = false;
        // parseActivityResult gives null for other request codes. A scan without contents also
        // returns false, so the caller goes on with its own checks.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null) {
            webViewController.startEANSearch(scanningResult.getContents());
            result = true;
        }
        return result;
    }

    private void setHomeAsUp(boolean isHome) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // On home both the icon and the up arrow are hidden. Elsewhere arrow_back is the up
            // indicator, and onOptionsItemSelected treats a click on it as back.
            ab.setDisplayShowHomeEnabled(!isHome);
            ab.setDisplayHomeAsUpEnabled(!isHome);
            ab.setHomeAsUpIndicator(R.drawable.arrow_back);
        }
    }

    /**
     * showLogo true shows the logo, which leads back to Home from any other section.
     */
    private void setLogoInToolbar(boolean showLogo) {
        final ImageView logo = (ImageView) toolbar.findViewById(R.id.logo_toolbar);
        if (!showLogo) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
            // On home a click does nothing. In any other section it replaces this activity with a
            // new home screen through loadHome.
            logo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getCurrentSection() != SectionsUtil.Section.HOME) {
                        loadHome();
                    }
                }
            });
            // A debug build opens the trace log on a long click.
            if (BuildConfig.DEBUG) {
                // Returning true consumes the long press, so it does not also count as a click.
                logo.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        startTracesView();
                        return true;
                    }
                });
            }
        }
    }

    private void startTracesView() {
        Intent intent = new Intent(this, ViewTracesActivity.class);
        startActivity(intent);
    }

    private String setTitleInToolbar(String toolbarTitle, SectionsUtil.Section section) {
        // UPLOAD_HOWTO overrides any given title with the Photoupload string. Otherwise the given
        // title, possibly null, is set and returned.
        if (section == SectionsUtil.Section.UPLOAD_HOWTO) {
            toolbarTitle = getString(R.string.Photoupload);
        }

        toolbar.setTitle(toolbarTitle);
        return toolbarTitle;
    }

    private void showAcquiredBitmap() {
        // Without a URI the upload does not start, and the server error alert is shown instead.
        if (imageUri != null) {
            webViewController.startPhotoUpload(imageUri.toString());
        } else {
            showAlert(getString(R.string.label_server_error_headline), getString(R.string.label_server_error_text));
        }
    }

    /**
     * Shown only while the activity is not finishing. It has no retry and no callback, and the
     * message goes into the info dialog.
     */
    private void showSlowConnectionError(int dialog_title, int dialog_message, String message) {
        if (!isFinishing()) {
            DialogBuilder.buildInfoDialog(this, dialog_title, dialog_message, message).show();
        }
    }

    /**
     * The retry flag goes to DialogBuilder and also decides what cancel does below. The retry
     * button calls the subclass's onErrorRetry.
     */
    public void showError(final int dialog_title, final int dialog_message, final String message, final boolean retry) {
        if (!isFinishing()) {
            DialogBuilder.buildErrorActionDialog(this, dialog_title, dialog_message, message, retry, new DialogBuilder.DialogClickedCallback() {
                @Override
                public void onCancelClicked() {
                    // Without retry, cancel closes the screen.
                    if (!retry) {
                        finish();
                    }
                }

                @Override
                public void onRetryClicked() {
                    onErrorRetry();
                }
            }).show();
        }

    }

    private void showErrorToast(int stringId) {
        Toast.makeText(this, getString(stringId), Toast.LENGTH_LONG).show();
    }

    private void startCamera() {
        // The URI is stored before the camera starts, so onActivityResult with code 1 can pass it
        // on.
        imageUri = photoUploadHelper.getOutputMediaFileUri(this);
        webViewController.startCamera(imageUri);
    }

    private void startGallery() {
        // The URI is set here too, though a gallery result with data replaces it in
        // onActivityResult.
        imageUri = photoUploadHelper.getOutputMediaFileUri(this);
        webViewController.startGallery();
    }

    /**
     * Updates the dialog, if one exists, and the toolbar bar. Below 100, for example 40, the bar
     * is shown at full opacity. At 100 or more the fade_out animator runs on it for 500 ms after a
     * 200 ms delay, and a later value below 100 sets the alpha back to 1.
     */
    public void setLoadingProgress(final int progress) {
        if(progressBarLoadingDialog != null) {
            progressBarLoadingDialog.setProgress(progress);
        }
        progressIndicator.setProgress(progress);

        if (progress < 100) {
            progressIndicator.setVisibility(View.VISIBLE);
            progressIndicator.setAlpha(1f);
        } else {
            Animator fadeOut = AnimatorInflater.loadAnimator(this, R.animator.fade_out);
            fadeOut.setTarget(progressIndicator);
            fadeOut.setStartDelay(200);
            fadeOut.setDuration(500);
            fadeOut.start();
        }
    }
}
