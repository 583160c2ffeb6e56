/*
 * Keeps views clear of system bars and display cutouts. Top handling goes through InsetsHelper as
 * top and horizontal padding, and also stretches fixed heights. Bottom handling installs its own
 * listener, which adds the bottom inset to the view's original bottom margin. Two weak sets record
 * which views already got each direction, so repeat calls do nothing and a view set up for one
 * direction is refused the other. applyToToolbars walks a hierarchy and gives each Toolbar it
 * finds the top handling.
 */
package com.zalvono.vpnplus.widget

import android.content.pm.ApplicationInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zalvono.sylibx.ui.style.InsetsHelper
import java.util.Collections
import java.util.WeakHashMap

/**
 * Edge-to-edge inset helpers.
 *
 * Top insets are applied through [InsetsHelper].
 */
object EdgeToEdgeInsetsHelper {
    /**
     * Weak keys let discarded views be collected without explicit removal; membership marks a view
     * as already set up for that direction.
     */
    private val TOP_APPLIED: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    private val BOTTOM_APPLIED: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun applyTopInsets(view: View?) {
        if (view == null) return
        if (hasOtherDirection(view, BOTTOM_APPLIED, "top")) return
        // add returns false for a view handled before, so a second call never stacks another
        // listener.
        if (!TOP_APPLIED.add(view)) return

        // Stretch a fixed-height view too so its content isn't clipped at the bottom;
        // InsetsHelper.Mode.PADDING leaves the height alone.
        val layoutParams = view.layoutParams
        // Captured once, before any inset is added, so each apply starts from the original height.
        // For example, 56 plus a top inset of 24 gives 80, and a later inset of 30 gives 86, not
        // 110. WRAP_CONTENT and MATCH_PARENT are negative, so they skip the stretch.
        val originalHeight = layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

        InsetsHelper.applyWindowInsets(
            target = view,
            direction = InsetsHelper.Direction.TOP or InsetsHelper.Direction.HORIZONTAL,
            mode = InsetsHelper.Mode.PADDING,
            enforceNavBarBottomGap = true,
            inset = { WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() },
            onApply = { insets ->
                if (layoutParams != null && originalHeight > 0) {
                    layoutParams.height = originalHeight + insets.top
                    view.layoutParams = layoutParams
                }
            }
        )
        // Asks for a fresh inset dispatch so the new listener runs even if insets were already
        // delivered.
        ViewCompat.requestApplyInsets(view)
    }

    @JvmStatic
    fun applyBottomInsets(view: View?) {
        if (view == null) return
        if (hasOtherDirection(view, TOP_APPLIED, "bottom")) return
        if (!BOTTOM_APPLIED.add(view)) return

        val layoutParams = view.layoutParams
        val marginLayoutParams = layoutParams as? ViewGroup.MarginLayoutParams
        // Read before the listener exists so every later inset is added to this base. Views
        // without MarginLayoutParams get 0 and are left untouched by the listener.
        val originalMarginBottom = marginLayoutParams?.bottomMargin ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val bottomType = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

            val insets = windowInsets.getInsets(bottomType)
            val currentLayoutParams = v.layoutParams
            val currentMarginLayoutParams = currentLayoutParams as? ViewGroup.MarginLayoutParams

            if (currentMarginLayoutParams != null) {
                val newMarginBottom = originalMarginBottom + insets.bottom
                // Comparing first skips reassigning layoutParams, and the layout request that
                // comes with it, when nothing changed.
                if (currentMarginLayoutParams.bottomMargin != newMarginBottom) {
                    currentMarginLayoutParams.bottomMargin = newMarginBottom
                    v.layoutParams = currentMarginLayoutParams
                }
            }
            // Returned unconsumed so child views still receive the same insets.
            windowInsets
        }

        ViewCompat.requestApplyInsets(view)
    }

    /**
     * [applyBottomInsets] and [applyTopInsets] share one OnApplyWindowInsetsListener slot per View
     * and are mutually exclusive per view. In a debuggable build, fail fast on a mixed use; otherwise
     * log a warning and skip the second call so the existing listener survives.
     */
    private fun hasOtherDirection(view: View, other: Set<View>, direction: String): Boolean {
        if (view !in other) return false
        val message = "$direction insets requested for a view that already has the other direction; " +
                "they share one OnApplyWindowInsetsListener, so this call is skipped"
        val isDebuggable = (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable) error(message) else Log.w("EdgeToEdgeInsets", message)
        return true
    }

    /**
     * Utility to apply insets to all toolbars in a view hierarchy
     */
    @JvmStatic
    fun applyToToolbars(root: View?) {
        if (root == null) return

        if (root is Toolbar) {
            applyTopInsets(root)
            // Returns without descending, so a Toolbar nested inside another Toolbar is never
            // visited.
            return
        }

        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                applyToToolbars(root.getChildAt(i))
            }
        }
    }
}
