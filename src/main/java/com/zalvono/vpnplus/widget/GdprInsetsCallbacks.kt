package com.zalvono.vpnplus.widget

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalvono.sylibx.ui.style.InsetsHelper

/**
 * Applies edge-to-edge insets to GDPR-related fragments, recognised by their class name.
 */
class GdprInsetsCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
    
    private companion object {
        @Deprecated(
            message = "Substring match on fragment class names",
        )
        const val GDPR_HELPER_PACKAGE = "gdprhelper"


        /**
         * Any case-insensitive substring of the fully qualified name counts, package segments
         * included. A class named PrivacySettingsFragment also matches.
         */
        private val KEYWORDS = arrayOf("gdpr", "agreement", "privacy")
    }
    
    /**
     * This runs on every view creation, so a recreated view gets its insets again.
     */
    override fun onFragmentViewCreated(
        fm: FragmentManager,
        f: Fragment,
        v: View,
        savedInstanceState: Bundle?
    ) {
        // Check if this is a GDPR-related fragment by checking whether its class name contains
        // "gdprhelper" or any GDPR keyword
        val className = f.javaClass.name
        if (shouldApplyInsets(className)) {
            // ALL pads every edge of the fragment root, the bottom navigation bar included.
            InsetsHelper.applyWindowInsets(
                target = v,
                direction = InsetsHelper.Direction.ALL,
                enforceNavBarBottomGap = true,
                inset = { WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() }
            )
            ViewCompat.requestApplyInsets(v)

            // Light status bar appearance (dark icons) for GDPR dialogs
            if (f is DialogFragment) {
                // This is null before the dialog exists, or when the fragment is not shown as a
                // dialog. Only the insets are applied then.
                val window = f.dialog?.window
                if (window != null) {
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController.isAppearanceLightStatusBars = true
                }
            }
        }
    }

    private fun shouldApplyInsets(fragmentClassName: String): Boolean {
        // Check for GDPR package
        if (fragmentClassName.contains(GDPR_HELPER_PACKAGE, ignoreCase = true)) {
            return true
        }
        
        // Check for GDPR keywords
        return KEYWORDS.any { fragmentClassName.contains(it, ignoreCase = true) }
    }
}
