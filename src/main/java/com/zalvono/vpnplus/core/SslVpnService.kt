/*
 * Runs the VPN as an Android VpnService. It takes login data from a connect intent or from the
 * latest remembered profile, starts the tunnel on a single-thread scheduler and reacts to the
 * TunnelInterface callbacks. When the tunnel opens, it builds the interface from the address,
 * netmask, DNS servers and routes held by TapInterface, and hands the descriptor to the tunnel for
 * packet handling. When the tunnel aborts or closes, it either schedules a reconnect with growing
 * delays, driven by a retry counter and a connectivity receiver, or records history and an error
 * and stops. Every VpnStatus change redraws the foreground notification.
 */
package com.zalvono.vpnplus.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zalvono.vpnplus.Constants
import com.zalvono.vpnplus.R
import com.zalvono.vpnplus.VpnStatus
import com.zalvono.vpnplus.VpnStatus.Status
import com.zalvono.vpnplus.VpnStatus.VpnStatusListener
import com.zalvono.vpnplus.activities.ConnectActivity
import com.zalvono.vpnplus.exceptions.InvalidServerAddressException
import com.zalvono.vpnplus.exceptions.NoPermissionException
import com.zalvono.vpnplus.exceptions.SocketNotProtectedException
import com.zalvono.vpnplus.model.ErrorManager
import com.zalvono.vpnplus.model.HistoryLogManager
import com.zalvono.vpnplus.model.ProfileManager
import com.zalvono.vpnplus.vos.HistoryLogVo.HistoryLog
import com.zalvono.vpnplus.vos.ProfileItemVo.ProfileItem
import java.io.IOException
import java.net.Socket
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SslVpnService : VpnService(), TunnelInterface.TunnelInterfaceListener {
    companion object {
        private const val TAG = "SslVpnService"
    }

    /**
     * Set by stopVpn or by a cause that Utils marks as not reconnectable; once true, the abort and
     * close paths stop the service instead of reconnecting, and onDestroy removes the
     * notification.
     */
    private var mIsStopped = false
    /**
     * Taken from the intent extra or the profile; it decides whether the connectivity receiver is
     * registered, whether failures reconnect and whether the service is sticky.
     */
    private var mIsAutoReconnect = false
    /**
     * Reconnects only happen after at least one successful open, so a first login that fails ends
     * the service; the profile path sets it up front.
     */
    private var mIsEverConnected = false
    /**
     * Captured just before each startTunnel as whether a session id existed then, so a
     * NoPermissionException counts as a stale session only when that attempt reused an id.
     */
    private var mIsSessionKept = false
    private var mLoginData: LoginData? = null
    private var mParcelFileDescriptor: ParcelFileDescriptor? = null
    private var mHistoryLog: HistoryLog? = null
    private val mBinder: IBinder = ServiceBinder()
    private val mTunnelInterface: TunnelInterface =
        TunnelInterface()

    // Auto reconnect things
    private var mRetryCount = 0
    private var mDeviceStateReceiver: DeviceStateReceiver? = null
    /**
     * Executor that runs tunnel starts off the main thread; onDestroy shuts it down, and reconnect
     * recreates it if it is missing or shut down.
     */
    private var mScheduler: ScheduledExecutorService? = null
    /**
     * The pending delayed reconnect, if any; cancelled before a new one is scheduled or when the
     * network drops.
     */
    private var mSchedulerFuture: ScheduledFuture<*>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Generate MAC address
        TapInterface.generateMacAddress(applicationContext)

        // User clicks disconnect button on notification
        if (Constants.ACTION_SSL_VPN_DISCONNECT == intent?.action) {
            // The notification's disconnect action lands here, so an explicit stop goes through
            // the same close path as a user stop.
            stopVpn()
            return START_NOT_STICKY
        }

        // Connect with the credentials passed in the intent
        val loginData: LoginData
        val isRememberMe: Boolean
        if (Constants.ACTION_SSL_VPN_CONNECT == intent?.action) {
            val address = intent.getStringExtra("address")
            val username = intent.getStringExtra("account")
            val password = intent.getStringExtra("password")
            // If any of the three required extras is missing, the service stops before any status
            // or listener is set up.
            if (address == null || username == null || password == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            val otpCode = intent.getStringExtra("otpCode")
            isRememberMe = intent.getBooleanExtra("isRememberMe", false)
            mIsAutoReconnect = intent.getBooleanExtra("isAutoReconnect", false)
            loginData = LoginData(address, username, password, otpCode)
        } else { // Otherwise use the latest remembered profile
            // A null intent, which Android passes when it restarts a sticky service, also reaches
            // this branch and reconnects from the saved profile.
            val profile: ProfileItem? =
                ProfileManager.getInstance(applicationContext).getLatestProfile()
            if (profile == null || !profile.isRememberMe) {
                stopSelf()
                return START_NOT_STICKY
            }
            val address = profile.address
            val username = profile.account
            val password = profile.password
            isRememberMe = profile.isRememberMe
            mIsAutoReconnect = profile.isAutoReconnect
            mIsEverConnected = true // auto enable auto reconnection
            // The !! operators throw if the remembered profile has a null address, account or
            // password.
            loginData = LoginData(address!!, username!!, password!!, null)
        }

        // Check server address
        if (LoginData.hasIPv4MappingAddress(loginData.serverAddress)) {
            ErrorManager.getInstance(applicationContext)
                .setError(InvalidServerAddressException("invalid server address exception"))
            stopSelf()
            return START_NOT_STICKY
        }

        mLoginData = loginData
        // The listener is added before CONNECTING is set, so that first status already posts the
        // notification and calls startForeground.
        VpnStatus.addVpnStatusListener(mVpnStatusListener)
        VpnStatus.setStatus(Status.CONNECTING)
        VpnStatus.setAddress(loginData.serverAddress)
        VpnStatus.setUsername(loginData.username)
        mTunnelInterface.setTunnelInterfaceListener(this)
        if (mIsAutoReconnect) {
            registerDeviceStateReceiver()
        }

        // Connect VPN
        mScheduler = Executors.newSingleThreadScheduledExecutor()
        // The initial attempt is submitted without delay; later attempts go through reconnect,
        // which schedules on this same executor.
        mScheduler!!.submit {
            mIsSessionKept = loginData.sessionId != null
            mTunnelInterface.startTunnel(
                loginData, applicationContext
            )
        }
        // Sticky only when both flags are set, because the restart path reads the profile and
        // gives up unless isRememberMe is true.
        return if (isRememberMe && mIsAutoReconnect) { // let the system restart the service
            START_STICKY
        } else START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only an intent carrying ACTION_SERVICE_BIND gets the local binder; any other bind falls
        // back to VpnService's default.
        return if (Constants.ACTION_SERVICE_BIND == intent?.action) {
            mBinder
        } else super.onBind(intent)
    }

    /**
     * Called when the system withdraws VPN permission; going through stopVpn makes the close
     * callback stop rather than reconnect.
     */
    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts a running start and drops any pending reconnect.
        mScheduler?.shutdownNow()
        if (mIsAutoReconnect) {
            unregisterDeviceStateReceiver()
        }
        VpnStatus.removeVpnStatusListener(mVpnStatusListener)
        VpnStatus.setStatus(Status.DISCONNECTED)
        // The notification is removed only after an explicit stop.
        if (mIsStopped) {
            removeNotification()
        }
        Log.d(TAG, "SslVpnService stop")
    }

    inner class ServiceBinder : Binder() {
        fun getService(): SslVpnService {
            return this@SslVpnService
        }
    }

    fun stopVpn() {
        // The flag must be set before closeTunnel so that the close callback sees it and finishes
        // with stopSelf.
        mIsStopped = true
        mTunnelInterface.closeTunnel(null)
    }

    // TunnelInterfaceListener start

    /**
     * Try to protect from VPN
     *
     * @param socket the socket of the tunnel connection
     */
    override fun onTunnelInterfaceConnected(socket: Socket) {
        // Keep the tunnel socket itself out of the VPN
        if (protect(socket)) {
            Log.d(TAG, "Protect socket successfully")
            return
        }
        // The tunnel socket must bypass the VPN, since its own traffic would otherwise be routed
        // back into the tunnel; if protection fails, the tunnel is closed with that error.
        mTunnelInterface.closeTunnel(SocketNotProtectedException("Failed to protect VPN socket"))
    }

    override fun onTunnelInterfaceOpened() {
        Log.d(TAG, "Tunnel interface opened")
        // Without login data there is no session name, so the open is ignored.
        val loginData = mLoginData ?: return
        val builder = Builder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from API 29.
            builder.setMetered(false)
        }

        // Set up tap device
        builder.setSession(loginData.serverAddress)
            .addAddress(TapInterface.interfaceIp, Utils.convertNetmaskToCIDR(
                TapInterface.interfaceNetmask))
            .setMtu(Constants.INTERFACE_MTU)
        for (dns in TapInterface.dnsIpList) {
            builder.addDnsServer(dns)
        }
        if (!TapInterface.serverRouteList.isEmpty()) {
            for (serverRoute in TapInterface.serverRouteList) {
                builder.addRoute(serverRoute.ip, Utils.convertNetmaskToCIDR(serverRoute.netmask))
            }
        } else {
            builder.addRoute("0.0.0.0", 0) // Add default route
        }

        // Close the old interface, since we want to recreate it
        closeParcelFileDescriptor()
        // The new descriptor is kept in a field so that close, reconnect and the next open can
        // release it.
        mParcelFileDescriptor = builder.establish()
        mTunnelInterface.startHandlingPackets(mParcelFileDescriptor)

        // Set up Connection History
        if (mHistoryLog == null) {
            mHistoryLog = HistoryLog(
                loginData.serverAddress, loginData.username, Date(), null
            )
            VpnStatus.setStartTime(mHistoryLog!!.connectedDate.time)
        }
        mIsEverConnected = true
        // Resetting the count means the next failure starts again at the 3-second delay.
        mRetryCount = 0
        VpnStatus.setStatus(Status.CONNECTED)
    }

    override fun onTunnelInterfaceReasserting() {
        Log.d(TAG, "Tunnel interface reasserting")
        VpnStatus.setStatus(Status.RECONNECTING)
    }

    override fun onTunnelInterfaceAborted(cause: Throwable?) {
        Log.d(TAG, "Tunnel interface aborted")
        val loginData = mLoginData
        // A session id kept from an earlier login and refused is dropped and the login made again
        // at once, skipping the stop and auto-reconnect checks below. A refused id that the web
        // login just gave is final, or a session the server never accepts would be retried for
        // ever.
        if (loginData != null && loginData.sessionId != null && mIsSessionKept && cause is NoPermissionException) {
            loginData.sessionId = null
            reconnect(true)
            return
        }
        // A cause judged not reconnectable ends the session even without a user stop.
        if (!mIsStopped && Utils.isNotReconnectableCause(cause)) {
            mIsStopped = true
        }
        if (mIsAutoReconnect && mIsEverConnected && !mIsStopped) {
            reconnect()
        } else {
            // This runs when the tunnel will not be restarted; the cause is passed on to
            // closeTunnel.
            mTunnelInterface.closeTunnel(cause)
        }
    }

    override fun onTunnelInterfaceClosed(cause: Throwable?) {
        Log.d(TAG, "Tunnel interface closed")
        // TapInterface state and the descriptor are released before any reconnect, so the next
        // open builds from fresh values.
        TapInterface.clear()
        closeParcelFileDescriptor()
        val loginData = mLoginData
        // Same stale-session rule as in onTunnelInterfaceAborted.
        if (loginData != null && loginData.sessionId != null && mIsSessionKept && cause is NoPermissionException) {
            loginData.sessionId = null
            reconnect(true)
            return
        }
        if (!mIsStopped && Utils.isNotReconnectableCause(cause)) {
            mIsStopped = true
        }
        if (mIsAutoReconnect && mIsEverConnected && !mIsStopped) {
            VpnStatus.setStatus(Status.DISCONNECTED_AND_WAIT_FOR_SERVER)
            reconnect()
        } else {
            // Final close: the history entry is finished and stored, the cause is recorded (it may
            // be null), and the service stops.
            if (mHistoryLog != null) {
                mHistoryLog!!.disconnectedDate = Date()
                HistoryLogManager.getInstance(applicationContext).addLog(mHistoryLog!!)
            }
            ErrorManager.getInstance(applicationContext).setError(cause)
            stopSelf()
        }
    }

    // TunnelInterfaceListener end

    private fun closeParcelFileDescriptor() {
        // If close throws IOException, the field still holds the old descriptor.
        try {
            if (mParcelFileDescriptor != null) {
                mParcelFileDescriptor!!.close()
            }
            mParcelFileDescriptor = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Auto reconnect handle
     */
    @Synchronized
    fun registerDeviceStateReceiver() {
        // The null check under the lock makes a repeated registration a no-op.
        if (mDeviceStateReceiver == null) {
            mDeviceStateReceiver = DeviceStateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(mDeviceStateReceiver, intentFilter)
        }
    }

    @Synchronized
    fun unregisterDeviceStateReceiver() {
        if (mDeviceStateReceiver != null) {
            try {
                // The field is cleared only when unregistering succeeds.
                unregisterReceiver(mDeviceStateReceiver)
                mDeviceStateReceiver = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class DeviceStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                networkStateChange(context)
            }
        }

        /**
         * When network state changes, reconnect vpn or wait for the network
         *
         * @param context [Context]
         */
        fun networkStateChange(context: Context) {
            // When the network returns, an immediate reconnect starts only if the status shows it
            // is waiting. When the network is lost, the pending delayed attempt is cancelled so it
            // cannot fire while offline.
            if (Utils.isNetworkConnected(context)) {
                if (Status.DISCONNECTED_AND_WAIT_FOR_SERVER == VpnStatus.getStatus()) {
                    reconnect(true)
                }
            } else {
                VpnStatus.setStatus(Status.DISCONNECTED_AND_WAIT_FOR_SERVER)
                cancelReconnectScheduler()
            }
        }
    }

    private fun cancelReconnectScheduler() {
        synchronized(this) {
            if (mSchedulerFuture != null) {
                // cancel(false) lets an attempt that is already running finish; it only prevents
                // one that has not yet started.
                mSchedulerFuture!!.cancel(false)
            }
            mSchedulerFuture = null
        }
    }

    /**
     * Offline calls just mark the status as waiting; the connectivity receiver triggers the
     * reconnect later. Otherwise the count rises, the old interface is torn down and a new start
     * is scheduled.
     */
    private fun reconnect(immediately: Boolean = false) {
        val loginData = mLoginData ?: return
        if (!Utils.isNetworkConnected(this)) {
            VpnStatus.setStatus(Status.DISCONNECTED_AND_WAIT_FOR_SERVER)
            return
        }
        // The cap keeps the increment from overflowing past Int.MAX_VALUE.
        if (mRetryCount < Int.MAX_VALUE) {
            mRetryCount++
        }
        // Early attempts, and every immediate one, show RECONNECTING; once the count passes the
        // threshold, the status shows waiting for the server.
        if (immediately || mRetryCount <= Constants.AUTO_RECONNECT_CONNECTING_THRESHOLD) {
            VpnStatus.setStatus(Status.RECONNECTING)
        } else {
            VpnStatus.setStatus(Status.DISCONNECTED_AND_WAIT_FOR_SERVER)
        }
        TapInterface.clear()
        closeParcelFileDescriptor()
        cancelReconnectScheduler()
        synchronized(this) {
            if (mScheduler == null || mScheduler!!.isShutdown) {
                mScheduler = Executors.newSingleThreadScheduledExecutor()
            }
            // The task reads the shared loginData, so a session id cleared by the caller is
            // already gone when startTunnel runs.
            mSchedulerFuture = mScheduler!!.schedule({
                Log.d(TAG, "Reconnecting... $mRetryCount")
                mIsSessionKept = loginData.sessionId != null
                mTunnelInterface.startTunnel(loginData, applicationContext)
                // Once startTunnel returns, the task clears its own future.
                mSchedulerFuture = null
            }, (if (immediately) 0 else reconnectInterval).toLong(), TimeUnit.SECONDS)
        }
    }

    /**
     * Delay in seconds, chosen by mRetryCount: count 1 waits 3, counts 2 to 10 wait 10, and count
     * 11 or more waits 60; an immediate reconnect uses 0.
     */
    private val reconnectInterval: Int
        get() = if (mRetryCount <= 1) {
            3
        } else if (mRetryCount <= 10) {
            10
        } else {
            60
        }

    // Notification-related functions start
    private val mVpnStatusListener = VpnStatusListener { status -> showNotification(status) }

    private fun showNotification(status: Status) {
        // No notification is shown before login data is set.
        val loginData = mLoginData ?: return
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager? ?: return
        // Create notification channel
        if (notificationManager.getNotificationChannel(Constants.CHANNEL_ID_STATUS) == null) {
            val notificationChannel = NotificationChannel(
                Constants.CHANNEL_ID_STATUS,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.setSound(null, null)
            notificationChannel.enableVibration(false)
            notificationChannel.enableLights(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Setup notification
        val mainIntent = Intent(applicationContext, ConnectActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val mainPendingIntent = PendingIntent.getActivity(
            applicationContext, 0, mainIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, Constants.CHANNEL_ID_STATUS)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(status.toDisplayString(this)).setOngoing(true)
            .setOnlyAlertOnce(true).setWhen(System.currentTimeMillis())
            .setContentText(loginData.serverAddress)
            .setContentIntent(mainPendingIntent)
        addActionsToNotification(notification)
        val notificationNotice = notification.build()
        notificationManager.notify(Constants.NOTIFICATION_ID_VPN_STATUS, notificationNotice)
        // notify and startForeground use the same id, so the one notification is updated in place
        // and keeps the service in the foreground.
        startForeground(Constants.NOTIFICATION_ID_VPN_STATUS, notificationNotice)
    }

    private fun addActionsToNotification(notification: NotificationCompat.Builder) {
        // The action sends ACTION_SSL_VPN_DISCONNECT back to this service, and onStartCommand
        // answers it with stopVpn.
        val disconnectIntent = Intent(this, SslVpnService::class.java)
        disconnectIntent.action = Constants.ACTION_SSL_VPN_DISCONNECT
        val disconnectPendingIntent =
            PendingIntent.getService(
                this, Constants.REQUEST_CODE_SSL_VPN_DISCONNECT, disconnectIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        notification.addAction(
            R.drawable.tool_cancel,
            getString(R.string.common_disconnect),
            disconnectPendingIntent
        )
    }

    private fun removeNotification() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager? ?: return
        notificationManager.cancel(Constants.NOTIFICATION_ID_VPN_STATUS)
    }
    // Notification-related functions end
}
