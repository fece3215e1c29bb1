/*
 * Sets up the background screen: a toolbar whose back action leaves this screen, and a two-page
 * ViewPager linked to a TabLayout. The pages are created by an inner FragmentPagerAdapter that
 * works under this fragment's child fragment manager. The tab titles come from the adapter's
 * getPageTitle, in the same order as getItem.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.musicplayer.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The background screen: a picture tab and a colour tab. The tabs apply the choice and pop this
 * screen themselves.
 */
public class ChangeBackgroundFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_background, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_change_background_screen);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // This pops the activity's fragment back stack, so this screen must have been added with
        // addToBackStack for the back action to leave it.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager makes the tab fragments belong to this fragment, so they go
        // away with it.
        viewPager.setAdapter(new BackgroundPagerAdapter(getChildFragmentManager()));
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class BackgroundPagerAdapter extends FragmentPagerAdapter {

        BackgroundPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the picture tab and any other position is the colour tab; since
            // getCount returns 2, only position 1 reaches the colour tab.
            return position == 0 ? new SelectPictureFragment() : new SelectColorFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles must keep the same order as getItem, or a tab would be labelled with the
            // other page's name.
            return getString(position == 0 ? R.string.select_picture : R.string.title_choose_color);
        }
    }
}
