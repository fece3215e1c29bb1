/*
 * Shows a thumbnail for each drawable id in the caller's list. A tap reports the thumbnail's
 * adapter position, which the caller uses to look up the chosen id in the same list.
 */
package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;

import java.util.List;

/**
 * A thumbnail per built-in picture (drawable ids); a tap gives its position.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperHolder> {

    private final Context mContext;
    /**
     * The caller's list object, read directly; its order sets the positions that taps report.
     */
    private final List<Integer> mDrawableIds;
    private final RecyclerItemClickListener mListener;

    public WallpaperAdapter(Context context, List<Integer> drawableIds, RecyclerItemClickListener listener) {
        mContext = context;
        mDrawableIds = drawableIds;
        mListener = listener;
    }

    @NonNull
    @Override
    public WallpaperHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WallpaperHolder(LayoutInflater.from(mContext).inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WallpaperHolder holder, int position) {
        // Each id is set as a resource on every bind, and the view loads it at its full size.
        holder.image.setImageResource(mDrawableIds.get(position));
    }

    @Override
    public int getItemCount() {
        return mDrawableIds.size();
    }

    class WallpaperHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        WallpaperHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_wallpaper);
            // The listener is called with no null check, so a non-null one is required.
            itemView.setOnClickListener(v -> mListener.onItemClick(getBindingAdapterPosition()));
        }
    }
}
