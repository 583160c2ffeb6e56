/*
 * Spinner adapter whose view ignores the position and always shows the count set by
 * setSelectCount: a formatted count when it is nonzero, a fixed message when it is zero.
 */
package com.zalvono.vpnplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvono.vpnplus.R;

import java.util.Locale;

public class SpinnerSelectAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private int mCount;

    public SpinnerSelectAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        mContext = context;
    }

    /**
     * Takes effect on the next getView; nothing here triggers a redraw.
     */
    public void setSelectCount(int count) {
        mCount = count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.toolbar_spinner_dropdown_item, parent, false);
        }

        // The cast needs the dropdown item layout's root to be a TextView; a recycled convertView
        // is reused instead of being inflated again.
        TextView selectCount = (TextView) convertView;
        // mCount starts at 0, so before the first setSelectCount the no-selection text is shown; a
        // nonzero count is formatted with the default locale.
        if (mCount != 0) {
            String str = mContext.getString(R.string.num_of_item_selected);
            selectCount.setText(String.format(Locale.getDefault(), str, mCount));
        }
        else {
            selectCount.setText(R.string.no_item_selected);
        }

        return selectCount;
    }
}
