/*
 * Drives the photo upload end to end under Robolectric against the local test server. It starts
 * from a product page in HomeActivity, follows its native photo link, then goes through the camera
 * permission and capture intent and the upload form in PhotoUploadActivity. It then checks the
 * stored upload and the confirm screen, and the chain of results back to the product page. The
 * private helpers must run in order, each preparing what the next needs: openUploadStep leaves
 * home on the upload step, takePicture yields the capture intent, writePicture fills that intent's
 * output file and fillForm opens the form on an upload intent. The failure test reuses the same
 * helpers, then opens forms on hand-made intents.
 */
package de.belvevel.lib.photoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.belvevel.AppTestBase;
import de.belvevel.R;
import de.belvevel.lib.ui.HomeActivity;
import de.belvevel.server.ShopServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo upload, from the toolbar's photo item on a product's upload page to the confirm screen.
 */
public class PhotoUploadTest extends AppTestBase {

	/**
	 * The tests expect home to come back to exactly this URL after an upload or a cancelled
	 * picture, and its path, /p/divano-rosso, to travel with the upload as the product.
	 */
	private static final String PRODUCT = "http://localhost/p/divano-rosso";

	/**
	 * From the product page through the photo link to the upload step, whose photo item then
	 * offers the camera.
	 */
	private static HomeActivity openUploadStep() {
		// The upload form later shows "anna" in its username field, the part of this address
		// before the at sign, so logging in has to happen before the form opens.
		login("anna@example.com", "secret1");
		HomeActivity home = launch();
		loadPage(home, PRODUCT);
		// The client must claim the native link by returning true and answer it by loading the
		// photo upload page; the call is made by hand because the test web view loads nothing by
		// itself.
		assertTrue(shadowOf(webView(home)).getWebViewClient().shouldOverrideUrlLoading(webView(home), "native://photoupload"));
		assertEquals("http://localhost/photoupload", loadedUrl(home));
		// Home still knows the product page it came from: the upload intent later carries
		// /p/divano-rosso although this is the last page loaded.
		loadPage(home, "http://localhost/photoupload/upload");
		return home;
	}

	/**
	 * The camera item first asks for the permission with request code 1, and home starts the
	 * capture intent only after the grant callback. The started-activity queue is then cleared so
	 * that the caller's next getNextStartedActivity returns the upload form, not this camera
	 * intent.
	 */
	private static Intent takePicture(HomeActivity home) throws IOException {
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_photo_camera));
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
		// The grant is recorded on the application as well as passed to the callback, as happens
		// when a user allows it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		home.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(home).clearNextStartedActivities();
		return camera;
	}

	/**
	 * Writes the picture to the file the camera was given, as the camera app does.
	 */
	private static void writePicture(Intent camera) throws IOException {
		// EXTRA_OUTPUT holds the file URI home chose; its folder may not exist yet, so it is
		// created before a real 40 by 30 JPEG is written, which gives the form's preview an image
		// it can decode.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new File(output.getPath()).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Leaves the username as login prefilled it and clicks the terms text, which readies the form
	 * for submit; the callers still wait for the preview before submitting.
	 */
	private static PhotoUploadActivity fillForm(Intent upload, String title) {
		PhotoUploadActivity activity = Robolectric.buildActivity(PhotoUploadActivity.class, upload).setup().get();
		((EditText) activity.findViewById(R.id.txt_title)).setText(title);
		activity.findViewById(R.id.txt_terms).performClick();
		return activity;
	}

	/**
	 * The happy path, with home destroyed and rebuilt while the camera is in front.
	 */
	@Test
	public void pictureFromTheCameraIsUploadedAndConfirmedThenHomeReturnsToTheProduct() throws IOException {
		HomeActivity home = openUploadStep();
		Intent camera = takePicture(home);
		writePicture(camera);
		// Saving home's state and building a new instance from it imitates the system destroying
		// home during the capture; the rebuilt home must get the pending picture and the product
		// from this bundle alone.
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
		home = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup(state).get();
		// Request code 1 matches the capture request; the result intent is empty because the
		// picture is already in the output file, not in the result data.
		home.onActivityResult(1, Activity.RESULT_OK, new Intent());
		Intent upload = shadowOf(home).getNextStartedActivity();
		assertEquals("/p/divano-rosso", upload.getStringExtra(PhotoUploadActivity.EXTRA_PRODUCT_PATH));

		PhotoUploadActivity activity = fillForm(upload, "Divano rosso");
		assertEquals("anna", ((EditText) activity.findViewById(R.id.txt_username)).getText().toString());
		// The preview loads asynchronously, so the test polls until it has a drawable before
		// submitting.
		await(() -> ((ImageView) activity.findViewById(R.id.img_preview)).getDrawable() != null);
		activity.findViewById(R.id.btn_submit).performClick();
		// awaitStarted returns the confirm intent once the upload is done; the server's first
		// recorded upload is then checked field by field.
		Intent confirm = awaitStarted(activity);

		ShopServer.Upload stored = server.uploads().get(0);
		assertEquals("/p/divano-rosso", stored.product);
		assertEquals("anna", stored.userName);
		assertEquals("Divano rosso", stored.caption);
		assertTrue(stored.image.length > 0);

		// Results flow back one step at a time: confirming finishes the confirm screen, its OK
		// result finishes the form, and the form's OK result makes home load the product page
		// again.
		PhotoUploadConfirmActivity confirmed = Robolectric.buildActivity(PhotoUploadConfirmActivity.class, confirm).setup().get();
		assertEquals("Divano rosso", ((TextView) confirmed.findViewById(R.id.upload_caption_text)).getText().toString());
		confirmed.findViewById(R.id.upload_confirm_button).performClick();
		assertTrue(confirmed.isFinishing());
		shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		shadowOf(home).receiveResult(upload, Activity.RESULT_OK, null);
		assertEquals(PRODUCT, loadedUrl(home));
	}

	/**
	 * The field rules are checked on a form opened on a picture that does not exist, since none of
	 * them needs the image.
	 */
	@Test
	public void formTakesOnlyLettersUpToTheirLengthAndSubmitNeedsBothFieldsAndTheTerms() {
		login("anna@example.com", "secret1");
		launch();
		PhotoUploadActivity activity = Robolectric.buildActivity(PhotoUploadActivity.class,
				new Intent().putExtra(PhotoUploadActivity.EXTRA_IMAGE_URI, "file:///nothing/here.jpg")).setup().get();
		EditText title = activity.findViewById(R.id.txt_title);
		EditText username = activity.findViewById(R.id.txt_username);
		Button submit = activity.findViewById(R.id.btn_submit);

		title.setText("Divano 2");
		// A title with a digit is refused as a whole, so "Divano 2" leaves the field empty rather
		// than "Divano ", while hyphens, accented letters and spaces are kept.
		assertEquals("", title.getText().toString());
		title.setText("Poltrona-è bella");
		assertEquals("Poltrona-è bella", title.getText().toString());
		title.setText("a".repeat(70));
		// 70 letters are cut to the title's limit of 66; below, 60 letters are cut to the
		// username's limit of 50.
		assertEquals(66, title.length());
		username.setText("b".repeat(60));
		assertEquals(50, username.length());

		// Both fields are filled here, with 66 and 50 letters, so only the unchecked terms keep
		// submit off; clearing the username turns it off again.
		assertFalse(submit.isEnabled());
		activity.findViewById(R.id.check_terms).performClick();
		assertTrue(submit.isEnabled());
		username.setText("");
		assertFalse(submit.isEnabled());
	}

	/**
	 * Cancelling the camera loads the product page again; denying storage to the gallery item,
	 * request code 2, shows a toast instead of opening anything.
	 */
	@Test
	public void failedUploadsShowAnAlertAndCancelledOrDeniedPicturesReturnToTheProduct() throws IOException {
		HomeActivity home = openUploadStep();
		Intent camera = takePicture(home);
		shadowOf(home).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(PRODUCT, loadedUrl(home));

		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_photo_gallery));
		home.onRequestPermissionsResult(2, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(home.getString(R.string.permission_denied_storage), ShadowToast.getTextOfLatestToast());

		// The cancelled camera's output file is filled after all, so the blank-title upload
		// reaches the server and fails there rather than on the file.
		writePicture(camera);
		// A title of spaces passes the field's filter, but the server answers 400, and that status
		// line becomes the alert's message.
		PhotoUploadActivity refused = fillForm(new Intent().putExtra(PhotoUploadActivity.EXTRA_IMAGE_URI,
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()), "   ");
		await(() -> ((ImageView) refused.findViewById(R.id.img_preview)).getDrawable() != null);
		refused.findViewById(R.id.btn_submit).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("400 Bad Request", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With a missing picture the failure comes before any request: the alert says no file
		// could be created, the loading dialog is gone, and the server stored neither upload.
		PhotoUploadActivity noPicture = fillForm(new Intent().putExtra(PhotoUploadActivity.EXTRA_IMAGE_URI,
				"file:///nothing/here.jpg"), "Divano");
		noPicture.findViewById(R.id.btn_submit).performClick();
		await(() -> noPicture.getString(R.string.photoupload_could_not_create_file).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(noPicture.isLoadingDialogShowing());
		assertNotNull(server.uploads());
		assertTrue(server.uploads().isEmpty());
	}
}
