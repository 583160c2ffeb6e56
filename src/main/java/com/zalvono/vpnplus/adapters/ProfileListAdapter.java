/*
 * Lists saved profiles and supports a multi-select mode. A MultiSelector holds the selected
 * positions; mIsInSelectionMode drives each row's layout (checkbox or connect icon) while the
 * selector's selectable flag drives click handling, and setSelectionMode sets both together. Each
 * selection change is reported through EventListener.onSelectionChanged, and full rebinds via
 * notifyDataSetChanged refresh the checkboxes. Outside selection mode, taps on a row or its
 * connect icon are forwarded to the listener with the bound position and item.
 */
package com.zalvono.vpnplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.vos.ProfileItemVo;

import java.util.ArrayList;
import java.util.List;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ViewHolder> {

    /**
     * Callbacks to the hosting screen; the listener is optional and each call site checks it for
     * null.
     */
    public interface EventListener {
        void onSelectionChanged();
        void onEnterSelectionMode();
        void onItemClick(int position, ProfileItemVo.ProfileItem item);
        void onConnectClick(int position, ProfileItemVo.ProfileItem item);
    }

    private Context mContext;
    private MultiSelector mMultiSelector;
    private List<ProfileItemVo.ProfileItem> mProfileItems;
    private boolean mIsInSelectionMode = false;
    private ProfileListAdapter.EventListener mListener;

    public ProfileListAdapter(Context context, List<ProfileItemVo.ProfileItem> items) {
        mContext = context;
        mProfileItems = items;
        mMultiSelector = new MultiSelector();
    }

    @Override
    public int getItemCount() {
        return mProfileItems.size();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(mProfileItems.get(position), position);
    }

    public void setEventListener(ProfileListAdapter.EventListener listener) {
        mListener = listener;
    }

    public void setSelectionMode(boolean enabled) {
        mIsInSelectionMode = enabled;
        mMultiSelector.setSelectable(enabled);

        // onEnterSelectionMode fires only when enabling; leaving the mode notifies nothing, and
        // existing selections are not cleared here.
        if (mListener != null && enabled) {
            mListener.onEnterSelectionMode();
        }

        // Update the UI of checkbox on all viewHolder.
        notifyDataSetChanged();
    }

    public boolean isInSelectionMode() {
        return mIsInSelectionMode;
    }

    public void setAllSelectionAs(boolean isSelected) {
        // Clearing first means false empties the selection while true marks every position from 0
        // to size-1; the listener and all rows are refreshed in both cases.
        mMultiSelector.clearSelections();

        if (isSelected) {
            for (int i = 0; i < mProfileItems.size(); i++) {
                recordSelectionAt(i, isSelected);
            }
        }

        notifyOnSelectionChanged();
        notifyDataSetChanged();  // Update the UI of checkbox on all viewHolder.
    }

    public void clearSelection() {
        setAllSelectionAs(false);
    }

    public List<ProfileItemVo.ProfileItem> getSelectedItems() {
        ArrayList<ProfileItemVo.ProfileItem> selectedItems = new ArrayList<ProfileItemVo.ProfileItem>();
        // Positions are mapped back to items in the order the selector returns them; a selected
        // position past the list's end would throw here.
        for (Integer position : mMultiSelector.getSelectedPositions()) {
            selectedItems.add(mProfileItems.get(position));
        }
        return selectedItems;
    }

    public int getSelectedCount() {
        return mMultiSelector.getSelectedPositions().size();
    }

    private boolean isSelected(int position) {
        // getItemId is not overridden in this adapter, so the default id is passed and selection
        // is effectively keyed by position alone.
        return mMultiSelector.isSelected(position, getItemId(position));
    }

    private void recordSelectionAt(int position, boolean isSelected) {
        mMultiSelector.setSelected(position, getItemId(position), isSelected);
    }

    private void notifyOnSelectionChanged() {
        if (mListener != null) {
            mListener.onSelectionChanged();
        }
    }

    public class ViewHolder extends SwappingHolder {

        TextView title;
        TextView content;
        View profileSeparator;
        ImageView connectIcon;
        CheckBox profileCheckBox;
        View profileLayout;

        /**
         * NO_POSITION until bindData runs; the click handlers use whatever position was bound
         * last.
         */
        private int position = RecyclerView.NO_POSITION;
        private ProfileItemVo.ProfileItem profileItem;

        public ViewHolder(View view) {
            super(view, mMultiSelector);

            // SwappingHolder shows this drawable as the row background while the selector is
            // selectable.
            setSelectionModeBackgroundDrawable(
                    ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.list_item_background, null));

            title = view.findViewById(R.id.title);
            content = view.findViewById(R.id.content);
            profileSeparator = view.findViewById(R.id.profile_seperator);
            connectIcon = view.findViewById(R.id.connect_icon);
            profileCheckBox = view.findViewById(R.id.profile_checkbox);
            profileLayout = view.findViewById(R.id.profile_layout);

            connectIcon.setOnClickListener(this::onClickConnectIcon);
            profileCheckBox.setOnCheckedChangeListener(this::onCheckProfileCheckbox);
            profileLayout.setOnClickListener(this::onClickProfileLayout);
            profileLayout.setOnLongClickListener(this::onLongClickProfileLayout);
        }

        void onClickProfileLayout(View view) {
            if (!mMultiSelector.isSelectable()) {
                if (mListener != null) {
                    mListener.onItemClick(position, profileItem);
                }
            }
            else {
                // In selection mode a tap toggles the row: a selected row becomes unselected and
                // the reverse.
                boolean isSelect = isSelected(position);
                recordSelectionAt(position, !isSelect);
                notifyOnSelectionChanged();
                // Update the UI of profile layout of all listed profile items.
                notifyDataSetChanged();
            }
        }

        boolean onLongClickProfileLayout(View view) {
            if (!mMultiSelector.isSelectable()) {
                // A long press outside selection mode turns the mode on and selects the pressed
                // row; returning true consumes the event so no click follows. In selection mode it
                // returns false and the press is left unhandled.
                setSelectionMode(true);
                recordSelectionAt(position, true);
                notifyOnSelectionChanged();
                return true;
            }
            return false;
        }

        void onClickConnectIcon(View view) {
            if (mListener != null) {
                mListener.onConnectClick(position, profileItem);
            }
        }

        void onCheckProfileCheckbox(CompoundButton buttonView, boolean isChecked) {
            // Fired by user taps and also by setChecked in bindData when the shown state changes;
            // in that case it records the state already held and sends one extra
            // onSelectionChanged.
            recordSelectionAt(position, isChecked);
            notifyOnSelectionChanged();
        }

        private void bindData(ProfileItemVo.ProfileItem profileItem, int position) {
            // position and item are assigned before setChecked at the end, so a checkbox callback
            // raised by rebinding records against this row's new position rather than the one from
            // a recycled binding.
            this.position = position;
            this.profileItem = profileItem;

            title.setText(profileItem.getAddress());
            // With remember-me the account is followed by a fixed mask; no password is read here.
            if (profileItem.isRememberMe()) {
                content.setText(profileItem.getAccount() + " / ********");
            } else {
                content.setText(profileItem.getAccount());
            }

            // Selection mode hides the separator and connect icon and shows the checkbox in their
            // place.
            if (isInSelectionMode()) {
                profileSeparator.setVisibility(View.GONE);
                profileCheckBox.setVisibility(View.VISIBLE);
                connectIcon.setVisibility(View.GONE);
            }
            else {
                profileSeparator.setVisibility(View.VISIBLE);
                profileCheckBox.setVisibility(View.GONE);
                connectIcon.setVisibility(View.VISIBLE);
            }

            profileCheckBox.setChecked(isSelected(position));
        }
    }

}
