/*
 * Lets the user caption a chosen picture and upload it for a product. init, run from onCreate and
 * on error retry, does the setup. It reads the product path and image URI from the intent, loads a
 * resized bitmap through Picasso, prefills the user name, sets the listeners and installs the
 * input filters. Any text or checkbox change calls validate, which enables submit only when both
 * fields are non-empty and the terms box is checked. Submitting first renews the session through
 * SessionController.performLogin, then sendPhoto writes the loaded bitmap to a file and uploads
 * it. On success the confirmation screen is started for a result, and any result finishes this
 * activity.
 */
package de.belvevel.lib.photoupload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.login.UserController;
import de.belvevel.lib.photoupload.web.PhotoUploadApi;
import de.belvevel.lib.ui.ErrorRetryDelegate;
import de.belvevel.lib.ui.BelvevelFragmentActivity;
import de.belvevel.lib.util.IntentUtil;

import java.io.File;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This Activity lets the user add data to the selected picture, before sending it to our server.
 */
public class PhotoUploadActivity extends BelvevelFragmentActivity implements ErrorRetryDelegate {

    /**
     * Intent extra keys; the image URI is passed as a string and parsed in loadDataFromIntent.
     */
    public static final String EXTRA_IMAGE_URI = "imageUri";
    public static final String EXTRA_PRODUCT_PATH = "product";
    /**
     * Length limits fed to the LengthFilter of each field.
     */
    private static final int MAX_INPUT_USERNAME = 50;
    private static final int MAX_INPUT_TITLE = 66;
    private static final String TAG = PhotoUploadActivity.class.getName();

    @Bind(R.id.img_preview)
    ImageView imageView;
    @Bind(R.id.txt_title)
    EditText editTextTitle;
    @Bind(R.id.txt_username)
    EditText editTextUsername;
    @Bind(R.id.check_terms)
    CheckBox termsCheckbox;
    @Bind(R.id.txt_terms)
    TextView textTerms;
    @Bind(R.id.btn_submit)
    Button submitBtn;

    @Inject
    Picasso picasso;
    @Inject
    PhotoUploadHelper photoUploadHelper;
    @Inject
    UserController userController;
    @Inject
    SessionController sessionController;

    private String productPath;
    private Uri imageUri;
    /**
     * Set only when Picasso delivers the bitmap, so it stays null if the load has failed or not
     * yet finished. sendPhoto converts this bitmap, not the URI.
     */
    private Bitmap imageBitmap;
    private Context context;

    /**
     * This filter only lets letters, '-' and space pass.
     */
    private final InputFilter lettersSpaceDashFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                Spanned destination, int destStart, int destEnd) {

            // If any inserted character is not a letter, space or dash, the whole insertion is
            // replaced by "". Returning null keeps the input unchanged. Pasting "Anna-Lena"
            // passes, while "Anna 2" is dropped entirely. Character.isLetter also accepts letters
            // such as "é".
            for (int index = sourceStart; index < sourceEnd; index++) {
                char c = source.charAt(index);
                if (!Character.isLetter(c) && c != ' ' && c != '-') {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the confirmation screen, whatever its result code, closes this screen
        // too.
        super.onActivityResult(requestCode, resultCode, data);

        // fall back to previous when sent successfully
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBackPressed(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated here.
        return true;
    }

    @Override
    public void onErrorRetry() {
        // Retry reruns init, which reloads the intent data and the image.
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBackPressed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        // Injection and view binding must come before init, which uses the injected picasso and
        // sessionController and the bound views.
        Injector.inject(this);
        ButterKnife.bind(this);
        setToolbarTitleAndLogo(getString(R.string.title_photo_upload));

        context = this;

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // show the keyboard for the title field
        showKeyboard(editTextTitle);
    }

    private void fillChosenImage() {
        Target target = new Target() {

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                imageView.setImageDrawable(errorDrawable);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(bitmap);
                PhotoUploadActivity.this.imageBitmap = bitmap;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                imageView.setImageDrawable(placeHolderDrawable);
            }
        };
        // Picasso holds targets only weakly. Keeping this one in the view's tag stops it being
        // collected before the bitmap arrives.
        imageView.setTag(target);

        RequestCreator requestCreator = picasso.load(imageUri);
        // Scales to fit within 800 by 800 while keeping the aspect ratio. For example, 3200 by
        // 2400 becomes 800 by 600.
        requestCreator.resize(800, 800).centerInside().into(target);
    }

    private void fillUserName() {
        // try to fill user name automatically
        if (sessionController.isLoggedIn()) {
            // init installs the filters and listeners only after this call. So on the first run
            // the prefilled name is neither filtered nor truncated, and validate is not triggered
            // by it.
            editTextUsername.setText(userController.getSafeUserName());
        } else {
            // should never happen
            showServerError("U1");
        }
    }

    private void init() {
        loadDataFromIntent();
        fillChosenImage();
        fillUserName();
        setListeners();
        // Each field first passes the letter, space and dash filter, then its length cap: 66
        // characters for the title, 50 for the user name.
        editTextTitle
                .setFilters(new InputFilter[] { lettersSpaceDashFilter, new InputFilter.LengthFilter(MAX_INPUT_TITLE) });
        editTextUsername
                .setFilters(new InputFilter[] { lettersSpaceDashFilter, new InputFilter.LengthFilter(MAX_INPUT_USERNAME) });
    }

    private void loadDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            productPath = intent.getStringExtra(EXTRA_PRODUCT_PATH);
            // Both extras are read again each time init runs.
            imageUri = Uri.parse(intent.getStringExtra(EXTRA_IMAGE_URI));
        }
    }

    private void sendPhoto() {
        // Final because the success callback passes it on to the confirmation screen.
        final String caption = editTextTitle.getText().toString();
        String username = editTextUsername.getText().toString();

        PhotoUploadApi photoUploadApi = new PhotoUploadApi(productPath);

        /*
         * transform bitmap to file because the request needs a file and not a bitmap
         */
        File file = photoUploadHelper.getFileFromBitmap(imageBitmap, context);
        // A null file means the bitmap could not be written. The progress dialog is closed and an
        // alert is shown instead of an upload.
        if (file == null) {
            hideProgressLoadingDialog();
            showAlert(context.getResources().getString(R.string.photoupload_could_not_upload_picture_headline),
                    context.getResources().getString(R.string.photoupload_could_not_create_file));
        } else {
            // Both outcomes close the progress dialog opened in submit.
            photoUploadApi.upload(file, username, caption, new Callback<Response>() {
                @Override
                public void failure(RetrofitError error) {
                    hideProgressLoadingDialog();
                    Log.e(TAG, error.toString());
                    showAlert(null, error.getMessage());
                }

                @Override
                public void success(Response response, Response response2) {
                    hideProgressLoadingDialog();
                    // The confirmation screen gets the caption and the URI string. It is started
                    // with request code 0, and its result lands in onActivityResult, which
                    // finishes this activity.
                    Intent intent = IntentUtil.buildPhotoUploadConfirmIntent(context, caption,
                            String.valueOf(imageUri));
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    private void setListeners() {
        TextChangedListener textChangedListener = new TextChangedListener();
        editTextUsername.addTextChangedListener(textChangedListener);
        editTextTitle.addTextChangedListener(textChangedListener);

        // Checking or unchecking the terms box re-runs validation.
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                validate();
            }
        });

        // make text clickable
        textTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the terms text toggles the box, which fires the checked listener and
                // thus validate.
                termsCheckbox.toggle();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void submit() {
        // The dialog stays up across both requests until sendPhoto ends or the login fails.
        showProgressLoadingBarDialog(true);
        // Logs in with the stored credentials so the upload runs on a fresh session. A failure
        // shows "A4_R" plus the error kind, e.g. "A4_RNETWORK", and no upload happens.
        sessionController.performLogin(new Callback<de.belvevel.lib.api.model.Response>() {

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.getMessage(), error.getCause());
                hideProgressLoadingDialog();
                showServerError("A4_R" + error.getKind().name());
            }

            @Override
            public void success(de.belvevel.lib.api.model.Response session, Response response) {
                sessionController.setSessionResultFromResponse(session);
                sendPhoto();
            }
        });
    }

    private void validate() {
        // The text is not trimmed, so a title of a single space counts as filled.
        boolean isFilled = !editTextTitle.getText().toString().isEmpty()
                && !editTextUsername.getText().toString().isEmpty();
        submitBtn.setEnabled(isFilled && termsCheckbox.isChecked());
    }

    /*
     * React on value changes.
     */
    class TextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of either field, so the submit button follows the current
            // text.
            validate();
        }
    }
}
