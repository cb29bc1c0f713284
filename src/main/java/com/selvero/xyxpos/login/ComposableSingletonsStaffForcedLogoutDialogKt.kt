/*
 * Keeps the forced logout dialog's confirm-button label and a preview of the dialog as lambdas
 * stored in an object, so each use reuses one instance. The label needs a RowScope receiver, so it
 * can only be placed in a Row-based slot.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

// Confirm button label and preview content for the forced logout dialog.
object `ComposableSingletonsStaffForcedLogoutDialogKt` {
    /**
     * Text comes from the core module's shared strings, since it is qualified with the core R
     * class.
     */
    internal val staffForcedLogoutOkButtonText: @Composable RowScope.() -> Unit = {
        CoreActionButtonText(
            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_ok),
            color = Color.White,
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The notice and the user describe the same sample staff member; createdAtMillis is zero and
     * onDismiss does nothing.
     */
    internal val staffForcedLogoutDialogPreview: @Composable () -> Unit = {
        StaffForcedLogoutDialog(
            notice = StaffForcedLogoutNotice(
                shopId = 1L,
                staffId = 1L,
                staffName = "周微微",
                loginDeviceName = "POS-2",
                createdAtMillis = 0L,
            ),
            user = LoginUserUiState("周微微", "周微", Color(0xFFF6C4B0), Color(0xFF7F5447)),
            onDismiss = {},
        )
    }
}
