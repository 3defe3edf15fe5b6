/*
 * Shows the projects belonging to one customer, narrowed to one contact when one was passed in.
 * newInstance puts the customer and contact into the argument Bundle, and onCreate reads them
 * back. onRefresh builds a deferred query against the local requery store and hands it to the base
 * class's load; the loaded list then reaches the adapter through setItems. Search text goes to the
 * adapter's filter. A click asks the adapter for the project at that position and passes it to the
 * listener.
 */
package com.talvezo.surfox.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.ProjectAdapter;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.List;

import rx.Observable;
import rx.functions.Func0;

/**
 * Lists the projects of a customer, or of a customer and contact, with their test counts. A tap
 * opens the project; the new action opens the new-project screen for the customer.
 */
public class ProjectListFragment extends ItemListFragment<Project> {

    /**
     * Bundle keys; the contact entry may hold null.
     */
    private static final String CUSTOMER = "customer";
    private static final String CONTACT = "contact";

    private ProjectAdapter mAdapter;
    private Customer mCustomer;
    private Contact mContact;

    public ProjectListFragment() {
        // Required empty public constructor
    }

    public static ProjectListFragment newInstance(Customer customer) {
        // A null contact makes onRefresh list every project of the customer.
        return newInstance(customer, null);
    }

    public static ProjectListFragment newInstance(Customer customer, Contact contact) {
        ProjectListFragment fragment = new ProjectListFragment();
        Bundle args = new Bundle();
        args.putParcelable(CUSTOMER, customer);
        // A null contact is stored too, so getParcelable later returns null for the one-argument
        // form.
        args.putParcelable(CONTACT, contact);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from newInstance; with the bare constructor getArguments() is null
        // and this line throws.
        mCustomer = getArguments().getParcelable(CUSTOMER);
        mContact = getArguments().getParcelable(CONTACT);
        mAdapter = new ProjectAdapter(getActivity(), this);
        // Without this the menu_project entries, including action_new, are not offered.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_projects);
        mListener.setBottomBarVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_project, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_new:
                handleNew();
                result = true;
                break;
            default:
                // Items other than action_new go to the base fragment's handling.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void handleNew() {
        // The new project gets only the customer, even when the list is narrowed to a contact.
        open(CreateProjectFragment.newInstance(mCustomer));
    }

    @Override
    public void onRefresh() {
        final EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
        // The ids are read now into finals, so the deferred query captures plain strings instead
        // of reading the fields later.
        final String customerId = mCustomer.getId();
        final String contactId = mContact != null ? mContact.getId() : null;
        // defer postpones the queries until the Observable is subscribed, so the database work
        // runs on the subscriber's thread, not during onRefresh.
        load(Observable.defer(new Func0<Observable<List<Project>>>() {
            @Override
            public Observable<List<Project>> call() {
                List<Project> projects;
                // For example, customer c1 with no contact matches every project whose CUSTOMER_ID
                // is c1; with contact k2, it matches only those that also have CONTACT_ID k2.
                if (contactId == null) {
                    projects = data.select(Project.class)
                            .where(Project.CUSTOMER_ID.eq(customerId))
                            .get()
                            .toList();
                } else {
                    projects = data.select(Project.class)
                            .where(Project.CUSTOMER_ID.eq(customerId))
                            .and(Project.CONTACT_ID.eq(contactId))
                            .get()
                            .toList();
                }
                // The cached projects keep the images and tests they were loaded with; reloaded so
                // the counts and the project opened from the list are current.
                for (Project project : projects) {
                    // Each project costs one refresh plus one per image, so 5 projects with 3
                    // images each make 20 refresh calls.
                    data.refresh(project, Project.PROJECT_IMAGE_LIST);
                    for (ProjectImage image : project.getProjectImageList()) {
                        data.refresh(image, ProjectImage.TEST_LIST);
                    }
                }
                // The whole list is emitted once, as a single item.
                return Observable.just(projects);
            }
        }));
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void setItems(List<Project> items) {
        // The loaded list replaces the adapter's items.
        mAdapter.setItemList(items);
    }

    @Override
    protected void filter(CharSequence text) {
        // Filtering is left to the adapter's Filter, which works on the items it holds.
        mAdapter.getFilter().filter(text);
    }

    @Override
    public void onItemClicked(int index) {
        // index is a position in the adapter, and the project is looked up there before the
        // listener opens it.
        mListener.startProjectFragment(mAdapter.getItemAtPosition(index));
    }
}
