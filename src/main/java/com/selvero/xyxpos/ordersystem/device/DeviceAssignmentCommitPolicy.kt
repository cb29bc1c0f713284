package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Persists the config, then publishes the binding. If either step fails, [rollbackAssignment] runs,
 * any rollback failure is attached as suppressed, and the original error is rethrown.
 */
fun <T> commitDeviceAssignmentInOrder(
    persistConfig: () -> Unit,
    publishBinding: () -> T,
    rollbackAssignment: () -> Unit
): T {
    // Catches every Throwable, so rollback also runs for errors, not only exceptions.
    try {
        persistConfig()
        return publishBinding()
    } catch (error: Throwable) {
        runCatching { rollbackAssignment() }
            .onFailure(error::addSuppressed)
        throw error
    }
}

internal fun isDeviceAssignmentReady(
    fields: DeviceBindingFieldSnapshot?,
    currentShopId: Long?,
    hardwareSn: String,
    localType: SyncDeviceType?
): Boolean {
    // A null snapshot stops here, before identity resolution. A trusted identity and a chosen
    // local type are both required.
    return fields != null &&
        fields.resolveTrustedDeviceBindingIdentity(currentShopId, hardwareSn) != null &&
        localType != null
}
