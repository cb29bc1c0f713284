/*
 * Wraps UI callbacks so that they run only once staff authorization is settled, when the current
 * composition asks for it. Each wrapper reads the dispatcher, the staff-required flag and the
 * current authorized operation from composition locals while composing. It returns a lambda that
 * decides on each call. A call runs directly when it is still valid and either no authorization is
 * needed or the operation already holds a grant for the code. Otherwise it goes to the
 * dispatcher's run, or to awaitAuthorization in the suspending forms. authorizationValidity ties
 * each returned lambda to its caller's time in composition and to the operation key it was built
 * with.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.CancellationException

/**
 * Step inside a multi-step operation: the direct path checks the held grant with validate rather
 * than consume, and the dispatcher path captures the grant before running the action.
 */
@Composable
fun authorizedOperationStep(
    code: String,
    operationKey: Any?,
    action: () -> Unit
): () -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    // Fixed when composing. A staff-required composition forces authorization for every code;
    // otherwise the device settings decide per code, and a missing dispatcher or setting counts as
    // not required.
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return {
        // When valid() is false, the action is not run directly but still goes to the dispatcher,
        // which gets the same valid check. With no dispatcher, the call does nothing.
        if (valid() && (!requiresAuthorization || operation?.validate(code) == true)) {
            action()
        } else {
            dispatcher?.run(code, valid) {
                // Keep the granted authorization for the following steps of this operation.
                operation?.captureGrant()
                action()
            }
        }
    }
}

@Composable
fun <T> authorizedSuspendingAction(
    code: String,
    operationKey: Any?,
    action: suspend (T) -> Unit
): suspend (T) -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { value ->
        val authorized = valid() && (
            !requiresAuthorization ||
                operation?.consume(code) == true ||
                dispatcher?.awaitAuthorization(code, valid) == true
            )
        // Throwing CancellationException ends the calling coroutine as a cancellation rather than
        // a failure, so nothing after this call in that coroutine runs.
        if (!authorized) throw CancellationException("本次操作授权已取消或失效")
        action(value)
    }
}

@Composable
fun <T> authorizedSuspendingConfirmation(
    code: String,
    operationKey: Any?,
    action: suspend (T) -> Boolean
): suspend (T) -> Boolean {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { value ->
        val authorized = valid() && (
            !requiresAuthorization ||
                operation?.consume(code) == true ||
                dispatcher?.awaitAuthorization(code, valid) == true
            )
        // The && short-circuits: a failed authorization returns false without calling action,
        // giving the caller a plain refusal instead of the exception used by
        // authorizedSuspendingAction.
        authorized && action(value)
    }
}

// The returned check is true only while the caller is in composition and the operation key is unchanged.
@Composable
private fun authorizationValidity(operationKey: Any?): () -> Boolean {
    // remember keeps one lifetime per call site. The effect keyed on it runs once: it marks the
    // lifetime active after the first composition is applied and inactive when the caller leaves
    // composition, so a call made before the effect runs is invalid.
    val lifetime = remember { AuthorizedCallbackLifetime() }
    // Holds the newest key, while the lambda below captures the key from the composition that
    // built it. Example: a callback built with key A is still held after recomposition with key B;
    // its check compares B with A and returns false.
    val currentOperationKey = rememberUpdatedState(operationKey)
    DisposableEffect(lifetime) {
        lifetime.active = true
        onDispose { lifetime.active = false }
    }
    return {
        lifetime.active &&
            currentOperationKey.value == operationKey
    }
}

/**
 * The default operationKey is the code itself, so with a constant code the callback stays valid
 * for as long as its caller is in composition.
 */
@Composable
fun authorizedAction(
    code: String,
    operationKey: Any? = code,
    action: () -> Unit
): () -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return {
        // Takes a grant already held by the surrounding operation through consume. Unlike
        // authorizedOperationStep, nothing is captured after the dispatcher authorizes.
        if (valid() && (!requiresAuthorization || operation?.consume(code) == true)) {
            action()
        } else {
            dispatcher?.run(code, valid) {
                action()
            }
        }
    }
}

/**
 * Same flow as authorizedAction with one argument, which is captured and passed unchanged through
 * the dispatcher path.
 */
@Composable
fun <T> authorizedCallback(
    code: String,
    operationKey: Any? = code,
    action: (T) -> Unit
): (T) -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { value ->
        if (valid() && (!requiresAuthorization || operation?.consume(code) == true)) {
            action(value)
        } else {
            dispatcher?.run(code, valid) {
                action(value)
            }
        }
    }
}

/**
 * Picks the code from each argument, so the need for authorization and the device-settings lookup
 * are worked out per call rather than while composing.
 */
@Composable
fun <T> authorizedCallbackBy(
    operationKey: Any?,
    permission: (T) -> String?,
    action: (T) -> Unit
): (T) -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { value ->
        val code = permission(value)
        val requiresAuthorization =
            staffRequired ||
                (code != null && dispatcher?.deviceSettingsAuthorization?.invoke(code) == true)
        // A null code runs the action without any authorization, even when staff authorization is
        // required, but only while valid(). An invalid call on this branch is dropped instead of
        // going to the dispatcher.
        if (code == null || !requiresAuthorization) {
            if (valid()) action(value)
        } else if (valid() && operation?.consume(code) == true) {
            action(value)
        } else {
            dispatcher?.run(code, valid) {
                action(value)
            }
        }
    }
}

/**
 * Two-argument form of authorizedCallbackBy, with the same per-call choice of code and the same
 * null-code rule.
 */
@Composable
fun <T, U> authorizedCallback2By(
    operationKey: Any?,
    permission: (T, U) -> String?,
    action: (T, U) -> Unit
): (T, U) -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { first, second ->
        val code = permission(first, second)
        val requiresAuthorization =
            staffRequired ||
                (code != null && dispatcher?.deviceSettingsAuthorization?.invoke(code) == true)
        if (code == null || !requiresAuthorization) {
            if (valid()) action(first, second)
        } else if (valid() && operation?.consume(code) == true) {
            action(first, second)
        } else {
            dispatcher?.run(code, valid) {
                action(first, second)
            }
        }
    }
}

/**
 * Three-argument form of authorizedCallback; its operationKey also defaults to the code.
 */
@Composable
fun <T, U, V> authorizedCallback3(
    code: String,
    operationKey: Any? = code,
    action: (T, U, V) -> Unit
): (T, U, V) -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { first, second, third ->
        if (valid() && (!requiresAuthorization || operation?.consume(code) == true)) {
            action(first, second, third)
        } else {
            dispatcher?.run(code, valid) {
                action(first, second, third)
            }
        }
    }
}

/**
 * Four-argument form of authorizedCallback, with the same default key and the same
 * consume-then-dispatcher flow.
 */
@Composable
fun <T, U, V, W> authorizedCallback4(
    code: String,
    operationKey: Any? = code,
    action: (T, U, V, W) -> Unit
): (T, U, V, W) -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffRequired = LocalCoreStaffAuthorizationRequired.current
    val requiresAuthorization = staffRequired || dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    val operation = LocalCoreAuthorizedOperation.current
    val valid = authorizationValidity(operationKey)
    return { first, second, third, fourth ->
        if (valid() && (!requiresAuthorization || operation?.consume(code) == true)) {
            action(first, second, third, fourth)
        } else {
            dispatcher?.run(code, valid) {
                action(first, second, third, fourth)
            }
        }
    }
}
