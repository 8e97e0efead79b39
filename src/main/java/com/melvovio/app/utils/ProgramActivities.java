package com.melvovio.app.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The personal program's screens, hosted by {@link com.melvovio.app.BaseActivity}.
 */
public class ProgramActivities {

    /**
     * One session (argument "id", of the event in "eventid" or else the current one): its name and
     * times, and the action that adds it to the personal program or removes it. A session reminder
     * opens it.
     */
    public static class SessionDetail extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // requireArguments throws IllegalStateException for a fragment created without
            // arguments.
            String id = requireArguments().getString("id");
            // The default is used when "eventid" is absent or explicitly null.
            String eventId = requireArguments().getString("eventid", EventManager.getInstance().getEventId());
            DataRow session = AnalyticsTracker.Db.queryRow("sessions", "id", id);
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(getContext());
            // 16 dp, which is 32 px at density 2.
            int padding = ViewUtils.dpToPx(16);
            text.setPadding(padding, padding, padding, padding);
            // The dates are shown as they are stored, without formatting.
            text.setText(session.getString("name") + "\n" + session.getString("startdate") + " - " + session.getString("enddate"));
            layout.addView(text);
            new PersonalProgramManager(getContext(), layout, PersonalProgramManager.ItemType.session, id, eventId).addButton();
            return layout;
        }
    }
}
