/*
 * Static helpers that set up and show the app's dialogs, plus the callback interfaces those
 * dialogs report through. setupProgressDialog only configures a ProgressDialog that the caller
 * created and will show itself. showEditLayerDialog and showMarkerSetDialog each build their
 * dialog with its Builder, attach the listener and show it on the activity's fragment manager.
 * MarkerSetDialog reports through ResultCallback, which showMarkerSetDialog adapts to the
 * two-method MarkerDialogListener.
 */
package ru.telvevan.androidclient.maps.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import ru.telvevan.praktik.R;

public class DialogHelper {

    private static final String TAG = "h";

    /**
     * Progress runs from 0 to 100 on a horizontal bar, so callers pass percentages. Back and
     * outside taps do not close the dialog, which leaves the Cancel button as the user's way out;
     * it calls callback when callback is not null.
     */
    public static void setupProgressDialog(Context context, ProgressDialog dialog, CancelCallback callback) {
        dialog.setTitle(R.string.add_region_downloading);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.maps_dialog_cancel),
                (dialogInterface, i) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                });
    }

    public static void showEditLayerDialog(Activity activity, String title, float waterLevel,
                                           EditLayerDialog.EditLayerListener listener) {
        EditLayerDialog.Builder builder = new EditLayerDialog.Builder();
        builder.setName(title);
        builder.setWaterLevel(waterLevel);
        EditLayerDialog dialog = builder.build();
        dialog.setListener(listener);
        dialog.show(activity.getFragmentManager(), "");
    }

    public static MarkerSetDialog showMarkerSetDialog(Activity activity, String title, String text, String oldName,
                                                      String hint, int inputType, String positiveButtonText,
                                                      String negativeButtonText,
                                                      MarkerDialogListener listener, boolean hasDefaultName,
                                                      String emptyTextMessage, boolean hasLocMarker,
                                                      boolean isHook) {
        MarkerSetDialog.Builder builder = new MarkerSetDialog.Builder();
        builder.setNameText(oldName);
        // Puts the cursor after the existing name, so oldName must not be null.
        builder.setTextSelection(oldName.length());
        builder.setNameHint(hint);
        builder.setNameInputType(inputType);
        builder.setPositiveButtonText(positiveButtonText);
        builder.setNegativeButtonText(negativeButtonText);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setEmptyTextMessage(emptyTextMessage);
        builder.setHasLocMarker(hasLocMarker);
        builder.setHasDefaultName(hasDefaultName);
        builder.setHook(isHook);
        MarkerSetDialog markerSetDialog = builder.build();
        // Confirm passes the name and icon straight through; cancel drops MarkerSetDialog's null
        // text and 0 icon and calls onCancel alone.
        markerSetDialog.setConfirmListener(listener::onConfirm);
        markerSetDialog.setCancelListener((text1, iconRes) -> listener.onCancel());
        try {
            // Showing after the activity has saved its state throws IllegalStateException; the
            // error is logged and the dialog is still returned, unshown.
            markerSetDialog.show(activity.getFragmentManager(), "");
        } catch (IllegalStateException er) {
            Log.e(TAG, er.getMessage());
        }

        return markerSetDialog;
    }


    public interface CancelCallback {

        void onCancel();
    }

    public interface MarkerDialogListener {

        void onConfirm(String name, int iconRes);

        void onCancel();
    }

    /**
     * MarkerSetDialog holds one of these for save, which receives the name and icon, and one for
     * cancel, which receives null and 0.
     */
    public interface ResultCallback {
        void onResult(String text, int iconRes);
    }
}
