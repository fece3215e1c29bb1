/*
 * Callback that hands the position of a clicked item to whatever implements it.
 */
package com.dallavan.musicplayer.listener;

public interface RecyclerItemClickListener {
    void onItemClick(int position);
}
