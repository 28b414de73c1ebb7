/*
 * Hosts a three-tab pager with one DashboardListFragment per song category, plus a progress bar
 * driven by the playback state's loading observer. onAttach clears the repository cache and builds
 * the pager adapter with its pages. onCreateView registers this fragment with the observer,
 * onViewCreated wires the pager and tabs, and onDestroy unregisters. onAttach runs before the view
 * callbacks, so the adapter already exists when initViews assigns it.
 */
package com.sylator.khmersongpro.fragment2;

import android.app.Activity;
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
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.fragment.DashboardListFragment;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.observablelib.ObservablePlayerListener;
import com.sylator.khmersongpro.observablelib.LoadingListener;
import com.sylator.khmersongpro.tablayout.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment implements LoadingListener {

    private SlidingTabLayout tabs;
    private ViewPager pager;
    private SongPagerAdapter pagerAdapter;
    /**
     * The order of the titles matches the order in which onAttach adds the pages.
     */
    private final String[] tabTitles = new String[]{"បទថ្មីៗ", "បទសម័យ", "បទពីដើម"};
    private TypedValue typedValue = new TypedValue();
    private ProgressBar progressBar;
    private ObservablePlayerListener loadingObservable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure in super.onCreate is reported to Crashlytics and not rethrown.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreateView, so the observer stops calling into this
        // fragment once it is destroyed.
        loadingObservable.removeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, null);
        // After this, loading updates arrive in onLoadingChanged.
        loadingObservable = PlaybackState.getInstance().getProgressObserver();
        loadingObservable.addListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cache is cleared on every attach, before the pages that read from the repository are
        // created.
        RealmRepository.clearCache();
        pagerAdapter = new SongPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(new DashboardListFragment(getContext(), DashboardListFragment.SongCategory.LatestSong), tabTitles[0]);
        pagerAdapter.addFragment(new DashboardListFragment(getContext(), DashboardListFragment.SongCategory.ModernSong), tabTitles[1]);
        pagerAdapter.addFragment(new DashboardListFragment(getContext(), DashboardListFragment.SongCategory.ClassicSong), tabTitles[2]);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View v) {
        pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabs = (SlidingTabLayout) v.findViewById(R.id.tabs);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The indicator is the same white for every tab.
                return getResources().getColor(R.color.md_white_1000);
            }
        });
        tabs.setViewPager(pager);
        // onLoadingChanged uses this reference.
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the bar but keeps its space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Pages and titles are parallel lists, matched by index.
     */
    public class SongPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SongPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no saved page state to restore.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on a data change, so the
            // pages are rebuilt.
            return POSITION_NONE;
        }

        /**
         * Both lists grow together, so index n has both a page and a title.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
