/*
 * Shows contacts as list rows with their formatted name and a count of their projects, and narrows
 * the rows with a name search. setItemList keeps two copies: mDataset is the full set the filter
 * searches, and mItemList holds the rows actually shown, which binding, counting and position
 * lookups read. The filter builds its matches from mDataset, and publishResults refills mItemList
 * from them. For that reason setItemList has to run before any filtering.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.talvezo.surfox.R;
import com.talvezo.surfox.database.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends AbstractItemAdapter implements Filterable {

    /**
     * Rows currently displayed. setItemList replaces this list, clear empties it and the filter
     * refills it.
     */
    private ArrayList<Contact> mItemList =new ArrayList<Contact>();
    /**
     * Full, unfiltered list. Only setItemList assigns it, so filtering never shrinks it.
     */
    private ArrayList<Contact> mDataset;

    public ContactAdapter(Context context, IItemClick clickListener){
        super(context, clickListener);
    }

    public void setItemList(List<Contact> itemList){
        // Both fields get separate copies, so emptying or refilling mItemList leaves mDataset and
        // the caller's list as they were.
        mDataset =new ArrayList<>(itemList);
        mItemList = new ArrayList<>(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves it to the RecyclerView to add the row.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item, parent, false);

        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final Contact item = mItemList.get(position);
        onBindItemHolder(holder, item, position);

        holder.mName.setText(item.getFormattedName());

        // The resource name picks the label placed after the number. With a null name the count
        // view is not touched at all.
        String countResource = item.getCountResource();
        String countString = String.valueOf(item.getProjectList().size());

        if(countResource!=null){
            String countType = "";
            if (!TextUtils.isEmpty(countResource)) {
                // The label is looked up by name as a string resource of this package, e.g. 3
                // projects display as "3" followed by a space and that label.
                countType = mContext.getString(mContext.getResources().getIdentifier(countResource, "string", mContext.getPackageName()));
            }
            holder.mCount.setText(countString+" "+countType);
        }
    }

    public Contact getItemAtPosition(int position) {
        return mItemList.get(position);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void clear() {
        mItemList.clear();
        this.notifyDataSetChanged();
    }

    private class MyFilter extends Filter{

        MyFilter(){
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the query and the names are lowercased, so the match is a case-insensitive
            // substring test: "ann" matches "Joanna".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(constraint.toString().length() > 0)
            {
                List<Contact> founded = new ArrayList<>();
                for(Contact item:mDataset)
                {
                    if(item.getFormattedName().toLowerCase().contains(constraint))
                    {
                        founded.add(item);
                    }
                }
                result.values = founded;
                result.count = founded.size();
            }
            else
            {
                result.values = mDataset;
                result.count = mDataset.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread. clear empties mItemList first, so addAll
            // replaces the rows instead of appending to them.
            ContactAdapter.this.clear();
            ContactAdapter.this.mItemList.addAll((ArrayList<Contact>)results.values);
            ContactAdapter.this.notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        // A new filter is built on every call. It keeps no state of its own and reads the
        // adapter's lists.
        return new MyFilter();
    }
}
