package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvezo.surfox.R;
import com.talvezo.surfox.services.SurfoxSyncAdapter;

/**
 * Fragment that provides visual feedback while synchronization is running.
 */
public class SyncFragment extends Fragment {
    public static final String TAG = SyncFragment.class.getSimpleName();

    //region Butterknife bindings
    @BindView(R.id.sync_progress) ProgressBar mProgress;
    @BindView(R.id.sync_status) TextView mSyncLabel;
    @BindView(R.id.close_button) Button mCloseButton;
    //endregion

    // Interface callback to notify the client that the synchronization is done
    public interface Callback{
        void syncFinished();
    }

    private Callback mCallback;

    /**
     * Shared no-op callback, so mCallback is never null. A syncFinished() call made before attach
     * or after detach does nothing.
     */
    private static Callback sDummy = new Callback() {
        @Override
        public void syncFinished() {
            // nothing
        }
    };

    private SyncStatusReceiver mReceiver;

    /**
     * Starts on the no-op callback until onAttach supplies the host activity.
     */
    public SyncFragment() {
        mCallback = sDummy;
    }

    /**
     * Method to instantiate the fragment.
     * @return New {@link SyncFragment}.
     */
    public static SyncFragment newInstance(){
        return new SyncFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_syncing, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register report receiver
        IntentFilter intentFilter = new IntentFilter(SurfoxSyncAdapter.ACTION);
        mReceiver = new SyncStatusReceiver();
        // The receiver is registered with the app's local broadcasts, which other apps can't send,
        // in onCreate and removed in onDestroy. Both calls must stay paired, or the receiver
        // outlives the fragment. Status broadcasts are heard for the fragment's whole lifetime,
        // not just while it is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_sync);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException.
        mCallback = (Callback) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Falls back to the no-op callback so late broadcasts or clicks never reach a detached
        // activity.
        mCallback = sDummy;
    }

    /**
     * Private class to receive the status report from the SyncAdapter.
     */
    private class SyncStatusReceiver extends BroadcastReceiver {
        /**
         * Receives a broadcasted Intent.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent broadcasted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the app's own sync adapter sends these, always with the SYNC_STATUS extra.
            SurfoxSyncAdapter.Status status = (SurfoxSyncAdapter.Status) intent.getSerializableExtra(SurfoxSyncAdapter.SYNC_STATUS);
            switch(status){
                case START:
                    Log.d(TAG, "Synchronization has started.");
                    break;
                case DOWN_ITEMS:
                    Log.d(TAG, "Synchronizing down...");
                    mSyncLabel.setText(getString(R.string.sync_download_data));
                    break;
                case DOWN_IMAGES:
                    Log.d(TAG, "Synchronizing images...");
                    mSyncLabel.setText(getString(R.string.sync_download_images));
                    break;
                case UP:
                    Log.d(TAG, "Uploading data");
                    mSyncLabel.setText(getString(R.string.sync_upload_data));
                    break;
                // A successful sync hides the spinner and returns control to the host right away,
                // so the close button stays hidden.
                case END:
                    Log.d(TAG, "Synchronization completed");
                    mProgress.setVisibility(View.INVISIBLE);
                    mSyncLabel.setText(getString(R.string.sync_done));
                    mCallback.syncFinished();
                    break;
                // On failure the host is not notified. The close button is shown, and its click is
                // the only path to syncFinished().
                case FAIL:
                    Log.w(TAG, "Synchronization failed");
                    mSyncLabel.setText(getString(R.string.sync_failed));
                    mProgress.setVisibility(View.INVISIBLE);
                    mCloseButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    Log.w(TAG, "Unsupported status");
            }
        }
    }

    /**
     * Called only through the close button, which is visible only after FAIL.
     */
    @OnClick(R.id.close_button) public void onCloseClicked(){
        mCallback.syncFinished();
    }
}
