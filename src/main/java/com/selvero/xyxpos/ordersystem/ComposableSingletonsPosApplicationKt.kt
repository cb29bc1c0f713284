/*
 * Three composable lambdas, each built once as a property of this object, forward their arguments
 * unchanged to RecoveryTasksDialog, OrderApproveFlowDialog and MasterConnectionScreen, so each
 * access returns the same function instance.
 */
package com.selvero.xyxpos.ordersystem

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.ordersystem.device.MasterConnectionScreen
import com.selvero.xyxpos.pos.dialog.OrderApproveFlowDialog
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialog

/**
 * Composable singletons used by PosApplication.
 */
object `ComposableSingletonsPosApplicationKt` {
    internal val recoveryTasksDialog: (@Composable (onDismiss: Function0<Unit>) -> Unit) = { onDismiss ->
        RecoveryTasksDialog(onDismiss)
    }

    /**
     * Arguments are passed by position, so this order must match OrderApproveFlowDialog's
     * parameters.
     */
    internal val orderApproveFlowDialog: (@Composable (orderKey: Long, requeueToDining: Boolean, onDismiss: Function0<Unit>) -> Unit) =
        { orderKey, requeueToDining, onDismiss ->
            OrderApproveFlowDialog(orderKey, requeueToDining, onDismiss)
        }

    /**
     * enabled and onSetNew are passed by position in MasterConnectionScreen's parameter order.
     */
    internal val masterConnectionScreen: (@Composable (enabled: Boolean, onSetNew: Function0<Unit>) -> Unit) =
        { enabled, onSetNew ->
            MasterConnectionScreen(
                enabled,
                onSetNew,
            )
        }
}
