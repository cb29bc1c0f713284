package com.selvero.xyxpos.ordersystem.activation

/**
 * Keeps the mandatory startup activation result valid only for the binding that
 * produced it. Rebinding/host changes must verify again before any startup route.
 */
internal class StartupActivationVerificationStore {
    private var pending: Pair<StartupActivationIdentity, ActivationCheckResult.Active>? = null

    @Synchronized
    fun clear() {
        pending = null
    }

    @Synchronized
    fun record(identity: StartupActivationIdentity, result: ActivationCheckResult) {
        // A non-Active result clears any earlier Active one instead of keeping it.
        pending = (result as? ActivationCheckResult.Active)?.let { identity to it }
    }

    @Synchronized
    fun take(identity: StartupActivationIdentity): ActivationCheckResult.Active? {
        val record = pending
        // Cleared before the identity check, so a result is taken at most once and a mismatched
        // identity also discards it.
        pending = null
        return record?.takeIf { it.first == identity }?.second
    }
}
