/*
 * Shows one folder's songs under a toolbar. The toolbar carries the folder name, a back button,
 * and search and shuffle menu items. The folder id, name and path are passed through the
 * arguments. onViewCreated reads them back and places a MusicsListFragment for that folder into
 * layout_list_song through the activity's fragment manager. Shuffle finds that same list fragment
 * by its container id. onDestroyView hands the activity to MusicsListFragment.removeFrom, and the
 * view also holds a banner ad.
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

public class FolderDetailFragment extends Fragment {

    //Arguments
    private static final String FOLDER_ID = "folderId";
    /**
     * Argument keys written by newInstance and read in onViewCreated.
     */
    private static final String FOLDER_PATH = "folderPath";
    private static final String FOLDER_NAME = "folderName";

    public FolderDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into arguments so they survive the fragment being recreated; onViewCreated reads
     * them back.
     */
    public static FolderDetailFragment newInstance(long id, String name, String path) {
        FolderDetailFragment instance = new FolderDetailFragment();
        Bundle args = new Bundle();
        args.putLong(FOLDER_ID, id);
        args.putString(FOLDER_PATH, path);
        args.putString(FOLDER_NAME, name);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes newInstance supplied the arguments.
        final long folderId = getArguments().getLong(FOLDER_ID);
        final String folderPath = getArguments().getString(FOLDER_PATH);
        final String folderName = getArguments().getString(FOLDER_NAME);

        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setTitle(folderName);
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops the activity's back stack, reversing the transaction that opened this screen.
        mToolbar.setNavigationOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack());

        mToolbar.inflateMenu(R.menu.menu_detail);
        // Search replaces the whole content area and goes on the back stack, so Back returns here.
        // Only search reports the item as handled.
        mToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            } else if (item.getItemId() == R.id.action_shuffle) {
                // The list is looked up in the activity's fragment manager, the one it was added
                // through below. It is not looked up in the child manager.
                Fragment fragment = requireActivity()
                        .getSupportFragmentManager().findFragmentById(R.id.layout_list_song);
                if (fragment instanceof MusicsListFragment) {
                    ((MusicsListFragment) fragment).playShuffle();
                }
            }
            return false;
        });

        // Committed with no back stack entry, so Back does not pop the list by itself.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager()
                .beginTransaction();
        // Passes the folder name, id and path read from the arguments.
        transaction.replace(R.id.layout_list_song, MusicsListFragment
                .newInstance(8, folderName, folderId, folderPath));
        transaction.commit();

        initAdMob(view);
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, pairing with the list fragment that onViewCreated added
        // to the activity's manager.
        MusicsListFragment.removeFrom(requireActivity());
        super.onDestroyView();
    }

    /**
     * Loads a banner into fl_ad_banner, using the ad unit id from the string resources.
     */
    private void initAdMob(@NonNull View view) {
        AdmobAdaptiveBanner.init(getActivity(),
                view.findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .loadAd();
    }

}
