package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncRoleDecision

/**
 * 入口捕获的设备控制身份。
 *
 * This context combines the business-scope token with the sync manager that captured it.
 *
 * Background publication drops execution-only validation and retains only the
 * captured validator.
 */
class DeviceControlRequestContext private constructor(
    internal val manager: MasterSlaveSyncManager,
    val token: ShopDataScopeToken,
    private val validate: () -> Unit,
    private val validateExecution: (() -> Unit)?
) {
    constructor(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        validate: () -> Unit
    ) : this(
        manager = manager,
        token = token,
        validate = validate,
        validateExecution = null
    )

    /**
     * The captured validator runs first, then the execution validators; either may throw.
     */
    fun requireCurrent() {
        validate()
        validateExecution?.invoke()
    }

    /**
     * Adds a check to the execution validators without changing the captured
     * validator used by background publication.
     */
    fun withExecutionValidation(validateExecution: () -> Unit): DeviceControlRequestContext {
        // Both the existing checks and the new one must pass before the derived context is
        // created.
        requireCurrent()
        validateExecution()
        // The new validator is chained after the existing ones, so the earlier checks still run.
        return DeviceControlRequestContext(
            manager = manager,
            token = token,
            validate = this.validate,
            validateExecution = {
                this.validateExecution?.invoke()
                validateExecution()
            }
        )
    }

    /** Drops execution-only validators while keeping the captured validator. */
    fun forBackgroundPublication(): DeviceControlRequestContext {
        requireCurrent()
        // The public constructor leaves validateExecution null, so only the captured validator
        // remains.
        return DeviceControlRequestContext(manager, token, validate)
    }

    /** Property form of [getRuntimeInstanceId]; validates the context the same way. */
    val runtimeInstanceId: String
        @JvmName("runtimeInstanceIdValue")
        get() = getRuntimeInstanceId()

    fun getRuntimeInstanceId(): String {
        requireCurrent()
        return manager.runtimeInstanceId
    }

    fun readPublishedRole(): SyncRoleDecision? {
        requireCurrent()
        return manager.latestRoleDecision
    }

    fun readMasterFence(): SyncLeaderFenceToken {
        requireCurrent()
        // Validating before and after the read means a token read while the context went stale is
        // never returned.
        val token = checkNotNull(manager.currentRoleCoordinatorToken()) { "MASTER_FENCE_UNAVAILABLE" }
        requireCurrent()
        return token
    }

    companion object {
        /** Captures the current device-control identity of the running sync service for [token]. */
        fun capture(token: ShopDataScopeToken): DeviceControlRequestContext =
            OrderSyncTaskService.captureDeviceControlRequest(token)
    }

    fun sameProducerAs(other: DeviceControlRequestContext): Boolean {
        // The manager is compared by identity and the token by equality; validators are not
        // compared.
        return manager === other.manager &&
            token == other.token
    }
}
