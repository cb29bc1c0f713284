package com.selvero.xyxpos.core.data.goods

/**
 * Holds the process-wide inventory configuration coordinator, if one is installed.
 */
object InventoryConfigurationCoordinatorRegistry {
    /**
     * Volatile so an install on one thread is visible to callers on others; null means none
     * installed.
     */
    @Volatile
    var coordinator: InventoryConfigurationCoordinator? = null
}
