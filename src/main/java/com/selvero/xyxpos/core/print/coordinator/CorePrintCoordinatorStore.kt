/*
 * Holds one lazily created print coordinator that every call to get shares.
 */
package com.selvero.xyxpos.core.print.coordinator

/**
 * 打印协调器的单例接入层，所有调用方从这里拿同一份实例。
 */
object CorePrintCoordinatorStore {
    /**
     * Created on the first call to get.
     */
    private val coordinator: CorePrintCoordinator by lazy { CorePrintCoordinator() }

    fun get(): CorePrintCoordinator = coordinator
}
