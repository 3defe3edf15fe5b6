package com.talvezo.surfox.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.AbstractItemAdapter;
import com.talvezo.surfox.adapters.TestAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.interfaces.ProjectPageListener;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.List;

/**
 * This Fragment is shown in the pager for each Project and lists the Tests of this project.
 */
public class TestListFragment extends Fragment implements AbstractItemAdapter.IItemClick {
    private ProjectPageListener mPager;
    private TestAdapter mAdapter;

    // Butterknife bindings
    @BindView(R.id.empty_view) TextView mEmptyView;
    @BindView(R.id.progress_view) ProgressBar mProgress;

    /**
     * Empty constructor so the framework can recreate the fragment.
     */
    public TestListFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_recycler, container, false);
        ButterKnife.bind(this, view);

        // Load the list
        RecyclerView rv = view.findViewById(R.id.tests_list);

        // Make a improvement to performance)
        rv.setHasFixedSize(true);

        // Use a linear layout manager
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Create the adapter and specify this fragment as the handler for the
        // item click callback
        mAdapter = new TestAdapter(getActivity(), this);
        rv.setAdapter(mAdapter);

        // The parent fragment handles test selection
        mPager = (ProjectPageListener) getParentFragment();

        return view;
    }

    @Override
    public void onItemClicked(int index) {
        // Notify parent that we have clicked on a test
        mPager.testSelected(mAdapter.getItemAtPosition(index));
    }

    @Override
    public void onItemLongClicked(int position) {
        // nothing to do here
    }

    /**
     * Refresh the tests.
     * @param testList The loaded tests.
     */
    public void testListLoaded(List<Test> testList){
        // Refresh the tests
        EntityDataStore<Persistable> entityDataStore = DBManager.getInstance(getActivity()).getData();
        // Reloads each test's MEASURES attribute from the store before display, so the shown data
        // is current.
        entityDataStore.refresh(testList, Test.MEASURES);

        mAdapter.setItemList(testList);
        // Both are hidden first. The empty view comes back only when the list has zero items.
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        if(mAdapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
    }

    public void testsAreLoading(){
        mProgress.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Failure shows the empty view, the same as an empty result.
     */
    public void testsFailedToLoad(){
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }
}
