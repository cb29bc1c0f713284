/*
 * Sample rendering of the device delete password dialog, given fixed text and two no-op lambdas.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal val deviceDeletePasswordDialogPreview =
    @Composable {
        SettingDeviceDeletePasswordDialog(
            "preview",
            {},
            {},
        )
    }
