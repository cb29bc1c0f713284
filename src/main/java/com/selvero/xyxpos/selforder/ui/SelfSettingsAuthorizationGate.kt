/*
 * Gates the self-order settings content behind a staff authorization for "pos_selfSettings". A
 * dispatcher that accepts only that code hosts a pending operation keyed by the shop binding
 * generation. The authorization prompt is shown until it reports success, which bumps a local
 * counter, and then the content is shown. The counter is cleared when the permission revision,
 * binding or lifecycle state changes and the operation no longer reports authorized.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizePendingOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionHost
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.LocalCoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.LocalCoreStaffAuthorizationRequired
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
internal fun SelfSettingsAuthorizationGate(
    onDismiss: () -> Unit,
    onBusyChanged: (Boolean) -> Unit = {},
    content: @Composable () -> Unit
) {
    val authorizationDispatcher = remember {
        // Remembered once; only the self-settings action code may be authorized before login, and
        // the self-order device is never a staff terminal.
        CoreAuthorizedActionDispatcher(
            { it == "pos_selfSettings" },
            staffTerminal = { false }
        )
    }
    val snapshot by PosRolePermissionRepository.snapshots.collectAsStateWithLifecycle()
    // Used as the operation key for both the pending operation and the prompt, and as a trigger
    // for the reset effect.
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Plain collectAsState keeps collecting in every lifecycle state, so the gate also sees states
    // below STARTED, which collectAsStateWithLifecycle would stop collecting.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Lets the SideEffect and the onDispose callback call the latest lambda without restarting the
    // Unit-keyed DisposableEffect.
    val updatedOnBusyChanged by rememberUpdatedState(onBusyChanged)
    // Zero means no success has been seen by this gate, and each onAuthorized adds one. For
    // example, 0 becomes 1 after the prompt succeeds.
    var authorizationVersion by remember { mutableIntStateOf(0) }

    CoreAuthorizedActionHost(
        dispatcher = authorizationDispatcher
    ) {
        val pendingOperation = rememberAuthorizedOperation(
            code = "pos_selfSettings",
            operationKey = bindingGeneration
        )
        CoreAuthorizedOperationContent(pendingOperation) {
            // Drop a granted authorization once permissions, shop binding or lifecycle change and it no longer holds.
            CoreLaunchedEffect(snapshot.revision, bindingGeneration, lifecycleState) {
                if (!pendingOperation.isAuthorized()) {
                    authorizationVersion = 0
                }
            }
            // Both must hold: the operation can stop reporting authorized before the effect clears
            // the counter, and a counter of 0 keeps the prompt up.
            val authorized = authorizationVersion > 0 && pendingOperation.isAuthorized()
            // Runs after every successful composition, so the host sees busy=true whenever the
            // prompt is active.
            SideEffect {
                updatedOnBusyChanged(!authorized)
            }
            // With a Unit key this runs once, and on leaving composition it clears busy so the
            // host is not left stuck.
            DisposableEffect(Unit) {
                onDispose {
                    updatedOnBusyChanged(false)
                }
            }
            // Below STARTED neither the prompt nor the content is composed. The effects above are
            // still registered, so busy reporting continues.
            if (!lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
                return@CoreAuthorizedOperationContent
            }

            if (authorized) {
                // Inside granted content, nested composables see no staff requirement and no
                // dispatcher.
                CompositionLocalProvider(
                    LocalCoreStaffAuthorizationRequired provides false,
                    LocalCoreAuthorizedActionDispatcher provides null
                ) {
                    content()
                }
            } else {
                CoreAuthorizePendingOperation(
                    permissionCode = "pos_selfSettings",
                    operationKey = bindingGeneration,
                    onDismiss = onDismiss,
                    onAuthorized = { authorizationVersion += 1 },
                    operation = pendingOperation
                )
            }
        }
    }
}
