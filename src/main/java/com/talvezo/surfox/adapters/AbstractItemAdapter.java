package com.talvezo.surfox.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvezo.surfox.R;
import com.talvezo.surfox.database.model.AbstractItem;
import com.talvezo.surfox.helpers.SurfoxHandler;

import java.io.File;

/**
 * Base of the item lists. Each row shows the item's image, or its first letter when no image was
 * downloaded for it, a name and a count. Clicks report the row position to the listener.
 */
public abstract class AbstractItemAdapter extends RecyclerView.Adapter<AbstractItemAdapter.ItemHolder> {

    protected Context mContext;
    protected IItemClick mClickListener;

    public AbstractItemAdapter(Context context, IItemClick clickListener) {
        mContext = context;
        mClickListener = clickListener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item, parent, false);

        return new ItemHolder(v);
    }

    /**
     * Fills the parts every row shares and wires the row's clicks. The image is the file the sync
     * stored under the item's id; without it the first letter stands in.
     */
    protected void onBindItemHolder(final ItemHolder holder, AbstractItem item, int position) {
        holder.mfirstLetter.setText(item.getFirstLetter().toUpperCase());
        // Drops the recycled row's image before the new one is loaded.
        holder.mImageView.setImageBitmap(null);

        File image = new File(SurfoxHandler.getImagePath(mContext, item.getItemId()));
        if (image.exists()) {
            holder.mfirstLetter.setVisibility(View.INVISIBLE);
            Picasso.with(mContext)
                    .load(image)
                    .into(holder.mImageView);
        } else {
            holder.mfirstLetter.setVisibility(View.VISIBLE);
        }

        // The position travels in the tag, so the listeners below read the row's current one.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onItemClicked((int) v.getTag());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mClickListener.onItemLongClicked((int) v.getTag());
                return true;
            }
        });
    }

    /**
     * Receives the position of the row clicked.
     */
    public interface IItemClick {
        void onItemClicked(int index);
        void onItemLongClicked(int position);
    }

    /**
     * Views of one row of R.layout.item.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public TextView mCount;
        public TextView mfirstLetter;
        public ImageView mImageView;

        public ItemHolder(View v) {
            super(v);
            mName = v.findViewById(R.id.item_name);
            mCount = v.findViewById(R.id.item_count);
            mfirstLetter = v.findViewById(R.id.item_first_letter);
            mImageView = v.findViewById(R.id.item_image);
        }
    }
}
