/*
 * Shows a project's images in a ViewPager, with one page per stored image plus a trailing empty
 * page for adding a photo. As the MediaListener, it also handles camera and gallery requests.
 * Results come back through onActivityResult, which builds a PhotoMedia and requires a positive
 * size. It then saves the file and a new ProjectImage row on a computation thread, and on success
 * inserts a page for it before the trailing page. The new-test menu appears only while a stored
 * image page is current.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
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
import com.talvezo.surfox.adapters.PagerAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.interfaces.MediaListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ProjectFragment extends Fragment
        implements ViewPager.OnPageChangeListener, MediaListener {

    private static final String TAG = ProjectFragment.class.getSimpleName();

    private static final String PROJECT = "project";

    /**
     * Request codes matched in onActivityResult; they are sent through the activity, whose result
     * must reach this fragment with the codes unchanged.
     */
    public static final int REQUEST_TAKE_PHOTO = 101;
    public static final int REQUEST_CHOOSE_PHOTO = 103;

    @BindView(R.id.pager)
    ViewPager mViewPager;

    /**
     * Read from arguments in onCreate; its image list sets the pages, and it is refreshed after a
     * new image is saved.
     */
    private Project mProject;
    /**
     * Holds one PagerFragment per image, followed by the empty page, which always stays last.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Shown while a photo is saved and dismissed in both result callbacks.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set to a file path before the camera starts, or to a content URI string when a photo is
     * chosen. It is saved in instance state, so a camera result after a restart finds its file.
     */
    private String mPhotoPath;

    public static ProjectFragment newInstance(Project project) {

        ProjectFragment fragment = new ProjectFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROJECT, project);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty constructor for fragment manager to recreate fragment
     */
    public ProjectFragment() {

        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pager, container, false);
        ButterKnife.bind(this, view);

        mViewPager.addOnPageChangeListener(this);

        // Pages 0 to count-1 show stored images and page count is the empty one; with 3 images
        // there are 4 pages and the empty page is at index 3.
        int count = mProject.getProjectImageList().size();

        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), getActivity());

        // Keeps two pages on each side alive, so nearby PagerFragments are not destroyed when
        // swiped past.
        mViewPager.setOffscreenPageLimit(2);

        for (int index = 0; index < count; index += 1) {
            mPagerAdapter.add(PagerFragment.newInstance(index,
                    mProject.getProjectImageList().get(index).getId(),
                    mProject.getProjectImageList().get(index).getWidth(),
                    mProject.getProjectImageList().get(index).getHeight()));
        }

        // Trailing empty page for adding a new photo
        mPagerAdapter.add(PagerFragment.newInstance(count, "", 0, 0));

        mViewPager.setAdapter(mPagerAdapter);

        // Get parent activity and cast as listener
        // Show the bottom bar
        ((FragmentListener) getActivity()).setBottomBarVisibility(View.VISIBLE);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(mProject.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mProject = getArguments().getParcelable(PROJECT);
        }
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("path");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putString("path", mPhotoPath);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // With 2 images the count is 3 and lastIndex is 2, so pages 0 and 1 show the menu and page
        // 2 does not; onPageSelected makes this run again on every page change.
        int lastIndex = mViewPager.getAdapter().getCount() - 1;

        if (mViewPager.getCurrentItem() < lastIndex) {
            inflater.inflate(R.menu.menu_project, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_new:
                handleNew();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void handleNew() {

        // The current page index doubles as the image list index; the menu rule in
        // onCreateOptionsMenu keeps it within the list.
        String imageId = mProject.getProjectImageList().get(mViewPager.getCurrentItem()).getId();
        CreateTestFragment createTestFragment = CreateTestFragment.newInstance(mProject.getId(), imageId);

        // Replaces the whole main container through the activity's fragment manager; the back
        // stack entry returns to this pager.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom,
                R.anim.enter_from_bottom, R.anim.exit_to_bottom);
        transaction.replace(R.id.main_container, createTestFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Stays null unless a branch below builds it, and a null or zero-sized photo skips saving
        // entirely.
        BitmapHelper.PhotoMedia photo = null;

        // if the intent is taking a photo with camera
        if (requestCode == REQUEST_TAKE_PHOTO && mPhotoPath != null && resultCode == Activity.RESULT_OK) {
            // The camera wrote into the file created in takePhoto; a cancelled capture leaves
            // photo null.
            photo = new BitmapHelper.PhotoMedia(mPhotoPath);
            BitmapHelper.setTakenAttributes(photo);

        } else if (requestCode == REQUEST_CHOOSE_PHOTO && data != null) {
            mPhotoPath = data.getData().toString();

            if (mPhotoPath != null) {
                photo = new BitmapHelper.PhotoMedia(mPhotoPath);

                // Size comes from the content resolver first; the decode below runs only when
                // width or height is still 0.
                BitmapHelper.setChosenAttributes(getActivity(), photo);

                // Size unknown: decode the stream to read it
                if (photo.getWidth() == 0 || photo.getHeight() == 0) {
                    try {
                        InputStream is = getActivity().getApplicationContext().
                                getContentResolver().openInputStream(Uri.parse(mPhotoPath));
                        // Decodes the whole image just to read its size. A null result becomes an
                        // IOException, which leaves the width at 0, so saving is skipped.
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) {
                            throw new IOException("Can't decode " + mPhotoPath);
                        }
                        photo.setHeight(bmp.getHeight());
                        photo.setWidth(bmp.getWidth());

                        // photo.path is the file MediaStore named; mPhotoPath is a content URI.
                        ExifInterface exif = new ExifInterface(photo.path);
                        photo.orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Both sizes must be positive, since the new ProjectImage and its page store them.
        if (photo != null && photo.getWidth() > 0 && photo.getHeight() > 0) {
            final BitmapHelper.PhotoMedia finalPhoto = photo;

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(R.string.loading_title);
            mProgressDialog.setMessage(getString(R.string.creating_project));
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot leave while the file and row are written.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            Observable<ProjectImage> observable = Observable.defer(new Func0<Observable<ProjectImage>>() {
                @Override
                public Observable<ProjectImage> call() {

                    ProjectImage image = new ProjectImage();
                    // A random UUID becomes the image's database key and the new page's id.
                    image.setId(UUID.randomUUID().toString());
                    image.setProject(mProject);
                    image.setType("projectImage");
                    image.setWidth(finalPhoto.getWidth());
                    image.setHeight(finalPhoto.getHeight());
                    image.setStatus(SurfoxHandler.EntityStatus.NEW.toString());

                    // A failed save throws before the insert, so no row is written without a saved
                    // file; the exception reaches the error callback.
                    if (!BitmapHelper.saveProjectImage(getActivity(), finalPhoto, image)) {
                        throw new RuntimeException("Saving image failed");
                    }

                    DBManager.getInstance(getActivity()).getData().insert(image);
                    // Refreshes mProject from the store after the insert.
                    DBManager.getInstance(getActivity()).getData().refresh(mProject);

                    return Observable.just(image);
                }
            });

            // Saving runs on computation threads; both callbacks run on the main thread and
            // dismiss the dialog.
            observable.subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ProjectImage>() {
                        @Override
                        public void call(ProjectImage created) {

                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }

                            if (mViewPager != null) {

                                mViewPager.setCurrentItem(0);
                            }

                            if (mPagerAdapter != null) {

                                // Index of the empty page; the new page takes it and pushes the
                                // empty page one further. With 2 images the count is 3, so the new
                                // page lands at 2 and the empty page moves to 3.
                                int newPosition = mPagerAdapter.getCount() - 1;

                                mPagerAdapter.addAt(PagerFragment.newInstance(newPosition,
                                        created.getId(),
                                        created.getWidth(),
                                        created.getHeight()),
                                        newPosition);
                            }

                            Activity activity = getActivity();
                            if (activity != null) {
                                // Rebuilds the menu, since the current page may no longer be the
                                // last one.
                                activity.invalidateOptionsMenu();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {

                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }

                            Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.error_processing_photo,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing
    }

    @Override
    public void onPageSelected(int position) {

        // Re-runs onCreateOptionsMenu so the new-test action follows the page rule.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing
    }

    @Override
    public void takePhoto() {

        // When no camera app is installed, resolveActivity returns null and nothing happens.
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            File photoFile = null;
            try {
                // A file that cannot be created is logged and the camera is not started.
                photoFile = BitmapHelper.createImageFile();

            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Saved before launching so onActivityResult knows where the camera wrote.
                mPhotoPath = photoFile.getAbsolutePath();
                // The authority, package name plus ".provider", must match a FileProvider declared
                // for the app, or getUriForFile throws IllegalArgumentException.
                Uri photoUri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Started from the activity, so the result first arrives at the activity with
                // REQUEST_TAKE_PHOTO.
                getActivity().startActivityForResult(takePictureIntent, ProjectFragment.REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void choosePhoto() {

        // Create the gallery pick intent
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked item comes back as a content URI in the result intent's data.
        getActivity().startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    @Override
    public void deletePhoto() {


    }

}
