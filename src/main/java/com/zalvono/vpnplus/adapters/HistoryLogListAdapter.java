/*
 * Shows connection history entries in a RecyclerView, one row per entry with hostname, account,
 * connect date and time, and session length. The adapter reads the list given to its constructor
 * directly, so that list's size and contents at bind time decide what is shown.
 */
package com.zalvono.vpnplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.vos.HistoryLogVo;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryLogListAdapter extends RecyclerView.Adapter<HistoryLogListAdapter.ViewHolder> {

    private List<HistoryLogVo.HistoryLog> mHistoryLogs;
    private Context mContext;

    public HistoryLogListAdapter(Context context, List<HistoryLogVo.HistoryLog> historyLogs) {
        mContext = context;
        mHistoryLogs = historyLogs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_log_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(mHistoryLogs.get(position));
    }

    @Override
    public int getItemCount() {
        return mHistoryLogs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView hostname;
        TextView account;
        TextView date;
        TextView time;

        public ViewHolder(View view) {
            super(view);
            hostname = view.findViewById(R.id.history_hostname);
            account = view.findViewById(R.id.history_account);
            date = view.findViewById(R.id.history_date);
            time = view.findViewById(R.id.history_time);
        }

        private void bindData(HistoryLogVo.HistoryLog log) {
            hostname.setText(log.getHostname());
            account.setText(log.getAccount());

            // Date and time in 24-hour form, year first, in the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            date.setText(df.format(log.getConnectedDate()));

            // Duration is shown as whole hours and leftover minutes, with seconds dropped by
            // integer division: 5,430,000 ms gives 5430 s, so hour is 1 and min is 1830 / 60 = 30.
            long diff = log.getDisconnectedDate().getTime() - log.getConnectedDate().getTime();
            long seconds = diff / 1000;
            long hour = seconds / 3600;
            long min = seconds % 3600 / 60;
            time.setText(mContext.getString(R.string.history_connect_duration, hour, min));
        }
    }
}
