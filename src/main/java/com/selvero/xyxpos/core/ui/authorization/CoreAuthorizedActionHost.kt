/*
 * Gives descendant composables an authorization dispatcher and a flag saying whether staff
 * authorization is required, and shows a staff authorization dialog for the dispatcher's pending
 * request. The pending request is cancelled when the lifecycle stops, when the host leaves
 * composition, or when the dispatcher or lifecycle changes. A request whose isCurrent check fails
 * is cancelled instead of shown.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

/**
 * The null default means composables outside a host find no dispatcher.
 */
val LocalCoreAuthorizedActionDispatcher =
    staticCompositionLocalOf<CoreAuthorizedActionDispatcher?> { null }
val LocalCoreStaffAuthorizationRequired = staticCompositionLocalOf { true }

@Composable
fun CoreAuthorizedActionHost(
    dispatcher: CoreAuthorizedActionDispatcher,
    required: Boolean = true,
    content: @Composable () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on dispatcher and lifecycle, so swapping either one removes the old observer and
    // cancels the old dispatcher's request before the new observer is registered.
    DisposableEffect(dispatcher, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) dispatcher.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            dispatcher.cancel()
        }
    }
    CompositionLocalProvider(
        LocalCoreAuthorizedActionDispatcher provides dispatcher,
        LocalCoreStaffAuthorizationRequired provides required,
    ) {
        content()
    }
    // Sits outside the CompositionLocalProvider and takes the dispatcher directly rather than
    // through the local.
    CorePendingAuthorization(dispatcher)
}

@Composable
private fun CorePendingAuthorization(dispatcher: CoreAuthorizedActionDispatcher) {
    val request = dispatcher.pending ?: return
    val isCurrent = request.isCurrent()
    // A request that is no longer current is dropped instead of shown.
    CoreLaunchedEffect(request, isCurrent) {
        if (!isCurrent) dispatcher.cancel()
    }
    if (!isCurrent) return
    // Keying on the request gives each request a fresh dialog, so input entered for one request
    // does not carry into the next.
    key(request) {
        CoreStaffAuthorizationDialog(
            permissionCode = request.code,
            onDismiss = dispatcher::cancel,
            onAuthorized = { dispatcher.complete(request, it) },
            deviceManagement = request.deviceSettings,
            staffTerminal = dispatcher.staffTerminal(),
            allowBeforeLogin = request.context.operatorId == null,
            requirePassword = request.requirePassword,
        )
    }
}
