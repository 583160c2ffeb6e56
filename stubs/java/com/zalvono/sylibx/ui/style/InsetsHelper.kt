/*
 * Stand-in for the maker's library object com.zalvono.sylibx.ui.style.InsetsHelper (not served by
 * any registry): pads a view by the window insets of the given types on the given sides.
 */
package com.zalvono.sylibx.ui.style

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object InsetsHelper {

    object Direction {
        const val LEFT = 1
        const val TOP = 2
        const val RIGHT = 4
        const val BOTTOM = 8
        const val HORIZONTAL = LEFT or RIGHT
        const val ALL = LEFT or TOP or RIGHT or BOTTOM
    }

    enum class Mode { PADDING }

    /**
     * The padding the view had first is the base, so repeated dispatches don't add up. With
     * enforceNavBarBottomGap the bottom keeps at least the navigation bar's height.
     */
    @JvmStatic
    fun applyWindowInsets(
        target: View,
        direction: Int,
        mode: Mode = Mode.PADDING,
        enforceNavBarBottomGap: Boolean = false,
        inset: () -> Int = { WindowInsetsCompat.Type.systemBars() },
        onApply: ((Insets) -> Unit)? = null
    ) {
        val left = target.paddingLeft
        val top = target.paddingTop
        val right = target.paddingRight
        val bottom = target.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, windowInsets ->
            val insets = windowInsets.getInsets(inset())
            var bottomInset = if (direction and Direction.BOTTOM != 0) insets.bottom else 0
            if (enforceNavBarBottomGap && direction and Direction.BOTTOM != 0) {
                bottomInset = maxOf(bottomInset, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            }
            if (mode == Mode.PADDING) {
                v.setPadding(
                    left + if (direction and Direction.LEFT != 0) insets.left else 0,
                    top + if (direction and Direction.TOP != 0) insets.top else 0,
                    right + if (direction and Direction.RIGHT != 0) insets.right else 0,
                    bottom + bottomInset
                )
            }
            onApply?.invoke(insets)
            windowInsets
        }
    }
}
