/*
 * Shows the songs of one artist below a toolbar titled with the artist's name. newInstance stores
 * the artist id and name as fragment arguments, and onViewCreated reads them back, wires back,
 * search and shuffle on the toolbar, and puts a MusicsListFragment into layout_list_song with type
 * 4. onDestroyView removes that list, because it was added to the activity's fragment manager
 * rather than a child manager. A banner ad fills fl_ad_banner.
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

public class ArtistDetailFragment extends Fragment {

    //Arguments
    private static final String ARTIST_NAME = "artistName";
    private static final String ARTIST_ID = "artistId";

    /**
     * Arguments survive fragment recreation, which plain fields would not.
     */
    public static ArtistDetailFragment newInstance(long artistId, String artistName) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARTIST_ID, artistId);
        args.putString(ARTIST_NAME, artistName);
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

        // Assumes creation through newInstance; with no arguments set, getArguments() is null and
        // this throws.
        final String artistName = getArguments().getString(ARTIST_NAME);
        final long artistId = getArguments().getLong(ARTIST_ID);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(artistName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Returns to ArtistsListFragment, whose selectArtist added this fragment to the back
        // stack.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(menuItem -> {
            // Search replaces the whole content area and is added to the back stack, so back
            // returns to this artist.
            if (menuItem.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            } else if (menuItem.getItemId() == R.id.action_shuffle) {
                // The list fragment is found through the activity's manager, where it was added;
                // if the slot holds another type, shuffle does nothing.
                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.layout_list_song);
                if (fragment instanceof MusicsListFragment) {
                    ((MusicsListFragment) fragment).playShuffle();
                }
            }
            return false;
        });

        // 4: songs of one artist
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // The artist id and name become the list's arguments; as an activity-level fragment it
        // outlives this view until onDestroyView removes it.
        transaction.replace(R.id.layout_list_song, MusicsListFragment.newInstance(4, artistName, artistId));
        transaction.commit();

        initAdMob(view);
    }

    @Override
    public void onDestroyView() {
        // Removed before super so requireActivity() still has an attached activity.
        MusicsListFragment.removeFrom(requireActivity());
        super.onDestroyView();
    }

    /**
     * Loads the shared adaptive banner unit into this layout's fl_ad_banner container.
     */
    private void initAdMob(@NonNull View root) {
        AdmobAdaptiveBanner
                .init(getActivity(), root.findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .loadAd();
    }
}
