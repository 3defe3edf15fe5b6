/*
 * Gives a ViewPager a caller-built list of fragments and titles each page with its position
 * counting from one. Pages are added with add or addAt.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvezo.surfox.R;

import java.util.ArrayList;

public class PagerAdapter extends FragmentStatePagerAdapter{

    private Context mContext;
    /**
     * Pages in display order; getItem and getCount read straight from this list.
     */
    private ArrayList<Fragment> registeredFragments = new ArrayList<>();

    public PagerAdapter(FragmentManager mgr, Context context) {
        super(mgr);
        mContext = context;
    }

    @Override
    public String getPageTitle(int position) {
        // Position 0 is passed as 1 into the photo_title format.
        return mContext.getString(R.string.photo_title, (position + 1));
    }

    @Override
    public Fragment getItem(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return registeredFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so a
        // fragment inserted mid-list shows up in the right slot.
        return POSITION_NONE;
    }

    public void add(Fragment fragment){
        registeredFragments.add(registeredFragments.size(), fragment);
        notifyDataSetChanged();
    }

    public void addAt(Fragment fragment, int position){
        // Later fragments move up one; position must be between 0 and the current size.
        registeredFragments.add(position, fragment);
        notifyDataSetChanged();
    }
}
