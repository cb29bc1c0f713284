/*
 * Draws a full-width row with a white HH:mm clock on the left and a Wi-Fi status icon on the
 * right. The clock is an Android TextClock embedded through AndroidView. Its time zone comes from
 * CoreTimeManager's shop time zone state, collected in a lifecycle-aware way. A change to that
 * state recomposes the row and pushes the new zone into the existing view.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.util.TypedValue
import android.widget.TextClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.R

@Composable
fun ActivationFlowStatusBar(
    wifiConnected: Boolean,
    modifier: Modifier = Modifier
) {
    // Reading this state inside the composable makes a zone change trigger recomposition, and the
    // update block below then re-applies the zone.
    val timeZoneId by CoreTimeManager.shopTimeZoneIdState.collectAsStateWithLifecycle()
    // The ssp result is unwrapped to a plain float because TextClock.setTextSize takes a raw
    // number plus a unit.
    val clockTextSp = ssp(24).value

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The factory runs only once, while update runs after creation and on recompositions, so
        // the zone and text size are also set in update to follow later changes.
        AndroidView(
            factory = { context ->
                TextClock(context).apply {
                    this.timeZone = timeZoneId
                    // TextClock uses format12Hour when the device is set to 12-hour time, so
                    // setting both formats to HH:mm always shows 24-hour time.
                    format12Hour = "HH:mm"
                    format24Hour = "HH:mm"
                    setTextColor(android.graphics.Color.WHITE)
                }
            },
            update = { view ->
                view.timeZone = timeZoneId
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, clockTextSp)
            }
        )

        // Both branches use the same size modifier, so switching between the two icons does not
        // shift the row's layout.
        if (wifiConnected) {
            Image(
                painter = painterResource(id = R.drawable.ic_activation_wifi_high),
                contentDescription = null,
                modifier = Modifier.size(sdpAtLeast(40, 28f))
            )
        } else {
            Icon(
                imageVector = Icons.Filled.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(sdpAtLeast(40, 28f)),
                tint = Color.White
            )
        }
    }
}
