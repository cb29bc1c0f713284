/*
 * Declares the Room database root as an abstract class whose accessor methods each hand out one
 * DAO, and it is the single place callers obtain data-access objects for goods, desks, orders,
 * payments, shop settings, printing, queueing, reset and sync. The methods share no state and need
 * no call order; a concrete subclass must supply every accessor before the class can be
 * instantiated. The DAO types come from several packages: the generated dao package, plus order,
 * reset, sync, dining queue and print persistence packages, with CoreKeyValueDao resolved from
 * this same package because it has no import.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.RoomDatabase

import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao

/**
 * Every member is an abstract no-argument accessor, so adding a DAO here means adding one abstract
 * method returning its type, and removing one breaks every caller that fetched it through this
 * class.
 */
abstract class CoreRoomDatabase : RoomDatabase() {
    /**
     * CoreKeyValueDao is not imported, so it must live in com.selvero.xyxpos.core.data.db
     * alongside this class.
     */
    abstract fun coreKeyValueDao(): CoreKeyValueDao
    abstract fun goodsCategoryDao(): GoodsCategoryDao
    /**
     * Printer settings are reached through this same database, so they share its storage with
     * goods and order data rather than a separate store.
     */
    abstract fun printerConfigDao(): PrinterConfigDao
    /**
     * The Ass-prefixed accessors return the DAOs whose types pair goods with labels, practices,
     * specifications, ingredients and package contents, distinct from the plain GoodsLabel,
     * GoodsPractice and similar DAOs further down.
     */
    abstract fun assGoodsLabelDao(): AssGoodsLabelDao
    abstract fun assGoodsPracticeDao(): AssGoodsPracticeDao
    abstract fun assGoodsSpecificationDao(): AssGoodsSpecificationDao
    abstract fun assGoodsIngredientDao(): AssGoodsIngredientDao
    abstract fun assPackageGoodsDao(): AssPackageGoodsDao
    abstract fun deskAreaDao(): DeskAreaDao
    abstract fun deskInfoDao(): DeskInfoDao
    abstract fun deskModelDao(): DeskModelDao
    abstract fun deskRecordDao(): DeskRecordDao
    /**
     * DiningQueueDao comes from the dining queue package rather than the generated dao package.
     */
    abstract fun diningQueueDao(): DiningQueueDao
    abstract fun employeeUserDao(): EmployeeUserDao
    abstract fun goodsInfoDao(): GoodsInfoDao
    abstract fun goodsInventoryDao(): GoodsInventoryDao
    /**
     * The inventory lock DAO is a separate type from the inventory DAO at the line above, so both
     * must be obtained when code works with stock and its locks together.
     */
    abstract fun goodsInventoryLockDao(): GoodsInventoryLockDao
    abstract fun goodsLabelDao(): GoodsLabelDao
    abstract fun goodsPackageDao(): GoodsPackageDao
    abstract fun goodsPracticeDao(): GoodsPracticeDao
    abstract fun goodsPracticeCategoryDao(): GoodsPracticeCategoryDao
    abstract fun goodsIngredientDao(): GoodsIngredientDao
    abstract fun goodsIngredientCategoryDao(): GoodsIngredientCategoryDao
    abstract fun goodsSpecificationDao(): GoodsSpecificationDao
    abstract fun goodsUnitDao(): GoodsUnitDao
    abstract fun handoverRecordDao(): HandoverRecordDao
    abstract fun holdOrderDao(): HoldOrderDao
    abstract fun memRechargeSettingDao(): MemRechargeSettingDao
    abstract fun memberRechargeRecordDao(): MemberRechargeRecordDao
    abstract fun orderAdditionalRecordDao(): OrderAdditionalRecordDao
    abstract fun orderApprovalContinuationDao(): OrderApprovalContinuationDao
    abstract fun orderAuditRequestSnapshotDao(): OrderAuditRequestSnapshotDao
    abstract fun orderFlowConfigDao(): OrderFlowConfigDao
    abstract fun orderGoodsItemDao(): OrderGoodsItemDao
    abstract fun orderInfoDao(): OrderInfoDao
    abstract fun orderInfoDetailDao(): OrderInfoDetailDao
    abstract fun orderPackageItemDao(): OrderPackageItemDao
    abstract fun orderPaymentDao(): OrderPaymentDao
    abstract fun orderPaymentTransactionDao(): OrderPaymentTransactionDao
    /**
     * Two different DAO types serve order processes: this one from the generated dao package and
     * the next one from the order package, so callers must pick the accessor whose type they need.
     */
    abstract fun orderProcessDao(): OrderProcessDao
    abstract fun orderProcessPersistenceDao(): OrderProcessPersistenceDao
    abstract fun orderTaxRecordDao(): OrderTaxRecordDao
    abstract fun payChannelDao(): PayChannelDao
    abstract fun shopAdditionalFeeDao(): ShopAdditionalFeeDao
    abstract fun shopCashDenominationDao(): ShopCashDenominationDao
    abstract fun shopEraseConfigDao(): ShopEraseConfigDao
    /**
     * Ad material and ad plan DAOs sit in the middle of the shop accessors; declaration order has
     * no effect on behaviour.
     */
    abstract fun adMaterialDao(): AdMaterialDao
    abstract fun adPlanDao(): AdPlanDao
    abstract fun shopInfoDao(): ShopInfoDao
    abstract fun shopNoteDao(): ShopNoteDao
    abstract fun shopPayChannelDao(): ShopPayChannelDao
    abstract fun shopPayeeBillDao(): ShopPayeeBillDao
    abstract fun shopScanConfigDao(): ShopScanConfigDao
    abstract fun shopServiceFeeDao(): ShopServiceFeeDao
    abstract fun shopStallDao(): ShopStallDao
    abstract fun shopTaxFeeDao(): ShopTaxFeeDao
    /**
     * BusinessDataResetDao is obtained from this same database, so any reset it performs acts on
     * the tables behind the other DAOs here.
     */
    abstract fun businessDataResetDao(): BusinessDataResetDao
    /**
     * SyncLedgerDao comes from the sync package and is reachable through the same database
     * instance as the business data DAOs.
     */
    abstract fun syncLedgerDao(): SyncLedgerDao
}
