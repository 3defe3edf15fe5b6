/*
 * Shows one photo page: either a stored project image looked up by id, or a new photo passed in as
 * PhotoMedia, with take, choose and delete buttons that forward to the parent fragment as a
 * MediaListener. The factories put the id, size or media into arguments, onCreate copies them into
 * fields, and onCreateView waits for the first layout pass so the image view has real dimensions
 * before scaling. A stored image decodes off the main thread and, once shown, asks the parent as
 * ProjectPageListener for its tests. testListLoaded then places one marker per test. onDestroyView
 * ends the load and drops both listeners.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvezo.surfox.R;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.MediaListener;
import com.talvezo.surfox.interfaces.ProjectPageListener;
import com.talvezo.surfox.objects.Size;
import com.talvezo.surfox.views.MarkerGestureImageView;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class PhotoFragment extends Fragment {

    private static final String TAG = PhotoFragment.class.getSimpleName();

    /**
     * Argument keys. newInstanceWithData fills the first three and newInstanceWithPhotoMedia only
     * the last, so onCreate reads null or 0 for the rest.
     */
    private static final String IMAGE_ID = "image_id";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String PHOTO_MEDIA = "media";

    @BindView(R.id.button_take_photo)
    Button mButtonTakePhoto;

    @BindView(R.id.button_choose_photo)
    Button mButtonChoosePhoto;

    @BindView(R.id.button_delete_photo)
    Button mButtonDeletePhoto;

    @BindView(R.id.progress_view)
    ProgressBar mProgress;

    @BindView(R.id.image_view)
    MarkerGestureImageView mImageView;

    /**
     * Row holding the three buttons. setImage hides it as a whole, while the PhotoMedia branch
     * toggles the buttons one by one.
     */
    @BindView(R.id.photo_buttons_container)
    View mButtonsView;

    /**
     * Cast from the parent only when a stored image loads, and cleared in onDestroyView.
     */
    private ProjectPageListener mProjectListener;
    /**
     * Null when there is no parent fragment, which is why each click handler checks it.
     */
    private MediaListener mMediaListener;

    private BitmapHelper.PhotoMedia mPhoto;
    /**
     * A non-empty id selects the stored-image branch; mWidth and mHeight are its stored size,
     * handed to scaleAndRotate through PhotoMedia.
     */
    private String mImageId;
    private int mWidth;
    private int mHeight;
    private Subscription mSubscription;

    /**
     * No arguments, so neither load branch in onGlobalLayout runs.
     */
    public static PhotoFragment newEmptyInstance() {

        return new PhotoFragment();
    }

    /**
     * The id makes onGlobalLayout take the stored-image branch; width and height are that image's
     * stored size.
     */
    public static PhotoFragment newInstanceWithData(String imageId, int width, int height) {

        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_ID, imageId);
        args.putInt(WIDTH, width);
        args.putInt(HEIGHT, height);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The media must be Serializable to go into the Bundle; it is scaled on the main thread once
     * the page is laid out.
     */
    public static PhotoFragment newInstanceWithPhotoMedia(BitmapHelper.PhotoMedia media) {

        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable(PHOTO_MEDIA, media);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty constructor for fragment manager to recreate fragment
     */
    public PhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mImageId = getArguments().getString(IMAGE_ID);
            mWidth = getArguments().getInt(WIDTH);
            mHeight = getArguments().getInt(HEIGHT);
            mPhoto = (BitmapHelper.PhotoMedia) getArguments().getSerializable(PHOTO_MEDIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_photo, container, false);

        ButterKnife.bind(this, rootView);

        mMediaListener = (MediaListener) getParentFragment();

        // Views report a width of 0 before layout, so scaling waits for the first global layout
        // pass.
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Removed at once so the load runs on the first layout only, not on every
                    // relayout such as after setImageBitmap.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // A non-empty id takes precedence, so a fragment given both an id and media
                    // loads the stored image.
                    if (!TextUtils.isEmpty(mImageId)) {
                        populateProjectImage();
                    } else {
                        if (mPhoto != null) {
                            int width = mImageView.getWidth();
                            int height = mImageView.getHeight();
                            Log.i(TAG, "media: " + mPhoto.getWidth());
                            Log.i(TAG, "media: " + mPhoto.getHeight());
                            Log.i(TAG, "media: " + mPhoto.orientation);

                            Log.i(TAG, "width" + width + " and height:" + height);
                            // Runs on the main thread, unlike the stored-image path; the target
                            // size is the laid-out image view.
                            Bitmap bitmap = BitmapHelper.scaleAndRotate(width, height, mPhoto);

                            if (bitmap != null) {
                                Log.i(TAG, "bitmap: " + bitmap.getWidth());
                                Log.i(TAG, "bitmap: " + bitmap.getHeight());

                                // Once a new photo is shown, only the delete button stays visible.
                                mButtonDeletePhoto.setVisibility(View.VISIBLE);
                                mButtonChoosePhoto.setVisibility(View.GONE);
                                mButtonTakePhoto.setVisibility(View.GONE);
                                mImageView.setImageBitmap(bitmap);
                                mImageView.invalidate();

                            } else {
                                Log.i(TAG, "BITMAP IS NULL");
                            }
                        }
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * This function is called when the user presses the Choose Photo button.
     */
    @OnClick(R.id.button_choose_photo)
    void onClickChoosePhoto() {
        if (mMediaListener != null) {
            mMediaListener.choosePhoto();
        }
    }

    /**
     * This function is called when the user presses the Delete Photo button.
     */
    @OnClick(R.id.button_delete_photo)
    void onClickDeletePhoto() {
        if (mMediaListener != null) {
            mMediaListener.deletePhoto();
        }
    }

    /**
     * This function is called when the user presses the Take Photo button.
     */
    @OnClick(R.id.button_take_photo)
    void onClickTakePhoto() {
        if (mMediaListener != null) {
            mMediaListener.takePhoto();
        }
    }

    private void populateProjectImage() {

        // A null parent yields null here, which the subscriber checks before requesting tests.
        mProjectListener = (ProjectPageListener) getParentFragment();

        mButtonDeletePhoto.setVisibility(View.GONE);
        mButtonChoosePhoto.setVisibility(View.GONE);
        mButtonTakePhoto.setVisibility(View.GONE);

        mProgress.setVisibility(View.VISIBLE);

        // Read on the main thread after layout, then captured for the background call.
        final int width = mImageView.getWidth();
        final int height = mImageView.getHeight();

        // defer postpones the path lookup and decode until subscription, so both run on the
        // computation scheduler chosen below.
        Observable<Bitmap> observable = Observable.defer(new Func0<Observable<Bitmap>>() {

            @Override
            public Observable<Bitmap> call() {

                if (getActivity() == null) {

                    return null;
                }

                try {
                    String path = SurfoxHandler.getImagePath(getActivity(), mImageId);

                    BitmapHelper.PhotoMedia photo = new BitmapHelper.PhotoMedia(path);
                    photo.setWidth(mWidth);
                    photo.setHeight(mHeight);

                    return Observable.just(BitmapHelper.scaleAndRotate(width, height, photo));

                } catch (OutOfMemoryError e) {

                    // An OutOfMemoryError while decoding becomes an ordinary error, so it reaches
                    // doOnError and shows a toast.
                    return Observable.error(new RuntimeException("Image not found"));
                }
            }
        });

        // Decoding runs on computation threads; results come back on the main thread, where views
        // may be touched.
        mSubscription = observable.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {

            // After this runs, onErrorResumeNext swaps the error for an empty stream, so the
            // subscriber, which has no error handler, simply never fires.
            @Override
            public void call(Throwable throwable) {

                // The fragment may have been detached while decoding, so the spinner and activity
                // are checked before use.
                if (PhotoFragment.this.isAdded()) {
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                    }

                    Activity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, R.string.error_loading_image, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).onErrorResumeNext(Observable.<Bitmap>empty())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap image) {

                        setImage(image);

                        // Tests are requested with the scaled bitmap's size. A null bitmap still
                        // clears the spinner through setImage but requests nothing.
                        if (image != null && mProjectListener != null) {
                            mProjectListener.startTestListRequest(mImageId, image.getWidth(), image.getHeight());
                        }
                    }
                });
    }

    private void setImage(Bitmap bitmap) {

        if (getView() != null) {

            mProgress.setVisibility(View.GONE);

            mImageView.setImageBitmap(bitmap);
            mButtonsView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds all markers, scaling each pin from stored-image coordinates to the view's image
     * width.
     */
    public void testListLoaded(List<Test> testList) {

        mImageView.removeAllMarkers();

        // Add markers
        ProjectImage projectImage = DBManager.getInstance(getActivity())
                .getData().findByKey(ProjectImage.class, mImageId);

        // Without the stored record there is no reference width, and a zero image width would put
        // every marker at 0, so neither case adds markers.
        if (projectImage != null && mImageView.getImageWidth() != 0) {

            // Example: stored width 4000 and shown width 1000 give 0.25, so a pin at (2000, 800)
            // is drawn at (500, 200); one ratio scales both axes.
            float ratio = (float) mImageView.getImageWidth() / projectImage.getWidth();

            for (Test test : testList) {
                mImageView.addMarker(test.getPinX() * ratio,
                        test.getPinY() * ratio);
            }
        }
    }

    /**
     * Size of the image view itself, not of its bitmap.
     */
    public Size getImageSize() {

        return new Size(mImageView.getWidth(), mImageView.getHeight());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both listeners are the parent fragment; clearing them stops clicks or a late load from
        // reaching it after the view is gone.
        mMediaListener = null;
        mProjectListener = null;

        mImageView.setImageBitmap(null);

        if (mSubscription != null) {
            // Stops a pending decode so its callbacks cannot touch destroyed views.
            mSubscription.unsubscribe();
        }
        mSubscription = null;
    }
}
