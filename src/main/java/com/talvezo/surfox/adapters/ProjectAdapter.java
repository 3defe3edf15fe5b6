/*
 * Lists projects by name with the total number of tests across all of their images, and filters
 * them by a case-insensitive name search. setItemList fills both mDataset, the source the filter
 * searches, and mItemList, the list shown. The filter's performFiltering scans mDataset and
 * returns the matches, and publishResults copies them into mItemList on the UI thread. setItemList
 * therefore has to run before the filter is used.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;

import java.util.ArrayList;
import java.util.List;

public class ProjectAdapter extends AbstractItemAdapter implements Filterable {

    private static final String TAG = ProjectAdapter.class.getSimpleName();

    /**
     * Rows shown; getItemCount, binding and getItemAtPosition all read this list.
     */
    private ArrayList<Project> mItemList =new ArrayList<>();
    /**
     * Full set kept for searching. It stays unchanged while filtering.
     */
    private ArrayList<Project> mDataset;

    public ProjectAdapter(Context context, IItemClick clickListener){
        super(context, clickListener);
    }

    public void setItemList(List<Project> itemList){
        mDataset =new ArrayList<>(itemList);
        // Separate copies keep the search source whole when the displayed rows are cleared.
        mItemList = new ArrayList<>(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final Project item = mItemList.get(position);
        onBindItemHolder(holder, item, position);

        holder.mName.setText(item.getName());

        String countResource = item.getCountResource();
        // Tests are summed over every image of the project, e.g. images with 2 and 3 tests give 5.
        int testCount = 0;
        for(ProjectImage image : item.getProjectImageList()){
            testCount += image.getTestList().size();
        }
        String countString = String.valueOf(testCount);

        // A null resource name leaves the count view untouched. Otherwise the total is shown
        // followed by a space and the string resource looked up by that name.
        if(countResource!=null){
            String countType = "";
            if (!TextUtils.isEmpty(countResource)) {
                countType = mContext.getString(mContext.getResources().getIdentifier(countResource, "string", mContext.getPackageName()));
            }
            holder.mCount.setText(countString+" "+ countType);
        }
    }

    public Project getItemAtPosition(int position) {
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

    private class MyFilter extends Filter {

        MyFilter(){
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a lowercase substring test, so "bri" finds "Bridge Deck".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(constraint.toString().length() > 0)
            {
                List<Project> founded = new ArrayList<>();
                for(Project item:mDataset)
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
                // With an empty query every project is returned.
                result.values = mDataset;
                result.count = mDataset.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Emptying mItemList first makes the results replace the current rows instead of
            // adding to them.
            ProjectAdapter.this.clear();
            ProjectAdapter.this.mItemList.addAll((ArrayList<Project>)results.values);
            ProjectAdapter.this.notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new stateless filter bound to this adapter's lists.
        return new MyFilter();
    }
}
