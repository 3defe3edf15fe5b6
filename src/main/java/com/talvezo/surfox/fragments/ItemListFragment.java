package com.talvezo.surfox.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.AbstractItemAdapter;
import com.talvezo.surfox.interfaces.FragmentListener;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Shared screen of the customer, contact, project and account lists: a filter field, a list that
 * is reloaded by pull-to-refresh, and an empty view when nothing was loaded.
 */
public abstract class ItemListFragment<T> extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, AbstractItemAdapter.IItemClick {

    private static final String TAG = ItemListFragment.class.getSimpleName();

    protected FragmentListener mListener;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected EditText mFilterView;
    protected TextView mEmptyView;

    /**
     * The adapter is made by the subclass in onCreate, so it outlives view recreation.
     */
    protected abstract RecyclerView.Adapter getAdapter();

    /**
     * Hands the loaded items to the adapter.
     */
    protected abstract void setItems(List<T> items);

    /**
     * Shows only the items matching the text.
     */
    protected abstract void filter(CharSequence text);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_list, container, false);

        mListener = (FragmentListener) getActivity();

        RecyclerView rv = rootView.findViewById(R.id.item_list);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(getAdapter());

        mEmptyView = rootView.findViewById(R.id.empty_view);

        mFilterView = rootView.findViewById(R.id.filter);
        mFilterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_orange_dark,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_dark);
        // Posted, so the first load starts once the view is attached.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });

        return rootView;
    }

    /**
     * Runs the query on the computation scheduler and shows its result on the main thread.
     */
    protected void load(Observable<List<T>> query) {
        query.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> items) {
                        itemsLoaded(items);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "Loading failed: " + throwable);
                        itemsFailedToLoad();
                    }
                });
    }

    protected void itemsLoaded(List<T> items) {
        setItems(items);
        // A reload shows every item, so the typed filter is applied again.
        if (mFilterView.length() > 0) {
            filter(mFilterView.getText());
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void itemsFailedToLoad() {
        mSwipeRefreshLayout.setRefreshing(false);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the fragment in the main container, with Back returning to this list.
     */
    protected void open(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onItemLongClicked(int position) {
        // nothing to do here
    }
}
