/*
 * Builds one page for a project image: a PhotoFragment for the image and a TestListFragment for
 * its tests, nested as children. startTestListRequest reloads the image's tests from the database
 * on a computation thread. It hands the same list to both children, and a failed load is reported
 * only to the test list. A selected test is forwarded to the host activity together with the
 * photo's image size. Take, choose and delete photo requests are passed up to the parent fragment,
 * which must implement MediaListener.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvezo.surfox.R;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.interfaces.MediaListener;
import com.talvezo.surfox.interfaces.ProjectPageListener;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class PagerFragment extends Fragment implements ProjectPageListener, MediaListener
{
    private static final String TAG = PagerFragment.class.getSimpleName();
    private static final String KEY_POSITION = "position";
    private static final String IMAGE_ID = "image_id";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is only usable while the page
     * is attached.
     */
    private FragmentListener mListener;
    private String mProjectImageId;
    private int mWidth;
    private int mHeight;

    /**
     * Both child fields are reassigned each time the view is built, and the callbacks below always
     * talk to the latest pair.
     */
    private PhotoFragment mPhotoFragment;
    private TestListFragment mTestsFragment;

    public static PagerFragment newInstance(int position, String id, int width, int height)
    {
        PagerFragment pagerFragment = new PagerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putString(IMAGE_ID, id);
        args.putInt(WIDTH, width);
        args.putInt(HEIGHT, height);
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance; the width and height are passed on to the PhotoFragment
        // unchanged.
        mProjectImageId = getArguments().getString(IMAGE_ID);
        mWidth = getArguments().getInt(WIDTH);
        mHeight = getArguments().getInt(HEIGHT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pager_project, container, false);
        // New child fragments are created each time the view is built. They replace the ones kept
        // or restored with the page, so the fields point at the only pair.
        mPhotoFragment = PhotoFragment.newInstanceWithData(mProjectImageId, mWidth, mHeight);
        mTestsFragment = new TestListFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.photo_fragment_container, mPhotoFragment);
        transaction.replace(R.id.testlist_fragment_container, mTestsFragment);
        // Both replacements share one back-stack entry on the child manager, so one pop would undo
        // them together.
        transaction.addToBackStack(null);
        transaction.commit();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (FragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void startTestListRequest(final String imageId, int width, int height)
    {
        // The list shows its loading state before the query starts, and keeps it until
        // testListLoaded or testsFailedToLoad is called.
        mTestsFragment.testsAreLoading();
        final EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
        Observable.defer(new Func0<Observable<List<Test>>>()
        {
            @Override
            public Observable<List<Test>> call()
            {
                ProjectImage image = data.findByKey(ProjectImage.class, imageId);
                // Reloads the test list attribute from the database, so tests inserted since the
                // image was first loaded are included.
                data.refresh(image, ProjectImage.TEST_LIST);
                return Observable.just(image.getTestList());
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Test>>()
                {
                    @Override
                    public void call(List<Test> tests)
                    {
                        // The result is delivered on the main thread; the null checks guard
                        // against fields not yet assigned.
                        if (mPhotoFragment != null)
                        {
                            mPhotoFragment.testListLoaded(tests);
                        }
                        if (mTestsFragment != null)
                        {
                            mTestsFragment.testListLoaded(tests);
                        }
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        if (mTestsFragment != null)
                        {
                            mTestsFragment.testsFailedToLoad();
                        }
                    }
                });
    }

    @Override
    public void testSelected(Test test)
    {
        // Sends along the photo's image size so the test screen can relate pin positions to it;
        // mListener must be attached for this call.
        mListener.startTestFragment(test, mProjectImageId, mPhotoFragment.getImageSize());
    }

    @Override
    public void takePhoto()
    {
        ((MediaListener) getParentFragment()).takePhoto();
    }

    @Override
    public void choosePhoto()
    {
        ((MediaListener) getParentFragment()).choosePhoto();
    }

    @Override
    public void deletePhoto()
    {
        ((MediaListener) getParentFragment()).deletePhoto();
    }
}
