/*
 * Shows one swatch for each int in the listColors array resource. The array is read once when the
 * adapter is built, and its length is the item count. A tap reports the swatch's adapter position,
 * which the caller maps back into the same array.
 */
package com.dallavan.musicplayer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;

/**
 * One swatch per colour of R.array.listColors; a tap gives its position.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorHolder> {

    private final Activity mActivity;
    private final int[] mColors;
    private final RecyclerItemClickListener mListener;

    public ColorAdapter(Activity activity, RecyclerItemClickListener listener) {
        mActivity = activity;
        // The array order fixes the positions the listener gets, so position 0 is the array's
        // first colour.
        mColors = activity.getResources().getIntArray(R.array.listColors);
        mListener = listener;
    }

    @NonNull
    @Override
    public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ColorHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ColorHolder holder, int position) {
        // Each int from the array is used directly as an ARGB colour value.
        holder.swatch.setBackgroundColor(mColors[position]);
    }

    @Override
    public int getItemCount() {
        return mColors.length;
    }

    class ColorHolder extends RecyclerView.ViewHolder {
        final View swatch;

        ColorHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.view_color);
            // The listener is called with no null check, so this adapter needs a non-null one.
            itemView.setOnClickListener(v -> mListener.onItemClick(getBindingAdapterPosition()));
        }
    }
}
