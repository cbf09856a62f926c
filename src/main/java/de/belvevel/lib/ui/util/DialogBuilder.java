/*
 * Static factories for popup-themed AlertDialogs: an info dialog with a neutral button that only
 * closes it, a non-cancelable error dialog that routes its two buttons to a DialogClickedCallback,
 * and a plain message dialog with an OK button. The first two report the error code and resolved
 * message text to Dynatrace before building. DialogType pairs a number with a description string.
 */
package de.belvevel.lib.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.dynatrace.android.agent.Dynatrace;

import de.belvevel.R;

/**
 * Builds themed alert dialogs; the error dialogs also report their error code and message text to
 * Dynatrace.
 */
public class DialogBuilder {

    public static AlertDialog buildInfoDialog(Context context, int title, int message, String errorCode) {
        Dynatrace.reportError("info dialog [errorCode]: " + errorCode + " " + context.getString(message), null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
        // String.format without arguments still parses format specifiers, so a "%%" in the string
        // resource shows as a single "%".
        builder.setMessage(String.format(context.getResources().getString(message)))
                .setTitle(title)
                .setNeutralButton(R.string.label_connection_info_button
                        , new DialogInterface.OnClickListener() {
                            // Left empty because the dialog closes on any button click anyway.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setCancelable(true);

        return builder.create();
    }



    public static AlertDialog buildErrorActionDialog(Context context, int title, int message, String errorCode, boolean hasRecoverAction, DialogClickedCallback callback) {
        Dynatrace.reportError("info dialog [errorCode]: " + errorCode + " " + context.getString(message), null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
        String msg;
        // With a recover action the raw resource text is used unchanged, so "%%" stays doubled;
        // otherwise it goes through String.format.
        if (hasRecoverAction) {
            msg = context.getResources().getString(message);
        } else {
            msg = String.format(context.getResources().getString(message));
        }
        builder.setMessage(msg)
                .setTitle(title)
                .setPositiveButton(R.string.button_cancel
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCancelClicked();
                            }
                        })
                .setNegativeButton(R.string.button_retry
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onRetryClicked();
                            }
                        })
                .setCancelable(false);

        return builder.create();
    }

    public static AlertDialog buildMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));

        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    public enum DialogType {
        SERVER_ERROR(1, "server_error"),
        CONNECTION_ERROR(2, "connection_error"),
        SLOW_CONNECTION(3, "slow_connection"),
        CONNECTION_ERROR_LAUNCHER_API(4, "connection_error_launcher_api"),
        ;


        public final int caseFromWiki;
        public final String description;

        DialogType(int caseFromWiki, String errorCodeDescription) {
            this.caseFromWiki = caseFromWiki;
            this.description = errorCodeDescription;
        }
    }

    public interface DialogClickedCallback {
        void onRetryClicked();

        void onCancelClicked();

    }


}
