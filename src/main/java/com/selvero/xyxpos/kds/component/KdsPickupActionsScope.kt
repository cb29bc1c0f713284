/*
 * Wraps content with a shared pickup operations object and shows its order picker and confirm
 * dialogs after the content whenever one is pending. An effect keyed on the enabled flag and the
 * shop capture token dismisses pending requests when picking is disabled or a request's token no
 * longer matches.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.pickup.PickupConfirmDialog
import com.selvero.xyxpos.kds.dialog.KdsPickupOrderPickerDialog

@Composable
fun KdsPickupActionsScope(
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val operations = rememberKdsPickupOperations()
    // SideEffect copies the flag after each successful composition, so the operations object sees
    // the latest value without being recreated.
    SideEffect { operations.enabled = enabled }

    val captureToken = ShopDataScope.captureTokenOrNull()
    CoreLaunchedEffect(enabled, captureToken) {
        if (!enabled) {
            operations.dismiss()
            return@CoreLaunchedEffect
        }

        val pendingConfirmation = operations.confirmation
        val confirmationToken = pendingConfirmation?.token
        // A pending request with a null token is kept; only a non-null token that differs from the
        // current one, including a current null, causes dismissal.
        if (pendingConfirmation != null &&
            confirmationToken != null &&
            confirmationToken != captureToken
        ) {
            operations.dismiss()
            return@CoreLaunchedEffect
        }

        val pendingSelection = operations.selection
        val selectionToken = pendingSelection?.token
        if (pendingSelection != null &&
            selectionToken != null &&
            selectionToken != captureToken
        ) {
            operations.dismiss()
        }
    }

    CompositionLocalProvider(LocalKdsPickupOperations provides operations) {
        content()
        // Choices pass the request's own action and token, so each choice stays tied to the
        // request shown.
        operations.selection?.let { request ->
            KdsPickupOrderPickerDialog(
                state = request,
                isBusy = operations::isBusy,
                onChoose = { candidate -> operations.choose(candidate, request.action, request.token) },
                onDismiss = operations::dismiss,
            )
        }
        operations.confirmation?.let { confirmation ->
            PickupConfirmDialog(
                displayNumber = confirmation.target.displayNumber,
                action = confirmation.action,
                onConfirm = operations::confirm,
                onDismiss = operations::dismiss,
                orderIdentity = confirmation.target.orderIdentity,
            )
        }
    }
}
