/*
 * Shows the uploaded picture and its caption, and closes when the user confirms. onCreate binds
 * the views and, when an intent is present, reads the caption and image URI extras. It then loads
 * the image through Picasso scaled to fit 800 by 800 and makes the confirm button finish the
 * screen. PhotoUploadActivity starts this screen for a result and closes itself when it returns.
 */
package de.belvevel.lib.photoupload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.ui.BelvevelFragmentActivity;

import javax.inject.Inject;

/**
 * This Activity shows a confirmation that the picture was successfully uploaded.
 */
public class PhotoUploadConfirmActivity extends BelvevelFragmentActivity {

    /**
     * Extra keys read in showImageWithCaption; the image URI arrives as a string.
     */
    public static final String EXTRA_IMAGE_URI = "imageUri";
    public static final String EXTRA_CAPTION = "caption";

    @Bind(R.id.img_preview)
    ImageView imageView;
    @Bind(R.id.upload_caption_text)
    TextView captionTextView;
    @Bind(R.id.upload_confirm_button)
    Button confirmButton;

    @Inject
    Picasso picasso;
    @Inject
    PhotoUploadHelper photoUploadHelper;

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

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_confirm);

        Injector.inject(this);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        if (intent != null) {
            showImageWithCaption(intent);
        }
    }

    private void showImageWithCaption(Intent intent) {
        final String caption = intent.getStringExtra(EXTRA_CAPTION);
        captionTextView.setText(caption);
        final Uri imageUri = Uri.parse(intent.getStringExtra(EXTRA_IMAGE_URI));

        RequestCreator requestCreator = picasso.load(imageUri);
        // Loading straight into the ImageView needs no tag, because Picasso keeps the view as its
        // own target.
        requestCreator.resize(800, 800).centerInside().into(imageView);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns a result to the upload screen, whose onActivityResult then
                // finishes it as well.
                finish();
            }
        });
    }
}
