/*
 * Base for fragments that show a list in the view with id recyclerView and, through a
 * subclass-supplied NoContentView, an empty-state view whose visibility the two helpers switch.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.views.NoContentView;
import com.melvovio.mkeventsmysg.R;

public abstract class RecyclerContentFragment extends BaseFragment {

    /**
     * Looks the list up by id on each call, so it returns null before the view exists or after it
     * is destroyed.
     */
    public RecyclerView getRecyclerView(){
        if(getView() == null){
            return null;
        }
        return getView().findViewById(R.id.recyclerView);
    }

    public abstract NoContentView getNoContentView();

    /**
     * Both helpers skip the change when the subclass returns no view.
     */
    protected void hideContent(){
        ViewGroup noContent = getNoContentView();
        if(noContent != null){
            noContent.setVisibility(View.GONE);
        }
    }

    protected void showContent(){
        ViewGroup noContent = getNoContentView();
        if(noContent != null){
            noContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
      
    }
}
