/*
 * Shows a single-choice dialog of backend URLs taken from a string array resource. Picking one
 * stores it through UrlUtil.setUrl, shows its domain in a toast, dismisses the dialog and notifies
 * the callback. startBackendSelection must run before onClick, which dismisses the alert created
 * there.
 */
package de.belvevel.lib.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import de.belvevel.BuildConfig;
import de.belvevel.R;
import de.belvevel.lib.api.UrlUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackendDialogController implements DialogInterface.OnClickListener {

    private final static int AMOUNT_OF_BACKEND_TYPES = 3;
    private final Context context;
    private final BackendChosenCallback callback;
    private String[] choiceList = new String[AMOUNT_OF_BACKEND_TYPES];
    /**
     * Static, so constructing any controller resets it to false for all instances; it is set true
     * both when the dialog opens and when a choice is made.
     */
    private static volatile AtomicBoolean backendDialogShown;
    private AlertDialog alert = null;

    public BackendDialogController(Context context, BackendChosenCallback callback) {
        this.context = context;
        this.callback = callback;
        backendDialogShown = new AtomicBoolean(false);
    }

    public boolean isBackendDialogShown(){
        return backendDialogShown.get();
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        backendDialogShown.set(true);
        // which indexes the array loaded in startBackendSelection, which replaces the empty
        // three-slot placeholder.
        String url = choiceList[which];
        Toast.makeText(context, "Using " + UrlUtil.getURLDomain(url), Toast.LENGTH_SHORT).show();
        alert.dismiss();

        UrlUtil.setUrl(url);

        callback.onBackendChosen();
    }


    @NonNull
    private String getVersionNumber() {
        return "v. " + BuildConfig.VERSION_NAME + "\n" + UrlUtil.getURLDomain(UrlUtil.getUrl());
    }

    public void startBackendSelection() {
        backendDialogShown.set(true);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));

        builder.setTitle("Choose Backend (" + getVersionNumber() + ")");

        choiceList = context.getResources().getStringArray(R.array.debug_environments_array);
        // Index 2 preselects the third entry of the environment array.
        int selected = 2;

        alert = builder
                .setSingleChoiceItems(choiceList, selected, this)
                .create();
        alert.show();
    }

    public interface BackendChosenCallback {
        void onBackendChosen();
    }
}
