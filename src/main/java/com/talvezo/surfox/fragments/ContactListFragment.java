package com.talvezo.surfox.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.ContactAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.List;

import rx.Observable;
import rx.functions.Func0;

/**
 * Lists the contacts of a customer. In select mode a tap hands the contact to the host and returns
 * to the previous screen; otherwise it opens the projects of the customer and contact.
 */
public class ContactListFragment extends ItemListFragment<Contact> {

    private static final String CUSTOMER = "customer";
    private static final String SELECT = "select";

    private ContactAdapter mAdapter;
    private Customer mCustomer;
    private boolean mSelect;

    public ContactListFragment() {
        // Required empty public constructor
    }

    public static ContactListFragment newInstance(Customer customer, boolean select) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        args.putParcelable(CUSTOMER, customer);
        args.putBoolean(SELECT, select);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomer = getArguments().getParcelable(CUSTOMER);
        mSelect = getArguments().getBoolean(SELECT);
        mAdapter = new ContactAdapter(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_contacts);
    }

    @Override
    public void onRefresh() {
        final EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
        final String customerId = mCustomer.getId();
        load(Observable.defer(new Func0<Observable<List<Contact>>>() {
            @Override
            public Observable<List<Contact>> call() {
                List<Contact> contacts = data.select(Contact.class)
                        .where(Contact.CUSTOMER_ID.eq(customerId))
                        .get()
                        .toList();
                // Reloaded, as the cached contacts keep the project lists they were loaded with.
                for (Contact contact : contacts) {
                    data.refresh(contact, Contact.PROJECT_LIST);
                }
                return Observable.just(contacts);
            }
        }));
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void setItems(List<Contact> items) {
        mAdapter.setItemList(items);
    }

    @Override
    protected void filter(CharSequence text) {
        mAdapter.getFilter().filter(text);
    }

    @Override
    public void onItemClicked(int index) {
        Contact contact = mAdapter.getItemAtPosition(index);
        if (mSelect) {
            // The new-project screen reads the contact from the host when its view is rebuilt.
            mListener.setContact(contact);
            getFragmentManager().popBackStackImmediate();
        } else {
            mListener.startProjectListFragmentWithContact(mCustomer, contact);
        }
    }
}
