/*
 * Holds a process-wide, registered approval dialog and device-type check, so top-bar code can show
 * the dialog without depending on its implementation. Call register first; until then the entry
 * stays hidden and Content draws nothing.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.staff.PosStaffSession

object PosTopBarApprovalDialogBridge {

    private var deviceTypeProvider: (() -> BackendDeviceType)? = null
    private var dialogContent: (@Composable (initialDetailId: Long?, singleBatchOnly: Boolean, onDismiss: () -> Unit) -> Unit)? = null

    fun register(
        deviceTypeProvider: () -> BackendDeviceType,
        content: @Composable (initialDetailId: Long?, singleBatchOnly: Boolean, onDismiss: () -> Unit) -> Unit
    ) {
        this.deviceTypeProvider = deviceTypeProvider
        this.dialogContent = content
    }

    fun isAutoOpenAllowed(): Boolean {
        return isEntryVisible()
    }

    fun isEntryVisible(): Boolean {
        // Needs a cashier device, a login made in this process, and a non-null session. Without a
        // registered provider, the comparison sees null and returns false.
        return deviceTypeProvider?.invoke() == BackendDeviceType.CASHIER &&
            PosStaffSession.isLoginEstablishedInCurrentProcess() &&
            PosStaffSession.loginSessionState.value != null
    }

    @Composable
    fun Content(
        initialDetailId: Long?,
        singleBatchOnly: Boolean = false,
        onDismiss: () -> Unit
    ) {
        dialogContent?.invoke(initialDetailId, singleBatchOnly, onDismiss)
    }
}
