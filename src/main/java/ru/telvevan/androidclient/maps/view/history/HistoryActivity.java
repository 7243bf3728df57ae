package ru.telvevan.androidclient.maps.view.history;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;

import java.util.List;

import ru.telvevan.androidclient.maps.base.SearchListActivity;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.adapter.HistoryAdapter;
import ru.telvevan.androidclient.maps.ui.dialog.DialogHelper;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.praktik.R;

/**
 * List of saved depth maps with search, open, rename, export and delete. Export and delete need
 * both storage permissions. If they are missing, the clicked item waits in pendingItem until the
 * permission answer arrives.
 */
public class HistoryActivity extends SearchListActivity implements HistoryView, HistoryAdapter.HistoryActionListener {

    /**
     * Only one item can wait for a permission answer; a second click replaces the first.
     */
    private DepthMap pendingItem;
    private HistoryPresenter presenter;
    private HistoryAdapter adapter;

    /**
     * Read and write must both be granted; either one alone counts as missing.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the presenter's clear-then-load sequence, so every reload ends in onHistoryLoaded or
     * onError.
     */
    private void reloadHistory() {
        presenter.clearAndReload();
    }

    private void requestStoragePermission(int requestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
    }

    /**
     * A null or empty query shows the full list instead of searching.
     */
    private void searchHistory(String query) {
        if (TextUtils.isEmpty(query))
            reloadHistory();
        else
            presenter.search(query);
    }

    /**
     * Provides resource id with menu resource, which will be used in SearchListActivity implementation
     *
     * @return menu resource id
     */
    @Override
    protected int getMenuResId() {
        return R.menu.menu_search;
    }

    /**
     * Initialize logic, presenter, view or any content which should be added into activity layout
     *
     * @param savedInstanceState state of previous activity
     */
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        presenter = new HistoryPresenter(MapConfig.createRepository(), this);
    }

    /**
     * This callback will be executed when user collapsed search from menu
     */
    @Override
    protected void onSearchCollapsed() {
        reloadHistory();
    }

    /**
     * Implementation of search event, executes when user types query into search view
     *
     * @param query query string which user typed to search
     */
    @Override
    protected void onSearchQuery(String query) {
        searchHistory(query);
    }

    /**
     * Setup adapter and initialize required logic for its component
     *
     * @param recyclerView reference to recycler view, which will be used to display history items
     */
    @Override
    protected void onRecyclerViewReady(RecyclerView recyclerView) {
        // The adapter starts with no items; the reload in onResume fills it.
        recyclerView.setAdapter(adapter = new HistoryAdapter(null, this));
    }

    /**
     * Execute presenter callback when export was completely successful, invoke intent
     * to allow user select where to save or send file
     * @param fileUri uri of export file
     */
    @Override
    public void shareFile(Uri fileUri) {
        // Falls back to a tar type when the resolver reports no type for the uri.
        String mimeType = getContentResolver().getType(fileUri);
        if (mimeType == null || mimeType.isEmpty())
            mimeType = "application/x-tar";

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);

        builder.addStream(fileUri);
        builder.setType(mimeType);
        Intent shareIntent = builder.getIntent();
        // Lets the receiving app read the uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no app can take the share, nothing starts, 206 never comes back, and cleanupExport is
        // not called for this export.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            // Request code 206 makes onActivityResult remove the archive when the chooser returns.
            startActivityForResult(Intent.createChooser(
                    shareIntent,
                    this.getString(R.string.maps_action_share)),
                    206);
        }
    }

    /**
     * Callback executes when user clicked export button on any item in list
     * @param item {@link DepthMap} which user want to export
     */
    @Override
    public void onShare(DepthMap item) {
        // Without permission the item is parked and the request uses 207. A grant calls this
        // method again with the same item.
        if (hasStoragePermission()) {
            presenter.exportItem(getApplicationContext(), item);
        }
        else {
            pendingItem = item;
            requestStoragePermission(207);
        }
    }

    /**
     * Callback executes when user clicked any item in history list
     *
     * @param item {@link DepthMap} clicked by user
     */
    @Override
    public void onItemClick(DepthMap item) {
        Intent intent = new Intent(this, DepthMapActivity.class);
        intent.putExtra("depth_map", item);
        startActivityForResult(intent, 0);
    }

    /**
     * invokes when user clicked delete button on item in recycler
     *
     * @param item {@link DepthMap} which user want to delete
     */
    @Override
    public void onDelete(DepthMap item) {
        // Same pattern as export, using request code 208 for the permission request.
        if (hasStoragePermission()) {
            String dialogMessage = String.format(getString(R.string.maps_dialog_delete_depth_map),
                    item.getName());

            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setMessage(dialogMessage)
                    .setPositiveButton(R.string.yes,
                            (dialog, which) -> {
                                // The progress bar stays until onItemDeleted or onError hides it.
                                showProgress();
                                presenter.deleteItem(item);
                                dialog.dismiss();
                            })
                    .setNegativeButton(R.string.maps_dialog_cancel,
                            (dialog, which) -> dialog.dismiss()
                    )
                    .show();
        }
        else {
            pendingItem = item;
            requestStoragePermission(208);
        }
    }

    /**
     * Invokes when item removed from repository, should remove it from adapter
     *
     * @param item {@link DepthMap} which was deleted from repository
     */
    @Override
    public void onItemDeleted(DepthMap item) {
        hideProgress();
        // adapter is cleared in onDestroy, so a result arriving after that is dropped.
        if (adapter != null) {
            adapter.removeItem(item);
            refreshList();
        }
    }

    /**
     * Binds the loaded {@link DepthMap} history to the list adapter
     *
     * @param items {@link List} of {@link DepthMap} which loaded from DB and should be displayed
     *              in recyclerview
     */
    @Override
    public void onHistoryLoaded(List<DepthMap> items) {
        showEmptyView();
        adapter.setItems(items);
    }

    /**
     * Invokes when item updated in repository, should refresh it in adapter
     *
     * @param item {@link DepthMap} which was updated in repository
     */
    @Override
    public void onItemUpdated(DepthMap item) {
        hideProgress();
        if (adapter != null)
            adapter.updateItem(item);
    }

    /**
     * Callback will be executed when user clicks edit item button in history recycler,
     * show alert dialog with name editor
     *
     * @param item {@link DepthMap} which user want to edit
     */
    @Override
    public void onEdit(final DepthMap item) {
        DialogHelper.showMarkerSetDialog(this,
                getString(R.string.history_edit_dialog_title),
                getString(R.string.history_edit_dialog_message),
                item.getName(),
                getString(R.string.depth_map_dialog_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                getString(R.string.maps_dialog_save),
                getString(R.string.maps_dialog_cancel),
                new DialogHelper.MarkerDialogListener() {
                    @Override
                    public void onCancel() {
                        // nothing to do
                    }

                    @Override
                    public void onConfirm(String name, int icon) {
                        // Nothing is saved when the name is unchanged. The icon value from the
                        // dialog is not used.
                        if (!item.getName().equals(name)) {
                            showProgress();
                            item.setName(name);
                            presenter.updateItem(item);
                        }
                    }
                }, true, null, false,
                false);
    }

    /**
     * Removes the exported archive after returning from the share chooser
     *
     * @param requestCode request passed to startActivityForResult
     * @param resultCode  result of the called activity
     * @param data        {@link Intent} with arguments from called activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code, so the archive is removed whether the user shared it or
        // cancelled.
        if (requestCode == 206)
            presenter.cleanupExport();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clean up some data and resources related to activity on it's destruction
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from dispose is ignored so the fields below are still cleared.
        try {
            presenter.dispose();
        } catch (Exception ex) {
            // nothing to do
        }
        pendingItem = null;
        presenter = null;
        adapter = null;
    }

    /**
     * Handle error with provided String error message
     */
    @Override
    public void onError(String message) {
        Logger.logDebugWithContext(this, message);
        hideProgress();
    }

    /**
     * Callback executes when user approved or denied storage permission, used to process
     * clicked buttons in this activity
     *
     * @param requestCode  request code, specifies which permission was handled
     * @param permissions  android full permission name
     * @param grantResults array of results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // A denial returns early and keeps pendingItem. A grant repeats the original click with
        // the parked item and then clears it. Unknown codes are ignored.
        switch (requestCode) {
            case 207:
                if (!hasStoragePermission())
                    return;
                onShare(pendingItem);
                break;

            case 208:
                if (!hasStoragePermission())
                    return;
                onDelete(pendingItem);
                break;

            default:
                return;
        }
        pendingItem = null;
    }

    @Override
    protected void onResume() {
        // The list is rebuilt each time the screen returns to the front, which replaces any search
        // results shown.
        super.onResume();
        reloadHistory();
    }
}
