/*
 * Loads the portal's accounts with a network request run by the host's spice manager, shows each
 * account as a two-line row, and on a tap stores the chosen account on the host and pops back. The
 * base class calls onRefresh once the view is attached. The request's success or failure callback
 * then goes to itemsLoaded or itemsFailedToLoad, but only while the fragment is still added. The
 * adapter is made in onCreate, before onCreateView asks for it through getAdapter.
 */
package com.talvezo.surfox.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.talvezo.surfox.R;
import com.talvezo.surfox.adapters.AbstractItemAdapter;
import com.talvezo.surfox.objects.Account;
import com.talvezo.surfox.objects.AccountList;
import com.talvezo.surfox.requests.AccountListRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the portal's accounts by name and email. A tap hands the account to the host and returns to
 * the notification screen.
 */
public class AccountListFragment extends ItemListFragment<Account> implements RequestListener<AccountList> {

    /**
     * Made in onCreate, so it already exists when the base onCreateView attaches it, and it
     * outlives view recreation.
     */
    private AccountAdapter mAdapter;

    public AccountListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment is the click listener, so a tap on a row comes back through onItemClicked
        // with that row's position.
        mAdapter = new AccountAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must be built first, because it assigns mFilterView, which is hidden
        // below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The accounts are not filtered.
        mFilterView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_accounts);
    }

    @Override
    public void onRefresh() {
        // The auth comes from the host, and the result arrives on this fragment through
        // onRequestSuccess or onRequestFailure.
        AccountListRequest request = new AccountListRequest(mListener.getAuth());
        mListener.getSpiceManager().execute(request, this);
    }

    @Override
    public void onRequestSuccess(AccountList accounts) {
        // The request can finish after the fragment was removed, and itemsLoaded would then touch
        // views that are gone.
        if (isAdded()) {
            itemsLoaded(accounts);
        }
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        if (isAdded()) {
            itemsFailedToLoad();
        }
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void setItems(List<Account> items) {
        // The base itemsLoaded calls this, then reapplies the filter and updates the empty view.
        mAdapter.setItemList(items);
    }

    @Override
    protected void filter(CharSequence text) {
        // The filter field is hidden
    }

    @Override
    public void onItemClicked(int index) {
        // The notification screen reads the account from the host when its view is rebuilt.
        mListener.setAccount(mAdapter.mItemList.get(index));
        // The pop is immediate, so the previous screen is rebuilt right away and reads the account
        // stored on the line above.
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Two-line rows: name above email.
     */
    private static class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountHolder> {

        private final AbstractItemAdapter.IItemClick mClickListener;
        private List<Account> mItemList = new ArrayList<>();

        AccountAdapter(AbstractItemAdapter.IItemClick clickListener) {
            mClickListener = clickListener;
        }

        void setItemList(List<Account> itemList) {
            // The list is copied, so later changes to the caller's list do not alter the rows.
            // Every row is redrawn, because no per-item change is computed.
            mItemList = new ArrayList<>(itemList);
            notifyDataSetChanged();
        }

        @Override
        public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView attaches the row itself, so the row is not added to its parent here.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new AccountHolder(v);
        }

        @Override
        public void onBindViewHolder(final AccountHolder holder, int position) {
            Account account = mItemList.get(position);
            holder.mName.setText(account.getName());
            holder.mEmail.setText(account.getEmail());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than at bind time, because rows can
                    // move after they are bound.
                    mClickListener.onItemClicked(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        static class AccountHolder extends RecyclerView.ViewHolder {
            final TextView mName;
            final TextView mEmail;

            AccountHolder(View v) {
                super(v);
                // text1 and text2 are the two text views of simple_list_item_2: the name on top
                // and the email below.
                mName = v.findViewById(android.R.id.text1);
                mEmail = v.findViewById(android.R.id.text2);
            }
        }
    }
}
