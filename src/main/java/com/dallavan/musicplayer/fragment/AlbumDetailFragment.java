/*
 * Shows the songs of one album below a toolbar titled with the album's name. newInstance packs the
 * album id and name into the fragment arguments, and onViewCreated reads them back to set up the
 * toolbar and to place a MusicsListFragment in the layout_list_song slot. The toolbar's back arrow
 * pops the back stack, search opens SearchFragment, and shuffle passes the request to whatever
 * list fragment holds that slot. onDestroyView removes the list again, and a banner ad is loaded
 * into fl_ad_banner.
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

public class AlbumDetailFragment extends Fragment {

    //Arguments
    private static final String ALBUM_NAME = "albumName";
    private static final String ALBUM_ID = "albumId";

    /**
     * Keeps id and name in the arguments Bundle rather than in fields, because Android restores
     * arguments when it recreates the fragment.
     */
    public static AlbumDetailFragment newInstance(long albumId, String albumName) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ALBUM_ID, albumId);
        args.putString(ALBUM_NAME, albumName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on the fragment having been built through newInstance; without arguments
        // getArguments() returns null and this line throws.
        final String albumName = getArguments().getString(ALBUM_NAME);
        final long albumId = getArguments().getLong(ALBUM_ID);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(albumName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Popping undoes the replace in AlbumsListFragment.selectAlbum, which added this fragment
        // to the back stack.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        // Search returns true; the shuffle branch ends at return false. Both branches go through
        // the activity's fragment manager.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            } else if (menuItem.getItemId() == R.id.action_shuffle) {
                // The lookup uses the activity's manager because the list was added there, not
                // through getChildFragmentManager; if the slot holds another kind of fragment, the
                // tap does nothing.
                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.layout_list_song);
                if (fragment instanceof MusicsListFragment) {
                    ((MusicsListFragment) fragment).playShuffle();
                }
            }
            return false;
        });

        // 5: songs of one album
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // Because the list lives in the activity's fragment manager and not in a child manager, it
        // is not torn down with this view, so onDestroyView removes it.
        transaction.replace(R.id.layout_list_song, MusicsListFragment.newInstance(5, albumName, albumId));
        transaction.commit();

        initAdMob(view);
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the activity is still attached when requireActivity() is called.
        MusicsListFragment.removeFrom(requireActivity());
        super.onDestroyView();
    }

    /**
     * Fills the fl_ad_banner container with an adaptive banner using the shared smart_banner_ad_id
     * unit.
     */
    private void initAdMob(@NonNull View root) {
        AdmobAdaptiveBanner
                .init(getActivity(), root.findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .loadAd();
    }
}
