package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.views.NoContentView;
import com.melvovio.mkeventsmysg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerContentFragmentTest {

    private final TCApplication app = TestApp.reset();

    /** A list screen as a caller writes one: a list of names, the no-content view while it is empty. */
    public static class NamesFragment extends RecyclerContentFragment {
        private final List<String> names = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_recycler_content, container, false);
        }

        @Override
        public NoContentView getNoContentView() {
            return getView() == null ? null : getView().findViewById(R.id.noContent);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getRecyclerView().setLayoutManager(new LinearLayoutManager(getContext()));
            getRecyclerView().setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(names.get(position));
                }

                @Override
                public int getItemCount() {
                    return names.size();
                }
            });
            setNames(new ArrayList<>());
        }

        void setNames(List<String> names) {
            this.names.clear();
            this.names.addAll(names);
            getRecyclerView().getAdapter().notifyDataSetChanged();
            if (names.isEmpty()) {
                showContent();
            } else {
                hideContent();
            }
        }
    }

    @Test
    public void theNoContentViewShowsWhileTheListIsEmpty() {
        assertNull(new NamesFragment().getRecyclerView());
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class,
                new Intent(app, BaseActivity.class).putExtra("clazz", NamesFragment.class.getName())).setup().get();
        NamesFragment screen = (NamesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContent).getVisibility());

        screen.setNames(Arrays.asList("Ada", "Grace"));
        assertEquals(View.GONE, activity.findViewById(R.id.noContent).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        screen.setNames(new ArrayList<>());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContent).getVisibility());
    }
}
