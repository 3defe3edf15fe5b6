/*
 * Collects a project name, a contact and at least one photo, then saves them as a new project with
 * one image record per photo. Photos come from the camera or the gallery through the MediaListener
 * callbacks; onActivityResult measures each result and adds it to the pager adapter. Each change
 * to name, contact or photo count invalidates the options menu, so onPrepareOptionsMenu re-checks
 * whether Done is allowed. On Done the rows are written on a computation thread and the screen
 * pops itself. The photo list is stored in the arguments in onStop and re-added in onViewCreated,
 * so it survives a trip to the contact list.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.PhotoPagerAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.helpers.BitmapHelper.PhotoMedia;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.interfaces.MediaListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Fragment to create a new project
 */
public class CreateProjectFragment extends Fragment implements MediaListener {
    /**
     * Tag for the error logged when the camera output file can't be created.
     */
    private static final String TAG = CreateProjectFragment.class.getSimpleName();
    /**
     * onActivityResult compares the result's request code with these values to tell a camera photo
     * from a gallery pick.
     */
    public static final int REQUEST_TAKE_PHOTO = 101;
    public static final int REQUEST_CHOOSE_PHOTO = 103;

    /**
     * CUSTOMER holds the customer passed to newInstance; MEDIAS holds the photo list saved in
     * onStop.
     */
    private static final String CUSTOMER = "customer";
    private static final String MEDIAS = "medias";

    /**
     * Set in onAttach by casting the host activity, so the host must implement FragmentListener or
     * onAttach throws ClassCastException; cleared in onDetach.
     */
    FragmentListener mCallback;
    /**
     * Holds a file path while a camera capture is pending, or the content URI string of a gallery
     * pick. It is kept in instance state under "path" so a camera result can still find its file
     * after recreation.
     */
    String mPhotoPath;

    /**
     * Holds the same contact as mSelectedContact when one is present at view creation.
     */
    Contact contact;

    @BindView(R.id.new_project_name)
    EditText mNameEditText;
    @BindView(R.id.create_project_pager)
    ViewPager mViewPager;

    private PhotoPagerAdapter mPhotoAdapter;

    private Customer mCustomer;

    private ProgressDialog mProgressDialog;

    /**
     * Read from the host activity each time the view is built, so a contact picked in
     * ContactListFragment appears on return; while null, Done stays disabled.
     */
    private Contact mSelectedContact;

    public CreateProjectFragment() {
        // Required empty public constructor
    }

    /**
     * The customer goes into the arguments rather than a field so it survives recreation; onCreate
     * reads it back.
     */
    public static CreateProjectFragment newInstance(Customer customer) {
        CreateProjectFragment fragment = new CreateProjectFragment();
        Bundle args = new Bundle();
        args.putParcelable(CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (FragmentListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "path" must match the one read in onViewStateRestored.
        outState.putString("path", mPhotoPath);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("path");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoMedia media = null;
        // A cancelled capture or a missing path adds nothing. The camera photo skips the size
        // check the gallery branch applies below.
        if (requestCode == REQUEST_TAKE_PHOTO && mPhotoPath != null && resultCode == Activity.RESULT_OK) {
            // PhotoMedia created from camera
            media = new PhotoMedia(mPhotoPath);
            // Runs only here, because refreshGallery needs mPhotoPath to be a file path, not a
            // content URI.
            refreshGallery();
            BitmapHelper.setTakenAttributes(media);
            mPhotoAdapter.addMedia(media);
        } else if (requestCode == REQUEST_CHOOSE_PHOTO && data != null) {
            // PhotoMedia created from gallery
            mPhotoPath = data.getData().toString();
            if (mPhotoPath != null) {
                media = new PhotoMedia(mPhotoPath);
                BitmapHelper.setChosenAttributes(getActivity(), media);
                // A zero width or height means the helper could not read the size, so the full
                // image is decoded to measure it.
                if (media.getWidth() == 0 || media.getHeight() == 0) {
                    // Try to load image
                    try {
                        InputStream is =
                                getActivity()
                                        .getApplicationContext()
                                        .getContentResolver()
                                        .openInputStream(Uri.parse(mPhotoPath));
                        // decodeStream returns null for data it can't decode. That null is turned
                        // into an IOException so the same catch handles it and the size stays
                        // zero.
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) {
                            throw new IOException("Can't decode " + mPhotoPath);
                        }
                        media.setHeight(bmp.getHeight());
                        media.setWidth(bmp.getWidth());
                        // media.path is the file MediaStore named; mPhotoPath is a content URI.
                        ExifInterface exif = new ExifInterface(media.path);
                        // ORIENTATION_NORMAL is the fallback when the image has no orientation
                        // tag.
                        media.orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                    } catch (IOException e) {
                        // If decoding succeeded but reading EXIF failed, width and height are
                        // already set, so the photo is still accepted below with its earlier
                        // orientation.
                        e.printStackTrace();
                    }
                }
            }
            // Only a gallery photo with both sides positive is added. For example, width 0 after
            // the fallback shows the toast, and the photo list is unchanged.
            if (media != null && media.getWidth() > 0 && media.getHeight() > 0) {
                mPhotoAdapter.addMedia(media);
            } else {
                Toast.makeText(getActivity(), "Can't process image, please choose another one",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for every result, cancelled ones included, so Done is re-evaluated against the
        // current photo count.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the host's "new" action on this screen and shows the Done action in its place.
        menu.removeItem(R.id.action_new);
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Example: name "A", a contact and one photo enable Done; clearing the name, or deleting
        // the last photo, disables it.
        boolean enabled = mNameEditText.getText().length() > 0 && mSelectedContact != null
                && mPhotoAdapter.getMedias().size() > 0;

        menu.getItem(0).setEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_done:
                handleDone();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is expected to be non-null here because newInstance always sets them.
        mCustomer = getArguments().getParcelable(CUSTOMER);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_project, container, false);
        ButterKnife.bind(this, rootView);

        TextView contactView = rootView.findViewById(R.id.new_contact_name);
        // Not focusable, so a tap reaches onClickContactView and the contact is picked from a list
        // instead of typed.
        contactView.setFocusable(false);

        // Keeps up to three pages on each side of the current one alive, so nearby photos are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);
        // A new empty adapter is made each time the view is built; onViewCreated refills it from
        // the arguments. The child fragment manager ties the page fragments to this fragment.
        mPhotoAdapter = new PhotoPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(mPhotoAdapter);

        // Hides the host's bottom bar while this form is shown.
        mCallback.setBottomBarVisibility(View.GONE);

        mSelectedContact = ((FragmentListener) getActivity()).getContact();

        if (mSelectedContact != null) {
            contactView.setText(mSelectedContact.getFormattedName());
            contact = mSelectedContact;
            // A contact that is already present can enable Done without further input.
            getActivity().invalidateOptionsMenu();
        }

        return rootView;
    }


    @OnClick(R.id.new_contact_name)
    public void onClickContactView() {
        selectContact();
    }

    @OnTextChanged(R.id.new_project_name)
    public void onNameChanged(CharSequence s, int start, int before, int count) {
        // Fires on every edit, so Done turns on or off as the name becomes non-empty or empty.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Re-adds photos saved in onStop before leaving for the contact list, because onCreateView
        // created an empty adapter.
        if (getArguments() != null && getArguments().getSerializable(MEDIAS) != null) {
            ArrayList<PhotoMedia> savedMedias = (ArrayList) getArguments().getSerializable(MEDIAS);
            for (PhotoMedia m : savedMedias) {
                mPhotoAdapter.addMedia(m);
            }
        }
        mPhotoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's contact so the next new project starts without one. A trip to the
        // contact list only destroys the view, not the fragment, so the contact survives that
        // trip.
        mCallback.setContact(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is read back with a cast to ArrayList in onViewCreated, so getMedias must
        // return an ArrayList of serializable PhotoMedia.
        getArguments().putSerializable(MEDIAS, mPhotoAdapter.getMedias());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_new_project);
    }

    /**
     * Builds the project from the current form, inserts the project row, then saves each photo and
     * inserts its image row, all on a background thread. On success it leaves the screen; on any
     * failure it shows an error toast.
     */
    private void handleDone() {
        // Hide keyboard if needed
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.loading_title);
        mProgressDialog.setMessage(getString(R.string.creating_project));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        // Not cancelable, so the user can't leave or press Done again while the save runs.
        mProgressDialog.show();

        // defer postpones building and inserting until subscription, so the database work runs on
        // the computation thread, not the UI thread.
        Observable.defer(new Func0<Observable<Project>>() {
            @Override
            public Observable<Project> call() {
                Project newProject = new Project();
                newProject.setId(UUID.randomUUID().toString());
                newProject.setStatus(SurfoxHandler.EntityStatus.NEW.toString());
                newProject.setType("project");
                newProject.setName(mNameEditText.getText().toString());
                newProject.setCustomer(mCustomer);
                newProject.setContact(mSelectedContact);

                // The project row goes in first so that each image row inserted below can refer to
                // it.
                DBManager.getInstance(getActivity()).getData().insert(newProject);

                // Create images and add to project
                for (int i = 0; i < mPhotoAdapter.getMedias().size(); i++) {
                    PhotoMedia media = mPhotoAdapter.getMedias().get(i);
                    ProjectImage projectImage = new ProjectImage();
                    projectImage.setId(UUID.randomUUID().toString());
                    projectImage.setType("projectImage");
                    projectImage.setProject(newProject);
                    projectImage.setWidth(media.getWidth());
                    projectImage.setHeight(media.getHeight());
                    projectImage.setStatus(SurfoxHandler.EntityStatus.NEW.toString());

                    // Once image is stored, its record can be inserted
                    if (BitmapHelper.saveProjectImage(getActivity(), media, projectImage)) {
                        DBManager.getInstance(getActivity()).getData().insert(projectImage);
                    } else {
                        // Throwing stops the loop and goes to the error handler. Rows inserted
                        // before this point stay.
                        throw new RuntimeException("Saving image failed");
                    }
                }

                return Observable.just(newProject);
            }
        })
          .subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Project>() {
            @Override
            public void call(Project created) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // Leaves this screen once the project is saved. A fragment detached meanwhile has
                // no manager.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    // Returns to the previous screen once the save succeeds.
                    fragmentManager.popBackStackImmediate();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // getActivity() is null if the fragment was detached during the save.
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.error_creating_project, Toast
                            .LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Hides the keyboard and pushes ContactListFragment for this customer onto the back stack.
     * Going back recreates this view, which re-reads the chosen contact and the saved photos.
     */
    public void selectContact() {
        // Hide keyboard if needed
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);

        // Open contact selection
        ContactListFragment contactListFragment =
                ContactListFragment.newInstance(mCustomer, true);
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        // Custom Animations
        transaction.setCustomAnimations(
                R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);
        // Replace whatever is in the main_container view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.main_container, contactListFragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }


    // Let the camera app write the photo into a new image file
    @Override
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = BitmapHelper.createImageFile();
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
            }
            if (photoFile != null) {
                mPhotoPath = photoFile.getAbsolutePath();
                Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity()
                                .getApplicationContext().getPackageName() + ".provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                getActivity().startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void choosePhoto() {
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image's content URI comes back in the result intent's data.
        getActivity().startActivityForResult(choosePictureIntent, REQUEST_CHOOSE_PHOTO);
    }

    @Override
    public void deletePhoto() {
        // Removes the photo on the current page, then re-checks Done because the count may have
        // dropped to zero.
        mPhotoAdapter.removeMediaAtPosition(mViewPager.getCurrentItem());
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Asks the media scanner to index the newly taken photo, using a FileProvider URI built from
     * the file path in mPhotoPath.
     */
    private void refreshGallery() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPhotoPath);
        Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity()
                        .getApplicationContext().getPackageName() + ".provider",
                f);
        mediaScanIntent.setData(contentUri);
        getActivity().getApplicationContext().sendBroadcast(mediaScanIntent);
    }
}
