/*
 * Holds five swappable suspend hooks, each taking a shop scope token, for screen lists and saves,
 * board reads, and remote queue reads and commands; each stays null until assigned.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

object DiningQueueRuntime {
    /**
     * Volatile so a hook assigned on one thread is visible to callers on others.
     */
    @Volatile
    var listScreens: (suspend (ShopDataScopeToken) -> List<PickupScreenConfig>)? = null

    @Volatile
    var readBoard: (suspend (ShopDataScopeToken) -> DiningQueueBoardView?)? = null

    @Volatile
    var remoteRead: (suspend (ShopDataScopeToken) -> DiningQueueView?)? = null

    @Volatile
    var remoteSubmit: (suspend (ShopDataScopeToken, DiningQueueCommand) -> DiningQueueCommandResult)? = null

    @Volatile
    var saveScreens: (suspend (ShopDataScopeToken, List<PickupScreenConfig>) -> Unit)? = null
}
