/*
 * A base fragment that lets LoadSir wrap each subclass's layout, so that loading or empty pages
 * can cover the content. onCreateView inflates the layout and registers it with the default
 * LoadSir, then onViewCreated calls initView, and a retry tap calls reLoad.
 */
package com.jaltavia.library.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;

/**
 * Inflates getLayoutId() inside a LoadSir page; initView runs once the view exists.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onCreateView and null until then, so subclasses can use it from initView onward.
     */
    protected LoadService loadService;

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        loadService = LoadSir.getDefault().register(view, v -> reLoad());
        // The wrapper is returned instead of the bare layout, so the view that onViewCreated
        // receives is the LoadSir layout.
        return loadService.getLoadLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public void initView() {
    }

    /**
     * Called when the LoadSir page is tapped to reload.
     */
    public void reLoad() {
    }
}
