/*
 * Lists every profile ProfileManager holds and handles the list adapter's events. A tap returns
 * the profile's fields to the calling screen as the result and closes. The connect icon first asks
 * for VPN consent, then saves the profile with a new timestamp and starts SslVpnService with it. A
 * long press opens an action mode whose spinner selects all or none and whose delete item removes
 * the selected profiles.
 */
package com.zalvono.vpnplus.activities;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalvono.sylib.data.SynoURL;
import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.adapters.ProfileListAdapter;
import com.zalvono.vpnplus.adapters.SpinnerSelectAdapter;
import com.zalvono.vpnplus.core.SslVpnService;
import com.zalvono.vpnplus.databinding.ActivityProfileBinding;
import com.zalvono.vpnplus.model.ProfileManager;
import com.zalvono.vpnplus.vos.ProfileItemVo;

import java.net.URL;

/**
 * Lists the saved profiles: a tap fills the login form, the connect icon connects at once (or, with
 * no stored password, fills the form too), and a long press starts selecting profiles to delete.
 */
public class ProfilesActivity extends ToolbarActivity implements ProfileListAdapter.EventListener {

    /**
     * Request code for the system's VPN consent screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_VPN_PREPARE = 0;
    private static final int MENU_DELETE = 1;
    /**
     * Indexes into the spinner's entry array, where position 0 is the blank entry.
     */
    private static final int SPINNER_SELECT_ALL = 1;
    private static final int SPINNER_SELECT_NONE = 2;

    private ProfileListAdapter mAdapter;
    private SpinnerSelectAdapter mSpinnerAdapter;
    /**
     * The profile waiting for VPN consent, kept so that onActivityResult knows what to connect
     * once the consent screen returns.
     */
    private ProfileItemVo.ProfileItem mConnectingProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityProfileBinding binding = ActivityProfileBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setToolbar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_profiles);

        mAdapter = new ProfileListAdapter(this, ProfileManager.getInstance(getApplicationContext()).getAllProfiles());
        mAdapter.setEventListener(this);
        binding.profileList.setLayoutManager(new LinearLayoutManager(this));
        binding.profileList.setAdapter(mAdapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(int position, ProfileItemVo.ProfileItem item) {
        // The extras carry everything the login form needs, including the stored password.
        setResult(RESULT_OK, new Intent()
                .putExtra("address", item.getAddress())
                .putExtra("account", item.getAccount())
                .putExtra("password", item.getPassword())
                .putExtra("isRememberMe", item.isRememberMe())
                .putExtra("isAutoReconnect", item.isAutoReconnect()));
        finish();
    }

    @Override
    public void onConnectClick(int position, ProfileItemVo.ProfileItem item) {
        // Without a stored password it can't connect directly, so the profile goes back to the
        // form as if it were tapped.
        if (TextUtils.isEmpty(item.getPassword())) {
            onItemClick(position, item);
            return;
        }
        mConnectingProfile = item;
        // prepare returns null when consent was already given; the direct onActivityResult call
        // then lets both paths share one connect step.
        Intent consent = VpnService.prepare(getApplicationContext());
        if (consent != null) {
            startActivityForResult(consent, REQUEST_CODE_VPN_PREPARE);
        } else {
            onActivityResult(REQUEST_CODE_VPN_PREPARE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing connects for another request code, a refused consent, or when no profile is
        // waiting.
        if (requestCode != REQUEST_CODE_VPN_PREPARE || resultCode != RESULT_OK || mConnectingProfile == null) {
            return;
        }
        try {
            ProfileItemVo.ProfileItem item = mConnectingProfile;
            // If parsing throws, the catch below skips both the save and the connect.
            URL url = new SynoURL(item.getAddress()).getUrl();
            item.setTimeStamp(System.currentTimeMillis());
            ProfileManager.getInstance(getApplicationContext()).addOrUpdateRecord(item);
            startService(new Intent(this, SslVpnService.class)
                    .setAction(Constants.ACTION_SSL_VPN_CONNECT)
                    .putExtra("address", url.getAuthority() + url.getPath())
                    .putExtra("account", item.getAccount())
                    .putExtra("password", item.getPassword())
                    .putExtra("isRememberMe", item.isRememberMe())
                    .putExtra("isAutoReconnect", item.isAutoReconnect()));
            // Back to the login screen, which shows the progress and then the connected screen.
            finish();
        } catch (Exception e) {
            // Any failure is only printed, and the screen stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onEnterSelectionMode() {
        startActionMode(mActionModeCallback);
    }

    @Override
    public void onSelectionChanged() {
        // The spinner adapter exists only while the action mode is open, so outside it this does
        // nothing.
        if (mSpinnerAdapter != null) {
            mSpinnerAdapter.setSelectCount(mAdapter.getSelectedCount());
            mSpinnerAdapter.notifyDataSetChanged();
        }
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Spinner spinner = new Spinner(ProfilesActivity.this);
            // Entry 0 stands for no choice, so choosing the same entry twice still works.
            mSpinnerAdapter = new SpinnerSelectAdapter(ProfilesActivity.this, R.layout.toolbar_spinner_dropdown_item,
                    new String[]{"", getString(R.string.select_all), getString(R.string.select_none)});
            // Seeds the count so the spinner shows the current selection straight away.
            mSpinnerAdapter.setSelectCount(mAdapter.getSelectedCount());
            spinner.setAdapter(mSpinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == SPINNER_SELECT_ALL || position == SPINNER_SELECT_NONE) {
                        mAdapter.setAllSelectionAs(position == SPINNER_SELECT_ALL);
                        // Going back to the blank entry lets the same choice fire again next time,
                        // because the spinner reports a position only when it changes.
                        parent.setSelection(0);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mode.setCustomView(spinner);
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing needs refreshing after creation, so this returns false.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == MENU_DELETE) {
                // Deletes from ProfileManager the profiles selected in the adapter, then ends the
                // action mode, which runs onDestroyActionMode.
                ProfileManager.getInstance(getApplicationContext()).removeProfiles(mAdapter.getSelectedItems());
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setSelectionMode(false);
            mAdapter.clearSelection();
            // Cleared so that onSelectionChanged stops updating a spinner that is gone.
            mSpinnerAdapter = null;
            onActionModeDestroy();
        }
    };
}
