/*
 * Lists the tests of one context by name with how many measures each holds. setItemList swaps in a
 * copy of the caller's list, and binding reads rows by position from that copy. There is no search
 * filter.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.talvezo.surfox.database.model.Test;

import java.util.ArrayList;
import java.util.List;

public class TestAdapter extends AbstractItemAdapter {

    private ArrayList<Test> mItemList =new ArrayList<>();

    public TestAdapter(Context context, IItemClick clickListener){
        super(context, clickListener);
    }

    public void setItemList(List<Test> itemList){
        // A copy, so later changes to the caller's list don't alter the rows until setItemList is
        // called again.
        mItemList = new ArrayList<>(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final Test item = mItemList.get(position);
        onBindItemHolder(holder, item, position);

        holder.mName.setText(item.getName());

        // A null resource name leaves the count view as it is. Otherwise the measure count is
        // followed by a space and the string resource with that name, e.g. 4 measures show "4" and
        // the label.
        String countResource = item.getCountResource();
        String countString = String.valueOf(item.getMeasures().size());

        if(countResource!=null){
            String countType = "";
            if (!TextUtils.isEmpty(countResource)) {
                countType = mContext.getString(mContext.getResources().getIdentifier(countResource, "string", mContext.getPackageName()));
            }
            holder.mCount.setText(countString+" "+ countType);
        }
    }

    public Test getItemAtPosition(int position) {
        return mItemList.get(position);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void clear() {
        // Only the displayed copy is emptied; the caller's list is unaffected.
        mItemList.clear();
        this.notifyDataSetChanged();
    }
}
