/*
 * Shows the measures stored for one Test, with the item's image on top, and lets the user add a
 * measure or open notifications. newInstance packs the Test into the arguments, and onCreateView
 * reads it back into mTest, loads the image and starts a first refresh. onRefresh queries the
 * database with requery on a background scheduler and hands the list to the adapter on the main
 * thread. Both the new-measure button and the notification menu item navigate through
 * startFragment, which replaces the main container and keeps this fragment on the back stack.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.squareup.picasso.Picasso;
import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.MeasureAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.objects.Size;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Fragment that displays the list of {@link Measure} performed for a specific {@link Test}.
 * The {@link Test} is passed as an argument.
 * Interactions are possible via a {@link FragmentListener}.
 */
public class TestFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private static final String TAG = TestFragment.class.getSimpleName();
    /**
     * Keys of the argument bundle filled by newInstance.
     */
    private static final String TEST = "test";
    private static final String IMAGE_ID = "image_id";
    private static final String SIZE = "size";

    @BindView(R.id.swipe_container) SwipeRefreshLayout mSwipeRefreshLayout;

    private MeasureAdapter mAdapter;
    private Test mTest;


    /**
     * The fragment must be created here, because onCreateView reads the Test from getArguments()
     * and would fail on a null bundle.
     */
    public static TestFragment newInstance(Test test, String imageId, Size size){
        TestFragment fragment = new TestFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TEST, test);
        bundle.putString(IMAGE_ID, imageId);
        bundle.putSerializable(SIZE, size);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This runs only because onCreate calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_notification, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mTest is set in onCreateView, which the lifecycle runs before onResume, so it is not
        // null here.
        getActivity().setTitle(mTest.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Only the notification action is consumed here; any other item goes to super, whose
        // result is returned unchanged.
        switch(item.getItemId()){
            case R.id.action_notification:
                handleNotification();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is made once per fragment instance, so it outlives the view when the view is
        // rebuilt after coming back from the back stack.
        mAdapter = new MeasureAdapter(getActivity(), null);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test, container, false);

        ButterKnife.bind(this, rootView);

        RecyclerView rv = rootView.findViewById(R.id.test_list);
        // Make a improvement to performance)
        rv.setHasFixedSize(true);
        // Use a linear layout manager
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        rv.setAdapter(mAdapter);

        // Image on the top
        ImageView previewImageView = rootView.findViewById(R.id.smart_image_view);
        ((FragmentListener)getActivity()).setBottomBarVisibility(View.GONE);

        // Load the test data
        mTest = getArguments().getParcelable(TEST);

        Picasso.with(getActivity()).load(SurfoxHandler.getImagePathURI(getActivity(), mTest.getItemId())).into(previewImageView);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_orange_dark,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_dark);
        // The post defers work until the layout is attached, so the spinner can show. onRefresh is
        // then called directly, because setting refreshing from code does not fire the refresh
        // listener.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });

        rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An empty list counts as top 0. Example: if the first child's top is -40 px, the
                // list is scrolled down, so swipe-to-refresh is disabled and scrolling up does not
                // trigger it; at 0 it is enabled again.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

            }
        });

        return rootView;
    }

    @OnClick(R.id.new_measure_button) void onNewMesureClick(){
        newMeasurement();
    }

    @Override
    public void onRefresh() {
        // The list is emptied first, so old rows do not stay on screen while the query runs.
        mAdapter.clear();

        EntityDataStore<Persistable> entityDataStore = DBManager.getInstance(getActivity()).getData();
        // The query is built on the calling thread. Its results are gathered into one list on the
        // computation scheduler and delivered on the main thread. Any error is turned into a null
        // list, so the subscriber never gets onError.
        Observable.from(entityDataStore.select(Measure.class).where(Measure.TEST.eq(mTest)).get()).toList().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(new Func1<Throwable, List<Measure>>() {
            @Override
            public List<Measure> call(Throwable throwable) {
                // Null is the error marker that the subscriber checks below.
                return null;
            }
        }).subscribe(new Action1<List<Measure>>() {
            @Override
            public void call(List<Measure> measures) {
                // A null list, from an error, stops the spinner and leaves the list empty.
                mSwipeRefreshLayout.setRefreshing(false);
                if (measures != null) {
                    mAdapter.setItemList(measures);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Call to start the Measurement Fragment.
     */
    private void newMeasurement(){
        startFragment(MeasurementFragment.newInstance(false, mTest.getId()));
    }

    /**
     * Start the notification Fragment.
     */
    private void handleNotification(){
        // Check the network connectivity
        DefaultNetworkStateChecker connectivityChecker = new DefaultNetworkStateChecker();
        // Without a network, only an alert is shown and no navigation happens.
        if(!connectivityChecker.isNetworkAvailable(getActivity())){
            // We have no network - inform the operator
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
            alertbox.setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // The handler does nothing, so tapping OK just closes the dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // nothing
                                }
                            }
                    );
            alertbox.create().show();
        }else{
            startFragment(NotificationFragment.newInstance(mTest.getId()));
        }
    }

    /**
     * Start a new fragment.
     * @param fr The fragment to start.
     */
    private void startFragment(Fragment fr){
        // Replace the main container with the given fragment
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The same enter and exit pair is used for the pop animations, so going Back slides the
        // same way in reverse.
        ft.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom);
        ft.replace(R.id.main_container, fr);
        // Because of the back stack, Back returns here. This fragment's view is destroyed on
        // replace, so onCreateView runs again and reloads the test and its measures.
        ft.addToBackStack(null);
        ft.commit();
    }
}
