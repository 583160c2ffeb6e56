/*
 * Runs the VPN login screen. It reads a server address, an account, a password and two option
 * flags, checks them, and gets the system's VPN consent. It then saves the entries as a profile
 * and starts SslVpnService with a connect intent. Progress comes back through onStatusChanged: a
 * progress dialog shows while connecting, ConnectedActivity opens once the session is up, and a
 * disconnect's stored error becomes an OTP prompt, a certificate trust flow, an update prompt, a
 * field error or a plain alert. The status listener is only added after GDPR agreement, and only
 * between onStart and onStop.
 */
package com.zalvono.vpnplus.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.sycertificatemanager.util.CertificateUtil
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import com.zalvono.vpnplus.Constants
import com.zalvono.vpnplus.R
import com.zalvono.vpnplus.VpnStatus
import com.zalvono.vpnplus.VpnStatus.Status
import com.zalvono.vpnplus.core.FirebaseAnalyticsUtil
import com.zalvono.vpnplus.core.SslVpnService
import com.zalvono.vpnplus.core.SslVpnService.ServiceBinder
import com.zalvono.vpnplus.core.Utils
import com.zalvono.vpnplus.databinding.ActivityConnectBinding
import com.zalvono.vpnplus.exceptions.ApiException
import com.zalvono.vpnplus.exceptions.ErrorDescriptor
import com.zalvono.vpnplus.exceptions.InvalidServerAddressException
import com.zalvono.vpnplus.exceptions.NeedUpdateException
import com.zalvono.vpnplus.model.ErrorManager
import com.zalvono.vpnplus.model.ProfileManager
import com.zalvono.vpnplus.vos.ProfileItemVo.ProfileItem
import com.zalvono.vpnplus.widget.EdgeToEdgeInsetsHelper
import com.zalvono.vpnplus.widget.GdprInsetsCallbacks
import java.net.URL
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Besides being a screen, it is a VpnStatus listener and a GDPRHelper callback target, so status
 * changes and agreement results both arrive as method calls on this activity.
 */
class ConnectActivity : BaseActivity(), VpnStatus.VpnStatusListener, GDPRHelper.Callbacks {

    /**
     * Set by the OTP dialog's OK button and read by the next connect request in onActivityResult,
     * which sends it once and resets it to null so later connects do not reuse it.
     */
    private var otpCode: String? = null
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
     * replaced between the two.
     */
    private val gdprInsetsCallbacks = GdprInsetsCallbacks()

    private lateinit var binding: ActivityConnectBinding
    private lateinit var mAddressEditText: EditText
    private lateinit var mUsernameEditText: EditText
    private lateinit var mPasswordEditText: EditText
    private lateinit var mRememberMeCheckBox: CheckBox
    private lateinit var mAutoReconnectCheckBox: CheckBox
    /**
     * Shown on CONNECTING and dismissed on every other handled status; cancelling it by the user
     * stops the VPN through mStopVpnConnection.
     */
    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var mProfileManager: ProfileManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With recursive set to false, only fragments of this activity's own fragment manager are
        // reported, not those of nested child managers.
        supportFragmentManager.registerFragmentLifecycleCallbacks(gdprInsetsCallbacks, false)

        binding = ActivityConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        EdgeToEdgeInsetsHelper.applyBottomInsets(binding.loginView.findViewById(R.id.login_panel_tools))

        with(binding.loginView.inputFormContainer) {
            mAddressEditText = findViewById(R.id.address)
            mUsernameEditText = findViewById(R.id.username)
            mPasswordEditText = findViewById(R.id.password)
            mRememberMeCheckBox = findViewById(R.id.remember_me_checkbox)
            mAutoReconnectCheckBox = findViewById(R.id.auto_reconnect_checkbox)
        }

        binding.loginView.login.setOnClickListener { connect() }
        binding.loginView.inputFormContainer.findViewById<View>(R.id.profile_icon)
            .setOnClickListener { view: View -> showProfilesActivity(view) }
        binding.loginView.help.setOnClickListener { view: View -> showHelpActivity(view) }
        binding.loginView.setting.setOnClickListener { view: View -> showSettingActivity(view) }
        GDPRHelper.checkAgreement(this, supportFragmentManager, null, true)

        mProgressDialog = ProgressDialog(this).apply {
            val msg = getString(R.string.status_connecting)
            setMessage(String.format("%s...", msg))
            isIndeterminate = true
            setCancelable(true)
            setCanceledOnTouchOutside(false)
            // Cancel does not stop the VPN directly: it binds to SslVpnService with
            // ACTION_SERVICE_BIND, and mStopVpnConnection calls stopVpn once bound and then
            // unbinds; BIND_AUTO_CREATE creates the service if it is not running.
            setOnCancelListener {
                Intent(this@ConnectActivity, SslVpnService::class.java).run {
                    action = Constants.ACTION_SERVICE_BIND
                    bindService(this, mStopVpnConnection, BIND_AUTO_CREATE)
                }
            }
        }
        mProfileManager = ProfileManager.getInstance(applicationContext)

        // Prefill only on a fresh launch; after recreation the fields restore their own saved
        // text, and overwriting them would discard the user's edits.
        if (savedInstanceState == null) {
            mProfileManager.latestProfile?.let { profileItem -> updateInput(profileItem) }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip the
        // request; the launcher ignores the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onDestroy() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(gdprInsetsCallbacks)
        super.onDestroy()
    }

    override fun onGDPRAgreed(
        fromDialog: Boolean,
        agreementInfo: AgreementInfo,
        bundle: Bundle?
    ) {
        FirebaseAnalyticsUtil.applyGdprUdcChoice(this, fromDialog, agreementInfo)
        // When agreement comes from the dialog, onStart has already run and skipped registration
        // because agreement was not yet given, so the listener is added here instead.
        if (fromDialog) {
            VpnStatus.addVpnStatusListener(this)
        }
    }

    override fun onStart() {
        super.onStart()
        if (GDPRHelper.getAgreementInfo(this).isAgreed) {
            VpnStatus.addVpnStatusListener(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart so status updates stop reaching this screen while it is not visible.
        VpnStatus.removeVpnStatusListener(this)
    }

    /**
     * On invalid input the first bad field already shows its error and has focus, so nothing more
     * is done here.
     */
    private fun connect() {
        if (!validateInput()) {
            return
        }
        setKeyboardHidden()
        startConnect()
    }

    private fun showProfilesActivity(view: View) {
        val intent = Intent(this, ProfilesActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_PROFILES)
    }

    private fun showHelpActivity(view: View) {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    private fun showSettingActivity(view: View) {
        val intent = Intent(this, CertificateManageActivity::class.java)
        startActivity(intent)
    }

    /**
     * Checks run in a fixed order (address empty, address parse, account, password) and stop at
     * the first failure, so only one field gets an error at a time. For example, a parsable
     * address with an empty username clears the address error, sets the account error and returns
     * false before the password is looked at.
     */
    private fun validateInput(): Boolean {
        val address = mAddressEditText.text.toString()
        if (TextUtils.isEmpty(address)) {
            mAddressEditText.error = getString(R.string.empty_address)
            mAddressEditText.requestFocus()
            return false
        }

        if (!isAddressValid(address)) {
            mAddressEditText.error = getString(R.string.error_domain_name_ip)
            mAddressEditText.requestFocus()
            return false
        } else {
            mAddressEditText.error = null
        }

        val account = mUsernameEditText.text.toString()
        if (TextUtils.isEmpty(account)) {
            mUsernameEditText.error = getString(R.string.empty_account_password)
            mUsernameEditText.requestFocus()
            return false
        } else {
            mUsernameEditText.error = null
        }

        val password = mPasswordEditText.text.toString()
        if (TextUtils.isEmpty(password)) {
            mPasswordEditText.error = getString(R.string.empty_account_password)
            mPasswordEditText.requestFocus()
            return false
        } else {
            mPasswordEditText.error = null
        }
        return true
    }

    private fun setKeyboardHidden() {
        // Result is treated as nullable, so a missing input service simply skips hiding.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            // With no focused view there is no window token to use, so the keyboard is left as it
            // is.
            currentFocus?.let {
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

    /**
     * Fills the form from the latest saved profile at startup.
     */
    private fun updateInput(profileItem: ProfileItem) {
        mAddressEditText.setText(profileItem.address)
        mUsernameEditText.setText(profileItem.account)
        mPasswordEditText.setText(profileItem.password)
        mRememberMeCheckBox.isChecked = profileItem.isRememberMe
        mAutoReconnectCheckBox.isChecked = profileItem.isAutoReconnect
    }

    /**
     * Fills the form from the ProfilesActivity result; missing string extras arrive as null, which
     * leaves a field empty, and missing flags arrive as false.
     */
    private fun updateInput(
        address: String?,
        account: String?,
        password: String?,
        isRememberMe: Boolean,
        isAutoReconnect: Boolean
    ) {
        mAddressEditText.setText(address)
        mUsernameEditText.setText(account)
        mPasswordEditText.setText(password)
        mRememberMeCheckBox.isChecked = isRememberMe
        mAutoReconnectCheckBox.isChecked = isAutoReconnect
    }

    /**
     * VpnService.prepare returns a consent intent when the user has not yet approved this app, or
     * null when approval already exists. In the null case the REQUEST_CODE_VPN_PREPARE branch is
     * called directly with RESULT_OK, so both paths reach the same connect code. It is called from
     * connect, the OTP dialog and the certificate trust callback.
     */
    internal fun startConnect() {
        val error = VpnService.prepare(applicationContext)
        if (error != null) {
            startActivityForResult(error, REQUEST_CODE_VPN_PREPARE)
        } else {
            onActivityResult(REQUEST_CODE_VPN_PREPARE, RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused VPN consent or a closed profile list without a result ends here with no
        // change.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_VPN_PREPARE -> {
                try {
                    val address = mAddressEditText.text.toString()
                    // When SynoURL yields no url, the !! throws and the catch below takes it, so
                    // no profile is saved and no service is started.
                    val synoUrl = SynoURL(address).url!!
                    val account = mUsernameEditText.text.toString()
                    val password = mPasswordEditText.text.toString()
                    val isRememberMe = mRememberMeCheckBox.isChecked
                    val isAutoReconnect = mAutoReconnectCheckBox.isChecked

                    val newProfileItem =
                        ProfileItem(address, account, password, isRememberMe, isAutoReconnect)
                    // The profile is stored on every attempt, before it is known whether the
                    // connection works.
                    mProfileManager.addOrUpdateRecord(newProfileItem)

                    val intent = Intent(this, SslVpnService::class.java)
                        .setAction(Constants.ACTION_SSL_VPN_CONNECT)
                        .putExtra("address", synoUrl.authority + synoUrl.path)
                        .putExtra("account", account)
                        .putExtra("password", password)
                        .putExtra("isRememberMe", isRememberMe)
                        .putExtra("isAutoReconnect", isAutoReconnect)
                    // The OTP code goes with one connect intent only.
                    if (otpCode != null) {
                        intent.putExtra("otpCode", otpCode)
                        otpCode = null
                    }
                    startService(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            REQUEST_CODE_PROFILES -> {
                try {
                    data?.extras?.let { bundle ->
                        updateInput(
                            bundle.getString("address"),
                            bundle.getString("account"),
                            bundle.getString("password"),
                            bundle.getBoolean("isRememberMe"),
                            bundle.getBoolean("isAutoReconnect")
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Used only by the progress dialog's cancel action; it unbinds itself right after stopping, so
     * the binding does not outlive the stop request.
     */
    private val mStopVpnConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast expects the binder returned by SslVpnService for the explicit bind intent
            // above.
            val binder = service as ServiceBinder
            binder.getService().stopVpn()
            unbindService(this)
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * Runs on the main thread whatever thread reports the status, since it shows dialogs and
     * changes views.
     */
    override fun onStatusChanged(status: Status) {
        runOnUiThread {
            when (status) {
                Status.CONNECTING ->
                    mProgressDialog.show()
                // Reconnecting and waiting for the server are treated like connected: the session
                // still exists, so control passes to ConnectedActivity.
                Status.CONNECTED, Status.RECONNECTING, Status.DISCONNECTED_AND_WAIT_FOR_SERVER -> {
                    mProgressDialog.dismiss()
                    showConnectedActivity()
                }
                Status.DISCONNECTED -> {
                    mProgressDialog.dismiss()
                    // With no stored error, a disconnect only dismisses the progress dialog.
                    val error: Throwable? = ErrorManager.getInstance(applicationContext).error
                    if (error != null) {
                        val errorDescription =
                            ErrorDescriptor.getErrorDescription(applicationContext, error)
                        // The OTP check comes first among the error cases; the dialog title is the
                        // error description and the typed code is used by the retry.
                        if (error is ApiException && Utils.needOtpVerification(error)) {
                            // dialog for enter otp code
                            val content =
                                View.inflate(this, R.layout.dialog_enter_otp, null)
                            val editText = content.findViewById<EditText>(R.id.otp)
                            val dialog =
                                AlertDialog.Builder(this)
                                    .setTitle(errorDescription)
                                    .setView(content)
                                    .setPositiveButton(
                                        android.R.string.ok
                                    ) { _, _ ->
                                        otpCode = editText.text.toString()
                                        // Retrying goes through VPN consent again, and the connect
                                        // branch then attaches otpCode.
                                        startConnect()
                                    }
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setCancelable(false)
                                    .create()
                            // Resize mode lets the window shrink so the keyboard does not hide the
                            // OTP field.
                            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                            dialog.show()
                        } else if (error is SSLHandshakeException || error is SSLPeerUnverifiedException) {
                            // Both handshake and unverified-peer errors go to the certificate
                            // flow; trusting the certificate retries the connection, and refusing
                            // does nothing.
                            CertificateUtil.handleCertificateError(
                                error, this,
                                object : CertificateUtil.CallBack {
                                    override fun trust() {
                                        startConnect()
                                    }

                                    override fun unTrust() {
                                    }
                                },
                                CertificateManageActivity::class.java)
                        } else if (error is NeedUpdateException) {
                            //update dialog
                            val dialog =
                                AlertDialog.Builder(this)
                                    .setTitle(R.string.title_need_update_client)
                                    .setMessage(errorDescription)
                                    .setPositiveButton(
                                        R.string.title_update
                                    ) { _, _ ->
                                        val appPackageName = packageName
                                        // Opens the store page for this app's package; if no app
                                        // can handle the market URI, the exception is swallowed
                                        // and the dialog simply closes.
                                        try {
                                            startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=$appPackageName")
                                                )
                                            )
                                        } catch (_: Exception) {
                                        }
                                    }
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setCancelable(false)
                                    .create()
                            dialog.show()
                        } else if (error is InvalidServerAddressException) {
                            // A bad address is shown inline on the address field rather than in a
                            // dialog.
                            mAddressEditText.error = errorDescription
                            mAddressEditText.requestFocus()
                        } else {
                            // Any other error becomes a plain, non-cancelable alert with its
                            // description.
                            AlertDialog.Builder(this)
                                .setTitle(R.string.common_error)
                                .setMessage(errorDescription)
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(false)
                                .show()
                        }
                    }
                }
                else -> {}
            }
        }
    }

    private fun showConnectedActivity() {
        val intent = Intent(this, ConnectedActivity::class.java)
        startActivity(intent)
    }

    /**
     * Declared as a field initializer because activity result launchers must be registered before
     * the activity is started; the granted flag is ignored.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _: Boolean ->
    }

    /**
     * The request codes tell the two onActivityResult branches apart.
     */
    companion object {
        private const val REQUEST_CODE_VPN_PREPARE = 0
        private const val REQUEST_CODE_PROFILES = 1

        /**
         * An address counts as valid only when SynoURL builds a non-null url without throwing; any
         * exception during parsing gives false.
         */
        fun isAddressValid(userInputAddress: String): Boolean {
            var url: URL? = null
            try {
                url = SynoURL(userInputAddress).url
            } catch (_: Exception) {
            }
            return url != null
        }
    }
}
