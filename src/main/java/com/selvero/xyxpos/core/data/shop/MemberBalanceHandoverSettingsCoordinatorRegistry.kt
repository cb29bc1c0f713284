package com.selvero.xyxpos.core.data.shop

internal object MemberBalanceHandoverSettingsCoordinatorRegistry {
    /**
     * Volatile so an assignment is visible across threads; null until a coordinator is assigned.
     */
    @Volatile
    var coordinator: MemberBalanceHandoverSettingsCoordinator? = null
}
