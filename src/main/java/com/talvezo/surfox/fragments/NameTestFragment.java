/*
 * Lets the user name a new test pinned at a point on a project image, and saves that test.
 * onCreateView reads the image id, the displayed size and the tapped point from the arguments,
 * then crops a preview on a computation thread and shows it. Each edit of the name re-runs
 * onPrepareOptionsMenu, which enables the menu action only while the name is non-empty. handleDone
 * is reached from that menu action or from the keyboard's Done key. It saves the preview as a
 * JPEG, inserts the test row off the main thread, and on success pops two screens off the back
 * stack.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.talvezo.surfox.R;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.objects.Size;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class NameTestFragment extends Fragment
{
    private static final String TAG = NameTestFragment.class.getSimpleName();
    private static final String PROJECT_ID = "project_id";
    private static final String IMAGE_ID = "image_id";
    private static final String SIZE = "size";
    private static final String POINT = "point";

    private String mImageId;
    /**
     * Size of the image as it was displayed when the point was picked; used both for cropping the
     * preview and for scaling the pin.
     */
    private Size mSize;
    /**
     * Tapped position in displayed-image coordinates.
     */
    private Point mPoint;
    private ProgressDialog mProgressDialog;

    @BindView(R.id.test_name)
    EditText mTestNameField;
    @BindView(R.id.image)
    ImageView mPreviewImageView;

    /**
     * The only place the arguments read in onCreateView are put, so the fragment must be built
     * here rather than with the bare constructor.
     */
    public static NameTestFragment newInstance(String projectId, String imageId, Size size, Point point)
    {
        NameTestFragment fragment = new NameTestFragment();
        Bundle args = new Bundle();
        args.putString(PROJECT_ID, projectId);
        args.putString(IMAGE_ID, imageId);
        args.putSerializable(SIZE, size);
        args.putParcelable(POINT, point);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Drops any select action already in the host's menu before adding the done action, so the
        // two do not appear together.
        menu.removeItem(R.id.action_select);
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Runs again after every call to invalidateOptionsMenu from onTextChangedTestName, so the
        // item's enabled state follows the field: an empty name disables it.
        menu.getItem(0).setEnabled(mTestNameField.getText().length() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.action_done:
                handleDone();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @OnEditorAction(R.id.test_name)
    public boolean onEditorActionTestName(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        // An empty name returns false, which leaves the Done key to the editor's default handling
        // instead of saving.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            if(v.getText().length() > 0)
            {
                handleDone();
                handled = true;
            }
        }

        return handled;
    }

    @OnTextChanged(R.id.test_name)
    public void onTextChangedTestName(CharSequence s, int start, int before, int count)
    {
        getActivity().invalidateOptionsMenu();
    }

    private void handleDone()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard before the blocking dialog appears.
        imm.hideSoftInputFromWindow(mTestNameField.getWindowToken(), 0);

        mProgressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until the subscriber or the error handler
        // dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(R.string.loading_title);
        mProgressDialog.setMessage(getString(R.string.creating_test));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();

        // The name and the preview are read here on the main thread. A preview that has not
        // arrived yet fails the save below, which the error handler reports.
        final String name = mTestNameField.getText().toString();
        final Drawable preview = mPreviewImageView.getDrawable();

        // Everything inside defer runs when subscribed, on the computation scheduler, so the
        // database and file work stays off the main thread.
        Observable.defer(new Func0<Observable<Test>>()
        {
            @Override
            public Observable<Test> call()
            {
                EntityDataStore<Persistable> datastore = DBManager.getInstance(getActivity()).getData();

                final Test newTest = new Test();
                newTest.setId(UUID.randomUUID().toString());
                // A new test starts as NEW with type "test" and empty description and comments;
                // the random UUID is also the key for its image file.
                newTest.setStatus(SurfoxHandler.EntityStatus.NEW.toString());
                newTest.setType("test");
                final ProjectImage dbImage = datastore.findByKey(ProjectImage.class, mImageId);
                newTest.setProjectImage(dbImage);
                newTest.setName(name);

                // Scale the pin position from the displayed size to the stored image size
                float ratio = (float) dbImage.getWidth() / mSize.getWidth();
                newTest.setPinX(Math.round(mPoint.x * ratio));
                newTest.setPinY(Math.round(mPoint.y * ratio));
                newTest.setDescription("");
                newTest.setComments("");

                // The preview is written under the new test's id, at JPEG quality 100.
                File file = new File(SurfoxHandler.getImagePath(getActivity(), newTest.getId()));
                try
                {
                    FileOutputStream fOut = new FileOutputStream(file);
                    Bitmap bitmap = ((BitmapDrawable) preview).getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                }
                catch (IOException e)
                {
                    // Wrapping the IOException as unchecked lets it leave call() and reach the
                    // subscriber's error action.
                    throw new RuntimeException("Saving the preview failed", e);
                }

                // The row is inserted once its image file is written, so a failed save leaves
                // no test.
                datastore.insert(newTest);

                return Observable.just(newTest);
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Test>()
                {
                    @Override
                    public void call(Test created)
                    {
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }

                        // Reached on the main thread because of observeOn.
                        FragmentManager fragmentManager = getFragmentManager();
                        // Two pops: the first removes this screen and the second removes the
                        // screen beneath it. A fragment detached meanwhile has no manager.
                        if (fragmentManager != null)
                        {
                            fragmentManager.popBackStackImmediate();
                            fragmentManager.popBackStackImmediate();
                        }
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }

                        Activity activity = getActivity();

                        if (activity != null)
                        {
                            // The same message is shown for any failure, whether in the database,
                            // the file write or the cast of the preview.
                            Toast.makeText(activity, R.string.connect_issue, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_name_test, container, false);
        ButterKnife.bind(this, rootView);

        ((FragmentListener) getActivity()).setBottomBarVisibility(View.GONE);

        mImageId = getArguments().getString(IMAGE_ID);
        mSize = (Size) getArguments().getSerializable(SIZE);
        mPoint = getArguments().getParcelable(POINT);

        // Screen width in pixels, handed to the crop so the preview is sized for the display.
        final int displayWidth = getResources().getDisplayMetrics().widthPixels;
        final String imagePath = SurfoxHandler.getImagePath(getActivity(), mImageId);

        Observable.defer(new Func0<Observable<Bitmap>>()
        {
            @Override
            public Observable<Bitmap> call()
            {
                return Observable.just(BitmapHelper.crop(imagePath, mSize, mPoint, displayWidth));
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        // The error arrives on the main thread, possibly after the fragment has
                        // left its activity, so the toast is shown only while it is still added.
                        if (NameTestFragment.this.isAdded())
                        {
                            Activity activity = getActivity();
                            if (activity != null)
                            {
                                Toast.makeText(activity, R.string.error_loading_image, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .subscribe(new Action1<Bitmap>()
                {
                    @Override
                    public void call(Bitmap croppedBmp)
                    {
                        // Until this runs the image view holds no bitmap, and handleDone's save
                        // fails on the preview it reads.
                        mPreviewImageView.setImageBitmap(croppedBmp);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        // doOnError has shown the toast.
                    }
                });

        return rootView;
    }
}
