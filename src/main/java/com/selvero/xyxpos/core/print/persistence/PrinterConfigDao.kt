/*
 * Declares the storage contract for printer setup per shop, covering device configs, scene
 * bindings, document rules and runtime statuses. Each kind has a read, an insert, a delete-all and
 * an adopt method. Reads and deletes default to the shop selected at call time, or to
 * UNBOUND_SHOP_ID when no shop is selected.
 */
package com.selvero.xyxpos.core.print.persistence

import com.selvero.xyxpos.core.data.shop.ShopDataScope

interface PrinterConfigDao {

    /**
     * Kotlin evaluates the default argument on every call, so a later change of the selected shop
     * changes which shop id is passed without any change at the call site.
     */
    fun getAllDevices(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID): List<PrinterDeviceConfigEntity>

    fun getAllBindings(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID): List<PrinterSceneBindingEntity>

    fun getAllRules(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID): List<PrinterDocumentRuleEntity>

    fun getAllRuntimeStatuses(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID): List<PrinterRuntimeStatusEntity>

    /**
     * Unlike the list inserts this takes one status, and no insert takes a shop id parameter.
     */
    fun insertRuntimeStatus(entity: PrinterRuntimeStatusEntity)

    fun insertDevices(entities: List<PrinterDeviceConfigEntity>)

    fun insertBindings(entities: List<PrinterSceneBindingEntity>)

    fun insertRules(entities: List<PrinterDocumentRuleEntity>)

    fun insertRuntimeStatuses(entities: List<PrinterRuntimeStatusEntity>)

    fun deleteAllDevices(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID)

    fun deleteAllBindings(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID)

    fun deleteAllRules(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID)

    fun deleteAllRuntimeStatuses(shopId: Long = ShopDataScope.currentShopIdOrNull() ?: UNBOUND_SHOP_ID)

    /**
     * shopId has no default, so callers must name the target shop, while the source id defaults to
     * UNBOUND_SHOP_ID.
     */
    fun adoptUnboundDevices(shopId: Long, unboundShopId: Long = UNBOUND_SHOP_ID)

    fun adoptUnboundBindings(shopId: Long, unboundShopId: Long = UNBOUND_SHOP_ID)

    fun adoptUnboundRules(shopId: Long, unboundShopId: Long = UNBOUND_SHOP_ID)

    fun adoptUnboundRuntimeStatuses(shopId: Long, unboundShopId: Long = UNBOUND_SHOP_ID)

    companion object {
        // Shop id used when no shop is currently selected
        const val UNBOUND_SHOP_ID: Long = -1L
    }
}
