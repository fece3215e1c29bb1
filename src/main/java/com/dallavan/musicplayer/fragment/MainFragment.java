/*
 * Hosts the main tab screen: a toolbar, a seven-page ViewPager joined to a TabLayout, and an ad
 * banner, all set up in onViewCreated. The MainActivity forwards song and playlist events to the
 * public update and notify methods, which look up tab fragments by the tag FragmentPagerAdapter
 * gives them and pass each call on only when the fragment exists and has the expected type. The
 * activity reference from onAttach is shared by the drawer button and the lifecycle methods, which
 * unlock the drawer in onResume and lock it closed in onStop.
 */
package com.dallavan.musicplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.core.AdmobAdaptiveBanner;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;
import com.google.android.material.tabs.TabLayout;

public class MainFragment extends Fragment {

    /**
     * Set in setUpTabLayout; the public notify and refresh methods read its current item, so they
     * must not be called before onViewCreated has run.
     */
    private ViewPager mViewPager;

    /**
     * Stays null when the host is not a MainActivity, and every use checks for null, so the drawer
     * calls then do nothing.
     */
    private MainActivity activity = null;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        setUpTabLayout(view);
        initAdMob(view);
    }

    private void initAdMob(View view) {
        // The banner loads into the fl_ad_banner container of this fragment's own layout, using
        // the ad unit id kept in string resources.
        AdmobAdaptiveBanner.init(getActivity(), view.findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .loadAd();
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        toolbar.setNavigationIcon(R.drawable.ic_nav);
        // The navigation icon opens the activity's drawer; with no MainActivity host the tap is
        // ignored.
        toolbar.setNavigationOnClickListener(v -> {
            if (activity != null) {
                activity.openDrawer();
            }
        });

        toolbar.inflateMenu(R.menu.menu_main);
        // Only the search item is consumed (returns true); any other id returns false so it can be
        // handled elsewhere.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_search) {
                replaceFragment(SearchFragment.newInstance());
                return true;
            }
            return false;
        });
    }

    /**
     * Uses the activity's fragment manager rather than the child one, so the new fragment takes
     * the content_layout slot, and addToBackStack lets Back restore the previous screen.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setUpTabLayout(View view) {

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        mViewPager = view.findViewById(R.id.view_pager);

        // The child fragment manager owns the tab pages, which is why getTab searches it and not
        // the activity's manager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Unlocks the drawer while this screen is showing; onStop locks it closed again before the
     * fragment stops.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStop() {
        if (activity != null) {
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onStop();
    }

    public void deleteSong(Song song) {
        // Only the visible tab is told about the deletion; other tabs are not updated here.
        Fragment fragment = getTab(mViewPager.getCurrentItem());
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).deleteSong(song);
        }
    }

    public void notifySongChanged() {
        Fragment fragment = getTab(mViewPager.getCurrentItem());
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).notifySongChanged();
        }
        // The favorites and history tabs can list the same songs, so a change on one also
        // refreshes the other. Example: the current item is 5 (TAB_FAV), so tab 6 (TAB_HISTORY) is
        // refreshed as well; on any other tab only that tab is refreshed.
        if (mViewPager.getCurrentItem() == ViewPagerAdapter.TAB_FAV) {
            fragment = getTab(ViewPagerAdapter.TAB_HISTORY);
            if (fragment instanceof MusicsListFragment) {
                ((MusicsListFragment) fragment).notifySongChanged();
            }
        } else if (mViewPager.getCurrentItem() == ViewPagerAdapter.TAB_HISTORY) {
            fragment = getTab(ViewPagerAdapter.TAB_FAV);
            if (fragment instanceof MusicsListFragment) {
                ((MusicsListFragment) fragment).notifySongChanged();
            }
        }
    }

    public void notifySongState() {
        Fragment fragment = getTab(mViewPager.getCurrentItem());
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).notifySongState();
        }
        // Same pairing as in notifySongChanged: favorites (5) and history (6) update each other.
        if (mViewPager.getCurrentItem() == ViewPagerAdapter.TAB_FAV) {
            fragment = getTab(ViewPagerAdapter.TAB_HISTORY);
            if (fragment instanceof MusicsListFragment) {
                ((MusicsListFragment) fragment).notifySongState();
            }
        } else if (mViewPager.getCurrentItem() == ViewPagerAdapter.TAB_HISTORY) {
            fragment = getTab(ViewPagerAdapter.TAB_FAV);
            if (fragment instanceof MusicsListFragment) {
                ((MusicsListFragment) fragment).notifySongState();
            }
        }
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:" + pager view id + ":" + item id, and
     * the item id defaults to the position, so this finds the page at that index. It returns null
     * for a page not yet created, and the instanceof checks in the callers then skip it.
     */
    private Fragment getTab(int index) {
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    public void updatePlaylist() {
        // Only the playlist tab is refreshed, and only if that page has been created.
        Fragment fragment = getTab(ViewPagerAdapter.TAB_PLAYLIST);
        if (fragment instanceof PlayListFragment) {
            ((PlayListFragment) fragment).refresh();
        }
    }

    public void updateSongList() {
        Fragment fragment = getTab(ViewPagerAdapter.TAB_SONG);
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).refreshSongList();
        }
    }

    public void updateFavSongList() {
        Fragment fragment = getTab(ViewPagerAdapter.TAB_FAV);
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).refreshSongList();
        }
    }

    public void updateHistoryList() {
        Fragment fragment = getTab(ViewPagerAdapter.TAB_HISTORY);
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).refreshSongList();
        }
    }

    public void refreshSongList(Song song) {
        Fragment fragment = getTab(mViewPager.getCurrentItem());
        if (fragment instanceof MusicsListFragment) {
            ((MusicsListFragment) fragment).refreshSongList(song);
        }
    }

    /**
     * Tab positions are the constants below; getItem and getPageTitle switch on the same
     * constants, so adding a tab means adding a constant, a case in both methods and raising
     * TOTAL_TAB.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        static final int TAB_SONG = 0;
        static final int TAB_ARTIST = 1;
        static final int TAB_ALBUM = 2;
        static final int TAB_PLAYLIST = 3;
        static final int TAB_FOLDER = 4;
        static final int TAB_FAV = 5;
        static final int TAB_HISTORY = 6;
        static final int TOTAL_TAB = 7;

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case TAB_SONG:
                    // The songs, favorites and history tabs are all MusicsListFragment instances
                    // that differ only in the three arguments passed here.
                    return MusicsListFragment.newInstance(7,
                            getString(R.string.title_all_musics), -1L);
                case TAB_ALBUM:
                    return AlbumsListFragment.newInstance();
                case TAB_ARTIST:
                    return ArtistsListFragment.newInstance();
                case TAB_PLAYLIST:
                    return PlayListFragment.newInstance();
                case TAB_FOLDER:
                    return FoldersListFragment.newInstance();
                case TAB_FAV:
                    return MusicsListFragment.newInstance(1,
                            getString(R.string.title_all_favorites), -3L);
                case TAB_HISTORY:
                    return MusicsListFragment.newInstance(2,
                            getString(R.string.title_all_history), -2L);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles are read from resources each time TabLayout asks for them.
            switch (position) {
                case TAB_SONG:
                    return getString(R.string.title_all_musics);
                case TAB_ARTIST:
                    return getString(R.string.artists);
                case TAB_ALBUM:
                    return getString(R.string.albums);
                case TAB_PLAYLIST:
                    return getString(R.string.playlists);
                case TAB_FOLDER:
                    return getString(R.string.folders);
                case TAB_FAV:
                    return getString(R.string.title_all_favorites);
                case TAB_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Seven pages, positions 0 to 6, so the default branches returning null are never
            // reached through this count.
            return TOTAL_TAB;
        }
    }
}
