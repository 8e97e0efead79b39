package com.melvovio.app.modules.social.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;

import java.util.ArrayList;

import kotlin.Triple;

/**
 * The tabs of the social screen: (type, title, url) of each tab of the current event, in the
 * order they were stored.
 */
public class TabsViewModel extends ViewModel {

    private final MutableLiveData<ArrayList<Triple<Integer, String, String>>> tabs = new MutableLiveData<>();

    public LiveData<ArrayList<Triple<Integer, String, String>>> tabs() {
        return tabs;
    }

    /**
     * Reads the current event's tabs from the "tabs" table and emits them; a type that is no
     * number counts as 0, a plain tab.
     */
    public void loadTabs() {
        ArrayList<Triple<Integer, String, String>> list = new ArrayList<>();
        // Ordering by rowid gives the tabs in the order they were inserted, which is the order the
        // backend listed them.
        for (DataRow row : AnalyticsTracker.Db.queryList("SELECT type, title, url FROM tabs WHERE eventid = ? ORDER BY rowid",
                EventManager.getInstance().getEventId())) {
            int type;
            try {
                // A type such as " 3 " is read as 3 after the trim; an empty or non-numeric type
                // throws and becomes 0.
                type = Integer.parseInt(row.getString("type").trim());
            } catch (NumberFormatException e) {
                type = 0;
            }
            list.add(new Triple<>(type, row.getString("title"), row.getString("url")));
        }
        // setValue only works on the main thread, so loadTabs must be called from there.
        tabs.setValue(list);
    }
}
