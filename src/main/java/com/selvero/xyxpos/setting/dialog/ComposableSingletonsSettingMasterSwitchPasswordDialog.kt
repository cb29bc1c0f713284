/*
 * Sample rendering of the shared password dialog layer from PasswordDialogManager, using the
 * device type password title, a fixed text argument and four no-op lambdas.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.library.manager.PasswordDialogManager
import com.selvero.xyxpos.setting.R

@Suppress("ktlint:standard:function-naming")
internal val masterSwitchPasswordDialogPreview =
    @Composable {
        PasswordDialogManager.PasswordDialogLayer(
            stringResource(R.string.setting_device_type_password_title),
            "123",
            {},
            {},
            {},
            {},
        )
    }
