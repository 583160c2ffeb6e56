/*
 * Fills a RecyclerView with the logs HistoryLogManager returns. The clear button calls clearLogs
 * on the manager and then redraws the list.
 */
package com.zalvono.vpnplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.adapters.HistoryLogListAdapter;
import com.zalvono.vpnplus.model.HistoryLogManager;

/**
 * The connection history, newest first, with a button that clears it.
 */
public class HistoryLogFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_log, container, false);
        HistoryLogManager manager = HistoryLogManager.getInstance(getActivity().getApplicationContext());
        HistoryLogListAdapter adapter = new HistoryLogListAdapter(getActivity(), manager.getLogs());
        RecyclerView historyList = view.findViewById(R.id.history_list);
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyList.setAdapter(adapter);
        view.findViewById(R.id.history_clear).setOnClickListener(v -> {
            manager.clearLogs();
            // The adapter got the list from getLogs() only once, so this just asks for a redraw.
            // Rows disappear only if clearLogs changes that same list.
            adapter.notifyDataSetChanged();
        });
        return view;
    }
}
