package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps

fun publishShopContextIndependently(
    validate: () -> Unit,
    identity: () -> Unit,
    orders: () -> Unit,
    desks: () -> Unit,
    processes: () -> Unit,
    failed: (String, Exception) -> Unit,
) {
    // Each step is validated before and after it runs; a failed step is
    // reported by name and validation is run again.
    runIndependentSyncSteps(
        listOf(
            "identity" to { validate(); identity(); validate() },
            "orders" to { validate(); orders(); validate() },
            "desks" to { validate(); desks(); validate() },
            "processes" to { validate(); processes(); validate() },
        ),
    ) { name, error ->
        failed(name, error)
        // Validation comes after the report, so the failure is recorded even if validation then
        // throws.
        validate()
    }
}
