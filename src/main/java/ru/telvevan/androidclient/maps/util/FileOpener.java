/*
 * Offers a content URI to other apps through the system chooser and grants them read access to it.
 */
package ru.telvevan.androidclient.maps.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ShareCompat;

import ru.telvevan.praktik.R;

/**
 * Hands a file from the app's FileProvider to another app through the share chooser.
 */
public class FileOpener {

    public void open(Activity activity, Uri fileUri) {
        String mimeType = activity.getContentResolver().getType(fileUri);
        // Falls back to a generic binary type when the resolver cannot name one.
        if (mimeType == null || mimeType.isEmpty())
            mimeType = "application/octet-stream";

        Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                .addStream(fileUri)
                .setType(mimeType)
                .getIntent();
        // Without this grant, the receiving app could not read a content URI it does not own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no app can take the intent, nothing happens and no error is shown.
        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.maps_action_share)));
        }
    }
}
