/*
 * Library screen: a tab pager whose tabs and titles come from tabTitles, with a fresh tab fragment
 * built through newInstance each time the pager asks for one. The tab views are created in
 * onCreateView through initViews. openDownloads starts DownloadingActivity through
 * KSBaseActivity's shared context rather than this fragment's own activity.
 */
package com.sylator.khmersongpro.fragment2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.activities.DownloadingActivity;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.fragment.AlbumFragment;
import com.sylator.khmersongpro.fragment.DownloadedFragment;
import com.sylator.khmersongpro.fragment.LikedSongsFragment;
import com.sylator.khmersongpro.fragment.PlaylistFragment;
import com.sylator.khmersongpro.fragment.RecentFragment;
import com.sylator.khmersongpro.tablayout.SlidingTabLayout;

public class LibraryFragment extends Fragment {

    private SlidingTabLayout tabs;
    private ViewPager pager;
    private DownloadedFragment downloadedTab;
    private PlaylistFragment playlistsTab;
    private RecentFragment recentTab;
    private LikedSongsFragment likedSongsTab;
    private AlbumFragment albumTab;
    /**
     * getCount() is this array's length, so the pager asks getItem() only for positions 0 and 1.
     */
    private final String[] tabTitles = new String[]{"ទាញយករួច", "បញ្ចីចំរៀង"};
    private TypedValue typedValue = new TypedValue();

    public LibraryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_library, null);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        pager = (ViewPager) v.findViewById(R.id.pager);
        // The child fragment manager hosts the tab fragments, so they go with this fragment.
        LibraryPagerAdapter adapter = new LibraryPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayout) v.findViewById(R.id.tabs);
        // Each tab is sized to its title instead of being spread evenly across the strip.
        tabs.setDistributeEvenly(false);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same white indicator.
                return getResources().getColor(R.color.md_white_1000);
            }
        });
        tabs.setViewPager(pager);
    }

    public class LibraryPagerAdapter extends FragmentStatePagerAdapter {

        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by pager position, so position 0 is the first entry.
            return tabTitles[position];
        }
        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no saved page state to restore.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild its pages on every data change.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment and stores it in the matching field, replacing the
            // previous reference. A position with no case returns null.
            Fragment fragment = null;
            switch (position) {
                // The order of the cases does not matter: position 0 gives the downloaded tab and
                // position 1 the playlists tab.
                case 1:
                    playlistsTab = PlaylistFragment.newInstance(position, getActivity());
                    fragment = playlistsTab;
                    break;
                case 0:
                    downloadedTab = DownloadedFragment.newInstance(position, getActivity());
                    fragment = downloadedTab;
                    break;

                case 4:
                    recentTab = RecentFragment.newInstance(position, getActivity());
                    fragment = recentTab;
                    break;
                case 11:
                    likedSongsTab = LikedSongsFragment.newInstance(position, getActivity());
                    fragment = likedSongsTab;
                    break;
                case 3:
                    albumTab = AlbumFragment.newInstance(position, getActivity());
                    fragment = albumTab;
                    break;
            }
            return fragment;
        }
    }

    public void openDownloads() {
        // The cast below requires KSBaseActivity.context to hold an Activity.
        Intent intent = new Intent(KSBaseActivity.context, DownloadingActivity.class);
        Bundle b = new Bundle();
        // The bundle is empty, so the activity is started with no extras.
        intent.putExtras(b);
        ((Activity) KSBaseActivity.context).startActivity(intent);
        ((Activity) KSBaseActivity.context).overridePendingTransition(0, 0);
    }
}
