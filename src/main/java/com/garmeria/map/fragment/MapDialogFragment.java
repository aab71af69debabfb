/*
 * Stacks child fragments vertically, each under a padded title, in a layout built in code. Titles
 * and fragments sit in two parallel lists: entries added before the view exists are attached by
 * onCreateView, and later ones are attached at once. showDialog and hideDialog only show and hide
 * the dialog window, and onDestroy is passed on to the listener.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.esupcommon.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of titled child fragments. It can be hidden and shown again while it stays alive.
 */
public class MapDialogFragment extends DialogFragment {

    protected LinearLayout root;
    /**
     * The same index in titles and in fragments forms one entry; addFragment adds to both
     * together.
     */
    protected List<String> titles = new ArrayList<>();
    protected List<Fragment> fragments = new ArrayList<>();
    protected MapDialogListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < fragments.size(); i++) {
            attach(titles.get(i), fragments.get(i));
        }
        return root;
    }

    /**
     * Works before and after the dialog is shown.
     */
    public void addFragment(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
        // Before onCreateView root is null and attach would fail on root.getContext(), so the
        // entry waits in the lists.
        if (root != null) {
            attach(title, fragment);
        }
    }

    protected void attach(String title, Fragment fragment) {
        int padding = Utils.dip2pix(root.getContext(), 8);
        TextView titleView = new TextView(root.getContext());
        titleView.setText(title);
        titleView.setPadding(padding, padding, padding, padding);
        root.addView(titleView);

        FrameLayout frame = new FrameLayout(root.getContext());
        // A new generated id per frame gives each child its own container for the transaction
        // below.
        frame.setId(View.generateViewId());
        root.addView(frame);
        // commit is scheduled rather than run at once, so the child is not yet added when attach
        // returns.
        getChildFragmentManager().beginTransaction().add(frame.getId(), fragment).commit();
    }

    public void showDialog() {
        // Needs the dialog to exist already; getDialog is null before it is created.
        getDialog().show();
    }

    public void hideDialog() {
        getDialog().hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onDestroy();
        }
    }

    public void setMapDialogListener(MapDialogListener listener) {
        this.listener = listener;
    }

    public interface MapDialogListener {
        void onDestroy();
    }
}
