/*
 * Shows a tabbed screen whose pages come from the tab list a TabsViewModel supplies, where each
 * entry is a triple of a type code, a title and a URL. onViewCreated reads the launcher and type
 * ids from the arguments, links the TabLayout to the ViewPager and observes the view model. Each
 * list it emits goes to setupTabs, which installs a pager adapter and a styled custom view for
 * each tab. The adapter chooses a child fragment by type code and passes on the ids and URL. The
 * selection listener switches tab opacity between full and dimmed.
 */
package com.melvovio.app.modules.tabs

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.social.viewmodel.TabsViewModel
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.mkeventsmysg.R

class TabsFragment : BaseFragment() {
    private var launcherId: String? = null
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
	private var typeId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        launcherId = arguments?.getString("launcherid", null)
		typeId = arguments?.getString("typeid", null)
        viewPager = view.findViewById(R.id.viewPager)
        tabLayout = view.findViewById(R.id.viewTab)
        // Linking before any adapter exists means that when setupTabs later sets the adapter,
        // TabLayout rebuilds its tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager)
        val viewModel = ViewModelProviders.of(this).get(TabsViewModel::class.java)
        // The observer is bound to the view lifecycle, so updates stop once the view is destroyed;
        // it is registered before loadTabs is called.
        viewModel.tabs().observe(viewLifecycleOwner, Observer { tabs ->
            setupTabs(tabs)
        })
        viewModel.loadTabs()

        // Only the tab strip background uses the "navbarColor" key; the text, icons and indicator
        // use "navigationColor" in setupTabs.
        val primaryColor = LocalizationUtils.Strings.getColor("navbarColor")
        tabLayout.setBackgroundColor(primaryColor)
    }

    private fun setupTabs(tabs: ArrayList<Triple<Int, String, String>>) {
        val tabsPagerAdapter = TabsPagerAdapter(childFragmentManager, tabs)
        viewPager.setAdapter(tabsPagerAdapter)
        // The listener only changes the alpha of the custom views installed in the loop below.
        tabLayout.addOnTabSelectedListener(TabSelectionListener())
        val selectedColor = LocalizationUtils.Strings.getColor("navigationColor")
        tabLayout.setSelectedTabIndicatorColor(selectedColor)
        // Without a context no custom views are built, and the tabs keep the plain titles taken
        // from getPageTitle.
        val context = context
        if (context != null) {
            for (i in 0 until tabs.size) {
                val tabItem = tabs[i]
                val applicationContext = context.applicationContext
                val textView = TextView(applicationContext)
                textView.gravity = Gravity.CENTER_VERTICAL
                textView.setTypeface(textView.typeface, Typeface.BOLD)
                textView.isAllCaps = true
                textView.setTextColor(selectedColor)
                textView.text = tabItem.second
                // Type codes 2, 3 and 4 get a leading icon with 24 pixels of padding; any other
                // code gets text only.
                when (tabItem.first) {
                    2 -> {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_facebook, 0, 0, 0)
                        textView.compoundDrawablePadding = 24
                    }
                    3 -> {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_twitter, 0, 0, 0)
                        textView.compoundDrawablePadding = 24
                    }
                    4 -> {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_instagram, 0, 0, 0)
                        textView.compoundDrawablePadding = 24
                    }
                }
                // Index 0 is the left drawable, so only tabs given an icon above are tinted.
                // MULTIPLY keeps the icon's shape and applies the color.
                textView.compoundDrawables[0]?.let {
                    it.colorFilter = PorterDuffColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY)
                }
                // Index i matches tabs[i] because the tabs were rebuilt from this same list when
                // the adapter was set.
                val tab = tabLayout.getTabAt(i)
                tab?.customView = textView
                // Every tab except the first starts dimmed
                if (i != 0) {
                    tab?.customView?.let {
                        it.alpha = 0.6f
                    }
                }
            }
        }
    }

    /**
     * Being inner gives the adapter access to launcherId and typeId. Using childFragmentManager
     * keeps the pages nested in this fragment.
     */
    private inner class TabsPagerAdapter(fragmentManager: FragmentManager, private val tabs: ArrayList<Triple<Int, String, String>>) : FragmentPagerAdapter(fragmentManager) {
        override fun getCount(): Int {
            return tabs.size
        }

        override fun getItem(position: Int): Fragment {
            // For example, code 2 or 4 gives a SocialWebFragment with its type, the URL and
            // showCloseMenu false. Code 3 gives a TwitterFragment with only the URL, and any other
            // code gives a DefaultTabFragment with no URL.
            return when (tabs[position].first) {
                2 -> {
                    val fragment = SocialWebFragment()
                    val args = Bundle()
                    // typeId is stored only when launcherId is non-null. If launcherId is null,
                    // neither id is passed, even when typeId has a value.
                    launcherId?.let { 
                        args.putString("launcherid", it)
						args.putString("typeid", typeId)
                    }
                    args.putInt("type", tabs[position].first)
                    args.putString("url", tabs[position].third)
                    args.putBoolean("showCloseMenu", false)
                    fragment.arguments = args
                    // initialize runs after the arguments bundle has been assigned.
                    fragment.initialize()
                    fragment
                }
                3 -> {
                    val fragment = TwitterFragment()
                    val args = Bundle()
                    launcherId?.let { 
                        args.putString("launcherid", it)
						args.putString("typeid", typeId)
                    }
                    args.putString("url", tabs[position].third)
                    fragment.arguments = args
                    fragment.initialize()
                    fragment
                }
                4 -> {
                    val fragment = SocialWebFragment()
                    val args = Bundle()
                    launcherId?.let { 
                        args.putString("launcherid", it)
						args.putString("typeid", typeId)
                    }
                    args.putString("url", tabs[position].third)
                    args.putInt("type", tabs[position].first)
                    args.putBoolean("showCloseMenu", false)
                    fragment.arguments = args
                    fragment.initialize()
                    fragment
                }
                else -> {
                    val fragment = DefaultTabFragment()
                    val args = Bundle()
                    launcherId?.let { 
                        args.putString("launcherid", it)
						args.putString("typeid", typeId)
                    }
                    fragment.arguments = args
                    fragment.initialize()
                    fragment
                }
            }
        }

        /**
         * TabLayout uses these titles when it builds its tabs from this adapter.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return tabs[position].second
        }
    }

    /**
     * A nested, non-inner class, so it holds no reference to the fragment. The values 1.0 and 0.6
     * match the first tab starting at full opacity in setupTabs.
     */
    private class TabSelectionListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab?.customView?.let {
                it.alpha = 1.0f
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            tab?.customView?.let {
                it.alpha = 0.6f
            }
        }

        /**
         * Reselecting a tab leaves its opacity unchanged.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }
}
