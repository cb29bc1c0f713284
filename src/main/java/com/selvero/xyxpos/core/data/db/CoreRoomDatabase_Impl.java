package com.selvero.xyxpos.core.data.db;

import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao;

/**
 * The suppression covers unchecked casts and deprecated calls anywhere in the class. Removing it
 * only brings the compiler warnings back and does not change behaviour.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {
  // CoreKeyValueDao is the only DAO type here without an import. It resolves from this package or
  // through CoreRoomDatabase, so moving it elsewhere needs a new import.
  private volatile CoreKeyValueDao _coreKeyValueDao;

  // This DAO and the next two come from sync, dining-queue and print packages outside
  // generated.dao. Renaming or moving those packages means updating the imports above.
  private volatile SyncLedgerDao _syncLedgerDao;

  private volatile DiningQueueDao _diningQueueDao;

  private volatile PrinterConfigDao _printerConfigDao;

  private volatile GoodsCategoryDao _goodsCategoryDao;

  private volatile GoodsUnitDao _goodsUnitDao;

  private volatile GoodsSpecificationDao _goodsSpecificationDao;

  private volatile GoodsPracticeCategoryDao _goodsPracticeCategoryDao;

  private volatile GoodsLabelDao _goodsLabelDao;

  private volatile GoodsIngredientCategoryDao _goodsIngredientCategoryDao;

  private volatile GoodsPracticeDao _goodsPracticeDao;

  private volatile GoodsIngredientDao _goodsIngredientDao;

  private volatile GoodsInfoDao _goodsInfoDao;

  private volatile AssGoodsLabelDao _assGoodsLabelDao;

  private volatile AssGoodsSpecificationDao _assGoodsSpecificationDao;

  private volatile GoodsInventoryDao _goodsInventoryDao;

  private volatile GoodsInventoryLockDao _goodsInventoryLockDao;

  private volatile AssGoodsPracticeDao _assGoodsPracticeDao;

  private volatile AssGoodsIngredientDao _assGoodsIngredientDao;

  private volatile GoodsPackageDao _goodsPackageDao;

  private volatile AssPackageGoodsDao _assPackageGoodsDao;

  private volatile DeskAreaDao _deskAreaDao;

  private volatile DeskModelDao _deskModelDao;

  private volatile DeskInfoDao _deskInfoDao;

  private volatile HandoverRecordDao _handoverRecordDao;

  private volatile DeskRecordDao _deskRecordDao;

  private volatile OrderInfoDao _orderInfoDao;

  private volatile OrderInfoDetailDao _orderInfoDetailDao;

  private volatile HoldOrderDao _holdOrderDao;

  private volatile OrderGoodsItemDao _orderGoodsItemDao;

  private volatile OrderPackageItemDao _orderPackageItemDao;

  private volatile ShopNoteDao _shopNoteDao;

  private volatile OrderPaymentTransactionDao _orderPaymentTransactionDao;

  private volatile OrderTaxRecordDao _orderTaxRecordDao;

  private volatile OrderProcessDao _orderProcessDao;

  private volatile OrderAuditRequestSnapshotDao _orderAuditRequestSnapshotDao;

  // OrderProcessPersistenceDao comes from the order package, not generated.dao. It sits beside
  // OrderProcessDao and is a separate type with its own field.
  private volatile OrderProcessPersistenceDao _orderProcessPersistenceDao;

  private volatile OrderPaymentDao _orderPaymentDao;

  private volatile OrderAdditionalRecordDao _orderAdditionalRecordDao;

  private volatile PayChannelDao _payChannelDao;

  private volatile ShopPayChannelDao _shopPayChannelDao;

  private volatile ShopScanConfigDao _shopScanConfigDao;

  private volatile OrderFlowConfigDao _orderFlowConfigDao;

  private volatile ShopInfoDao _shopInfoDao;

  private volatile EmployeeUserDao _employeeUserDao;

  private volatile ShopTaxFeeDao _shopTaxFeeDao;

  private volatile ShopAdditionalFeeDao _shopAdditionalFeeDao;

  private volatile ShopServiceFeeDao _shopServiceFeeDao;

  private volatile ShopCashDenominationDao _shopCashDenominationDao;

  private volatile ShopEraseConfigDao _shopEraseConfigDao;

  private volatile AdMaterialDao _adMaterialDao;

  private volatile AdPlanDao _adPlanDao;

  private volatile ShopStallDao _shopStallDao;

  private volatile ShopPayeeBillDao _shopPayeeBillDao;

  private volatile MemRechargeSettingDao _memRechargeSettingDao;

  private volatile MemberRechargeRecordDao _memberRechargeRecordDao;

  private volatile OrderApprovalContinuationDao _orderApprovalContinuationDao;

  // BusinessDataResetDao comes from the reset package, and like every other field here it holds at
  // most one reference per database instance.
  private volatile BusinessDataResetDao _businessDataResetDao;
}
