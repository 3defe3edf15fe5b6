/*
 * Lists customers by name with a count of their projects, and supports a case-insensitive name
 * search. setItemList stores a full copy in mDataset for searching and a display copy in
 * mItemList. The filter's worker step scans mDataset, and its result step swaps the matches into
 * mItemList on the UI thread.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.talvezo.surfox.database.model.Customer;

import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends AbstractItemAdapter implements Filterable {

    private static final String TAG = CustomerAdapter.class.getSimpleName();

    /**
     * Rows on screen. Positions passed to binding and getItemAtPosition index this list, not
     * mDataset.
     */
    private ArrayList<Customer> mItemList =new ArrayList<>();
    /**
     * Master copy searched by the filter. It is set only by setItemList.
     */
    private ArrayList<Customer> mDataset;

    public CustomerAdapter(Context context, IItemClick clickListener){
        super(context, clickListener);
    }

    public void setItemList(List<Customer> itemList){
        // Separate copies, so clearing the displayed rows never empties the search source.
        mDataset =new ArrayList<>(itemList);
        mItemList = new ArrayList<>(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final Customer item = mItemList.get(position);
        onBindItemHolder(holder, item, position);

        holder.mName.setText(item.getName());

        // A null name leaves the count view as it is. A non-empty name adds the string resource
        // with that name after the number, e.g. 2 projects give "2" plus a space and the label.
        String countResource = item.getCountResource();
        String countString = String.valueOf(item.getProjectList().size());

        if(countResource!=null){
            String countType = "";
            if (!TextUtils.isEmpty(countResource)) {
                countType = mContext.getString(mContext.getResources().getIdentifier(countResource, "string", mContext.getPackageName()));
            }
            holder.mCount.setText(countString+" "+countType);
        }
    }

    public Customer getItemAtPosition(int position) {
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
            // The query is lowercased and matched as a substring of each lowercased name, e.g.
            // "smi" finds "Smith".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(constraint.toString().length() > 0)
            {
                List<Customer> founded = new ArrayList<>();
                for(Customer item:mDataset)
                {
                    if(item.getName().toLowerCase().contains(constraint))
                    {
                        founded.add(item);
                    }
                }
                result.values = founded;
                result.count = founded.size();
            }
            else
            {
                // An empty query brings back every customer.
                result.values = mDataset;
                result.count = mDataset.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear empties the displayed list, so addAll swaps in the results instead of
            // appending them.
            CustomerAdapter.this.clear();
            CustomerAdapter.this.mItemList.addAll((ArrayList<Customer>)results.values);
            CustomerAdapter.this.notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return new MyFilter();
    }
}
