/*
 * Shows a project image and lets the user place a single marker on it. Select then opens
 * NameTestFragment with the project id, image id, image size and marker point. The image file,
 * located by SurfoxHandler, is decoded on a computation thread and set on the main thread.
 * newMarker and markersRemoved keep mSelection current and invalidate the menu, so Select is
 * enabled only while a marker exists. onResume resets the selection.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvezo.surfox.R;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.objects.Size;
import com.talvezo.surfox.views.MarkerGestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Allows a user to select a test location for a image.
 */
public class CreateTestFragment extends Fragment implements MarkerGestureImageView.MarkerListener {
    private static final String TAG = CreateTestFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String IMAGE_ID = "image_id";
    private static final String PROJECT_ID = "project_id";

    private String mImageId;
    private String mProjectId;

    /**
     * Marker coordinates as reported by the marker view; null means no marker, which keeps Select
     * disabled.
     */
    private Point mSelection;
    @BindView(R.id.image)
    MarkerGestureImageView mMarkerGestureImageView;

    public CreateTestFragment() {
        // Required empty public constructor
    }

    public static CreateTestFragment newInstance(String projectId, String imageId) {
        CreateTestFragment fragment = new CreateTestFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_ID, imageId);
        args.putString(PROJECT_ID, projectId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_select, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_select:
                handleSelect();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Passes the image size as the marker view reports it along with the marker point, then
     * replaces the main container with NameTestFragment through the activity's fragment manager.
     * Because the change is added to the back stack, Back returns here.
     */
    private void handleSelect() {
        //Create Test Name Fragment
        NameTestFragment fragment = NameTestFragment
                .newInstance(mProjectId, mImageId,
                        new Size(mMarkerGestureImageView.getImageWidth(),
                                mMarkerGestureImageView.getImageHeight()),
                        mSelection);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        // Custom Animations
        transaction.setCustomAnimations(
                R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);
        // Replace whatever is in the main_container view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.main_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids are read from the arguments, which newInstance always sets.
        mImageId = getArguments().getString(IMAGE_ID);
        mProjectId = getArguments().getString(PROJECT_ID);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_test, container, false);
        ButterKnife.bind(this, view);

        ((FragmentListener) getActivity()).setBottomBarVisibility(View.GONE);

        mMarkerGestureImageView.setMarkersEnabled(true);
        // Single mode allows one marker at a time, matching the one point held in mSelection.
        mMarkerGestureImageView.setSingleMode(true);
        mMarkerGestureImageView.setMarkerListener(this);

        // The path is resolved on the main thread; only opening and decoding the file run in the
        // deferred block.
        final String imagePath = SurfoxHandler.getImagePath(getActivity(), mImageId);

        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                File image = new File(imagePath);
                Bitmap bitmap;
                try {
                    InputStream is = new FileInputStream(image);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    return Observable.just(bitmap);
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    // Covers a missing file (FileNotFoundException is an IOException) and close
                    // failures. Rethrowing unchecked sends it down the error path to the toast.
                    throw new RuntimeException("Image not found");
                }
            }
        }).subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnError(new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                  // The load may finish after the fragment has left its activity, so the toast is
                  // shown only while it is still added.
                  if (isAdded()) {
                      Activity activity = getActivity();
                      if (activity != null) {
                          Toast.makeText(activity, R.string.error_loading_image, Toast.LENGTH_SHORT)
                               .show();
                      }
                  }
              }
          })
          .subscribe(new Action1<Bitmap>() {
              @Override
              public void call(Bitmap image) {
                  // The field is null once the bindings have been cleared, so a late bitmap is
                  // dropped.
                  if (mMarkerGestureImageView != null) {
                      mMarkerGestureImageView.setImageBitmap(image);
                  }
              }
          }, new Action1<Throwable>() {
              // An error handler must be supplied, or RxJava 1 throws
              // OnErrorNotImplementedException when the load fails.
              @Override
              public void call(Throwable throwable) {
                  // doOnError has shown the toast.
              }
          });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_new_test);
        // Each resume starts with no selection, so Select stays disabled until newMarker runs
        // again.
        mSelection = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.getItem(0).setEnabled(mSelection != null);
    }

    @Override
    public void newMarker(int x, int y) {
        // Replaces any earlier point, so the point passed to handleSelect is the latest one
        // placed.
        mSelection = new Point(x, y);

        Log.i(TAG, "New Marker x:" + x + " y:" + y);
        Log.i(TAG, "ImageSize w:" + mMarkerGestureImageView.getImageWidth() + " h:" +
                mMarkerGestureImageView.getImageHeight());
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void markersRemoved() {
        // With the marker gone, Select is disabled again by the next menu preparation.
        mSelection = null;
        getActivity().invalidateOptionsMenu();
    }
}
