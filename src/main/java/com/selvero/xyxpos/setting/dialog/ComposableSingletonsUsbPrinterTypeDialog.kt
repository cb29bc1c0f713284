/*
 * Holds one composable lambda that draws the heading for a detected USB printer; it sits in an
 * object so every use shares one instance.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R

object `ComposableSingletonsUsbPrinterTypeDialogKt` {
    /**
     * The line height of ssp(38) is larger than the ssp(30) font, which leaves extra vertical
     * space around the heading.
     */
    internal val usbPrinterDetectedTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.setting_usb_printer_detected),
            color = Color(0xFF111827),
            fontSize = ssp(30),
            fontWeight = FontWeight.SemiBold,
            lineHeight = ssp(38)
        )
    }
}
