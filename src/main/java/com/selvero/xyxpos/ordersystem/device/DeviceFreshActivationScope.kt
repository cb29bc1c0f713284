/*
 * Keeps a first-activation flow valid only while both the wrapped binding scope and the device
 * assignment revision captured at construction stay current. Each assignment check throws
 * CancellationException once the store's committed revision differs from that snapshot. commit
 * runs both checks inside the binding's commit, publish checks before and after the binding's
 * publish, and adopt rechecks the assignment after forwarding.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException

/**
 * 首次激活的设备用途 generation。绑定作用域与设备用途分配必须同时是当前的，
 * 任一边发生新边界都要取消旧流程。
 */
class DeviceFreshActivationScope(initialGeneration: Long) {
    private val binding = DeviceDeactivationScope(initialGeneration)
    /**
     * Captured once, so any later committed assignment makes every subsequent check on this
     * instance fail.
     */
    private val assignmentRevision = DeviceBindingStore.committedAssignmentRevision

    val generation: Long
        get() = binding.generation

    fun requireAssignmentUnchanged() {
        val current = DeviceBindingStore.committedAssignmentRevision
        if (current != assignmentRevision) {
            throw CancellationException(
                "设备用途已完成新分配，取消旧初始化 generation=$generation " +
                    "expectedAssignment=$assignmentRevision currentAssignment=$current"
            )
        }
    }

    fun requireCurrent() {
        // An empty action runs only the binding check and the assignment check.
        commit { }
    }

    fun <T> commit(action: () -> T): T = binding.commit {
        requireAssignmentUnchanged()
        action()
    }

    fun <T> publish(action: () -> T): T {
        try {
            requireCurrent()
            val result = binding.publish(action)
            requireCurrent()
            return result
        } catch (e: Exception) {
            // If the scope went stale during the failure, a CancellationException from this check
            // replaces the original exception.
            requireCurrent()
            throw e
        }
    }

    fun adopt(token: ShopDataScopeToken) {
        binding.adopt(token)
        requireAssignmentUnchanged()
    }

    fun adopt(result: DeviceBindingClearResult) {
        binding.adopt(result)
        requireAssignmentUnchanged()
    }
}
