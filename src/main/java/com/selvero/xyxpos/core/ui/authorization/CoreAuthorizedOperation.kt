/*
 * Runs a user action only after a dispatcher grants authorization for an operation code, and keeps
 * that grant so later checks can confirm it still holds. rememberAuthorizedOperation builds one
 * operation per dispatcher, code, key and requirement, and disposes it when it leaves composition.
 * CoreAuthorizedOperationContent provides the operation to its children and drops its grant on
 * ON_STOP or disposal. The grant is the shared state: begin and authorize set it, validate and
 * consume read it and may clear it, and release and dispose drop it.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Holds a transient authorization grant captured at a user action entry.
 *
 * The action itself is never stored or re-executed.
 */
class CoreAuthorizedOperation internal constructor(
    private val dispatcher: CoreAuthorizedActionDispatcher?,
    internal val code: String,
    private val authorizationRequired: Boolean = true
) {
    private var grant: CoreActionGrant? = null
    /**
     * Set false only by dispose; after that begin does nothing and every check returns false.
     */
    private var active = true

    internal val requiresDeviceSettingsAuthorization: Boolean
        get() = dispatcher?.deviceSettingsAuthorization?.invoke(code) == true

    fun begin(action: () -> Unit) {
        if (!active) return
        // The old grant is cleared before each attempt, so if this attempt is refused, an earlier
        // grant cannot pass a later check.
        grant = null
        if (!authorizationRequired) {
            action()
            return
        }
        // With no dispatcher nothing runs. Inside the block the executing grant is copied before
        // action, so validate calls made by action find it.
        dispatcher?.run(
            code,
            { active }
        ) {
            grant = dispatcher.executingGrant
            action()
        }
    }

    internal fun consume(expectedCode: String): Boolean = validate(expectedCode, consume = true)

    /**
     * When no authorization is required, an active operation counts as authorized without any
     * grant. Otherwise the grant is checked without being consumed, but it is still cleared if
     * found invalid.
     */
    fun isAuthorized(): Boolean = active && (!authorizationRequired || validate(code))

    internal suspend fun authorize(isCurrent: () -> Boolean): Boolean {
        grant = null
        if (!authorizationRequired) return active && isCurrent()

        val dispatcher = dispatcher ?: return false
        val acceptedGrant = dispatcher.awaitGrant(code) { active && isCurrent() }
            ?: return false
        // active and isCurrent are checked again because either can change while awaitGrant is
        // suspended.
        if (!active || !isCurrent() || !dispatcher.isGrantCurrent(acceptedGrant)) return false
        grant = acceptedGrant
        return true
    }

    /**
     * For code "pay", validate("pay") returns true and keeps the grant, while consume("pay")
     * returns true once and then false. A mismatched code returns false and leaves the grant in
     * place.
     */
    internal fun validate(expectedCode: String, consume: Boolean = false): Boolean {
        val currentGrant = grant ?: return false
        if (expectedCode != code) return false
        val valid = active && dispatcher?.isGrantCurrent(currentGrant) == true
        if (consume || !valid) {
            grant = null
        }
        return valid
    }

    /**
     * Takes the dispatcher's executing grant only if it was issued for this operation's code.
     */
    internal fun captureGrant() {
        val executingGrant = dispatcher?.executingGrant
        if (active && executingGrant?.code == code) {
            grant = executingGrant
        }
    }

    internal fun release() {
        grant = null
    }

    internal fun dispose() {
        release()
        active = false
    }
}

val LocalCoreAuthorizedOperation = staticCompositionLocalOf<CoreAuthorizedOperation?> { null }

/**
 * Creates a no-parameter entry that runs [action] through [CoreAuthorizedOperation.begin].
 */
fun authorizedOperationEntry(operation: CoreAuthorizedOperation, action: () -> Unit): () -> Unit {
    return {
        operation.begin(action)
    }
}

fun <T> authorizedOperationCallback(operation: CoreAuthorizedOperation, action: (T) -> Unit): (T) -> Unit {
    return { value ->
        operation.begin { action(value) }
    }
}

@Composable
fun rememberAuthorizedOperation(
    code: String,
    operationKey: Any?
): CoreAuthorizedOperation {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val staffAuthorizationRequired = LocalCoreStaffAuthorizationRequired.current
    // A staff requirement from an enclosing CoreAuthorizedOperationContent forces authorization
    // even when the device setting alone would not.
    val requiresDeviceSettingsAuthorization = staffAuthorizationRequired ||
        dispatcher?.deviceSettingsAuthorization?.invoke(code) == true
    // Because the requirement is a key, changing it builds a new operation, and the
    // DisposableEffect keyed on operation then disposes the old one.
    val operation = remember(dispatcher, code, operationKey, requiresDeviceSettingsAuthorization) {
        CoreAuthorizedOperation(
            dispatcher = dispatcher,
            code = code,
            authorizationRequired = requiresDeviceSettingsAuthorization
        )
    }
    DisposableEffect(operation) {
        onDispose { operation.dispose() }
    }
    return operation
}

@Composable
fun CoreAuthorizedOperationContent(
    operation: CoreAuthorizedOperation,
    content: @Composable () -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(operation, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // On ON_STOP the grant is dropped, so validate fails until a new grant is
                // obtained.
                operation.release()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            operation.release()
        }
    }
    // Children inherit a staff requirement whenever this operation's code needs device settings
    // authorization.
    CompositionLocalProvider(
        LocalCoreAuthorizedOperation provides operation,
        LocalCoreStaffAuthorizationRequired provides
            (LocalCoreStaffAuthorizationRequired.current || operation.requiresDeviceSettingsAuthorization)
    ) {
        content()
    }
}
