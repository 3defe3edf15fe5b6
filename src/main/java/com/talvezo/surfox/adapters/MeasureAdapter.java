/*
 * Shows a list of measurements, one row per Measure. Each row holds an ok or fail icon, the value
 * scaled by 1000 and the registration time. Unlike the searchable adapters it has only the
 * displayed list and no filter.
 */
package com.talvezo.surfox.adapters;

import android.content.Context;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.talvezo.surfox.R;
import com.talvezo.surfox.database.model.Measure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MeasureAdapter extends AbstractItemAdapter {

    private static final String TAG = MeasureAdapter.class.getSimpleName();
    /**
     * setItemList replaces this with a copy of the caller's list.
     */
    private ArrayList<Measure> mItemList =new ArrayList<>();

    public MeasureAdapter(Context context, IItemClick clickListener){
        super(context, clickListener);
    }

    public void setItemList(List<Measure> itemList){
        mItemList = new ArrayList<>(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        // All of the row is set up here; this adapter does not call onBindItemHolder.
        final Measure item = mItemList.get(position);

        holder.mfirstLetter.setText(item.getFirstLetter().toUpperCase());
        // The letter is still set, but INVISIBLE hides it while it keeps its space in the row.
        holder.mfirstLetter.setVisibility(View.INVISIBLE);
        // A recycled holder may still show an earlier row's image, so it is blanked before Picasso
        // loads the new one.
        holder.mImageView.setImageBitmap(null);

        // Only a strictly positive value shows ic_ok; zero and negative values show ic_fail.
        Picasso.with(mContext)
                .load(item.getMeasureValue() > 0 ? R.drawable.ic_ok : R.drawable.ic_fail)
                .into(holder.mImageView);

        holder.itemView.setTag(position);

        // The value is scaled by 1000 and then cut to an int, e.g. 0.0125 becomes 12 and -0.0009
        // becomes 0.
        holder.mName.setText(String.valueOf((int)(item.getMeasureValue()*1000)));

        SimpleDateFormat dateFormatter;
        // The formatter is built anew on each bind and uses the device's default locale, e.g.
        // "2020-03-05 14:07".
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date = item.getRegisteredDate();
        String dateString = dateFormatter.format(date);
        holder.mCount.setText(dateString);
    }

    public Measure getItemAtPosition(int position) {
        return this.mItemList.get(position);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void clear() {
        mItemList.clear();
        this.notifyDataSetChanged();
    }
}
