/*
 * Shows one centred TextView filled from the launchers row whose id came in the arguments.
 * initialize must run before onCreateView, since launcherId is read there.
 */
package com.melvovio.app.modules.tabs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.StringUtils;

/**
 * A tab of no social network: the title of the launcher ("launcherid") the tabs were opened from.
 */
public class DefaultTabFragment extends BaseFragment {

    private String launcherId;

    @Override
    public void initialize() {
        // A missing argument becomes the empty string rather than null.
        launcherId = requireArguments().getString("launcherid", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        // queryRow yields an empty DataRow when no launcher matches.
        title.setText(StringUtils.getTitle(AnalyticsTracker.Db.queryRow("launchers", "id", launcherId)));
        return title;
    }
}
