package com.talvezo.surfox.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.CustomerAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Customer;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.List;

import rx.Observable;
import rx.functions.Func0;

/**
 * Lists the customers of the local database with their project counts. A tap opens the projects of
 * that customer.
 */
public class CustomerListFragment extends ItemListFragment<Customer> {

    private CustomerAdapter mAdapter;

    public CustomerListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new CustomerAdapter(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.app_name);
        mListener.setBottomBarVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        final EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
        load(Observable.defer(new Func0<Observable<List<Customer>>>() {
            @Override
            public Observable<List<Customer>> call() {
                List<Customer> customers = data.select(Customer.class).get().toList();
                // Cached customers keep the project lists they were loaded with, so the counts are
                // reloaded.
                for (Customer customer : customers) {
                    data.refresh(customer, Customer.PROJECT_LIST);
                }
                return Observable.just(customers);
            }
        }));
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void setItems(List<Customer> items) {
        mAdapter.setItemList(items);
    }

    @Override
    protected void filter(CharSequence text) {
        mAdapter.getFilter().filter(text);
    }

    @Override
    public void onItemClicked(int index) {
        mListener.startProjectListFragment(mAdapter.getItemAtPosition(index));
    }

    /**
     * A long press opens the contacts of the customer, whose taps open their projects.
     */
    @Override
    public void onItemLongClicked(int index) {
        open(ContactListFragment.newInstance(mAdapter.getItemAtPosition(index), false));
    }
}
