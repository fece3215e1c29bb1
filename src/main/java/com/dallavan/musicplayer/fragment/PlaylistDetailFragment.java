/*
 * Shows one playlist's screen: a toolbar with the playlist's name, a song list, and a banner ad.
 * The id and name arrive as arguments set by newInstance. The songs are shown by a
 * MusicsListFragment placed into layout_list_song through the activity's fragment manager. The
 * shuffle menu item and the refreshSongList methods find that fragment by container id and pass
 * the work on to it.
 */
package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dallavan.core.AdmobAdaptiveBanner;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Song;

public class PlaylistDetailFragment extends Fragment {
    private static final String PLAYLIST_ID = "playlistId";
    private static final String PLAYLIST_NAME = "playlistName";

    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();

        Bundle args = new Bundle();
        // The values are stored in the arguments bundle instead of fields, so the fragment manager
        // keeps them when it recreates the fragment.
        args.putLong(PLAYLIST_ID, playlistId);
        args.putString(PLAYLIST_NAME, playlistName);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail,container,false) ;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is only set by newInstance, so creating this fragment any other way leaves
        // it null here.
        String playlistName = getArguments().getString(PLAYLIST_NAME);
        long playlistId = getArguments().getLong(PLAYLIST_ID);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(playlistName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> {
            // Popping the back stack undoes the transaction that opened this screen from the
            // playlist list.
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction ft = requireActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.content_layout, SearchFragment.newInstance());
                ft.addToBackStack(null);
                ft.commit();
                // Returning true marks the search item as handled. The shuffle item, like any
                // other item, ends in returning false.
                return true;
            } else if(item.getItemId() == R.id.action_shuffle) {
                Fragment fragment = requireActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.layout_list_song);
                // The instanceof check covers the case where the list fragment is not, or not yet,
                // in the container.
                if (fragment instanceof MusicsListFragment) {
                    ((MusicsListFragment) fragment).playShuffle();
                }
            }
            return false;
        });

        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        // The transaction is not added to the back stack, so back leaves the whole detail screen
        // and does not just remove the list.
        ft.replace(R.id.layout_list_song, MusicsListFragment.newInstance(3, playlistName, playlistId));
        ft.commit();

        initAdMob(view);
    }

    @Override
    public void onDestroyView() {
        // The list fragment was added through the activity's fragment manager, not as a child, so
        // it is taken out explicitly before this view goes away.
        MusicsListFragment.removeFrom(requireActivity());
        super.onDestroyView();
    }

    private void initAdMob(View rootView) {
        AdmobAdaptiveBanner admobAdaptiveBanner = AdmobAdaptiveBanner.init(getActivity(), rootView.findViewById(R.id.fl_ad_banner));
        admobAdaptiveBanner.setAdUnitId(getString(R.string.smart_banner_ad_id));
        admobAdaptiveBanner.loadAd();
    }

    public void refreshSongList(Song song, boolean isDelete) {
        // Nothing happens if layout_list_song does not hold a MusicsListFragment.
        Fragment currentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.layout_list_song);

        if (currentFragment instanceof MusicsListFragment) {
            if(isDelete) {
                ((MusicsListFragment) currentFragment).deleteSong(song);
            } else {
                ((MusicsListFragment) currentFragment).refreshSongList(song);
            }
        }
    }

    public void refreshSongList() {
        Fragment currentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.layout_list_song);

        if (currentFragment instanceof MusicsListFragment) {
            ((MusicsListFragment) currentFragment).refreshSongList();
        }
    }
}
