/*
 * Sample rendering of the device name dialog, passing the localized device name label, a fixed
 * name and three no-op lambdas.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.setting.R

@Suppress("ktlint:standard:function-naming")
internal val deviceNameDialogPreview =
    @Composable {
        SettingDeviceNameDialog(
            stringResource(R.string.setting_device_name),
            "Floor 1 POS",
            {},
            {},
            {},
        )
    }
