package com.selvero.xyxpos.core.data.db;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao;
import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao_Impl;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao_Impl;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao_Impl;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation: type converter registry, auto-migration
 * hooks and the lazily created key-value DAO accessor.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {
  // Volatile is required for the double-checked locking in coreKeyValueDao(). Without it, a thread
  // taking the unlocked fast path could see a non-null reference to a DAO whose construction is
  // not yet visible to it.
  private volatile CoreKeyValueDao _coreKeyValueDao;

  // Keys are DAO interfaces; values are the converter classes that each DAO's implementation
  // reports it needs. Room checks at open that every listed converter instance was supplied
  // through the database builder, and a missing one fails initialisation rather than the first
  // query.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // A HashMap keyed by class means a second put for the same DAO would silently replace the
    // first entry's converter list, so each DAO must appear once.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    // The key-value DAO has a lazy accessor in this class; every other DAO registered below is
    // listed here only for the converter check.
    _typeConvertersMap.put(CoreKeyValueDao.class, CoreKeyValueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DiningQueueDao.class, DiningQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmployeeUserDao.class, EmployeeUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AdPlanDao.class, AdPlanDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AdMaterialDao.class, AdMaterialDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeskAreaDao.class, DeskAreaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeskInfoDao.class, DeskInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeskModelDao.class, DeskModelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeskRecordDao.class, DeskRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsCategoryDao.class, GoodsCategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsUnitDao.class, GoodsUnitDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsLabelDao.class, GoodsLabelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsInfoDao.class, GoodsInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsPackageDao.class, GoodsPackageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsInventoryDao.class, GoodsInventoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsInventoryLockDao.class, GoodsInventoryLockDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsSpecificationDao.class, GoodsSpecificationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsPracticeCategoryDao.class, GoodsPracticeCategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsPracticeDao.class, GoodsPracticeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsIngredientCategoryDao.class, GoodsIngredientCategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsIngredientDao.class, GoodsIngredientDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssGoodsSpecificationDao.class, AssGoodsSpecificationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssGoodsPracticeDao.class, AssGoodsPracticeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssGoodsIngredientDao.class, AssGoodsIngredientDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssPackageGoodsDao.class, AssPackageGoodsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssGoodsLabelDao.class, AssGoodsLabelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderInfoDao.class, OrderInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderInfoDetailDao.class, OrderInfoDetailDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderAuditRequestSnapshotDao.class, OrderAuditRequestSnapshotDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderApprovalContinuationDao.class, OrderApprovalContinuationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderFlowConfigDao.class, OrderFlowConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderGoodsItemDao.class, OrderGoodsItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderPaymentDao.class, OrderPaymentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderPaymentTransactionDao.class, OrderPaymentTransactionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderPackageItemDao.class, OrderPackageItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderTaxRecordDao.class, OrderTaxRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderAdditionalRecordDao.class, OrderAdditionalRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrderProcessDao.class, OrderProcessDao_Impl.getRequiredConverters());
    // OrderProcessPersistenceDao sits in a different package from OrderProcessDao, and both are
    // registered separately. Keep them as two keys even though the names are close.
    _typeConvertersMap.put(OrderProcessPersistenceDao.class, OrderProcessPersistenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HoldOrderDao.class, HoldOrderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HandoverRecordDao.class, HandoverRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemberRechargeRecordDao.class, MemberRechargeRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemRechargeSettingDao.class, MemRechargeSettingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PayChannelDao.class, PayChannelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopAdditionalFeeDao.class, ShopAdditionalFeeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopCashDenominationDao.class, ShopCashDenominationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopEraseConfigDao.class, ShopEraseConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopInfoDao.class, ShopInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopNoteDao.class, ShopNoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopPayChannelDao.class, ShopPayChannelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopPayeeBillDao.class, ShopPayeeBillDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopScanConfigDao.class, ShopScanConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopStallDao.class, ShopStallDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopServiceFeeDao.class, ShopServiceFeeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShopTaxFeeDao.class, ShopTaxFeeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PrinterConfigDao.class, PrinterConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncLedgerDao.class, SyncLedgerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BusinessDataResetDao.class, BusinessDataResetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration needs a spec class, so the set is empty. Any AutoMigrationSpec passed to the
  // builder would therefore go unused, which Room rejects at initialisation.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
    // A fresh set is returned on every call, so callers cannot affect one another by mutating it.
    return _autoMigrationSpecsSet;
  }

  // The supplied spec map is ignored because no auto-migration is declared.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The result is an empty, fixed-size list, so calling add on it throws
    // UnsupportedOperationException. Version upgrades must come from Migration objects or a
    // fallback strategy configured on the builder.
    return Arrays.asList();
  }

  // This returns one shared DAO per database instance, created on first use. Concurrent first
  // calls still end with a single instance.
  @Override
  public CoreKeyValueDao coreKeyValueDao() {
    // This is the fast path: once the field is set, reads take no lock.
    if (_coreKeyValueDao != null) {
      return _coreKeyValueDao;
    } else {
      // Locking on the database itself serialises creation with any other code that synchronises
      // on this instance.
      synchronized(this) {
        // The field is checked again under the lock because two threads may both have seen null
        // above. Without this second check, the later thread would overwrite the first thread's
        // DAO, and callers could end up holding different instances.
        if(_coreKeyValueDao == null) {
          // The DAO is bound to this database, so its queries run on this instance's connections
          // and transactions.
          _coreKeyValueDao = new CoreKeyValueDao_Impl(this);
        }
        // Returning from inside the lock hands back whichever instance won, whether this thread
        // created it or another thread did.
        return _coreKeyValueDao;
      }
    }
  }
}
