/*
 * Checks TabsFragment as BaseActivity opens it. Each test stores tab rows for event e1, one row
 * for event e2 that must not appear, and a navigationColor localization loaded before it runs. The
 * tests cover the tab strip (titles, tinted icons, which tab is fully opaque), the page class and
 * arguments chosen for each tab type, and the URL the first page loads. They also cover how the
 * pages come back after the view or the whole activity is rebuilt.
 */
package com.melvovio.app.modules.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.modules.social.viewmodel.TabsViewModel;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.mkeventsmysg.R;

import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsFragmentTest {

    /**
     * Opaque ARGB form of the stored "#336699", the colour the tab icons are multiplied with.
     */
    private static final int NAVIGATION = 0xFF336699;

    private final TCApplication app = TestApp.reset();

    @Before
    public void storeTabs() {
        // Only tabs of the selected event e1 become pages, which is five of the six rows.
        EventManager.getInstance().selectEvent(app, "e1");
        addTab("e1", "2", "Facebook", "https://facebook.example/e1");
        addTab("e1", "3", "Twitter", "https://twitter.example/e1");
        addTab("e1", "4", "Instagram", "https://instagram.example/e1");
        addTab("e1", "9", "News", "https://news.example/e1");
        // A row with an empty type and URL still gets a tab and a default page.
        addTab("e1", "", "Untyped", "");
        addTab("e2", "2", "Other event", "https://facebook.example/e2");
        ContentValues colour = new ContentValues();
        colour.put("key", "navigationColor");
        colour.put("value", "#336699");
        AnalyticsTracker.Db.insert("localization", colour);
        // Loads the inserted localization row, so the navigation colour is available when the tabs
        // are drawn.
        LocalizationUtils.load();
    }

    @Test
    public void theEventsTabsBecomePagesWithTitledTintedTabsAndOnlyTheSelectedOneBright() {
        TabsFragment screen = open("7", "12");
        TabLayout tabs = screen.requireView().findViewById(R.id.viewTab);
        // There are five tabs: the four typed e1 rows and the untyped one, with the e2 row left
        // out.
        assertEquals(5, tabs.getTabCount());
        TextView facebook = (TextView) tabs.getTabAt(0).getCustomView();
        assertEquals("Facebook", facebook.getText().toString());
        assertEquals(new PorterDuffColorFilter(NAVIGATION, PorterDuff.Mode.MULTIPLY),
                facebook.getCompoundDrawables()[0].getColorFilter());
        // The tab at position 3 (type 9) has no left drawable.
        assertNull(((TextView) tabs.getTabAt(3).getCustomView()).getCompoundDrawables()[0]);
        // The selected tab has alpha 1.0 and the others 0.6; selecting tab 2 moves the full alpha
        // to it.
        assertEquals("1.0 0.6 0.6", alphas(tabs, 0, 1, 2));

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.6 0.6 1.0", alphas(tabs, 0, 1, 2));

        // The first page's view is a WebView that has loaded the first tab's URL.
        WebView page = (WebView) screen.getChildFragmentManager().getFragments().get(0).requireView();
        assertEquals("https://facebook.example/e1", shadowOf(page).getLastLoadedUrl());

        // The view is rebuilt through the back stack before the listener is added. A later
        // loadTabs then sets the pager's adapter exactly once.
        FragmentManager screens = screen.getParentFragmentManager();
        screens.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        screens.executePendingTransactions();
        screens.popBackStackImmediate();
        int[] adapters = {0};
        ((ViewPager) screen.requireView().findViewById(R.id.viewPager)).addOnAdapterChangeListener((pager, was, now) -> adapters[0]++);
        ViewModelProviders.of(screen).get(TabsViewModel.class).loadTabs();
        assertEquals(1, adapters[0]);
    }

    @Test
    public void eachTabTypeOpensItsScreenWithItsArgumentsAndTypeidOnlyWithALauncher() {
        // Types 2 and 4 open SocialWebFragment with type, URL and showCloseMenu=false, type 3
        // opens TwitterFragment with the URL, and any other type, empty included, opens
        // DefaultTabFragment. Every page also gets launcherid and typeid from the intent.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) open("7", "12").requireView()
                .findViewById(R.id.viewPager)).getAdapter();
        assertPage(pages.getItem(0), SocialWebFragment.class,
                "{launcherid=7, showCloseMenu=false, type=2, typeid=12, url=https://facebook.example/e1}");
        assertPage(pages.getItem(1), TwitterFragment.class, "{launcherid=7, typeid=12, url=https://twitter.example/e1}");
        assertPage(pages.getItem(2), SocialWebFragment.class,
                "{launcherid=7, showCloseMenu=false, type=4, typeid=12, url=https://instagram.example/e1}");
        assertPage(pages.getItem(3), DefaultTabFragment.class, "{launcherid=7, typeid=12}");
        assertPage(pages.getItem(4), DefaultTabFragment.class, "{launcherid=7, typeid=12}");

        // Without a launcherid the typeid is left out as well, so the type 3 page keeps only its
        // URL and the default page gets empty arguments.
        pages = (FragmentPagerAdapter) ((ViewPager) open(null, "12").requireView().findViewById(R.id.viewPager)).getAdapter();
        assertPage(pages.getItem(1), TwitterFragment.class, "{url=https://twitter.example/e1}");
        assertPage(pages.getItem(3), DefaultTabFragment.class, "{}");
    }

    @Test
    public void aPageTheSystemRebuildsIsSetUpFromItsArgumentsAgain() {
        // recreate() destroys and rebuilds the activity, so the fragment manager restores the
        // pages, and the first one loads its URL again from its arguments.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent("7", "12")).setup();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TabsFragment screen = (TabsFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        WebView page = (WebView) screen.getChildFragmentManager().getFragments().get(0).requireView();
        assertEquals("https://facebook.example/e1", shadowOf(page).getLastLoadedUrl());
    }

    private Intent intent(String launcherId, String typeId) {
        Intent intent = new Intent(app, BaseActivity.class).putExtra("clazz", TabsFragment.class.getName())
                .putExtra("typeid", typeId);
        // launcherid is added only when it is given, so open(null, ...) launches without it.
        return launcherId == null ? intent : intent.putExtra("launcherid", launcherId);
    }

    private TabsFragment open(String launcherId, String typeId) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent(launcherId, typeId)).setup().get();
        // The looper is idled so the fragment commit has run before the first fragment of the
        // activity's manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (TabsFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Copies the arguments into a TreeMap so the keys print sorted, letting one string describe
     * the whole bundle, e.g. "{launcherid=7, typeid=12}".
     */
    private static void assertPage(Fragment page, Class<?> type, String arguments) {
        assertEquals(type, page.getClass());
        Bundle bundle = page.requireArguments();
        TreeMap<String, Object> values = new TreeMap<>();
        for (String key : bundle.keySet()) {
            values.put(key, bundle.get(key));
        }
        assertEquals(arguments, values.toString());
    }

    /**
     * Returns the alphas of the given tabs' custom views separated by spaces, e.g. "1.0 0.6 0.6".
     */
    private static String alphas(TabLayout tabs, int... positions) {
        StringBuilder text = new StringBuilder();
        for (int position : positions) {
            text.append(text.length() == 0 ? "" : " ").append(tabs.getTabAt(position).getCustomView().getAlpha());
        }
        return text.toString();
    }

    /**
     * Inserts one tabs row with every value stored as a string, empty strings included.
     */
    private static void addTab(String eventId, String type, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("eventid", eventId);
        values.put("type", type);
        values.put("title", title);
        values.put("url", url);
        AnalyticsTracker.Db.insert("tabs", values);
    }
}
