/*
 * Shows the state of the VPN connection while the screen is visible, reading every value from
 * VpnStatus. Between onStart and onStop it listens to VpnStatus and runs a ticker that redraws the
 * elapsed time once a second. Each status report redraws the status text, the icons and the
 * server, account and IP values, and a DISCONNECTED report closes the screen. Disconnecting binds
 * to SslVpnService only to call stopVpn.
 */
package com.zalvono.vpnplus.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.VpnStatus;
import com.zalvono.vpnplus.VpnStatus.Status;
import com.zalvono.vpnplus.core.SslVpnService;
import com.zalvono.vpnplus.databinding.ActivityConnectedBinding;

import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the live connection: status, time connected, server, account and IP.
 */
public class ConnectedActivity extends BaseActivity implements VpnStatus.VpnStatusListener {

    private ActivityConnectedBinding binding;
    /**
     * Tied to the main looper, so the ticker runs on the UI thread and may touch the views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // the start time is a Date's, so the clock read here is too
            long seconds = Math.max(0, (new Date().getTime() - VpnStatus.getStartTime()) / 1000);
            // Example: 3725 seconds gives 01:02:05. Hours don't wrap, so 100000 seconds gives
            // 27:46:40.
            binding.connectedTime.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, seconds % 3600 / 60, seconds % 60));
            // Reposts itself, so a single post in onStart keeps it ticking until onStop removes
            // it.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityConnectedBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.serverInfo.infoTitle.setText(R.string.info_server);
        binding.accountInfo.infoTitle.setText(R.string.info_account);
        binding.ipInfo.infoTitle.setText(R.string.info_ip);
        binding.infoIcon.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));
        binding.buttonDisconnectLayout.disconnectButton.setOnClickListener(view -> disconnect());
    }

    @Override
    protected void onStart() {
        super.onStart();
        VpnStatus.addVpnStatusListener(this);
        mHandler.post(mTicker);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VpnStatus.removeVpnStatusListener(this);
        // The listener and the ticker stop together, so neither redraws a screen that is no longer
        // shown.
        mHandler.removeCallbacks(mTicker);
    }

    @Override
    public void onStatusChanged(Status status) {
        // The update runs on the UI thread whatever thread reports the status.
        runOnUiThread(() -> {
            if (status == Status.DISCONNECTED) {
                finish();
                return;
            }
            binding.status.setText(status.toDisplayString(this));
            binding.iconConnected.setVisibility(status == Status.CONNECTED ? View.VISIBLE : View.GONE);
            // At most one of the three icons is visible, and a status outside these cases hides
            // all of them.
            binding.iconLoading.setVisibility(status == Status.CONNECTING || status == Status.RECONNECTING ? View.VISIBLE : View.GONE);
            binding.iconConnectionUnavailable.setVisibility(status == Status.DISCONNECTED_AND_WAIT_FOR_SERVER ? View.VISIBLE : View.GONE);
            binding.serverInfo.infoValue.setText(VpnStatus.getAddress());
            binding.accountInfo.infoValue.setText(VpnStatus.getUsername());
            InetAddress ip = VpnStatus.getIp();
            // A missing address shows as an empty value.
            binding.ipInfo.infoValue.setText(ip == null ? "" : ip.getHostAddress());
        });
    }

    private void disconnect() {
        Intent intent = new Intent(this, SslVpnService.class).setAction(Constants.ACTION_SERVICE_BIND);
        // BIND_AUTO_CREATE starts the service if needed, so the connection below can be reached.
        bindService(intent, mStopVpnConnection, BIND_AUTO_CREATE);
    }

    /**
     * Binds just to call stopVpn(), then unbinds.
     */
    private final ServiceConnection mStopVpnConnection = new ServiceConnection() {
        // Unbinds right after the stop call, so this connection holds the service for that one
        // call only.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((SslVpnService.ServiceBinder) service).getService().stopVpn();
            unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
