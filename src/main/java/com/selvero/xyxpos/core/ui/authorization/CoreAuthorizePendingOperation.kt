/*
 * Runs one permission request inside a Compose effect and sends the result to the newest
 * onAuthorized or onDismiss callback; a new round starts whenever the dispatcher, permission code,
 * operation key or operation changes.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

/**
 * 将挂起权限流程的回调状态桥接到当前 Compose 生命周期。
 *
 * 如果发起请求后授权上下文变化或上游业务 key 变化，授权成功回调不会执行，改为执行 onDismiss。
 */
@Composable
fun CoreAuthorizePendingOperation(
    permissionCode: String,
    operationKey: Any?,
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
    operation: CoreAuthorizedOperation? = null
) {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    // operationKey 负责启动本次权限请求；最新 key 与回调使用最新实例。
    val latestKey by rememberUpdatedState(operationKey)
    val latestAuthorized by rememberUpdatedState(onAuthorized)
    val latestDismiss by rememberUpdatedState(onDismiss)
    CoreLaunchedEffect(dispatcher, permissionCode, operationKey, operation) {
        // The context is captured once per round, and matchesCurrent captures it again on each
        // call, so a null context or a missing dispatcher makes every check false.
        val context = dispatcher?.captureContext?.invoke(permissionCode)
        fun matchesCurrent(): Boolean =
            context != null &&
                context == dispatcher?.captureContext?.invoke(permissionCode) &&
                operationKey == latestKey

        val authorized = if (operation != null) {
            // A mismatched code throws IllegalArgumentException and no callback runs.
            require(operation.code == permissionCode)
            operation.authorize(::matchesCurrent)
        } else if (dispatcher == null) {
            // With neither an operation nor a dispatcher, the request counts as refused and
            // onDismiss runs.
            false
        } else {
            dispatcher.awaitAuthorization(permissionCode, ::matchesCurrent)
        }
        // 授权等待期间授权上下文或 operationKey 变化，都使旧轮次失效。
        if (authorized && matchesCurrent()) {
            latestAuthorized()
        } else {
            latestDismiss()
        }
    }
}
