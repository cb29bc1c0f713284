/*
 * Bundles an identity, a check that it is still current, and a suspend refresh that returns
 * lifecycle status.
 */
package com.selvero.xyxpos.core.data.order

class OrderTerminalRefreshSource(
    val identity: Any,
    val requireCurrent: () -> Unit,
    val refresh: suspend (Long) -> OrderLifecycleStatus,
)
