/*
 * Keeps the composable lambdas of the device name dialog in one object. They are a hint text and a
 * bold title, both styled with the shared setting colors and with sp sizes scaled through ssp,
 * plus a preview that renders the dialog with fixed sample values.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R

/**
 * Because each lambda is a val of an object, it is created once, and the same instance is reused
 * by every composition that reads it.
 */
object ComposableSingletonsSelfSettingDeviceNameDialog {
    // Hint shown in the empty device name input
    internal val deviceNameHint: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.self_enter_device_name),
            color = SelfSettingSecondaryTextColor,
            fontSize = 14.ssp()
        )
    }

    // Dialog title
    internal val deviceNameTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.self_device_name),
            color = SelfSettingTextColor,
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Bold
        )
    }

    // Preview content with sample device data and no-op callbacks
    internal val deviceNameDialogPreview: @Composable () -> Unit = {
        SelfSettingDeviceNameDialog(
            "SELF-0001",
            ShopDataScopeToken(208L, 1L),
            "Kiosk 01",
            { },
            { },
            { }
        )
    }
}
