/*
 * Carries a business message's routing (source endpoint and serial, targets), order and table
 * references, body and ack flag. It also holds transient receive-side context that is not
 * serialized and is set after construction. Equality, hashCode and copy use only constructor
 * properties, so copy resets every transient field to its default and recaptures receivedAtNanos.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.CredentialReceipt
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

data class BusinessMessage(
    val messageId: String,
    val type: BusinessMessageType,
    val shopId: Long,
    val masterDataVersion: Long = 0L,
    val sourceSn: String = "",
    val sourceEndpoint: BusinessMessageEndpoint,
    val targetEndpoints: Set<BusinessMessageEndpoint> = emptySet(),
    val targetSns: Set<String> = emptySet(),
    val orderId: Long? = null,
    val tableId: Long? = null,
    val businessKey: String? = null,
    val body: String = "",
    val requireAck: Boolean = false,
    val createdAtMillis: Long = System.currentTimeMillis()
) {
    // 构造消息时捕获的单调时钟，不参与序列化。
    @Transient
    internal val receivedAtNanos: Long = System.nanoTime()
    @Transient
    var receivedShopScopeToken: ShopDataScopeToken? = null
    @Transient
    var receivedDatabase: CoreRoomDatabase? = null
        /**
         * Anyone can read the database, but only code in this module can assign it.
         */
        internal set
    @Transient
    internal var receivedSyncManager: MasterSlaveSyncManager? = null
    @Transient
    internal var credentialReceipt: CredentialReceipt? = null
    @Transient
    internal var receivedOrderAuditSource: DeviceControlRequestContext? = null
    @Transient
    internal var receivedShopSettingsSource: DeviceControlRequestContext? = null
    @Transient
    var receivedFromSn: String? = null
    @Transient
    var suppressRelayAfterLocalHandling: Boolean = false
    /**
     * When true, BusinessMessageBackendReportPolicy no longer requires a report for
     * INVENTORY_CHANGED.
     */
    @Transient
    var backendReportSatisfiedOnCurrentDevice: Boolean = false
}
