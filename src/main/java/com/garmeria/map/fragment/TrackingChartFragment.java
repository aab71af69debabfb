/*
 * Shows the mileage for one period tab at a time: each tab button calls load with its index, which
 * disables that button, clears both text views and starts a GetChartsResultsTask for the tab. Only
 * the newest request is kept in task, and a new load cancels it first. Results fill one line per
 * user, name then km, and one line per domain.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.map.R;
import com.garmeria.map.contract.ChartDomain;
import com.garmeria.map.contract.UserInfoChart;
import com.garmeria.map.task.GetChartsResultsTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Each user's mileage over the last month, week or day (tabs 0, 1, 2), in the task's order, with
 * the domains.
 */
public class TrackingChartFragment extends Fragment {

    /**
     * A button's index here is the tab number load sends to the task.
     */
    private static final int[] TABS = {R.id.monthly, R.id.weekly, R.id.daily};

    /**
     * Kept because load runs from click handlers after onCreateView has returned.
     */
    Listener listener;
    View root;
    GetChartsResultsTask task;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_map_tracking_chart, container, false);
        root.findViewById(R.id.close).setOnClickListener(v -> listener.onClose());
        for (int i = 0; i < TABS.length; i++) {
            // Copied into a local the lambda can capture, so each button keeps its own index.
            int tab = i;
            root.findViewById(TABS[i]).setOnClickListener(v -> load(tab));
        }
        load(0);
        return root;
    }

    /**
     * Clears the lists and asks for that tab's mileage; an earlier request is cancelled.
     */
    void load(int tab) {
        // load(1) disables weekly and enables monthly and daily, so the tab on screen cannot be
        // requested again by its own button.
        for (int i = 0; i < TABS.length; i++)
            root.findViewById(TABS[i]).setEnabled(i != tab);
        TextView users = root.findViewById(R.id.users), domains = root.findViewById(R.id.domains);
        users.setText("");
        domains.setText("");
        // cancel(true) also interrupts the old task's thread if it is running.
        if (task != null) task.cancel(true);
        task = new GetChartsResultsTask(tab, new GetChartsResultsTask.ChartResutlsCallBack() {
            @Override
            public void onResults(ArrayList<ChartDomain> domainList, List<UserInfoChart> userInfoList, ArrayList<String> axisLeftUserNames) {
                StringBuilder text = new StringBuilder();
                // A row for user1 with km 12.5 gives the line user1: 12.5 km.
                for (UserInfoChart info : userInfoList)
                    text.append(info.getUserName()).append(": ").append(info.getKm()).append(" km\n");
                // trim drops the last newline; with no rows the view stays empty.
                users.setText(text.toString().trim());
                text.setLength(0);
                for (ChartDomain domain : domainList)
                    text.append(domain.getDomain()).append('\n');
                domains.setText(text.toString().trim());
            }

            @Override
            public void onError() {
                if (getContext() != null)
                    Toast.makeText(getContext(), "خطا در دریافت مسافت‌ها", Toast.LENGTH_SHORT).show();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();
    }
}
