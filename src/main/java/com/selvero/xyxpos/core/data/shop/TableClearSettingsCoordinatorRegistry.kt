/*
 * Global holder for one coordinator; it is null until assigned, and @Volatile makes each
 * assignment visible across threads.
 */
package com.selvero.xyxpos.core.data.shop

object TableClearSettingsCoordinatorRegistry {
    @Volatile
    var coordinator: TableClearSettingsCoordinator? = null
}
