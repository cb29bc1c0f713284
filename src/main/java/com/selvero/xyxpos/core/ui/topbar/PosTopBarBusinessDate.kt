/*
 * Shows a single-line business-day label by wrapping a platform TextView in AndroidView. The text
 * is a localized prefix plus the supplied day value. The factory configures the view once, and
 * update later re-applies text, size and colour only when they change.
 */
package com.selvero.xyxpos.core.ui.topbar

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp

@SuppressLint("SetTextI18n")
@Composable
fun PosTopBarDateClock(
    compact: Boolean,
    foreground: Int,
    businessDayText: @Composable () -> String?
) {
    // The lambda is invoked during composition, so any state it reads recomposes this label. A
    // null result shows "--".
    val businessDayValue = businessDayText() ?: "--"
    val text = stringResource(R.string.core_business_day) + " $businessDayValue"
    val density = LocalDensity.current
    // The size is resolved to pixels here because the TextView is given raw px through
    // COMPLEX_UNIT_PX, which stops Android from scaling it a second time.
    val textSizePx = with(density) { ssp(26).toPx() }
    // Compact mode passes 24f instead of 48f to sdpAtLeast.
    val heightModifier = Modifier.height(sdpAtLeast(64, if (compact) 24f else 48f))
    AndroidView(
        factory = { context ->
            TextView(context).apply {
                setTextColor(foreground)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setSingleLine(true)
                // Dropping font padding keeps the glyphs centred inside the fixed height.
                includeFontPadding = false
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
            }
        },
        modifier = heightModifier,
        update = { view ->
            if (view.text.toString() != text) {
                // Each setter runs only on a real change, which avoids needless relayouts on every
                // recomposition.
                view.text = text
            }
            if (view.textSize != textSizePx) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            }
            if (view.currentTextColor != foreground) {
                view.setTextColor(foreground)
            }
        }
    )
}
