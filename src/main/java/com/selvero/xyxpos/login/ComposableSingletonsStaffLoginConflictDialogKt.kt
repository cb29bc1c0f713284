/*
 * Keeps the staff login conflict dialog's two button labels and a preview of the dialog as lambdas
 * stored in an object, so each use shares one instance. Both labels need a RowScope receiver and
 * share the same font size and weight, differing only in text source and colour.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

// Button labels and preview content for the staff login conflict dialog.
object `ComposableSingletonsStaffLoginConflictDialogKt` {
    /**
     * The cancel text comes from the core module's shared strings through the qualified core R
     * class.
     */
    internal val staffLoginConflictCancelButtonText: @Composable RowScope.() -> Unit = {
        CoreActionButtonText(
            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
            color = Color(0xFF344054),
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The take over text comes from this module's own R class, unlike the cancel label, so moving
     * or renaming either string means editing the matching module's resources.
     */
    internal val staffLoginConflictTakeOverButtonText: @Composable RowScope.() -> Unit = {
        CoreActionButtonText(
            text = stringResource(R.string.login_take_over),
            color = Color.White,
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * requesterSn and requesterDeviceName differ only in letter case; the conflict lists one
     * other device, and onLoginReady ignores both of its arguments.
     */
    internal val staffLoginConflictDialogPreview: @Composable () -> Unit = {
        StaffLoginConflictDialog(
            pendingLogin = PendingStaffLogin(
                staff = previewStaffAccount(),
                requesterSn = "pos-1",
                requesterDeviceName = "POS-1"
            ),
            conflictState = StaffLoginConflictUiState(
                requestId = "preview",
                staffId = 1,
                devices = listOf(StaffLoginConflictDevice("waiter-2", "服务员端-2", "session-2"))
            ),
            onCancel = {},
            onLoginReady = { _, _ -> },
        )
    }
}
