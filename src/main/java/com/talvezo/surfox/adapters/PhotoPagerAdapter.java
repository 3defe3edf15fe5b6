/*
 * Pages through a list of photo media, with one extra empty page at the end for adding a new
 * photo. getCount reports one more page than there are media, and getItem builds a fresh
 * PhotoFragment for each position. addMedia and removeMediaAtPosition change the list and notify
 * the pager.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvezo.surfox.R;
import com.talvezo.surfox.fragments.PhotoFragment;
import com.talvezo.surfox.helpers.BitmapHelper;

import java.util.ArrayList;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter{

    private Context mContext;
    private ArrayList<BitmapHelper.PhotoMedia> mediaList = new ArrayList<>();

    public PhotoPagerAdapter(FragmentManager mgr, Context context) {
        super(mgr);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The index equal to the list size is the extra trailing page, e.g. with 2 media,
        // positions 0 and 1 show photos and position 2 is empty.
        return position == mediaList.size() ? PhotoFragment.newEmptyInstance()
                : PhotoFragment.newInstanceWithPhotoMedia(mediaList.get(position));
    }

    @Override
    public int getCount() {
        return mediaList.size() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt after a change, so adding or removing media moves the empty page
        // and shifts later photos correctly.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(R.string.photo_title, (position + 1));
    }

    public void addMedia(BitmapHelper.PhotoMedia media){
        mediaList.add(media);
        notifyDataSetChanged();
    }

    public void removeMediaAtPosition(int position){
        mediaList.remove(position);
        notifyDataSetChanged();
    }

    public ArrayList<BitmapHelper.PhotoMedia> getMedias(){
        // This is the live list; a caller changing it directly does not notify the pager.
        return mediaList;
    }
}
