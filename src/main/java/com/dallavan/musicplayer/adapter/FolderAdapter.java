/*
 * Binds a list of folders to RecyclerView rows showing the folder name, its path and a pluralised
 * song count. The caller's list is read by position on each bind, so the caller must notify the
 * adapter after changing it. With a listener, a row tap reports the holder's adapter position at
 * the moment of the tap.
 */
package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Folder;

import java.util.List;

/**
 * Folder rows: name, path and song count. A null listener leaves taps to the caller's
 * RecyclerTouchListener.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

    private final Context mContext;
    /**
     * This is the caller's list object, not a copy; the item count and each bind read it directly.
     */
    private final List<Folder> mFolderList;
    private final RecyclerItemClickListener mListener;

    public FolderAdapter(Context context, List<Folder> folderList, RecyclerItemClickListener listener) {
        mContext = context;
        mFolderList = folderList;
        mListener = listener;
    }

    @NonNull
    @Override
    public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FolderHolder(LayoutInflater.from(mContext).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FolderHolder holder, int position) {
        Folder folder = mFolderList.get(position);
        holder.name.setText(folder.getName());
        holder.path.setText(folder.getPath());
        // The song count both chooses the plural form and fills the format argument, so 0, 1 and
        // 30 can each get their own wording.
        holder.count.setText(mContext.getResources().getQuantityString(
                R.plurals.adapter_song_count, folder.getNumOfSongs(), folder.getNumOfSongs()));
    }

    @Override
    public int getItemCount() {
        return mFolderList.size();
    }

    class FolderHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView path;
        final TextView count;

        FolderHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_folder_name);
            path = itemView.findViewById(R.id.text_folder_path);
            count = itemView.findViewById(R.id.text_folder_count);
            if (mListener != null) {
                // The position is read when the tap happens; it can be NO_POSITION (-1) if the row
                // is leaving the list.
                itemView.setOnClickListener(v -> mListener.onItemClick(getBindingAdapterPosition()));
            }
        }
    }
}
