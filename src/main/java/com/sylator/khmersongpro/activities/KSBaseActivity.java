/*
 * Hosts the main screen: a toolbar, a navigation drawer whose rows swap the content fragment, and
 * the sliding player panel inherited from PlayerActivity. onCreate sets up the system bars,
 * toolbar, drawer and player in that order, shows the first screen, then handles any file URI the
 * activity was opened with, and finally calls the onSetupComplete hook. The drawer click handler,
 * showFragment and updateMenuVisibility share the "FRAGMENT" preference, the currentFragment field
 * and the two toolbar menu items, whose visibility follows the screen shown. Back presses collapse
 * an expanded player panel first; otherwise, on an empty back stack, a second press within two
 * seconds is needed to leave.
 */
package com.sylator.khmersongpro.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.adapter.DrawerAdapter;
import com.sylator.khmersongpro.fragment2.ArtistFragment;
import com.sylator.khmersongpro.fragment2.DashboardFragment;
import com.sylator.khmersongpro.fragment2.LibraryFragment;
import com.sylator.khmersongpro.fragment2.ProductionFragment;
import com.sylator.khmersongpro.fragment2.SettingsFragment;
import com.sylator.khmersongpro.helper.ItemClickSupport;
import com.sylator.khmersongpro.manager.EventCenter;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.manager.PlaybackPreferences;
import com.sylator.khmersongpro.models.DrawerItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sylator.khmersongpro.uicomponent.Slider;
import com.sylator.khmersongpro.utility.EventLogger;
import com.sylator.khmersongpro.utility.StatusBarTintHelper;

import java.util.ArrayList;

public class KSBaseActivity extends PlayerActivity implements View.OnClickListener, EventCenter.EventListener, Slider.OnValueChangedListener {

    /**
     * Assigned at the very start of onCreate, before super.onCreate runs; onDestroy and
     * handleIntentData pass it to PlaybackManager as the context for stopping playback.
     */
    public static Context context;
    /**
     * Only assigned in onCreate after showFragment(0), so it is still unset while the first
     * fragment transaction is being built.
     */
    public static Application application;

    private Toolbar toolbar;
    private FrameLayout statusBar;
    private DrawerLayout drawerLayout;
    /**
     * Null until onCreateOptionsMenu inflates the menu, which is why updateMenuVisibility checks
     * it before use.
     */
    public MenuItem searchMenuItem;

    private SearchView searchView;

    /**
     * Armed by the first back press on an empty back stack and cleared by a delayed Runnable 2000
     * ms later; while it is true, the next back press really closes the activity.
     */
    private boolean backPressedOnce = false;
    private KSBaseActivity activity;

    private RecyclerView drawerList;
    private Menu menu;
    /**
     * Stays null if the inflated menu has no download entry, so both the click wiring and
     * updateMenuVisibility test it first.
     */
    private MenuItem downloadMenuItem;
    /**
     * Set by showFragment for each screen and set to null for settings; the download click casts
     * it to LibraryFragment, and updateMenuVisibility reads its class.
     */
    private Fragment currentFragment;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private RecyclerView.Adapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playerbase);

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat (API 19) on, so older devices skip the
        // tinted status bar entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setupSystemBars();
        }
        // The order matters: initDrawer hands the toolbar to the drawer toggle and calls
        // getSupportActionBar, both of which only work after initToolbar has called
        // setSupportActionBar.
        initToolbar();
        initDrawer();
        setupActivity();
        // Always opens position 0 on start. showFragment(0) also writes 0 under FRAGMENT, and
        // apply updates the in-memory preferences at once, so the drawer's layout listener
        // highlights row 0 even if another screen was stored earlier.
        showFragment(0);
        application = getApplication();
        // Runs after the drawer and player panel exist, because a file URI expands the sliding
        // layout and starts playback.
        handleIntentData();

        onSetupComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A search view left open when the activity comes back is closed again;
        // onActionViewCollapsed is only available from API 14, so older versions just iconify it.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                searchView.onActionViewCollapsed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses the current song, and if that leaves the manager paused, stops playback fully
        // before the playback service is unbound.
        PlaybackManager.getInstance().pause(PlaybackManager.getInstance().getCurrentSong());
        if (PlaybackManager.getInstance().isPaused()) {
            PlaybackManager.getInstance().stopPlayback(KSBaseActivity.context,true,true);
        }

        PlaybackManager.getInstance().unbindPlaybackService();
    }

    @Override
    public void onBackPressed() {
        // While the player panel is expanded, back only collapses it and nothing else happens.
        if (panelExpanded) {
            getSlidingLayout().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            // With entries on the back stack, the default handling pops one without a transition
            // animation and then the activity is finished as well.
            if (backStackEntryCount != 0) {
                super.onBackPressed();
                overridePendingTransition(0,0);
                finish();
            } else {
                // First press only shows a toast and arms the flag; a second press within 2000 ms
                // reaches super.onBackPressed and leaves. Presses 2.5 s apart each only show the
                // toast again, because the Runnable has already cleared the flag.
                if (backPressedOnce) {
                    super.onBackPressed();
                }
                else {
                    backPressedOnce = true;
                    Toast.makeText(this, "\u1785\u17bb\u1785 BACK \u1798\u17d2\u178f\u1784\u1791\u17c0\u178f\u178a\u17be\u1798\u17d2\u1794\u17b8\u1785\u17b6\u1780\u1785\u17c1\u1789", Toast.LENGTH_SHORT).show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2000);
                }
            }

        }
    }

    /**
     * Empty hook called as the last step of onCreate, after the fragment, drawer and intent data
     * are set up; subclasses can override it.
     */
    public void onSetupComplete() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so its items can be looked up again; the search and download items are
        // cached in fields for updateMenuVisibility.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_search, this.menu);

        searchMenuItem = this.menu.findItem(R.id.menuSearch);
        downloadMenuItem = this.menu.findItem(R.id.menuDownload);
        // Opens SearchSongActivity with an empty "q" extra and no transition animation. Returning
        // false leaves the click unconsumed, so the normal options-item handling still runs
        // afterwards.
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Log.d("ActivityKSPlayerBase", "onClick: Search");
                Intent intent = new Intent(activity, SearchSongActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("q", "");
                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                return false;
            }
        });

        // The download item is only visible while currentFragment is a LibraryFragment, as
        // updateMenuVisibility enforces, and the cast in the click handler relies on that.
        if (downloadMenuItem != null) {
            downloadMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Log.d("ActivityKSPlayerBase", "onMenuItemClick: MenuDownload");
                    ((LibraryFragment)currentFragment).openDownloads();
                    return false;
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only "file" URIs start playback; "http" and "content" URIs are only logged through
     * EventLogger with their path. The scheme checks are separate ifs, and at most one can match.
     * Any exception, such as a URI with no scheme making getScheme return null, is caught and
     * printed, so a bad intent never stops onCreate.
     */
    private void handleIntentData()
    {
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();

            if (uri != null) {
                if (uri.getScheme().equalsIgnoreCase("file")) {
                    String name = uri.getPath().toString();
                    if (!TextUtils.isEmpty(name)) {
                        // Current playback stops before the new file is loaded. The panel is
                        // refreshed before play, and it is expanded last, once it is laid out, so
                        // that it slides and its listener swaps the headers as after a tap.
                        PlaybackManager.getInstance().stopPlayback(KSBaseActivity.context,true,true);
                        PlaybackPreferences.loadSongs(KSBaseActivity.context, name);
                        updatePlayState(false);
                        PlaybackManager.getInstance().play(PlaybackPreferences.currentSong);
                        getSlidingLayout().post(new Runnable() {
                            @Override
                            public void run() {
                                getSlidingLayout().setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                            }
                        });
                    }
                }
                if (uri.getScheme().equalsIgnoreCase("http")) {
                    EventLogger.track("ActivityKSPlayerBase","" + uri.getPath().toString());
                }
                if (uri.getScheme().equalsIgnoreCase("content")) {
                    EventLogger.track("ActivityKSPlayerBase","" + uri.getPath().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run before initDrawer, which needs the support action bar set from this toolbar.
     */
    public void initToolbar () {
        statusBar = (FrameLayout) findViewById(R.id.statusBar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void initDrawer () {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // Drawer width depends on orientation
        View scrimInsetsFrameLayout = findViewById(R.id.scrimInsetsFrameLayout);
        ViewGroup.LayoutParams scrimInsetsFrameLayoutParams = scrimInsetsFrameLayout.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait width is the screen width minus 150 density units; for example, 1080 px at
            // density 3 gives 1080 - 450 = 630 px.
            scrimInsetsFrameLayoutParams.width = metrics.widthPixels - (Math.round(metrics.density) * 150);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape width is half the screen plus 20 density units; for example, 1920 px at
            // density 3 gives 1920 + 60 - 960 = 1020 px. Any other orientation value leaves the
            // layout width as inflated.
            scrimInsetsFrameLayoutParams.width =  (metrics.widthPixels + (Math.round(metrics.density) * 20) - (metrics.widthPixels /2));
        }

        // The toggle ties the drawer to the toolbar's home icon, and syncState then draws that
        // icon to match whether the drawer is currently open or closed.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close );
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerToggle.syncState();

        // Status bar color
        TypedValue darkTypedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, darkTypedValue, true);
        final int primaryDarkColor = darkTypedValue.data;
        drawerLayout.setStatusBarBackgroundColor(primaryDarkColor);

        // Item selected highlight
        TypedValue primaryTypedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, primaryTypedValue, true);
        final int primaryColor = primaryTypedValue.data;

        drawerList = (RecyclerView) findViewById(R.id.recyclerViewDrawer);
        drawerList.setHasFixedSize(true);
        drawerList.setLayoutManager(new LinearLayoutManager(this));

        // Create item list
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        // Titles and icons come from two resource arrays read by the same index, so the icon array
        // needs at least as many entries as the title array. The TypedArray is recycled once every
        // drawable has been read.
        final String titles[] = getResources().getStringArray(R.array.drawer);
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.drawerIcons);
        for(int i = 0; i < titles.length; i++) {
            items.add(new DrawerItem(titles[i], drawerIcons.getDrawable(i)));
        }
        drawerIcons.recycle();

        drawerAdapter = new DrawerAdapter(items);
        drawerList.setAdapter(drawerAdapter);

        // Highlights the stored FRAGMENT row once the rows have been laid out. The listener
        // removes itself only after a complete pass; if a row is not there yet, getChildAt returns
        // null, the exception is swallowed and the listener stays to try again on the next layout.
        drawerList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    for (int i = 0; i < titles.length; i++) {
                        if (i == preferences.getInt("FRAGMENT", 0)) {
                            ImageView imageViewIcon = (ImageView) drawerList.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                            TextView textView = (TextView) drawerList.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                            imageViewIcon.setColorFilter(primaryColor);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                imageViewIcon.setImageAlpha(255);
                            } else {
                                imageViewIcon.setAlpha(255);
                            }
                            textView.setTextColor(primaryColor);
                            RelativeLayout relativeLayout = (RelativeLayout) drawerList.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                            TypedValue typedValue = new TypedValue();
                            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                            final int color = typedValue.data;
                            // Keeps the RGB part of colorPrimary and replaces its alpha with 0x30
                            // (about 19%), so 0xFF3F51B5 becomes 0x303F51B5, a faint tint behind
                            // the selected row.
                            relativeLayout.setBackgroundColor( color & 0xFFFFFF | 0x30000000 );
                        } else {
                            ImageView imageViewIcon = (ImageView) drawerList.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                            TextView textView = (TextView) drawerList.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                            imageViewIcon.setColorFilter(KSBaseActivity.this.getResources().getColor(R.color.md_text));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Unselected icons are drawn at alpha 138 of 255 (about 54%),
                                // while the selected one is drawn fully opaque at 255.
                                imageViewIcon.setImageAlpha(138);
                            } else {
                                imageViewIcon.setAlpha(138);
                            }
                            textView.setTextColor(KSBaseActivity.this.getResources().getColor(R.color.md_text));
                            RelativeLayout relativeLayout = (RelativeLayout) drawerList.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                            relativeLayout.setBackgroundColor( KSBaseActivity.this.getResources().getColor(R.color.md_white_1000) );
                        }
                    }
                    drawerList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } catch (Exception e) { }
            }
        });

        ItemClickSupport.addTo(drawerList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, final int position, long id) {
                // Restyles every row with the same selected and unselected looks as the layout
                // listener, treating the clicked position as selected. The FRAGMENT preference is
                // only written later, by showFragment.
                for(int i = 0; i < titles.length; i++) {
                    if (i == position) {
                        ImageView imageViewIcon = (ImageView) drawerList.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textView = (TextView) drawerList.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewIcon.setColorFilter(primaryColor);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageViewIcon.setImageAlpha(255);
                        } else {
                            imageViewIcon.setAlpha(255);
                        }
                        textView.setTextColor(primaryColor);
                        RelativeLayout relativeLayout = (RelativeLayout) drawerList.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                        final int color = typedValue.data;
                        relativeLayout.setBackgroundColor( color & 0xFFFFFF | 0x30000000 );
                    } else {
                        ImageView imageViewIcon = (ImageView) drawerList.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textView = (TextView) drawerList.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewIcon.setColorFilter(KSBaseActivity.this.getResources().getColor(R.color.md_text));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageViewIcon.setImageAlpha(138);
                        } else {
                            imageViewIcon.setAlpha(138);
                        }
                        textView.setTextColor(KSBaseActivity.this.getResources().getColor(R.color.md_text));
                        RelativeLayout relativeLayout = (RelativeLayout) drawerList.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                        relativeLayout.setBackgroundColor( KSBaseActivity.this.getResources().getColor(R.color.md_white_1000) );
                    }
                }


                // The screen switch runs 250 ms after the click, while the drawer closes from the
                // closeDrawers call below. When it runs, it also closes an open search view and
                // collapses an expanded player panel.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (searchView != null && !searchView.isIconified()) {
                            searchView.setIconified(true);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                searchView.onActionViewCollapsed();
                            }
                        }
                        showFragment(position);

                        if (panelExpanded) {
                            getSlidingLayout().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                    }
                }, 250);

                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Positions 0 to 4 each store the position under FRAGMENT, replace the R.id.fragment container
     * with a new fragment, set the toolbar title and record currentFragment. None of these
     * transactions are added to the back stack, so onBackPressed keeps taking the double-press
     * path. Any other position only hides the search item.
     */
    public void showFragment (int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (position) {
            case 0:
                preferences.edit().putInt("FRAGMENT", position).apply();
                DashboardFragment homeFragment = new DashboardFragment();
                transaction.replace(R.id.fragment, homeFragment);
                transaction.commit();
                this.toolbar.setTitle( getResources().getString(R.string.dashboard) );
                currentFragment = homeFragment;
                // Runs after currentFragment is set, because the download item's visibility is
                // read from it; only the dashboard shows the search item.
                updateMenuVisibility(true);
                break;
            case 1:
                preferences.edit().putInt("FRAGMENT", position).apply();
                ProductionFragment productionFragment = new ProductionFragment();
                transaction.replace(R.id.fragment, productionFragment);
                transaction.commit();
                this.toolbar.setTitle( getResources().getString(R.string.productions) );
                currentFragment = productionFragment;
                updateMenuVisibility(false);
                break;
            case 2:
                preferences.edit().putInt("FRAGMENT", position).apply();
                ArtistFragment artistFragment = new ArtistFragment();
                transaction.replace(R.id.fragment, artistFragment);
                transaction.commit();
                this.toolbar.setTitle( getResources().getString(R.string.artists) );
                currentFragment = artistFragment;
                updateMenuVisibility(false);
                break;
            case 3:
                preferences.edit().putInt("FRAGMENT", position).apply();
                LibraryFragment libraryFragment = new LibraryFragment();
                transaction.replace(R.id.fragment, libraryFragment);
                transaction.commit();
                this.toolbar.setTitle( getResources().getString(R.string.mysong) );
                currentFragment = libraryFragment;
                updateMenuVisibility(false);
                break;
            case 4:
                preferences.edit().putInt("FRAGMENT", position).apply();
                SettingsFragment settingsFragment = new SettingsFragment();
                transaction.replace(R.id.fragment, settingsFragment);
                transaction.commit();
                this.toolbar.setTitle(KSBaseActivity.this.getResString(R.string.setting));
                // Settings records no current fragment, so the download item is hidden and the
                // LibraryFragment cast in the download click cannot be reached.
                currentFragment = null;
                updateMenuVisibility(false);
                break;
            default:
                updateMenuVisibility(false);
                break;
        }
    }

    /**
     * Does nothing before the menu is inflated; showFragment(0) in onCreate runs before
     * onCreateOptionsMenu, so at that point both items keep their inflated visibility. The
     * download item is shown only when currentFragment's class is exactly LibraryFragment, not a
     * subclass of it.
     */
    public void updateMenuVisibility(boolean searchVisibility) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(searchVisibility);
        }
        if (downloadMenuItem != null) {
            if (currentFragment != null && currentFragment.getClass() == LibraryFragment.class) {
                downloadMenuItem.setVisible(true);
            } else {
                downloadMenuItem.setVisible(false);
            }
        }
    }
    /**
     * Makes the status bar translucent and has StatusBarTintHelper paint colorPrimaryDark behind
     * it; any failure is printed so that setup in onCreate carries on.
     */
    private void setupSystemBars() {
        try {
            setTranslucentStatusFlag(true);
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            final int color = typedValue.data;

            StatusBarTintHelper tintManager = new StatusBarTintHelper(this);
            tintManager.setTintEnabled(true);
            tintManager.setTintColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets or clears only the FLAG_TRANSLUCENT_STATUS bit, leaving the other window flags
     * untouched, then writes the attributes back to the window so the change takes effect.
     */
    private void setTranslucentStatusFlag(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

}
