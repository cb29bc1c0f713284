/*
 * Implements the Room database over SQLite for the order, goods, desk, payment, staff, printer,
 * sync and dining-queue tables. createOpenHelper installs a RoomOpenHelper delegate. The delegate
 * creates the tables on a new file and drops them on a destructive migration. On every open it
 * turns on foreign keys and starts change tracking, and after creation or migration it compares
 * each live table with the shape this class expects. createInvalidationTracker and clearAllTables
 * name the same tables, for change notification and for wiping rows. Each DAO accessor builds its
 * implementation once and caches it in a volatile field under double-checked locking, and nothing
 * opens the file until the helper is first asked for a database.
 */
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
import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import androidx.room.InvalidationTracker;
import java.util.Set;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import com.selvero.xyxpos.core.data.generated.dao.AdMaterialDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AdPlanDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.EmployeeUserDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAuditRequestSnapshotDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao_Impl;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao_Impl;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao_Impl;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao_Impl;
import java.util.Map;

/**
 * Concrete database for CoreRoomDatabase. The DAO accessors at the bottom override the base
 * class's declarations, and the three schema overrides must list the same tables. A table added to
 * createAllTables but left out of createInvalidationTracker or clearAllTables would change without
 * notifying observers, or would survive a clear with its rows intact.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {
  // Each DAO reference starts null and is filled at most once, by its accessor near the bottom of
  // the class. volatile makes the unlocked first read there reliable: a thread that sees a
  // non-null value also sees the object fully constructed. CoreKeyValueDao needs no import because
  // it is in this package.
  private volatile CoreKeyValueDao _coreKeyValueDao;

  // Filled by syncLedgerDao(). Like the dining-queue, printer, order-process-persistence and
  // business-reset DAOs, its interface comes from its own package rather than the one that holds
  // most DAO interfaces, and its converter entry is registered the same way as the others.
  private volatile SyncLedgerDao _syncLedgerDao;

  private volatile DiningQueueDao _diningQueueDao;

  private volatile PrinterConfigDao _printerConfigDao;

  // The fields are declared in a different order from the accessors below and from the converter
  // map. Nothing depends on either order, so new DAOs can be added anywhere as long as the field,
  // the accessor and the converter entry all exist.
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

  // Kept apart from _orderProcessDao. The two DAOs have separate accessors, separate cached
  // instances and separate converter entries, and neither accessor ever returns the other's
  // object.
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

  // Last of the cached DAOs. Like the rest, it is never reset to null, so one instance serves the
  // whole life of this database object, even after clearAllTables has emptied every table.
  private volatile BusinessDataResetDao _businessDataResetDao;

  // Builds the SQLite open helper that Room uses for every connection. The RoomOpenHelper callback
  // carries schema version 2, the create and drop scripts, and the validation pass. The helper
  // itself comes from the configured factory. Nothing is opened here; the file is created,
  // migrated or opened on the first request for a readable or writable database.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // The 2 passed to the delegate is the schema version recorded in the file. The first string
    // after the delegate is the identity hash and must equal the value createAllTables writes into
    // room_master_table. The second is a legacy hash that Room also accepts. When the stored hash
    // matches neither, opening fails rather than running queries against an unknown layout.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      // Runs on a new file, and again after dropAllTables during a destructive migration. Every
      // statement uses IF NOT EXISTS, so re-running it leaves existing tables exactly as they are
      // and adds only missing ones. Column types, NOT NULL flags, defaults, keys, foreign keys and
      // indices here must match what onValidateSchema expects, or the check after creation reports
      // a mismatch.
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase db) {
        // String-to-string store keyed by key. A second insert with an existing key hits the
        // primary key constraint unless the insert uses a replacing conflict strategy. updated_at
        // is a required INTEGER with no default, so every writer must supply it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `core_key_value` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        // One row per user_id. shop_id is required, and every descriptive column, including the
        // role_ columns kept inline in the user row, is nullable. Readers must therefore tolerate
        // a user whose role fields are all NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `employee_user` (`user_id` INTEGER NOT NULL, `shop_id` INTEGER NOT NULL, `username` TEXT, `lock_flag` TEXT, `password_expire_flag` TEXT, `phone` TEXT, `avatar` TEXT, `nickname` TEXT, `name` TEXT, `short_password` TEXT, `email` TEXT, `role_id` INTEGER, `role_name` TEXT, `role_code` TEXT, `role_desc` TEXT, `ds_type` INTEGER, `ds_scope` TEXT, `role_type` TEXT, `dept_id` INTEGER, `support_terminal_codes` TEXT, `role_create_by` TEXT, `role_create_time` TEXT, PRIMARY KEY(`user_id`))");
        // Non-unique, so any number of users may share a shop_id. It serves lookups that filter
        // staff by shop.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_employee_user_shop_id` ON `employee_user` (`shop_id`)");
        // Columns here use camelCase (deptId, createTime), while the goods and order tables use
        // snake_case (dept_id, create_time). Queries must use each table's own spelling. Only id
        // is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ad_plan` (`id` INTEGER NOT NULL, `positionCode` TEXT, `positionName` TEXT, `terminalType` TEXT, `targetSrc` TEXT, `planName` TEXT, `planCode` TEXT, `coverUrl` TEXT, `playType` TEXT, `playStartTime` TEXT, `playEndTime` TEXT, `status` INTEGER, `deptId` INTEGER, `publish` INTEGER, `materialCount` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, PRIMARY KEY(`id`))");
        // planId is a nullable INTEGER with no declared foreign key. SQLite therefore accepts any
        // planId, including one that names no ad_plan row, and deleting a plan leaves its material
        // rows in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ad_material` (`id` INTEGER NOT NULL, `planId` INTEGER, `name` TEXT, `type` TEXT, `url` TEXT, `thumbnailUrl` TEXT, `duration` INTEGER, `linkType` TEXT, `linkUrl` TEXT, `linkParam` TEXT, `sortOrder` INTEGER, `status` INTEGER, `deptId` INTEGER, `positionCode` TEXT, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, PRIMARY KEY(`id`))");
        // Small lookup table keyed by id. No other table declares a foreign key to it, so deleting
        // an area is never blocked by desk rows that still carry its id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `desk_area` (`id` INTEGER NOT NULL, `name` TEXT, `remark` TEXT, `deptId` INTEGER, PRIMARY KEY(`id`))");
        // areaId and modelId carry no foreign keys, so SQLite accepts any value or NULL in them.
        // status is INTEGER while useStatus is TEXT; keep that split when writing migrations,
        // because validation checks each column's type.
        db.execSQL("CREATE TABLE IF NOT EXISTS `desk_info` (`id` INTEGER NOT NULL, `name` TEXT, `sort` INTEGER, `status` INTEGER, `useStatus` TEXT, `areaId` INTEGER, `modelId` INTEGER, `deptId` INTEGER, `remark` TEXT, PRIMARY KEY(`id`))");
        // Only id is required. standard is a nullable INTEGER, so a reader has to tell NULL apart
        // from 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `desk_model` (`id` INTEGER NOT NULL, `name` TEXT, `standard` INTEGER, `deptId` INTEGER, `remark` TEXT, PRIMARY KEY(`id`))");
        // id is a bare INTEGER PRIMARY KEY without NOT NULL, which in SQLite makes it the rowid
        // alias. Inserting NULL makes SQLite assign the next rowid, so callers can insert without
        // an id and read it back from the insert. is_deleted and deleted_at are NOT NULL DEFAULT
        // 0, so an insert that omits them stores 0 in both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `desk_record` (`id` INTEGER, `deskId` INTEGER, `dinerNumber` INTEGER, `orderId` INTEGER, `memberId` INTEGER, `memberText` TEXT, `serviceStaffText` TEXT, `openDeskRemarkText` TEXT, `closeTime` TEXT, `status` INTEGER, `deptId` INTEGER, `orderFlowStatus` TEXT, `deskFlowStatus` TEXT, `orderType` TEXT, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `is_deleted` INTEGER NOT NULL DEFAULT 0, `deleted_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // Composite index with deskId first and id second. For example, WHERE deskId = 7 ORDER BY
        // id can use the deskId prefix and then read ids in order without a separate sort. A query
        // filtering only on id cannot use this index's leading column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_desk_record_deskId_id` ON `desk_record` (`deskId`, `id`)");
        // Lets filters on closeTime avoid a full scan. closeTime is TEXT, so range comparisons are
        // string comparisons and follow time order only if every stored value uses a format that
        // sorts that way.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_desk_record_closeTime` ON `desk_record` (`closeTime`)");
        // pid and level allow a category tree, but neither is constrained. A pid naming no row is
        // accepted, and nothing stops a category from naming itself as parent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_category` (`id` INTEGER NOT NULL, `pid` INTEGER, `name` TEXT, `status` INTEGER, `sort` INTEGER, `level` INTEGER, `dept_id` INTEGER, PRIMARY KEY(`id`))");
        // Three-column lookup keyed by id. The name and dept_id columns are both optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_unit` (`id` INTEGER NOT NULL, `name` TEXT, `dept_id` INTEGER, PRIMARY KEY(`id`))");
        // type and name are free TEXT. The pairing of goods to labels is held in ass_goods_label,
        // keyed by goods_id and label_id, not here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_label` (`id` INTEGER NOT NULL, `type` TEXT, `name` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // Money-like columns (price, vip_price, taxes) are TEXT, so SQLite stores exactly the
        // string the entity writes: '12.50' keeps its trailing zero and undergoes no binary
        // rounding. The many flag and count columns (has_specification, exclusive, min_count and
        // others) are nullable INTEGERs, so NULL must be handled apart from 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_info` (`id` INTEGER NOT NULL, `category_id` INTEGER, `cover` TEXT, `name` TEXT, `code` TEXT, `price` TEXT, `taxes` TEXT, `vip_price` TEXT, `discount_status` INTEGER, `discount_rate` INTEGER, `unit_id` INTEGER, `stall_id` INTEGER, `status` INTEGER, `has_specification` INTEGER, `has_ingredient` INTEGER, `ingredient_limit` INTEGER, `has_practice` INTEGER, `required_practice` INTEGER, `practice_multiple` INTEGER, `weight_dishes` INTEGER, `exclusive` INTEGER, `remark` TEXT, `make_time` INTEGER, `ingredient_max_count` INTEGER, `date_range` TEXT, `week_range` TEXT, `time_range` TEXT, `temp_price_change` INTEGER, `used_discount` INTEGER, `min_count` INTEGER, `increment_count` INTEGER, `description` TEXT, `stock_strategy` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, PRIMARY KEY(`id`))");
        // Package header row. The goods inside a package are rows of ass_package_goods that carry
        // a matching package_id value; no foreign key ties them together.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_package` (`id` INTEGER NOT NULL, `cover` TEXT, `code` TEXT, `name` TEXT, `status` INTEGER, `price` TEXT, `category_id` INTEGER, `description` TEXT, `stock_strategy` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // Four-column primary key, all NOT NULL, so there is exactly one stock row per (dept_id,
        // target_type, target_id, spec_id). A target with no specification still has to store some
        // spec_id value, because NULL is refused. When an insert leaves out warning_enabled or
        // warning_percent, they default to 1 and 20.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_inventory` (`dept_id` INTEGER NOT NULL, `target_type` TEXT NOT NULL, `target_id` INTEGER NOT NULL, `spec_id` INTEGER NOT NULL, `is_spec` INTEGER NOT NULL, `goods_name` TEXT, `spec_name` TEXT, `count` TEXT, `version` INTEGER, `deduct_count` TEXT, `remain_today` TEXT, `inventory_mode` TEXT, `daily_limit` TEXT, `warning_enabled` INTEGER NOT NULL DEFAULT 1, `warning_percent` INTEGER NOT NULL DEFAULT 20, PRIMARY KEY(`dept_id`, `target_type`, `target_id`, `spec_id`))");
        // Keyed by (dept_id, owner_id, target_type, target_id), so one owner holds at most one
        // lock row per target in a department. Raising a lock the owner already has must update
        // locked_count rather than insert. locked_count is required TEXT with no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_inventory_lock` (`dept_id` INTEGER NOT NULL, `owner_id` TEXT NOT NULL, `target_type` TEXT NOT NULL, `target_id` INTEGER NOT NULL, `locked_count` TEXT NOT NULL, `create_time` TEXT, `update_time` TEXT, PRIMARY KEY(`dept_id`, `owner_id`, `target_type`, `target_id`))");
        // Specification names only. Per-goods price, VIP price and cost for a specification live
        // in ass_goods_specification.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_specification` (`id` INTEGER NOT NULL, `name` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // name is NOT NULL here, unlike goods_ingredient_category, so inserting a practice
        // category without a name fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_practice_category` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `sort` INTEGER, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // name, category_id and price_type are required. category_name is a nullable copy stored
        // beside category_id; no trigger or key keeps it in step when the category row changes, so
        // writers must refresh it themselves.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_practice` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `category_id` INTEGER NOT NULL, `category_name` TEXT, `price_type` TEXT NOT NULL, `price` TEXT, `status` INTEGER, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, PRIMARY KEY(`id`))");
        // Every column except id is nullable, including name, which the practice category table
        // requires.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_ingredient_category` (`id` INTEGER NOT NULL, `name` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // Same pattern as goods_practice: name and category_id required, category_name a nullable
        // copy. price and cost_price are TEXT amounts, and stall_id is a plain nullable INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `goods_ingredient` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `category_id` INTEGER NOT NULL, `category_name` TEXT, `price` TEXT, `cost_price` TEXT, `remark` TEXT, `stall_id` INTEGER, `temp_price_change` INTEGER, `manual_discount` INTEGER, `status` INTEGER, `image` TEXT, `dept_id` INTEGER, `stock_strategy` TEXT, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, PRIMARY KEY(`id`))");
        // Links a goods row to a specification and carries that pairing's own price, vip_price and
        // cost_price. It is keyed by its own id, so nothing in the schema stops two rows for the
        // same goods_id and specification_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_specification` (`id` INTEGER NOT NULL, `dept_id` INTEGER NOT NULL, `goods_id` INTEGER NOT NULL, `cover` TEXT, `specification_id` INTEGER NOT NULL, `price` TEXT, `vip_price` TEXT, `discount_status` INTEGER, `discount_rate` INTEGER, `cost_price` TEXT, `status` INTEGER, `stock_strategy` TEXT, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // Own id key with required dept_id, goods_id and practice_id. No unique index covers the
        // goods/practice pair, so duplicates are only prevented by whoever writes the rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_practice` (`id` INTEGER NOT NULL, `dept_id` INTEGER NOT NULL, `goods_id` INTEGER NOT NULL, `practice_id` INTEGER NOT NULL, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // dept_id, goods_id and ingredient_id are required. max_count is the only optional field,
        // so NULL there means absent rather than zero.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_ingredient` (`id` INTEGER NOT NULL, `dept_id` INTEGER NOT NULL, `goods_id` INTEGER NOT NULL, `ingredient_id` INTEGER NOT NULL, `max_count` INTEGER, PRIMARY KEY(`id`))");
        // Unlike the other link tables, package_id and goods_id are nullable here. quantity is
        // INTEGER, while order_goods_item stores its quantity as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ass_package_goods` (`id` INTEGER NOT NULL, `dept_id` INTEGER NOT NULL, `package_id` INTEGER, `goods_id` INTEGER, `quantity` INTEGER, `price` TEXT, `goods_name` TEXT, `stall_id` INTEGER, PRIMARY KEY(`id`))");
        // The primary key is (goods_id, label_id) only. dept_id is required but not part of the
        // key, so the same goods/label pair cannot be stored a second time under another dept_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_label` (`dept_id` INTEGER NOT NULL, `goods_id` INTEGER NOT NULL, `label_id` INTEGER NOT NULL, `label_name` TEXT, PRIMARY KEY(`goods_id`, `label_id`))");
        // id is a nullable INTEGER PRIMARY KEY (the rowid alias), so new orders can be inserted
        // with a null id and receive one. currency_point, currency_calculation and reported are
        // NOT NULL with no default, so every insert must supply them. is_deleted and deleted_at
        // fall back to 0. Amounts such as total_amount, pay_amount and tax_amount are TEXT
        // strings.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_info` (`id` INTEGER, `order_sn` TEXT, `take_no` TEXT, `order_type` TEXT, `order_method` TEXT, `dining_type` TEXT, `order_status` TEXT, `order_source` TEXT, `vip_mem_id` INTEGER, `phone` TEXT, `total_amount` TEXT, `coupon_amount` TEXT, `discount_amount` TEXT, `pay_amount` TEXT, `erase_amount` TEXT, `change_amount` TEXT, `actual_amount` TEXT, `discount_type` TEXT, `discount_value` TEXT, `discount_diff_amount` TEXT, `service_rate` TEXT, `service_fee` TEXT, `meal_end_time` TEXT, `remark` TEXT, `pay_type` TEXT, `desk_record_id` INTEGER, `desk_id` INTEGER, `desk_area_id` INTEGER, `tax_no` TEXT, `service_staff_id` INTEGER, `service_staff_name` TEXT, `additional_fee_item` TEXT, `reason` TEXT, `settle_amount` TEXT, `settle_time` TEXT, `dept_id` INTEGER, `revision` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `order_mode` TEXT, `additional_fee` TEXT, `tax_amount` TEXT, `goods_income` TEXT, `calculate` INTEGER, `currency_point` INTEGER NOT NULL, `currency_calculation` TEXT NOT NULL, `reception_pay` INTEGER, `billing_date` TEXT, `handover_id` INTEGER, `reported` INTEGER NOT NULL, `device_sn` TEXT, `auto_settle` INTEGER, `settle_user_id` INTEGER, `settle_source` TEXT, `locked` INTEGER, `is_deleted` INTEGER NOT NULL DEFAULT 0, `deleted_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // Non-unique index on the TEXT update_time. Range scans over it compare strings, as with
        // the other time columns indexed below.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_update_time` ON `order_info` (`update_time`)");
        // Same shape as the update_time index, for filters or ordering on create_time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_create_time` ON `order_info` (`create_time`)");
        // Serves filters on order_status. Being non-unique, it holds one entry per order, and many
        // orders can share a status.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_order_status` ON `order_info` (`order_status`)");
        // Lets all orders of one handover be found without a scan. handover_id is nullable, so
        // orders without one are indexed under NULL.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_handover_id` ON `order_info` (`handover_id`)");
        // Index for finding the orders of a desk record. desk_record_id is only a value; it has no
        // foreign key to desk_record.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_desk_record_id` ON `order_info` (`desk_record_id`)");
        // billing_date is TEXT, so equality and range filters compare strings.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_billing_date` ON `order_info` (`billing_date`)");
        // Index on settle_time. Unsettled orders with a NULL settle_time sort first in ascending
        // order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_settle_time` ON `order_info` (`settle_time`)");
        // Supports filtering orders by the device_sn that recorded them.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_device_sn` ON `order_info` (`device_sn`)");
        // Supports filtering by order_source.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_order_source` ON `order_info` (`order_source`)");
        // Supports filtering by create_by. This is the last of the ten single-column indices that
        // validation expects on order_info.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_info_create_by` ON `order_info` (`create_by`)");
        // Same nullable rowid-alias id as order_info. audit_name is the only other required column
        // and has no default, so every detail insert must give it, even if only as an empty
        // string.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_info_detail` (`id` INTEGER, `order_id` INTEGER, `source` TEXT, `lot_num` INTEGER, `lot_time` TEXT, `action` TEXT, `remark` TEXT, `approve_status` TEXT, `audit_name` TEXT NOT NULL, `audit_time` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `source_sn` TEXT, PRIMARY KEY(`id`))");
        // Keyed by (detail_id, shop_id), so a detail id may repeat across shops but not within
        // one. goods_items_json and package_items_json are required TEXT, so a snapshot without
        // items still needs a non-null value in each. received_at is required with no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_audit_request_snapshot` (`detail_id` INTEGER NOT NULL, `shop_id` INTEGER NOT NULL, `order_id` INTEGER, `source_sn` TEXT, `goods_items_json` TEXT NOT NULL, `package_items_json` TEXT NOT NULL, `display_order_type` TEXT, `display_table_name` TEXT, `display_take_no` TEXT, `received_at` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL DEFAULT 0, `deleted_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`detail_id`, `shop_id`))");
        // Ascending (shop_id, order_id) index for finding the snapshots of one order in a shop.
        // order_id is nullable, and NULLs sort first within each shop.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_audit_request_snapshot_shop_id_order_id` ON `order_audit_request_snapshot` (`shop_id`, `order_id`)");
        // Shares the (detail_id, shop_id) key shape with the snapshot table. Here order_id,
        // action_type, context_json and state are all required, and created_at and updated_at are
        // INTEGERs with no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_approval_continuation` (`detail_id` INTEGER NOT NULL, `shop_id` INTEGER NOT NULL, `order_id` INTEGER NOT NULL, `action_type` TEXT NOT NULL, `context_json` TEXT NOT NULL, `state` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL DEFAULT 0, `deleted_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`detail_id`, `shop_id`))");
        // Finds the continuations of one order within a shop, in the same way as the snapshot
        // index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_approval_continuation_shop_id_order_id` ON `order_approval_continuation` (`shop_id`, `order_id`)");
        // Supports a query for continuations in a given state per shop, e.g. shop_id = 3 AND state
        // = 'X'. Both columns are required, so no entry is NULL.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_approval_continuation_shop_id_state` ON `order_approval_continuation` (`shop_id`, `state`)");
        // Keyed by a required id. Every setting column, including order_type and pay_timeout_min,
        // is nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_flow_config` (`id` INTEGER NOT NULL, `order_type` TEXT, `pay_model` TEXT, `auto_settle` INTEGER, `pay_timeout_min` INTEGER, `create_by` TEXT, `create_time` TEXT, `auto_receiving` INTEGER, `dept_id` INTEGER, PRIMARY KEY(`id`))");
        // Nullable rowid-alias id, like order_info. quantity, mealed_count and refund_count are
        // TEXT here, which stores any decimal string exactly, while order_package_item uses
        // INTEGER for the same three columns. The practice flag is spelled haspractice here but
        // has_practice in goods_info, so code copying between the two tables must map the names
        // explicitly.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_goods_item` (`id` INTEGER, `detail_id` INTEGER, `goods_id` INTEGER, `name` TEXT, `category_id` INTEGER, `code` TEXT, `price` TEXT, `discount_price` TEXT, `vip_price` TEXT, `discount_status` INTEGER, `discount_rate` INTEGER, `unit_id` INTEGER, `stall_id` INTEGER, `has_specification` INTEGER, `has_ingredient` INTEGER, `ingredient_limit` INTEGER, `haspractice` INTEGER, `required_practice` INTEGER, `practice_multiple` INTEGER, `weight_dishes` INTEGER, `exclusive` INTEGER, `ingredient_items` TEXT, `practice_items` TEXT, `remark` TEXT, `make_time` INTEGER, `max_count` INTEGER, `date_range` TEXT, `week_range` TEXT, `time_range` TEXT, `temp_price_change` INTEGER, `used_discount` INTEGER, `min_count` INTEGER, `increment_count` INTEGER, `description` TEXT, `order_id` INTEGER, `category_name` TEXT, `unit_name` TEXT, `serve_meal` INTEGER, `kdsprocess` TEXT, `meal_end_time` TEXT, `quantity` TEXT, `mealed_count` TEXT, `refund_count` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `cover` TEXT, `spec_id` INTEGER, `practice_amount` TEXT, `ingredient_amount` TEXT, `rush_status` INTEGER, `rush_time` TEXT, `spec_name` TEXT, PRIMARY KEY(`id`))");
        // Lets the items of one order be loaded without scanning every item row.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_goods_item_order_id` ON `order_goods_item` (`order_id`)");
        // Index on kdsprocess, a TEXT column present on both order item tables, for lookups by
        // that value.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_goods_item_kdsprocess` ON `order_goods_item` (`kdsprocess`)");
        // Package lines of an order, with the same nullable rowid-alias id and order_id and
        // kdsprocess indices as order_goods_item. items is one TEXT column holding the package's
        // content in whatever form the entity writes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_package_item` (`id` INTEGER, `detail_id` INTEGER, `package_id` INTEGER, `code` TEXT, `name` TEXT, `status` INTEGER, `price` TEXT, `category_id` INTEGER, `remark` TEXT, `order_id` INTEGER, `category_name` TEXT, `serve_meal` INTEGER, `cover` TEXT, `meal_end_time` TEXT, `quantity` INTEGER, `mealed_count` INTEGER, `refund_count` INTEGER, `dept_id` INTEGER, `items` TEXT, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `kdsprocess` TEXT, PRIMARY KEY(`id`))");
        // Same role as index_order_goods_item_order_id, for package lines.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_package_item_order_id` ON `order_package_item` (`order_id`)");
        // Mirrors the kdsprocess index on order_goods_item.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_package_item_kdsprocess` ON `order_package_item` (`kdsprocess`)");
        // confirmed_change_amount is TEXT NOT NULL DEFAULT '0', so an insert that omits it stores
        // the string '0'. pay_no is nullable even though it is indexed with dept_id.
        // refunded_amount and the refund_ columns stay NULL until written.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_payment` (`id` INTEGER, `order_id` INTEGER, `pay_no` TEXT, `pay_status` TEXT, `total_amount` TEXT, `pay_type` TEXT, `channel_type` TEXT, `qr_code` TEXT, `pay_time` TEXT, `expire_time` TEXT, `remark` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `pay_type_name` TEXT, `pay_source` TEXT, `vip_mem_id` INTEGER, `source` TEXT, `fee_rate` TEXT, `fee_amount` TEXT, `routing_type` TEXT, `target_id` INTEGER, `handover_id` INTEGER, `collection_staff_id` INTEGER, `collection_staff_name` TEXT, `collection_source_sn` TEXT, `refund_staff_id` INTEGER, `refund_staff_name` TEXT, `refund_source_sn` TEXT, `confirmed_change_amount` TEXT NOT NULL DEFAULT '0', `confirmed_change_time` TEXT, `refunded_amount` TEXT, PRIMARY KEY(`id`))");
        // Finds the payments of one order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_payment_order_id` ON `order_payment` (`order_id`)");
        // Supports totals per handover without a scan, like the matching index on order_info.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_payment_handover_id` ON `order_payment` (`handover_id`)");
        // Two-column index, dept_id first. A lookup such as dept_id = 5 AND pay_no = 'P1' uses
        // both columns, while pay_no alone cannot use it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_payment_dept_id_pay_no` ON `order_payment` (`dept_id`, `pay_no`)");
        // actual_fee and total_fee have INTEGER affinity, unlike the TEXT amounts elsewhere.
        // payment_id has no index, so looking up transactions by payment scans the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_payment_transaction` (`id` INTEGER, `payment_id` INTEGER, `transaction_id` TEXT, `channel` TEXT, `transaction_state` TEXT, `pay_status` TEXT, `code_url` TEXT, `pay_app_name` TEXT, `callback_msg` TEXT, `actual_fee` INTEGER, `total_fee` INTEGER, `sub_mch_id` TEXT, `create_time` TEXT, `update_time` TEXT, `dept_id` INTEGER, PRIMARY KEY(`id`))");
        // Per-order tax lines with a nullable rowid-alias id. order_id has no index and no foreign
        // key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_tax_record` (`id` INTEGER, `status` INTEGER, `order_id` INTEGER, `tax_id` INTEGER, `tax_name` TEXT, `tax_amount` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // Same shape as order_tax_record, for additional-fee lines: name, amount and status per
        // order.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_additional_record` (`id` INTEGER, `status` INTEGER, `order_id` INTEGER, `additional_id` INTEGER, `additional_name` TEXT, `additional_amount` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // id is INTEGER NOT NULL and is the parent key for order_process_order_link and
        // order_process_upload_task. With foreign keys on, a process row cannot be deleted while
        // either of those tables still points at it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_process` (`id` INTEGER NOT NULL, `record_id` INTEGER, `process_type` TEXT, `operation_source` TEXT, `create_by` TEXT, `create_time` TEXT, `description` TEXT, `dept_id` INTEGER, `order_id` INTEGER, `operator_id` INTEGER, `operator_name` TEXT, `order_sn` TEXT, `goods_id` INTEGER, `goods_snapshot_id` INTEGER, `operation_quantity` TEXT, `authorizer_id` INTEGER, `authorizer_name` TEXT, `authorization_time` TEXT, `order_amount` TEXT, `impact_amount` TEXT, `before_amount` TEXT, `after_amount` TEXT, `reason_id` INTEGER, `reason_type` TEXT, `reason_text` TEXT, `reason_remark` TEXT, `order_type` TEXT, `settle_time` TEXT, `business_date` TEXT, `source_desk_name` TEXT, `target_desk_name` TEXT, PRIMARY KEY(`id`))");
        // Four ascending columns, so a query like dept_id = 5 AND order_id = 9 ORDER BY
        // create_time, id reads rows in order straight from the index. The trailing id breaks ties
        // between equal create_time strings.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_dept_id_order_id_create_time_id` ON `order_process` (`dept_id`, `order_id`, `create_time`, `id`)");
        // Same shape as the previous index but keyed on record_id, for process history per record.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_dept_id_record_id_create_time_id` ON `order_process` (`dept_id`, `record_id`, `create_time`, `id`)");
        // Link table keyed by (dept_id, process_id, order_id). Both process_id and order_id are NO
        // ACTION foreign keys. While foreign keys are on, a link can only be inserted after its
        // order_process and order_info rows exist, and those parents cannot be deleted while links
        // remain. relation_type is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_process_order_link` (`dept_id` INTEGER NOT NULL, `process_id` INTEGER NOT NULL, `order_id` INTEGER NOT NULL, `relation_type` TEXT NOT NULL, PRIMARY KEY(`dept_id`, `process_id`, `order_id`), FOREIGN KEY(`process_id`) REFERENCES `order_process`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`order_id`) REFERENCES `order_info`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Serves lookups of links per order within a department.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_order_link_dept_id_order_id` ON `order_process_order_link` (`dept_id`, `order_id`)");
        // Index on the child side of the process_id foreign key, so checking or deleting an
        // order_process row does not scan all links.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_order_link_process_id` ON `order_process_order_link` (`process_id`)");
        // A separate index on order_id alone. The (dept_id, order_id) index above cannot serve
        // order_id-only lookups, which the foreign-key check needs when order_info rows change.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_order_link_order_id` ON `order_process_order_link` (`order_id`)");
        // Keyed by (dept_id, boundary_id), with boundary_id TEXT. Every column is required,
        // including required_order_revisions_json, process_ids_json and business_receipt. It is
        // the parent of the composite foreign key in order_process_upload_task, so a boundary row
        // must exist before tasks name it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_process_upload_boundary` (`dept_id` INTEGER NOT NULL, `boundary_id` TEXT NOT NULL, `boundary_type` TEXT NOT NULL, `required_order_revisions_json` TEXT NOT NULL, `process_ids_json` TEXT NOT NULL, `business_receipt` TEXT NOT NULL, `owner_sn` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `dependencies_confirmed` INTEGER NOT NULL, PRIMARY KEY(`dept_id`, `boundary_id`))");
        // Four ascending columns, letting a query pick one owner's boundaries with a given
        // dependencies_confirmed value, oldest created_at_millis first, without sorting.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_upload_boundary_dept_id_owner_sn_dependencies_confirmed_created_at_millis` ON `order_process_upload_boundary` (`dept_id`, `owner_sn`, `dependencies_confirmed`, `created_at_millis`)");
        // Keyed by (dept_id, process_id), so a process has at most one upload task per department.
        // transport defaults to 'PROCESS'. process_id must name an order_process row. (dept_id,
        // boundary_id) must name a boundary, but boundary_id is nullable, and SQLite skips the
        // check when any child key column is NULL. attempt_count, next_attempt_at_millis,
        // lease_until_millis and the created/updated times have no defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_process_upload_task` (`dept_id` INTEGER NOT NULL, `process_id` INTEGER NOT NULL, `order_id` INTEGER, `record_id` INTEGER, `owner_sn` TEXT, `transport` TEXT NOT NULL DEFAULT 'PROCESS', `state` TEXT NOT NULL, `boundary_id` TEXT, `boundary_type` TEXT, `request_payload` TEXT, `request_digest` TEXT, `attempt_count` INTEGER NOT NULL, `next_attempt_at_millis` INTEGER NOT NULL, `lease_token` TEXT, `lease_until_millis` INTEGER NOT NULL, `last_error` TEXT, `created_at_millis` INTEGER NOT NULL, `updated_at_millis` INTEGER NOT NULL, `acknowledged_at_millis` INTEGER, PRIMARY KEY(`dept_id`, `process_id`), FOREIGN KEY(`process_id`) REFERENCES `order_process`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`dept_id`, `boundary_id`) REFERENCES `order_process_upload_boundary`(`dept_id`, `boundary_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Child-side index for the process_id foreign key.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_upload_task_process_id` ON `order_process_upload_task` (`process_id`)");
        // Child-side index for the composite boundary foreign key. Its column order matches the
        // parent key (dept_id, boundary_id).
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_upload_task_dept_id_boundary_id` ON `order_process_upload_task` (`dept_id`, `boundary_id`)");
        // Supports polling one owner's tasks in a given state, oldest due first. For example,
        // dept_id = 5 AND owner_sn = 'A' AND state = 'X' AND next_attempt_at_millis <= now walks a
        // single index range.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_upload_task_dept_id_owner_sn_state_next_attempt_at_millis` ON `order_process_upload_task` (`dept_id`, `owner_sn`, `state`, `next_attempt_at_millis`)");
        // Finds all upload tasks of one order in a department.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_process_upload_task_dept_id_order_id` ON `order_process_upload_task` (`dept_id`, `order_id`)");
        // One row per (dept_id, order_id) holding the acknowledged revision and when it was
        // confirmed. order_id must name an existing order_info row while foreign keys are on, and
        // such an order cannot then be deleted before its acknowledgement.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_backend_acknowledgement` (`dept_id` INTEGER NOT NULL, `order_id` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `confirmed_at_millis` INTEGER NOT NULL, PRIMARY KEY(`dept_id`, `order_id`), FOREIGN KEY(`order_id`) REFERENCES `order_info`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Child-side index for the order_id foreign key. The primary key starts with dept_id, so
        // it cannot serve this.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_backend_acknowledgement_order_id` ON `order_backend_acknowledgement` (`order_id`)");
        // Many TEXT amount and time columns (begin_time, original_cash, other_payment and the
        // rest) are NOT NULL with no default, so a handover row must be written complete.
        // remote_handover_id is a separate nullable value, and the soft-delete pair defaults to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `handover_record` (`id` INTEGER NOT NULL, `dept_id` INTEGER, `emp_id` INTEGER NOT NULL, `begin_time` TEXT NOT NULL, `end_time` TEXT NOT NULL, `original_cash_reserve` TEXT NOT NULL, `modified_cash_reserve` TEXT NOT NULL, `original_cash` TEXT NOT NULL, `modified_cash` TEXT NOT NULL, `cashier_payment` TEXT NOT NULL, `other_payment` TEXT NOT NULL, `create_time` TEXT NOT NULL, `remote_handover_id` INTEGER, `is_deleted` INTEGER NOT NULL DEFAULT 0, `deleted_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // member_id and amount are required. The payment identifiers (pay_type_code, pay_no and
        // others) and handover_id are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `member_recharge_record` (`id` INTEGER NOT NULL, `dept_id` INTEGER, `member_id` INTEGER NOT NULL, `staff_id` INTEGER, `staff_name` TEXT, `amount` TEXT NOT NULL, `pay_type_code` TEXT, `pay_type_name` TEXT, `payment_method_id` INTEGER, `pay_channel_id` INTEGER, `pay_no` TEXT, `create_time` TEXT, `handover_id` INTEGER, PRIMARY KEY(`id`))");
        // Lets recharges be totalled per handover, mirroring the handover_id indices on order_info
        // and order_payment.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_member_recharge_record_handover_id` ON `member_recharge_record` (`handover_id`)");
        // Same (dept_id, pay_no) lookup pattern as order_payment. pay_no is nullable here too.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_member_recharge_record_dept_id_pay_no` ON `member_recharge_record` (`dept_id`, `pay_no`)");
        // dept_id is NOT NULL here, while most tables leave it nullable, so every setting must
        // name its department.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mem_recharge_setting` (`id` INTEGER NOT NULL, `type` TEXT, `standards` TEXT, `value` TEXT, `status` INTEGER, `remark` TEXT, `dept_id` INTEGER NOT NULL, `create_time` TEXT, `create_by` TEXT, `update_time` TEXT, `update_by` TEXT, PRIMARY KEY(`id`))");
        // Supports loading the recharge settings of one department.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mem_recharge_setting_dept_id` ON `mem_recharge_setting` (`dept_id`)");
        // Global channel list keyed by id, with no department column; the per-shop rows are in
        // shop_pay_channel.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pay_channel` (`id` INTEGER NOT NULL, `name` TEXT, `icon` TEXT, `status` INTEGER, `code` TEXT, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // camelCase columns. gst and service are nullable INTEGER flags. The last column, 费用, has
        // a non-ASCII name, and the entity and every query must use that exact name.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_additional_fee` (`id` INTEGER NOT NULL, `name` TEXT, `paymentType` TEXT, `paymentValue` TEXT, `applicableType` TEXT, `status` INTEGER, `feeLimit` TEXT, `chargeType` TEXT, `purchasesOver` TEXT, `gst` INTEGER, `service` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `费用` TEXT, PRIMARY KEY(`id`))");
        // amount is TEXT and sortOrder an INTEGER, both optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_cash_denomination` (`id` INTEGER NOT NULL, `amount` TEXT, `scenes` TEXT, `sortOrder` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
        // enabled and autoEnabled are nullable INTEGER flags; rule, name and precision are TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_erase_config` (`id` INTEGER NOT NULL, `enabled` INTEGER, `rule` TEXT, `name` TEXT, `precision` TEXT, `autoEnabled` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
        // The currencyType_ columns hold a second group of fields inside the shop row, read and
        // written with it. currencyType_id is a plain nullable column, not a key. Every column
        // except id is nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_info` (`id` INTEGER NOT NULL, `name` TEXT, `currencyId` INTEGER, `currencyPoint` INTEGER, `currencyCalculation` TEXT, `locationId` INTEGER, `address` TEXT, `businessStatus` INTEGER, `businessTime` TEXT, `controlPassword` TEXT, `startDate` TEXT, `endDate` TEXT, `status` INTEGER, `delFlag` TEXT, `logo` TEXT, `number` TEXT, `code` TEXT, `taxNumPrefix` TEXT, `timeZone` TEXT, `productTax` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `managePassword` TEXT, `sysUser` TEXT, `currencyFormat` TEXT, `currencyType_createBy` TEXT, `currencyType_createTime` TEXT, `currencyType_id` INTEGER, `currencyType_countryId` INTEGER, `currencyType_name` TEXT, `currencyType_originCurrency` TEXT, `currencyType_standardCurrency` TEXT, `currencyType_chineseName` TEXT, PRIMARY KEY(`id`))");
        // code, is_default and dept_id are required, so each note belongs to a department and
        // carries an explicit default flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_note` (`id` INTEGER NOT NULL, `code` TEXT NOT NULL, `details` TEXT, `is_default` INTEGER NOT NULL, `dept_id` INTEGER NOT NULL, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
        // Non-unique, so several notes in a department may share a code. A lookup by dept_id and
        // code may return more than one row.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_shop_note_dept_id_code` ON `shop_note` (`dept_id`, `code`)");
        // is_accounting_payment is INTEGER NOT NULL with no default, so every insert must state
        // it. channel_id refers to pay_channel by value only.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_pay_channel` (`id` INTEGER NOT NULL, `channel_id` INTEGER, `name` TEXT, `icon` TEXT, `status` INTEGER, `type` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `is_accounting_payment` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // camelCase columns. Every column except id is nullable, showNumber included.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_payee_bill` (`id` INTEGER NOT NULL, `logo` TEXT, `showNumber` INTEGER, `billName` TEXT, `companyName` TEXT, `companyAddress` TEXT, `taxNumber` TEXT, `phone` TEXT, `position` TEXT, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
        // camelCase columns including open and current. payTimeout and payTimeoutMin are separate
        // INTEGERs.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_scan_config` (`id` INTEGER NOT NULL, `open` INTEGER, `source` TEXT, `type` TEXT, `mode` TEXT, `orderType` TEXT, `payModel` TEXT, `autoReceiving` INTEGER, `autoSettle` INTEGER, `current` INTEGER, `payTimeout` INTEGER, `payTimeoutMin` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
        // deptId is NOT NULL here, unlike the other camelCase shop tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_stall` (`id` INTEGER NOT NULL, `name` TEXT, `deptId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // rate and amount are TEXT, and take is an INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_service_fee` (`id` INTEGER NOT NULL, `status` INTEGER, `rate` TEXT, `take` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `amount` TEXT, PRIMARY KEY(`id`))");
        // labelInfoList keeps a whole list in one TEXT column, so it cannot be filtered by element
        // in SQL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shop_tax_fee` (`id` INTEGER NOT NULL, `status` INTEGER, `name` TEXT, `paymentMethod` TEXT, `rate` TEXT, `serviceTaxable` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `labelInfoList` TEXT, `amount` TEXT, PRIMARY KEY(`id`))");
        // The key is id alone, though dept_id is required, so printer ids must be unique across
        // departments. The connection fields for several transports (usb_*, tcp_*,
        // bluetooth_mac_address, serial_*) sit side by side and are all nullable. label_gap_mm is
        // the only REAL column and is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `printer_device_config` (`dept_id` INTEGER NOT NULL, `id` INTEGER NOT NULL, `name` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `output_type` TEXT NOT NULL, `connection_type` TEXT NOT NULL, `usb_vendor_id` INTEGER, `usb_product_id` INTEGER, `usb_product_name` TEXT, `connection_raw_identifier` TEXT, `tcp_host` TEXT, `tcp_port` INTEGER, `bluetooth_mac_address` TEXT, `serial_path` TEXT, `serial_baud_rate` INTEGER, `connection_raw_type` INTEGER, `connection_raw_feature` TEXT, `hardware_type` TEXT NOT NULL, `receipt_paper_width` TEXT, `receipt_default_font` TEXT, `supports_cut` INTEGER NOT NULL, `supports_cash_drawer` INTEGER NOT NULL, `label_width_mm` INTEGER, `label_height_mm` INTEGER, `label_gap_mm` REAL NOT NULL, `label_density` INTEGER, `label_speed` INTEGER, `auto_assigned_device_type` TEXT, PRIMARY KEY(`id`))");
        // printer_id references printer_device_config(id) with ON DELETE CASCADE. With foreign
        // keys on, deleting a printer deletes its bindings, and through the rule table's own
        // cascade, their rules too. selected_stall_ids defaults to '[]' and kds_print_actions to a
        // three-name array. The backslashes are Java escapes, so SQLite receives plain double
        // quotes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `printer_scene_binding` (`dept_id` INTEGER NOT NULL, `id` INTEGER NOT NULL, `printer_id` INTEGER NOT NULL, `scene_type` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `dispatch_policy` TEXT NOT NULL, `split_by_combo_item` INTEGER NOT NULL, `print_dish_code` INTEGER NOT NULL, `print_items_mode` TEXT NOT NULL, `selected_stall_ids` TEXT NOT NULL DEFAULT '[]', `kds_print_actions` TEXT NOT NULL DEFAULT '[\"GARNISH_COMPLETE\",\"COOKING_COMPLETE\",\"PASS_COMPLETE\"]', PRIMARY KEY(`id`), FOREIGN KEY(`printer_id`) REFERENCES `printer_device_config`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Index on the child side of the cascade, so deleting a printer finds its bindings without
        // a scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_printer_scene_binding_printer_id` ON `printer_scene_binding` (`printer_id`)");
        // binding_id references printer_scene_binding(id) with ON DELETE CASCADE, which completes
        // the printer → binding → rule chain. copies and priority are required INTEGERs with no
        // default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `printer_document_rule` (`dept_id` INTEGER NOT NULL, `id` INTEGER NOT NULL, `binding_id` INTEGER NOT NULL, `document_type` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `copies` INTEGER NOT NULL, `priority` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`binding_id`) REFERENCES `printer_scene_binding`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Index on the child side of the binding cascade.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_printer_document_rule_binding_id` ON `printer_document_rule` (`binding_id`)");
        // Keyed by printer_id with no foreign key to printer_device_config. Status rows are not
        // cascaded and stay after their printer is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `printer_runtime_status` (`dept_id` INTEGER NOT NULL, `printer_id` INTEGER NOT NULL, `is_working` INTEGER NOT NULL, PRIMARY KEY(`printer_id`))");
        // id is required here, unlike the order tables' nullable ids. It has the same soft-delete
        // pair defaulting to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `hold_order` (`id` INTEGER NOT NULL, `dept_id` INTEGER, `order_type` TEXT, `table_name` TEXT, `waiter_name` TEXT, `total_amount` TEXT, `item_count` INTEGER, `remark` TEXT, `create_time` TEXT, `is_deleted` INTEGER NOT NULL DEFAULT 0, `deleted_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // event_id is a TEXT key, so ids come from the writer and are not assigned by rowid.
        // target_sns_json and acknowledged_sns_json are required TEXT. peer_acknowledged,
        // backend_required and backend_acknowledged are required INTEGER flags, and retry_count
        // and next_retry_at have no defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox_event` (`event_id` TEXT NOT NULL, `shop_id` INTEGER NOT NULL, `source_sn` TEXT NOT NULL, `event_type` TEXT NOT NULL, `aggregate_id` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `target_sns_json` TEXT NOT NULL, `acknowledged_sns_json` TEXT NOT NULL, `peer_acknowledged` INTEGER NOT NULL, `backend_required` INTEGER NOT NULL, `backend_acknowledged` INTEGER NOT NULL, `state` TEXT NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `last_error` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`event_id`))");
        // Supports retry polling: shop_id = 3 AND state = 'X' AND next_retry_at <= now reads due
        // events in retry-time order from one index range.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_event_shop_id_state_next_retry_at` ON `sync_outbox_event` (`shop_id`, `state`, `next_retry_at`)");
        // Finds the events of one aggregate and type within a shop. aggregate_id is TEXT, so
        // matching is by exact string.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_event_shop_id_event_type_aggregate_id` ON `sync_outbox_event` (`shop_id`, `event_type`, `aggregate_id`)");
        // event_id is the key, so storing the same event id twice hits the primary key constraint
        // unless the insert uses another conflict strategy; this gives a duplicate check inside
        // the database. processed_at stays NULL until written.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_event` (`event_id` TEXT NOT NULL, `shop_id` INTEGER NOT NULL, `source_sn` TEXT NOT NULL, `event_type` TEXT NOT NULL, `state` TEXT NOT NULL, `received_at` INTEGER NOT NULL, `processed_at` INTEGER, `last_error` TEXT, PRIMARY KEY(`event_id`))");
        // Supports reading one shop's inbox events in a given state, oldest received_at first.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_event_shop_id_state_received_at` ON `sync_inbox_event` (`shop_id`, `state`, `received_at`)");
        // TEXT id supplied by the writer, with camelCase columns. phone, number and queueName are
        // NOT NULL, so a ticket without a phone must still store some non-null text. The desk
        // fields and closedAt stay NULL until set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dining_queue_ticket` (`id` TEXT NOT NULL, `shopId` INTEGER NOT NULL, `queueId` INTEGER NOT NULL, `queueName` TEXT NOT NULL, `number` TEXT NOT NULL, `guests` INTEGER NOT NULL, `phone` TEXT NOT NULL, `issuedAt` INTEGER NOT NULL, `selfService` INTEGER NOT NULL, `status` TEXT NOT NULL, `position` INTEGER NOT NULL, `calls` INTEGER NOT NULL, `closedAt` INTEGER, `deskId` INTEGER, `deskName` TEXT, `deskRecordId` INTEGER, `issuedAhead` INTEGER NOT NULL, `issuedAvailableDeskCount` INTEGER, PRIMARY KEY(`id`))");
        // Ascending (shopId, status, queueId, position) lets a query read one queue's tickets in a
        // given status already in position order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_dining_queue_ticket_shopId_status_queueId_position` ON `dining_queue_ticket` (`shopId`, `status`, `queueId`, `position`)");
        // Supports finding a shop's tickets by closedAt. Tickets still open have NULL closedAt and
        // sort first.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_dining_queue_ticket_shopId_closedAt` ON `dining_queue_ticket` (`shopId`, `closedAt`)");
        // One counter per (shopId, queueId). nextNumber has no default, so the first row for a
        // queue must be inserted with an explicit starting value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dining_queue_counter` (`shopId` INTEGER NOT NULL, `queueId` INTEGER NOT NULL, `nextNumber` INTEGER NOT NULL, PRIMARY KEY(`shopId`, `queueId`))");
        // Room's own bookkeeping table. dropAllTables never drops it and clearAllTables never
        // empties it, so the recorded hash survives both.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row. The hash written here is the same
        // literal passed as identity hash to RoomOpenHelper, and later opens compare the two, so
        // changing one without the other makes every open fail.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b2e9489335728416c53cc02a02191027')");
      }

      // Used by Room in a destructive migration, before createAllTables runs again. It drops each
      // table created above, leaving room_master_table, so all their data is lost. Registered
      // callbacks are told through onDestructiveMigration only after every drop has run.
      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `core_key_value`");
        db.execSQL("DROP TABLE IF EXISTS `employee_user`");
        db.execSQL("DROP TABLE IF EXISTS `ad_plan`");
        db.execSQL("DROP TABLE IF EXISTS `ad_material`");
        db.execSQL("DROP TABLE IF EXISTS `desk_area`");
        db.execSQL("DROP TABLE IF EXISTS `desk_info`");
        db.execSQL("DROP TABLE IF EXISTS `desk_model`");
        db.execSQL("DROP TABLE IF EXISTS `desk_record`");
        db.execSQL("DROP TABLE IF EXISTS `goods_category`");
        db.execSQL("DROP TABLE IF EXISTS `goods_unit`");
        db.execSQL("DROP TABLE IF EXISTS `goods_label`");
        db.execSQL("DROP TABLE IF EXISTS `goods_info`");
        db.execSQL("DROP TABLE IF EXISTS `goods_package`");
        db.execSQL("DROP TABLE IF EXISTS `goods_inventory`");
        db.execSQL("DROP TABLE IF EXISTS `goods_inventory_lock`");
        db.execSQL("DROP TABLE IF EXISTS `goods_specification`");
        db.execSQL("DROP TABLE IF EXISTS `goods_practice_category`");
        db.execSQL("DROP TABLE IF EXISTS `goods_practice`");
        db.execSQL("DROP TABLE IF EXISTS `goods_ingredient_category`");
        db.execSQL("DROP TABLE IF EXISTS `goods_ingredient`");
        db.execSQL("DROP TABLE IF EXISTS `ass_goods_specification`");
        db.execSQL("DROP TABLE IF EXISTS `ass_goods_practice`");
        db.execSQL("DROP TABLE IF EXISTS `ass_goods_ingredient`");
        db.execSQL("DROP TABLE IF EXISTS `ass_package_goods`");
        db.execSQL("DROP TABLE IF EXISTS `ass_goods_label`");
        db.execSQL("DROP TABLE IF EXISTS `order_info`");
        db.execSQL("DROP TABLE IF EXISTS `order_info_detail`");
        db.execSQL("DROP TABLE IF EXISTS `order_audit_request_snapshot`");
        db.execSQL("DROP TABLE IF EXISTS `order_approval_continuation`");
        db.execSQL("DROP TABLE IF EXISTS `order_flow_config`");
        db.execSQL("DROP TABLE IF EXISTS `order_goods_item`");
        db.execSQL("DROP TABLE IF EXISTS `order_package_item`");
        db.execSQL("DROP TABLE IF EXISTS `order_payment`");
        db.execSQL("DROP TABLE IF EXISTS `order_payment_transaction`");
        db.execSQL("DROP TABLE IF EXISTS `order_tax_record`");
        db.execSQL("DROP TABLE IF EXISTS `order_additional_record`");
        db.execSQL("DROP TABLE IF EXISTS `order_process`");
        db.execSQL("DROP TABLE IF EXISTS `order_process_order_link`");
        db.execSQL("DROP TABLE IF EXISTS `order_process_upload_boundary`");
        db.execSQL("DROP TABLE IF EXISTS `order_process_upload_task`");
        db.execSQL("DROP TABLE IF EXISTS `order_backend_acknowledgement`");
        db.execSQL("DROP TABLE IF EXISTS `handover_record`");
        db.execSQL("DROP TABLE IF EXISTS `member_recharge_record`");
        db.execSQL("DROP TABLE IF EXISTS `mem_recharge_setting`");
        db.execSQL("DROP TABLE IF EXISTS `pay_channel`");
        db.execSQL("DROP TABLE IF EXISTS `shop_additional_fee`");
        db.execSQL("DROP TABLE IF EXISTS `shop_cash_denomination`");
        db.execSQL("DROP TABLE IF EXISTS `shop_erase_config`");
        db.execSQL("DROP TABLE IF EXISTS `shop_info`");
        db.execSQL("DROP TABLE IF EXISTS `shop_note`");
        db.execSQL("DROP TABLE IF EXISTS `shop_pay_channel`");
        db.execSQL("DROP TABLE IF EXISTS `shop_payee_bill`");
        db.execSQL("DROP TABLE IF EXISTS `shop_scan_config`");
        db.execSQL("DROP TABLE IF EXISTS `shop_stall`");
        db.execSQL("DROP TABLE IF EXISTS `shop_service_fee`");
        db.execSQL("DROP TABLE IF EXISTS `shop_tax_fee`");
        db.execSQL("DROP TABLE IF EXISTS `printer_device_config`");
        db.execSQL("DROP TABLE IF EXISTS `printer_scene_binding`");
        db.execSQL("DROP TABLE IF EXISTS `printer_document_rule`");
        db.execSQL("DROP TABLE IF EXISTS `printer_runtime_status`");
        db.execSQL("DROP TABLE IF EXISTS `hold_order`");
        db.execSQL("DROP TABLE IF EXISTS `sync_outbox_event`");
        db.execSQL("DROP TABLE IF EXISTS `sync_inbox_event`");
        db.execSQL("DROP TABLE IF EXISTS `dining_queue_ticket`");
        db.execSQL("DROP TABLE IF EXISTS `dining_queue_counter`");
        // mCallbacks is read into a local once, so the null check and the loop see the same list.
        // Null means no callbacks were registered with the builder.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each callback gets the same database handle, after the drops and before the tables
            // are recreated.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Passes the creation event to each registered callback, letting callbacks seed rows into
      // the just-created tables.
      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // Same local-copy-and-null-check pattern as in dropAllTables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after any creation or migration. The order matters: the handle is
      // stored first for the inherited code, enforcement is switched on, tracking is started, and
      // only then can callbacks run queries that rely on both.
      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // Records the open handle in the inherited mDatabase field before any other step uses it.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection so that writes to the tables registered in
        // createInvalidationTracker can notify observers.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          // User callbacks run last, so they see foreign keys on and tracking active.
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Before migrations run, Room drops any FTS sync triggers. None of the tables created above
      // is a virtual FTS table, and the shadow-table map is empty, so this schema has no such
      // triggers of its own.
      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after migrating, matching the FTS step above that had nothing to drop.
      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
      }

      // Proves that the live file matches this schema after creation or migration. For each table
      // it builds the expected TableInfo (columns, foreign keys, indices), reads the real one, and
      // returns an invalid result at the first difference. Room turns an invalid result into an
      // exception, so a migration that forgets a column, default, key or index fails at open
      // rather than at query time.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull SupportSQLiteDatabase db) {
        // Each Column is (name, SQL type, notNull, primary-key position, default, origin).
        // Position 1 marks the single key column and 0 means not part of the key. The map's
        // initial capacity matches the number of columns put, 3 here.
        final HashMap<String, TableInfo.Column> _columnsCoreKeyValue = new HashMap<String, TableInfo.Column>(3);
        _columnsCoreKeyValue.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoreKeyValue.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoreKeyValue.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean the table is expected to have no foreign keys and no indices. A
        // migration that added either would make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCoreKeyValue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCoreKeyValue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCoreKeyValue = new TableInfo("core_key_value", _columnsCoreKeyValue, _foreignKeysCoreKeyValue, _indicesCoreKeyValue);
        final TableInfo _existingCoreKeyValue = TableInfo.read(db, "core_key_value");
        if (!_infoCoreKeyValue.equals(_existingCoreKeyValue)) {
          // The message names the table and its entity class, then gives the expected and found
          // descriptions. This text is what appears in the exception raised for a failed
          // validation.
          return new RoomOpenHelper.ValidationResult(false, "core_key_value(com.selvero.xyxpos.core.data.db.CoreKeyValueEntity).\n"
                  + " Expected:\n" + _infoCoreKeyValue + "\n"
                  + " Found:\n" + _existingCoreKeyValue);
        }
        // 22 expected columns, with only user_id (key position 1) and shop_id NOT NULL. The single
        // expected index must be a non-unique ascending index on shop_id.
        final HashMap<String, TableInfo.Column> _columnsEmployeeUser = new HashMap<String, TableInfo.Column>(22);
        _columnsEmployeeUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("shop_id", new TableInfo.Column("shop_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("lock_flag", new TableInfo.Column("lock_flag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("password_expire_flag", new TableInfo.Column("password_expire_flag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("short_password", new TableInfo.Column("short_password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_id", new TableInfo.Column("role_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_name", new TableInfo.Column("role_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_code", new TableInfo.Column("role_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_desc", new TableInfo.Column("role_desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("ds_type", new TableInfo.Column("ds_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("ds_scope", new TableInfo.Column("ds_scope", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_type", new TableInfo.Column("role_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("support_terminal_codes", new TableInfo.Column("support_terminal_codes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_create_by", new TableInfo.Column("role_create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployeeUser.put("role_create_time", new TableInfo.Column("role_create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmployeeUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmployeeUser = new HashSet<TableInfo.Index>(1);
        // Index arguments are (name, unique, columns, orders). false means non-unique, and each
        // column is listed with ASC to match a plain CREATE INDEX with no UNIQUE or DESC.
        _indicesEmployeeUser.add(new TableInfo.Index("index_employee_user_shop_id", false, Arrays.asList("shop_id"), Arrays.asList("ASC")));
        final TableInfo _infoEmployeeUser = new TableInfo("employee_user", _columnsEmployeeUser, _foreignKeysEmployeeUser, _indicesEmployeeUser);
        final TableInfo _existingEmployeeUser = TableInfo.read(db, "employee_user");
        if (!_infoEmployeeUser.equals(_existingEmployeeUser)) {
          return new RoomOpenHelper.ValidationResult(false, "employee_user(com.selvero.xyxpos.core.data.staff.EmployeeUserEntity).\n"
                  + " Expected:\n" + _infoEmployeeUser + "\n"
                  + " Found:\n" + _existingEmployeeUser);
        }
        // 19 columns, all nullable except id, with no indices or foreign keys. Adding either to
        // ad_plan requires changing these expectations too.
        final HashMap<String, TableInfo.Column> _columnsAdPlan = new HashMap<String, TableInfo.Column>(19);
        _columnsAdPlan.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("positionCode", new TableInfo.Column("positionCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("positionName", new TableInfo.Column("positionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("terminalType", new TableInfo.Column("terminalType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("targetSrc", new TableInfo.Column("targetSrc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("planName", new TableInfo.Column("planName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("planCode", new TableInfo.Column("planCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("coverUrl", new TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("playType", new TableInfo.Column("playType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("playStartTime", new TableInfo.Column("playStartTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("playEndTime", new TableInfo.Column("playEndTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("publish", new TableInfo.Column("publish", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("materialCount", new TableInfo.Column("materialCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdPlan.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdPlan = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdPlan = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdPlan = new TableInfo("ad_plan", _columnsAdPlan, _foreignKeysAdPlan, _indicesAdPlan);
        final TableInfo _existingAdPlan = TableInfo.read(db, "ad_plan");
        if (!_infoAdPlan.equals(_existingAdPlan)) {
          return new RoomOpenHelper.ValidationResult(false, "ad_plan(com.selvero.xyxpos.core.data.ad.AdPlanEntity).\n"
                  + " Expected:\n" + _infoAdPlan + "\n"
                  + " Found:\n" + _existingAdPlan);
        }
        // 18 columns. planId is expected as a nullable INTEGER, and the empty foreign-key set
        // means a real foreign key from planId to ad_plan would fail this check.
        final HashMap<String, TableInfo.Column> _columnsAdMaterial = new HashMap<String, TableInfo.Column>(18);
        _columnsAdMaterial.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("planId", new TableInfo.Column("planId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("linkType", new TableInfo.Column("linkType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("linkUrl", new TableInfo.Column("linkUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("linkParam", new TableInfo.Column("linkParam", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("positionCode", new TableInfo.Column("positionCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdMaterial.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdMaterial = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdMaterial = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdMaterial = new TableInfo("ad_material", _columnsAdMaterial, _foreignKeysAdMaterial, _indicesAdMaterial);
        final TableInfo _existingAdMaterial = TableInfo.read(db, "ad_material");
        if (!_infoAdMaterial.equals(_existingAdMaterial)) {
          return new RoomOpenHelper.ValidationResult(false, "ad_material(com.selvero.xyxpos.core.data.ad.AdMaterialEntity).\n"
                  + " Expected:\n" + _infoAdMaterial + "\n"
                  + " Found:\n" + _existingAdMaterial);
        }
        // Four columns with id at key position 1 and no indices.
        final HashMap<String, TableInfo.Column> _columnsDeskArea = new HashMap<String, TableInfo.Column>(4);
        _columnsDeskArea.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskArea.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskArea.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskArea.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeskArea = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeskArea = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeskArea = new TableInfo("desk_area", _columnsDeskArea, _foreignKeysDeskArea, _indicesDeskArea);
        final TableInfo _existingDeskArea = TableInfo.read(db, "desk_area");
        if (!_infoDeskArea.equals(_existingDeskArea)) {
          return new RoomOpenHelper.ValidationResult(false, "desk_area(com.selvero.xyxpos.core.data.desk.DeskAreaEntity).\n"
                  + " Expected:\n" + _infoDeskArea + "\n"
                  + " Found:\n" + _existingDeskArea);
        }
        // Nine columns. Type affinity is compared, so a migration that recreated useStatus as
        // INTEGER, or status as TEXT, would be reported here.
        final HashMap<String, TableInfo.Column> _columnsDeskInfo = new HashMap<String, TableInfo.Column>(9);
        _columnsDeskInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("sort", new TableInfo.Column("sort", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("useStatus", new TableInfo.Column("useStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("areaId", new TableInfo.Column("areaId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("modelId", new TableInfo.Column("modelId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskInfo.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeskInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeskInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeskInfo = new TableInfo("desk_info", _columnsDeskInfo, _foreignKeysDeskInfo, _indicesDeskInfo);
        final TableInfo _existingDeskInfo = TableInfo.read(db, "desk_info");
        if (!_infoDeskInfo.equals(_existingDeskInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "desk_info(com.selvero.xyxpos.core.data.desk.DeskInfoEntity).\n"
                  + " Expected:\n" + _infoDeskInfo + "\n"
                  + " Found:\n" + _existingDeskInfo);
        }
        // Five columns; standard is expected as a nullable INTEGER.
        final HashMap<String, TableInfo.Column> _columnsDeskModel = new HashMap<String, TableInfo.Column>(5);
        _columnsDeskModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskModel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskModel.put("standard", new TableInfo.Column("standard", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskModel.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskModel.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeskModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeskModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeskModel = new TableInfo("desk_model", _columnsDeskModel, _foreignKeysDeskModel, _indicesDeskModel);
        final TableInfo _existingDeskModel = TableInfo.read(db, "desk_model");
        if (!_infoDeskModel.equals(_existingDeskModel)) {
          return new RoomOpenHelper.ValidationResult(false, "desk_model(com.selvero.xyxpos.core.data.desk.DeskModelEntity).\n"
                  + " Expected:\n" + _infoDeskModel + "\n"
                  + " Found:\n" + _existingDeskModel);
        }
        // 20 columns. id is expected as not-NOT-NULL at key position 1, matching the bare INTEGER
        // PRIMARY KEY in the create script, so adding NOT NULL to id in a migration would fail
        // here. Two indices are expected.
        final HashMap<String, TableInfo.Column> _columnsDeskRecord = new HashMap<String, TableInfo.Column>(20);
        // false for notNull with key position 1 is the shape SQLite reports for a nullable
        // rowid-alias key.
        _columnsDeskRecord.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("deskId", new TableInfo.Column("deskId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("dinerNumber", new TableInfo.Column("dinerNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("orderId", new TableInfo.Column("orderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("memberId", new TableInfo.Column("memberId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("memberText", new TableInfo.Column("memberText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("serviceStaffText", new TableInfo.Column("serviceStaffText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("openDeskRemarkText", new TableInfo.Column("openDeskRemarkText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("closeTime", new TableInfo.Column("closeTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("orderFlowStatus", new TableInfo.Column("orderFlowStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("deskFlowStatus", new TableInfo.Column("deskFlowStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("orderType", new TableInfo.Column("orderType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsDeskRecord.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeskRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeskRecord = new HashSet<TableInfo.Index>(2);
        // Column order inside an index matters: an index on (id, deskId) would not equal this
        // expected (deskId, id) index.
        _indicesDeskRecord.add(new TableInfo.Index("index_desk_record_deskId_id", false, Arrays.asList("deskId", "id"), Arrays.asList("ASC", "ASC")));
        _indicesDeskRecord.add(new TableInfo.Index("index_desk_record_closeTime", false, Arrays.asList("closeTime"), Arrays.asList("ASC")));
        final TableInfo _infoDeskRecord = new TableInfo("desk_record", _columnsDeskRecord, _foreignKeysDeskRecord, _indicesDeskRecord);
        final TableInfo _existingDeskRecord = TableInfo.read(db, "desk_record");
        if (!_infoDeskRecord.equals(_existingDeskRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "desk_record(com.selvero.xyxpos.core.data.desk.DeskRecordEntity).\n"
                  + " Expected:\n" + _infoDeskRecord + "\n"
                  + " Found:\n" + _existingDeskRecord);
        }
        // Seven columns, all nullable except id. pid and level are expected as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsGoodsCategory = new HashMap<String, TableInfo.Column>(7);
        _columnsGoodsCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsCategory.put("pid", new TableInfo.Column("pid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsCategory.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsCategory.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsCategory.put("sort", new TableInfo.Column("sort", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsCategory.put("level", new TableInfo.Column("level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsCategory.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsCategory = new TableInfo("goods_category", _columnsGoodsCategory, _foreignKeysGoodsCategory, _indicesGoodsCategory);
        final TableInfo _existingGoodsCategory = TableInfo.read(db, "goods_category");
        if (!_infoGoodsCategory.equals(_existingGoodsCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_category(com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity).\n"
                  + " Expected:\n" + _infoGoodsCategory + "\n"
                  + " Found:\n" + _existingGoodsCategory);
        }
        // Three columns, with id the only required one.
        final HashMap<String, TableInfo.Column> _columnsGoodsUnit = new HashMap<String, TableInfo.Column>(3);
        _columnsGoodsUnit.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsUnit.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsUnit.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsUnit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsUnit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsUnit = new TableInfo("goods_unit", _columnsGoodsUnit, _foreignKeysGoodsUnit, _indicesGoodsUnit);
        final TableInfo _existingGoodsUnit = TableInfo.read(db, "goods_unit");
        if (!_infoGoodsUnit.equals(_existingGoodsUnit)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_unit(com.selvero.xyxpos.core.data.goods.GoodsUnitEntity).\n"
                  + " Expected:\n" + _infoGoodsUnit + "\n"
                  + " Found:\n" + _existingGoodsUnit);
        }
        // Six columns, all optional apart from id. create_time is expected as TEXT.
        final HashMap<String, TableInfo.Column> _columnsGoodsLabel = new HashMap<String, TableInfo.Column>(6);
        _columnsGoodsLabel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsLabel.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsLabel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsLabel.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsLabel.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsLabel.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsLabel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsLabel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsLabel = new TableInfo("goods_label", _columnsGoodsLabel, _foreignKeysGoodsLabel, _indicesGoodsLabel);
        final TableInfo _existingGoodsLabel = TableInfo.read(db, "goods_label");
        if (!_infoGoodsLabel.equals(_existingGoodsLabel)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_label(com.selvero.xyxpos.core.data.goods.GoodsLabelEntity).\n"
                  + " Expected:\n" + _infoGoodsLabel + "\n"
                  + " Found:\n" + _existingGoodsLabel);
        }
        // 38 expected columns, every one nullable except id. Flags and counts are INTEGER and
        // money-like fields TEXT, so swapping the affinity of any column in a migration is caught
        // here.
        final HashMap<String, TableInfo.Column> _columnsGoodsInfo = new HashMap<String, TableInfo.Column>(38);
        _columnsGoodsInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("taxes", new TableInfo.Column("taxes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("vip_price", new TableInfo.Column("vip_price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("discount_status", new TableInfo.Column("discount_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("discount_rate", new TableInfo.Column("discount_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("unit_id", new TableInfo.Column("unit_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("stall_id", new TableInfo.Column("stall_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("has_specification", new TableInfo.Column("has_specification", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("has_ingredient", new TableInfo.Column("has_ingredient", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("ingredient_limit", new TableInfo.Column("ingredient_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("has_practice", new TableInfo.Column("has_practice", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("required_practice", new TableInfo.Column("required_practice", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("practice_multiple", new TableInfo.Column("practice_multiple", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("weight_dishes", new TableInfo.Column("weight_dishes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("exclusive", new TableInfo.Column("exclusive", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("make_time", new TableInfo.Column("make_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("ingredient_max_count", new TableInfo.Column("ingredient_max_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("date_range", new TableInfo.Column("date_range", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("week_range", new TableInfo.Column("week_range", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("time_range", new TableInfo.Column("time_range", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("temp_price_change", new TableInfo.Column("temp_price_change", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("used_discount", new TableInfo.Column("used_discount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("min_count", new TableInfo.Column("min_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("increment_count", new TableInfo.Column("increment_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("stock_strategy", new TableInfo.Column("stock_strategy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInfo.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsInfo = new TableInfo("goods_info", _columnsGoodsInfo, _foreignKeysGoodsInfo, _indicesGoodsInfo);
        final TableInfo _existingGoodsInfo = TableInfo.read(db, "goods_info");
        if (!_infoGoodsInfo.equals(_existingGoodsInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_info(com.selvero.xyxpos.core.data.goods.GoodsInfoEntity).\n"
                  + " Expected:\n" + _infoGoodsInfo + "\n"
                  + " Found:\n" + _existingGoodsInfo);
        }
        // 12 columns with no indices. price is expected as TEXT and status as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsGoodsPackage = new HashMap<String, TableInfo.Column>(12);
        _columnsGoodsPackage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("stock_strategy", new TableInfo.Column("stock_strategy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPackage.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsPackage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsPackage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsPackage = new TableInfo("goods_package", _columnsGoodsPackage, _foreignKeysGoodsPackage, _indicesGoodsPackage);
        final TableInfo _existingGoodsPackage = TableInfo.read(db, "goods_package");
        if (!_infoGoodsPackage.equals(_existingGoodsPackage)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_package(com.selvero.xyxpos.core.data.goods.GoodsPackageEntity).\n"
                  + " Expected:\n" + _infoGoodsPackage + "\n"
                  + " Found:\n" + _existingGoodsPackage);
        }
        // Key positions 1 to 4 follow PRIMARY KEY(dept_id, target_type, target_id, spec_id). A
        // table with the same four columns keyed in another order reports different positions and
        // fails. is_spec is NOT NULL but outside the key (position 0).
        final HashMap<String, TableInfo.Column> _columnsGoodsInventory = new HashMap<String, TableInfo.Column>(15);
        _columnsGoodsInventory.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("target_type", new TableInfo.Column("target_type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("target_id", new TableInfo.Column("target_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("spec_id", new TableInfo.Column("spec_id", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("is_spec", new TableInfo.Column("is_spec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("goods_name", new TableInfo.Column("goods_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("spec_name", new TableInfo.Column("spec_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("count", new TableInfo.Column("count", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("deduct_count", new TableInfo.Column("deduct_count", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("remain_today", new TableInfo.Column("remain_today", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("inventory_mode", new TableInfo.Column("inventory_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("daily_limit", new TableInfo.Column("daily_limit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults "1" and "20" are the unquoted text forms of DEFAULT 1 and DEFAULT 20, and both
        // columns must also be NOT NULL.
        _columnsGoodsInventory.put("warning_enabled", new TableInfo.Column("warning_enabled", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventory.put("warning_percent", new TableInfo.Column("warning_percent", "INTEGER", true, 0, "20", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsInventory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsInventory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsInventory = new TableInfo("goods_inventory", _columnsGoodsInventory, _foreignKeysGoodsInventory, _indicesGoodsInventory);
        final TableInfo _existingGoodsInventory = TableInfo.read(db, "goods_inventory");
        if (!_infoGoodsInventory.equals(_existingGoodsInventory)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_inventory(com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity).\n"
                  + " Expected:\n" + _infoGoodsInventory + "\n"
                  + " Found:\n" + _existingGoodsInventory);
        }
        // Positions 1 to 4 are dept_id, owner_id, target_type and target_id. locked_count is
        // required but not part of the key.
        final HashMap<String, TableInfo.Column> _columnsGoodsInventoryLock = new HashMap<String, TableInfo.Column>(7);
        _columnsGoodsInventoryLock.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventoryLock.put("owner_id", new TableInfo.Column("owner_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventoryLock.put("target_type", new TableInfo.Column("target_type", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventoryLock.put("target_id", new TableInfo.Column("target_id", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventoryLock.put("locked_count", new TableInfo.Column("locked_count", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventoryLock.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsInventoryLock.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsInventoryLock = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsInventoryLock = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsInventoryLock = new TableInfo("goods_inventory_lock", _columnsGoodsInventoryLock, _foreignKeysGoodsInventoryLock, _indicesGoodsInventoryLock);
        final TableInfo _existingGoodsInventoryLock = TableInfo.read(db, "goods_inventory_lock");
        if (!_infoGoodsInventoryLock.equals(_existingGoodsInventoryLock)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_inventory_lock(com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity).\n"
                  + " Expected:\n" + _infoGoodsInventoryLock + "\n"
                  + " Found:\n" + _existingGoodsInventoryLock);
        }
        // Five columns, all optional except id.
        final HashMap<String, TableInfo.Column> _columnsGoodsSpecification = new HashMap<String, TableInfo.Column>(5);
        _columnsGoodsSpecification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsSpecification.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsSpecification.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsSpecification.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsSpecification.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsSpecification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsSpecification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsSpecification = new TableInfo("goods_specification", _columnsGoodsSpecification, _foreignKeysGoodsSpecification, _indicesGoodsSpecification);
        final TableInfo _existingGoodsSpecification = TableInfo.read(db, "goods_specification");
        if (!_infoGoodsSpecification.equals(_existingGoodsSpecification)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_specification(com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity).\n"
                  + " Expected:\n" + _infoGoodsSpecification + "\n"
                  + " Found:\n" + _existingGoodsSpecification);
        }
        // name is expected NOT NULL (true), the one difference in shape from the ingredient
        // category check.
        final HashMap<String, TableInfo.Column> _columnsGoodsPracticeCategory = new HashMap<String, TableInfo.Column>(6);
        _columnsGoodsPracticeCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPracticeCategory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPracticeCategory.put("sort", new TableInfo.Column("sort", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPracticeCategory.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPracticeCategory.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPracticeCategory.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsPracticeCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsPracticeCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsPracticeCategory = new TableInfo("goods_practice_category", _columnsGoodsPracticeCategory, _foreignKeysGoodsPracticeCategory, _indicesGoodsPracticeCategory);
        final TableInfo _existingGoodsPracticeCategory = TableInfo.read(db, "goods_practice_category");
        if (!_infoGoodsPracticeCategory.equals(_existingGoodsPracticeCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_practice_category(com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity).\n"
                  + " Expected:\n" + _infoGoodsPracticeCategory + "\n"
                  + " Found:\n" + _existingGoodsPracticeCategory);
        }
        // 12 columns, with name, category_id and price_type required and everything else nullable.
        final HashMap<String, TableInfo.Column> _columnsGoodsPractice = new HashMap<String, TableInfo.Column>(12);
        _columnsGoodsPractice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("price_type", new TableInfo.Column("price_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsPractice.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsPractice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsPractice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsPractice = new TableInfo("goods_practice", _columnsGoodsPractice, _foreignKeysGoodsPractice, _indicesGoodsPractice);
        final TableInfo _existingGoodsPractice = TableInfo.read(db, "goods_practice");
        if (!_infoGoodsPractice.equals(_existingGoodsPractice)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_practice(com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity).\n"
                  + " Expected:\n" + _infoGoodsPractice + "\n"
                  + " Found:\n" + _existingGoodsPractice);
        }
        // Five columns, all optional except id; name is nullable here.
        final HashMap<String, TableInfo.Column> _columnsGoodsIngredientCategory = new HashMap<String, TableInfo.Column>(5);
        _columnsGoodsIngredientCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredientCategory.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredientCategory.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredientCategory.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredientCategory.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsIngredientCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsIngredientCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsIngredientCategory = new TableInfo("goods_ingredient_category", _columnsGoodsIngredientCategory, _foreignKeysGoodsIngredientCategory, _indicesGoodsIngredientCategory);
        final TableInfo _existingGoodsIngredientCategory = TableInfo.read(db, "goods_ingredient_category");
        if (!_infoGoodsIngredientCategory.equals(_existingGoodsIngredientCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_ingredient_category(com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity).\n"
                  + " Expected:\n" + _infoGoodsIngredientCategory + "\n"
                  + " Found:\n" + _existingGoodsIngredientCategory);
        }
        // 18 columns. name and category_id are required, and stall_id and stock_strategy are
        // optional.
        final HashMap<String, TableInfo.Column> _columnsGoodsIngredient = new HashMap<String, TableInfo.Column>(18);
        _columnsGoodsIngredient.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("cost_price", new TableInfo.Column("cost_price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("stall_id", new TableInfo.Column("stall_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("temp_price_change", new TableInfo.Column("temp_price_change", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("manual_discount", new TableInfo.Column("manual_discount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("stock_strategy", new TableInfo.Column("stock_strategy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoodsIngredient.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodsIngredient = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodsIngredient = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodsIngredient = new TableInfo("goods_ingredient", _columnsGoodsIngredient, _foreignKeysGoodsIngredient, _indicesGoodsIngredient);
        final TableInfo _existingGoodsIngredient = TableInfo.read(db, "goods_ingredient");
        if (!_infoGoodsIngredient.equals(_existingGoodsIngredient)) {
          return new RoomOpenHelper.ValidationResult(false, "goods_ingredient(com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity).\n"
                  + " Expected:\n" + _infoGoodsIngredient + "\n"
                  + " Found:\n" + _existingGoodsIngredient);
        }
        // 14 columns. dept_id, goods_id and specification_id are required, and the price fields
        // are nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsAssGoodsSpecification = new HashMap<String, TableInfo.Column>(14);
        _columnsAssGoodsSpecification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("specification_id", new TableInfo.Column("specification_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("vip_price", new TableInfo.Column("vip_price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("discount_status", new TableInfo.Column("discount_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("discount_rate", new TableInfo.Column("discount_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("cost_price", new TableInfo.Column("cost_price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("stock_strategy", new TableInfo.Column("stock_strategy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsSpecification.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssGoodsSpecification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssGoodsSpecification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssGoodsSpecification = new TableInfo("ass_goods_specification", _columnsAssGoodsSpecification, _foreignKeysAssGoodsSpecification, _indicesAssGoodsSpecification);
        final TableInfo _existingAssGoodsSpecification = TableInfo.read(db, "ass_goods_specification");
        if (!_infoAssGoodsSpecification.equals(_existingAssGoodsSpecification)) {
          return new RoomOpenHelper.ValidationResult(false, "ass_goods_specification(com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity).\n"
                  + " Expected:\n" + _infoAssGoodsSpecification + "\n"
                  + " Found:\n" + _existingAssGoodsSpecification);
        }
        // Six columns with dept_id, goods_id and practice_id required. No index is expected on
        // goods_id.
        final HashMap<String, TableInfo.Column> _columnsAssGoodsPractice = new HashMap<String, TableInfo.Column>(6);
        _columnsAssGoodsPractice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsPractice.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsPractice.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsPractice.put("practice_id", new TableInfo.Column("practice_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsPractice.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsPractice.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssGoodsPractice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssGoodsPractice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssGoodsPractice = new TableInfo("ass_goods_practice", _columnsAssGoodsPractice, _foreignKeysAssGoodsPractice, _indicesAssGoodsPractice);
        final TableInfo _existingAssGoodsPractice = TableInfo.read(db, "ass_goods_practice");
        if (!_infoAssGoodsPractice.equals(_existingAssGoodsPractice)) {
          return new RoomOpenHelper.ValidationResult(false, "ass_goods_practice(com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity).\n"
                  + " Expected:\n" + _infoAssGoodsPractice + "\n"
                  + " Found:\n" + _existingAssGoodsPractice);
        }
        // Five columns. max_count is the only nullable field besides none of the keys.
        final HashMap<String, TableInfo.Column> _columnsAssGoodsIngredient = new HashMap<String, TableInfo.Column>(5);
        _columnsAssGoodsIngredient.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsIngredient.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsIngredient.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsIngredient.put("ingredient_id", new TableInfo.Column("ingredient_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsIngredient.put("max_count", new TableInfo.Column("max_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssGoodsIngredient = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssGoodsIngredient = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssGoodsIngredient = new TableInfo("ass_goods_ingredient", _columnsAssGoodsIngredient, _foreignKeysAssGoodsIngredient, _indicesAssGoodsIngredient);
        final TableInfo _existingAssGoodsIngredient = TableInfo.read(db, "ass_goods_ingredient");
        if (!_infoAssGoodsIngredient.equals(_existingAssGoodsIngredient)) {
          return new RoomOpenHelper.ValidationResult(false, "ass_goods_ingredient(com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity).\n"
                  + " Expected:\n" + _infoAssGoodsIngredient + "\n"
                  + " Found:\n" + _existingAssGoodsIngredient);
        }
        // Eight columns. package_id and goods_id are expected nullable, unlike the goods link
        // tables.
        final HashMap<String, TableInfo.Column> _columnsAssPackageGoods = new HashMap<String, TableInfo.Column>(8);
        _columnsAssPackageGoods.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("package_id", new TableInfo.Column("package_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("quantity", new TableInfo.Column("quantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("goods_name", new TableInfo.Column("goods_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssPackageGoods.put("stall_id", new TableInfo.Column("stall_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssPackageGoods = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssPackageGoods = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssPackageGoods = new TableInfo("ass_package_goods", _columnsAssPackageGoods, _foreignKeysAssPackageGoods, _indicesAssPackageGoods);
        final TableInfo _existingAssPackageGoods = TableInfo.read(db, "ass_package_goods");
        if (!_infoAssPackageGoods.equals(_existingAssPackageGoods)) {
          return new RoomOpenHelper.ValidationResult(false, "ass_package_goods(com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity).\n"
                  + " Expected:\n" + _infoAssPackageGoods + "\n"
                  + " Found:\n" + _existingAssPackageGoods);
        }
        // dept_id is required but at position 0, while goods_id is 1 and label_id is 2. This
        // matches PRIMARY KEY(goods_id, label_id) even though dept_id is declared first.
        final HashMap<String, TableInfo.Column> _columnsAssGoodsLabel = new HashMap<String, TableInfo.Column>(4);
        _columnsAssGoodsLabel.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsLabel.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsLabel.put("label_id", new TableInfo.Column("label_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssGoodsLabel.put("label_name", new TableInfo.Column("label_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssGoodsLabel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssGoodsLabel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssGoodsLabel = new TableInfo("ass_goods_label", _columnsAssGoodsLabel, _foreignKeysAssGoodsLabel, _indicesAssGoodsLabel);
        final TableInfo _existingAssGoodsLabel = TableInfo.read(db, "ass_goods_label");
        if (!_infoAssGoodsLabel.equals(_existingAssGoodsLabel)) {
          return new RoomOpenHelper.ValidationResult(false, "ass_goods_label(com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity).\n"
                  + " Expected:\n" + _infoAssGoodsLabel + "\n"
                  + " Found:\n" + _existingAssGoodsLabel);
        }
        // 59 columns and ten single-column indices. id is nullable at position 1. currency_point,
        // currency_calculation and reported are NOT NULL without default, is_deleted and
        // deleted_at are NOT NULL with default 0, and everything else is nullable.
        final HashMap<String, TableInfo.Column> _columnsOrderInfo = new HashMap<String, TableInfo.Column>(59);
        // Nullable key at position 1, the same shape as desk_record. Making it NOT NULL in a
        // migration would fail here.
        _columnsOrderInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("order_sn", new TableInfo.Column("order_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("take_no", new TableInfo.Column("take_no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("order_type", new TableInfo.Column("order_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("order_method", new TableInfo.Column("order_method", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("dining_type", new TableInfo.Column("dining_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("order_status", new TableInfo.Column("order_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("order_source", new TableInfo.Column("order_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("vip_mem_id", new TableInfo.Column("vip_mem_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("total_amount", new TableInfo.Column("total_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("coupon_amount", new TableInfo.Column("coupon_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("discount_amount", new TableInfo.Column("discount_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("pay_amount", new TableInfo.Column("pay_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("erase_amount", new TableInfo.Column("erase_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("change_amount", new TableInfo.Column("change_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("actual_amount", new TableInfo.Column("actual_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("discount_type", new TableInfo.Column("discount_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("discount_value", new TableInfo.Column("discount_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("discount_diff_amount", new TableInfo.Column("discount_diff_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("service_rate", new TableInfo.Column("service_rate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("service_fee", new TableInfo.Column("service_fee", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("meal_end_time", new TableInfo.Column("meal_end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("pay_type", new TableInfo.Column("pay_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("desk_record_id", new TableInfo.Column("desk_record_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("desk_id", new TableInfo.Column("desk_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("desk_area_id", new TableInfo.Column("desk_area_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("tax_no", new TableInfo.Column("tax_no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("service_staff_id", new TableInfo.Column("service_staff_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("service_staff_name", new TableInfo.Column("service_staff_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("additional_fee_item", new TableInfo.Column("additional_fee_item", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("settle_amount", new TableInfo.Column("settle_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("settle_time", new TableInfo.Column("settle_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("revision", new TableInfo.Column("revision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("order_mode", new TableInfo.Column("order_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("additional_fee", new TableInfo.Column("additional_fee", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("tax_amount", new TableInfo.Column("tax_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("goods_income", new TableInfo.Column("goods_income", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("calculate", new TableInfo.Column("calculate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This column and the next must be NOT NULL with no default, so a migration adding them to
        // existing rows needs some other way to fill old rows.
        _columnsOrderInfo.put("currency_point", new TableInfo.Column("currency_point", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("currency_calculation", new TableInfo.Column("currency_calculation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("reception_pay", new TableInfo.Column("reception_pay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("billing_date", new TableInfo.Column("billing_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("handover_id", new TableInfo.Column("handover_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("reported", new TableInfo.Column("reported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("device_sn", new TableInfo.Column("device_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("auto_settle", new TableInfo.Column("auto_settle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("settle_user_id", new TableInfo.Column("settle_user_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("settle_source", new TableInfo.Column("settle_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("locked", new TableInfo.Column("locked", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The soft-delete pair is NOT NULL with default "0", as in the other tables that carry it.
        _columnsOrderInfo.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfo.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderInfo = new HashSet<TableInfo.Index>(10);
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_update_time", false, Arrays.asList("update_time"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_create_time", false, Arrays.asList("create_time"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_order_status", false, Arrays.asList("order_status"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_handover_id", false, Arrays.asList("handover_id"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_desk_record_id", false, Arrays.asList("desk_record_id"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_billing_date", false, Arrays.asList("billing_date"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_settle_time", false, Arrays.asList("settle_time"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_device_sn", false, Arrays.asList("device_sn"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_order_source", false, Arrays.asList("order_source"), Arrays.asList("ASC")));
        _indicesOrderInfo.add(new TableInfo.Index("index_order_info_create_by", false, Arrays.asList("create_by"), Arrays.asList("ASC")));
        final TableInfo _infoOrderInfo = new TableInfo("order_info", _columnsOrderInfo, _foreignKeysOrderInfo, _indicesOrderInfo);
        final TableInfo _existingOrderInfo = TableInfo.read(db, "order_info");
        if (!_infoOrderInfo.equals(_existingOrderInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "order_info(com.selvero.xyxpos.core.data.order.OrderInfoEntity).\n"
                  + " Expected:\n" + _infoOrderInfo + "\n"
                  + " Found:\n" + _existingOrderInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsOrderInfoDetail = new HashMap<String, TableInfo.Column>(16);
        _columnsOrderInfoDetail.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("lot_num", new TableInfo.Column("lot_num", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("lot_time", new TableInfo.Column("lot_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("approve_status", new TableInfo.Column("approve_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // audit_name is the only required non-key column in this table.
        _columnsOrderInfoDetail.put("audit_name", new TableInfo.Column("audit_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("audit_time", new TableInfo.Column("audit_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderInfoDetail.put("source_sn", new TableInfo.Column("source_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderInfoDetail = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderInfoDetail = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderInfoDetail = new TableInfo("order_info_detail", _columnsOrderInfoDetail, _foreignKeysOrderInfoDetail, _indicesOrderInfoDetail);
        final TableInfo _existingOrderInfoDetail = TableInfo.read(db, "order_info_detail");
        if (!_infoOrderInfoDetail.equals(_existingOrderInfoDetail)) {
          return new RoomOpenHelper.ValidationResult(false, "order_info_detail(com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity).\n"
                  + " Expected:\n" + _infoOrderInfoDetail + "\n"
                  + " Found:\n" + _existingOrderInfoDetail);
        }
        final HashMap<String, TableInfo.Column> _columnsOrderAuditRequestSnapshot = new HashMap<String, TableInfo.Column>(12);
        // Key positions 1 and 2 follow PRIMARY KEY(detail_id, shop_id).
        _columnsOrderAuditRequestSnapshot.put("detail_id", new TableInfo.Column("detail_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("shop_id", new TableInfo.Column("shop_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("source_sn", new TableInfo.Column("source_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("goods_items_json", new TableInfo.Column("goods_items_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("package_items_json", new TableInfo.Column("package_items_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("display_order_type", new TableInfo.Column("display_order_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("display_table_name", new TableInfo.Column("display_table_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("display_take_no", new TableInfo.Column("display_take_no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("received_at", new TableInfo.Column("received_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAuditRequestSnapshot.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderAuditRequestSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderAuditRequestSnapshot = new HashSet<TableInfo.Index>(1);
        // Two-column ascending index in (shop_id, order_id) order.
        _indicesOrderAuditRequestSnapshot.add(new TableInfo.Index("index_order_audit_request_snapshot_shop_id_order_id", false, Arrays.asList("shop_id", "order_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOrderAuditRequestSnapshot = new TableInfo("order_audit_request_snapshot", _columnsOrderAuditRequestSnapshot, _foreignKeysOrderAuditRequestSnapshot, _indicesOrderAuditRequestSnapshot);
        final TableInfo _existingOrderAuditRequestSnapshot = TableInfo.read(db, "order_audit_request_snapshot");
        if (!_infoOrderAuditRequestSnapshot.equals(_existingOrderAuditRequestSnapshot)) {
          return new RoomOpenHelper.ValidationResult(false, "order_audit_request_snapshot(com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity).\n"
                  + " Expected:\n" + _infoOrderAuditRequestSnapshot + "\n"
                  + " Found:\n" + _existingOrderAuditRequestSnapshot);
        }
        // Ten columns; the key and every non-delete column are required. Two indices are expected,
        // both led by shop_id.
        final HashMap<String, TableInfo.Column> _columnsOrderApprovalContinuation = new HashMap<String, TableInfo.Column>(10);
        _columnsOrderApprovalContinuation.put("detail_id", new TableInfo.Column("detail_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("shop_id", new TableInfo.Column("shop_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("action_type", new TableInfo.Column("action_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("context_json", new TableInfo.Column("context_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderApprovalContinuation.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderApprovalContinuation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderApprovalContinuation = new HashSet<TableInfo.Index>(2);
        _indicesOrderApprovalContinuation.add(new TableInfo.Index("index_order_approval_continuation_shop_id_order_id", false, Arrays.asList("shop_id", "order_id"), Arrays.asList("ASC", "ASC")));
        _indicesOrderApprovalContinuation.add(new TableInfo.Index("index_order_approval_continuation_shop_id_state", false, Arrays.asList("shop_id", "state"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOrderApprovalContinuation = new TableInfo("order_approval_continuation", _columnsOrderApprovalContinuation, _foreignKeysOrderApprovalContinuation, _indicesOrderApprovalContinuation);
        final TableInfo _existingOrderApprovalContinuation = TableInfo.read(db, "order_approval_continuation");
        if (!_infoOrderApprovalContinuation.equals(_existingOrderApprovalContinuation)) {
          return new RoomOpenHelper.ValidationResult(false, "order_approval_continuation(com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity).\n"
                  + " Expected:\n" + _infoOrderApprovalContinuation + "\n"
                  + " Found:\n" + _existingOrderApprovalContinuation);
        }
        // Nine columns, all optional except id. auto_settle and auto_receiving are nullable
        // INTEGERs.
        final HashMap<String, TableInfo.Column> _columnsOrderFlowConfig = new HashMap<String, TableInfo.Column>(9);
        _columnsOrderFlowConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("order_type", new TableInfo.Column("order_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("pay_model", new TableInfo.Column("pay_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("auto_settle", new TableInfo.Column("auto_settle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("pay_timeout_min", new TableInfo.Column("pay_timeout_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("auto_receiving", new TableInfo.Column("auto_receiving", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderFlowConfig.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderFlowConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderFlowConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderFlowConfig = new TableInfo("order_flow_config", _columnsOrderFlowConfig, _foreignKeysOrderFlowConfig, _indicesOrderFlowConfig);
        final TableInfo _existingOrderFlowConfig = TableInfo.read(db, "order_flow_config");
        if (!_infoOrderFlowConfig.equals(_existingOrderFlowConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "order_flow_config(com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity).\n"
                  + " Expected:\n" + _infoOrderFlowConfig + "\n"
                  + " Found:\n" + _existingOrderFlowConfig);
        }
        // 55 columns. Note the column spelled haspractice, and quantity, mealed_count and
        // refund_count as TEXT. Two single-column indices are expected.
        final HashMap<String, TableInfo.Column> _columnsOrderGoodsItem = new HashMap<String, TableInfo.Column>(55);
        _columnsOrderGoodsItem.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("detail_id", new TableInfo.Column("detail_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("discount_price", new TableInfo.Column("discount_price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("vip_price", new TableInfo.Column("vip_price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("discount_status", new TableInfo.Column("discount_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("discount_rate", new TableInfo.Column("discount_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("unit_id", new TableInfo.Column("unit_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("stall_id", new TableInfo.Column("stall_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("has_specification", new TableInfo.Column("has_specification", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("has_ingredient", new TableInfo.Column("has_ingredient", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("ingredient_limit", new TableInfo.Column("ingredient_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("haspractice", new TableInfo.Column("haspractice", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("required_practice", new TableInfo.Column("required_practice", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("practice_multiple", new TableInfo.Column("practice_multiple", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("weight_dishes", new TableInfo.Column("weight_dishes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("exclusive", new TableInfo.Column("exclusive", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("ingredient_items", new TableInfo.Column("ingredient_items", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("practice_items", new TableInfo.Column("practice_items", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("make_time", new TableInfo.Column("make_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("max_count", new TableInfo.Column("max_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("date_range", new TableInfo.Column("date_range", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("week_range", new TableInfo.Column("week_range", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("time_range", new TableInfo.Column("time_range", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("temp_price_change", new TableInfo.Column("temp_price_change", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("used_discount", new TableInfo.Column("used_discount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("min_count", new TableInfo.Column("min_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("increment_count", new TableInfo.Column("increment_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("unit_name", new TableInfo.Column("unit_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("serve_meal", new TableInfo.Column("serve_meal", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("kdsprocess", new TableInfo.Column("kdsprocess", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("meal_end_time", new TableInfo.Column("meal_end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("quantity", new TableInfo.Column("quantity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("mealed_count", new TableInfo.Column("mealed_count", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("refund_count", new TableInfo.Column("refund_count", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("spec_id", new TableInfo.Column("spec_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("practice_amount", new TableInfo.Column("practice_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("ingredient_amount", new TableInfo.Column("ingredient_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("rush_status", new TableInfo.Column("rush_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("rush_time", new TableInfo.Column("rush_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderGoodsItem.put("spec_name", new TableInfo.Column("spec_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderGoodsItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderGoodsItem = new HashSet<TableInfo.Index>(2);
        _indicesOrderGoodsItem.add(new TableInfo.Index("index_order_goods_item_order_id", false, Arrays.asList("order_id"), Arrays.asList("ASC")));
        _indicesOrderGoodsItem.add(new TableInfo.Index("index_order_goods_item_kdsprocess", false, Arrays.asList("kdsprocess"), Arrays.asList("ASC")));
        final TableInfo _infoOrderGoodsItem = new TableInfo("order_goods_item", _columnsOrderGoodsItem, _foreignKeysOrderGoodsItem, _indicesOrderGoodsItem);
        final TableInfo _existingOrderGoodsItem = TableInfo.read(db, "order_goods_item");
        if (!_infoOrderGoodsItem.equals(_existingOrderGoodsItem)) {
          return new RoomOpenHelper.ValidationResult(false, "order_goods_item(com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity).\n"
                  + " Expected:\n" + _infoOrderGoodsItem + "\n"
                  + " Found:\n" + _existingOrderGoodsItem);
        }
        // 24 columns. quantity, mealed_count and refund_count are expected as INTEGER here, in
        // contrast to order_goods_item.
        final HashMap<String, TableInfo.Column> _columnsOrderPackageItem = new HashMap<String, TableInfo.Column>(24);
        _columnsOrderPackageItem.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("detail_id", new TableInfo.Column("detail_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("package_id", new TableInfo.Column("package_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("serve_meal", new TableInfo.Column("serve_meal", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("meal_end_time", new TableInfo.Column("meal_end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("quantity", new TableInfo.Column("quantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("mealed_count", new TableInfo.Column("mealed_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("refund_count", new TableInfo.Column("refund_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("items", new TableInfo.Column("items", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackageItem.put("kdsprocess", new TableInfo.Column("kdsprocess", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderPackageItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderPackageItem = new HashSet<TableInfo.Index>(2);
        _indicesOrderPackageItem.add(new TableInfo.Index("index_order_package_item_order_id", false, Arrays.asList("order_id"), Arrays.asList("ASC")));
        _indicesOrderPackageItem.add(new TableInfo.Index("index_order_package_item_kdsprocess", false, Arrays.asList("kdsprocess"), Arrays.asList("ASC")));
        final TableInfo _infoOrderPackageItem = new TableInfo("order_package_item", _columnsOrderPackageItem, _foreignKeysOrderPackageItem, _indicesOrderPackageItem);
        final TableInfo _existingOrderPackageItem = TableInfo.read(db, "order_package_item");
        if (!_infoOrderPackageItem.equals(_existingOrderPackageItem)) {
          return new RoomOpenHelper.ValidationResult(false, "order_package_item(com.selvero.xyxpos.core.data.order.OrderPackageItemEntity).\n"
                  + " Expected:\n" + _infoOrderPackageItem + "\n"
                  + " Found:\n" + _existingOrderPackageItem);
        }
        // 34 columns and three indices. The only required non-key column is
        // confirmed_change_amount, with its quoted default.
        final HashMap<String, TableInfo.Column> _columnsOrderPayment = new HashMap<String, TableInfo.Column>(34);
        _columnsOrderPayment.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("pay_no", new TableInfo.Column("pay_no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("pay_status", new TableInfo.Column("pay_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("total_amount", new TableInfo.Column("total_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("pay_type", new TableInfo.Column("pay_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("qr_code", new TableInfo.Column("qr_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("pay_time", new TableInfo.Column("pay_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("expire_time", new TableInfo.Column("expire_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("pay_type_name", new TableInfo.Column("pay_type_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("pay_source", new TableInfo.Column("pay_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("vip_mem_id", new TableInfo.Column("vip_mem_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("fee_rate", new TableInfo.Column("fee_rate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("fee_amount", new TableInfo.Column("fee_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("routing_type", new TableInfo.Column("routing_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("target_id", new TableInfo.Column("target_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("handover_id", new TableInfo.Column("handover_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("collection_staff_id", new TableInfo.Column("collection_staff_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("collection_staff_name", new TableInfo.Column("collection_staff_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("collection_source_sn", new TableInfo.Column("collection_source_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("refund_staff_id", new TableInfo.Column("refund_staff_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("refund_staff_name", new TableInfo.Column("refund_staff_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("refund_source_sn", new TableInfo.Column("refund_source_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("confirmed_change_amount", new TableInfo.Column("confirmed_change_amount", "TEXT", true, 0, "'0'", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("confirmed_change_time", new TableInfo.Column("confirmed_change_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPayment.put("refunded_amount", new TableInfo.Column("refunded_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderPayment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderPayment = new HashSet<TableInfo.Index>(3);
        _indicesOrderPayment.add(new TableInfo.Index("index_order_payment_order_id", false, Arrays.asList("order_id"), Arrays.asList("ASC")));
        _indicesOrderPayment.add(new TableInfo.Index("index_order_payment_handover_id", false, Arrays.asList("handover_id"), Arrays.asList("ASC")));
        // Two-column index with dept_id first, in the same order as the create script.
        _indicesOrderPayment.add(new TableInfo.Index("index_order_payment_dept_id_pay_no", false, Arrays.asList("dept_id", "pay_no"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOrderPayment = new TableInfo("order_payment", _columnsOrderPayment, _foreignKeysOrderPayment, _indicesOrderPayment);
        final TableInfo _existingOrderPayment = TableInfo.read(db, "order_payment");
        if (!_infoOrderPayment.equals(_existingOrderPayment)) {
          return new RoomOpenHelper.ValidationResult(false, "order_payment(com.selvero.xyxpos.core.data.order.OrderPaymentEntity).\n"
                  + " Expected:\n" + _infoOrderPayment + "\n"
                  + " Found:\n" + _existingOrderPayment);
        }
        // 15 columns with no indices; actual_fee and total_fee are expected as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsOrderPaymentTransaction = new HashMap<String, TableInfo.Column>(15);
        _columnsOrderPaymentTransaction.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("payment_id", new TableInfo.Column("payment_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("transaction_id", new TableInfo.Column("transaction_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("channel", new TableInfo.Column("channel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("transaction_state", new TableInfo.Column("transaction_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("pay_status", new TableInfo.Column("pay_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("code_url", new TableInfo.Column("code_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("pay_app_name", new TableInfo.Column("pay_app_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("callback_msg", new TableInfo.Column("callback_msg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("actual_fee", new TableInfo.Column("actual_fee", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("total_fee", new TableInfo.Column("total_fee", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("sub_mch_id", new TableInfo.Column("sub_mch_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPaymentTransaction.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderPaymentTransaction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderPaymentTransaction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderPaymentTransaction = new TableInfo("order_payment_transaction", _columnsOrderPaymentTransaction, _foreignKeysOrderPaymentTransaction, _indicesOrderPaymentTransaction);
        final TableInfo _existingOrderPaymentTransaction = TableInfo.read(db, "order_payment_transaction");
        if (!_infoOrderPaymentTransaction.equals(_existingOrderPaymentTransaction)) {
          return new RoomOpenHelper.ValidationResult(false, "order_payment_transaction(com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity).\n"
                  + " Expected:\n" + _infoOrderPaymentTransaction + "\n"
                  + " Found:\n" + _existingOrderPaymentTransaction);
        }
        // Nine columns, with the same nullable rowid-alias id as the other order line tables.
        final HashMap<String, TableInfo.Column> _columnsOrderTaxRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsOrderTaxRecord.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("tax_id", new TableInfo.Column("tax_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("tax_name", new TableInfo.Column("tax_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("tax_amount", new TableInfo.Column("tax_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTaxRecord.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderTaxRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderTaxRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderTaxRecord = new TableInfo("order_tax_record", _columnsOrderTaxRecord, _foreignKeysOrderTaxRecord, _indicesOrderTaxRecord);
        final TableInfo _existingOrderTaxRecord = TableInfo.read(db, "order_tax_record");
        if (!_infoOrderTaxRecord.equals(_existingOrderTaxRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "order_tax_record(com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity).\n"
                  + " Expected:\n" + _infoOrderTaxRecord + "\n"
                  + " Found:\n" + _existingOrderTaxRecord);
        }
        // Same nine-column shape as order_tax_record, for additional-fee lines.
        final HashMap<String, TableInfo.Column> _columnsOrderAdditionalRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsOrderAdditionalRecord.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("additional_id", new TableInfo.Column("additional_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("additional_name", new TableInfo.Column("additional_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("additional_amount", new TableInfo.Column("additional_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderAdditionalRecord.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderAdditionalRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderAdditionalRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderAdditionalRecord = new TableInfo("order_additional_record", _columnsOrderAdditionalRecord, _foreignKeysOrderAdditionalRecord, _indicesOrderAdditionalRecord);
        final TableInfo _existingOrderAdditionalRecord = TableInfo.read(db, "order_additional_record");
        if (!_infoOrderAdditionalRecord.equals(_existingOrderAdditionalRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "order_additional_record(com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity).\n"
                  + " Expected:\n" + _infoOrderAdditionalRecord + "\n"
                  + " Found:\n" + _existingOrderAdditionalRecord);
        }
        // 31 columns. Unlike order_info, id is expected NOT NULL (true) at key position 1, and two
        // four-column indices are expected.
        final HashMap<String, TableInfo.Column> _columnsOrderProcess = new HashMap<String, TableInfo.Column>(31);
        _columnsOrderProcess.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("record_id", new TableInfo.Column("record_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("process_type", new TableInfo.Column("process_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("operation_source", new TableInfo.Column("operation_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("operator_id", new TableInfo.Column("operator_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("operator_name", new TableInfo.Column("operator_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("order_sn", new TableInfo.Column("order_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("goods_id", new TableInfo.Column("goods_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("goods_snapshot_id", new TableInfo.Column("goods_snapshot_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("operation_quantity", new TableInfo.Column("operation_quantity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("authorizer_id", new TableInfo.Column("authorizer_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("authorizer_name", new TableInfo.Column("authorizer_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("authorization_time", new TableInfo.Column("authorization_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("order_amount", new TableInfo.Column("order_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("impact_amount", new TableInfo.Column("impact_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("before_amount", new TableInfo.Column("before_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("after_amount", new TableInfo.Column("after_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("reason_id", new TableInfo.Column("reason_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("reason_type", new TableInfo.Column("reason_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("reason_text", new TableInfo.Column("reason_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("reason_remark", new TableInfo.Column("reason_remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("order_type", new TableInfo.Column("order_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("settle_time", new TableInfo.Column("settle_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("business_date", new TableInfo.Column("business_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("source_desk_name", new TableInfo.Column("source_desk_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcess.put("target_desk_name", new TableInfo.Column("target_desk_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderProcess = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderProcess = new HashSet<TableInfo.Index>(2);
        // The trailing id in this index keeps rows with equal create_time in a stable id order
        // when the index serves ORDER BY create_time, id.
        _indicesOrderProcess.add(new TableInfo.Index("index_order_process_dept_id_order_id_create_time_id", false, Arrays.asList("dept_id", "order_id", "create_time", "id"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesOrderProcess.add(new TableInfo.Index("index_order_process_dept_id_record_id_create_time_id", false, Arrays.asList("dept_id", "record_id", "create_time", "id"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoOrderProcess = new TableInfo("order_process", _columnsOrderProcess, _foreignKeysOrderProcess, _indicesOrderProcess);
        final TableInfo _existingOrderProcess = TableInfo.read(db, "order_process");
        if (!_infoOrderProcess.equals(_existingOrderProcess)) {
          return new RoomOpenHelper.ValidationResult(false, "order_process(com.selvero.xyxpos.core.data.order.OrderProcessEntity).\n"
                  + " Expected:\n" + _infoOrderProcess + "\n"
                  + " Found:\n" + _existingOrderProcess);
        }
        // Three-column key with positions dept_id 1, process_id 2, order_id 3. relation_type is
        // required but not part of the key.
        final HashMap<String, TableInfo.Column> _columnsOrderProcessOrderLink = new HashMap<String, TableInfo.Column>(4);
        _columnsOrderProcessOrderLink.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessOrderLink.put("process_id", new TableInfo.Column("process_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessOrderLink.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessOrderLink.put("relation_type", new TableInfo.Column("relation_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderProcessOrderLink = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are (referenced table, ON DELETE action, ON UPDATE action, child
        // columns, parent columns), so both links expect NO ACTION for delete and for update.
        _foreignKeysOrderProcessOrderLink.add(new TableInfo.ForeignKey("order_process", "NO ACTION", "NO ACTION", Arrays.asList("process_id"), Arrays.asList("id")));
        _foreignKeysOrderProcessOrderLink.add(new TableInfo.ForeignKey("order_info", "NO ACTION", "NO ACTION", Arrays.asList("order_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOrderProcessOrderLink = new HashSet<TableInfo.Index>(3);
        _indicesOrderProcessOrderLink.add(new TableInfo.Index("index_order_process_order_link_dept_id_order_id", false, Arrays.asList("dept_id", "order_id"), Arrays.asList("ASC", "ASC")));
        _indicesOrderProcessOrderLink.add(new TableInfo.Index("index_order_process_order_link_process_id", false, Arrays.asList("process_id"), Arrays.asList("ASC")));
        _indicesOrderProcessOrderLink.add(new TableInfo.Index("index_order_process_order_link_order_id", false, Arrays.asList("order_id"), Arrays.asList("ASC")));
        final TableInfo _infoOrderProcessOrderLink = new TableInfo("order_process_order_link", _columnsOrderProcessOrderLink, _foreignKeysOrderProcessOrderLink, _indicesOrderProcessOrderLink);
        final TableInfo _existingOrderProcessOrderLink = TableInfo.read(db, "order_process_order_link");
        if (!_infoOrderProcessOrderLink.equals(_existingOrderProcessOrderLink)) {
          return new RoomOpenHelper.ValidationResult(false, "order_process_order_link(com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity).\n"
                  + " Expected:\n" + _infoOrderProcessOrderLink + "\n"
                  + " Found:\n" + _existingOrderProcessOrderLink);
        }
        // Nine required columns, with the key (dept_id, boundary_id) at positions 1 and 2.
        final HashMap<String, TableInfo.Column> _columnsOrderProcessUploadBoundary = new HashMap<String, TableInfo.Column>(9);
        _columnsOrderProcessUploadBoundary.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("boundary_id", new TableInfo.Column("boundary_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("boundary_type", new TableInfo.Column("boundary_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("required_order_revisions_json", new TableInfo.Column("required_order_revisions_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("process_ids_json", new TableInfo.Column("process_ids_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("business_receipt", new TableInfo.Column("business_receipt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("owner_sn", new TableInfo.Column("owner_sn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadBoundary.put("dependencies_confirmed", new TableInfo.Column("dependencies_confirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderProcessUploadBoundary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderProcessUploadBoundary = new HashSet<TableInfo.Index>(1);
        // One four-column ascending index. Its column order must stay dept_id, owner_sn,
        // dependencies_confirmed, created_at_millis.
        _indicesOrderProcessUploadBoundary.add(new TableInfo.Index("index_order_process_upload_boundary_dept_id_owner_sn_dependencies_confirmed_created_at_millis", false, Arrays.asList("dept_id", "owner_sn", "dependencies_confirmed", "created_at_millis"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoOrderProcessUploadBoundary = new TableInfo("order_process_upload_boundary", _columnsOrderProcessUploadBoundary, _foreignKeysOrderProcessUploadBoundary, _indicesOrderProcessUploadBoundary);
        final TableInfo _existingOrderProcessUploadBoundary = TableInfo.read(db, "order_process_upload_boundary");
        if (!_infoOrderProcessUploadBoundary.equals(_existingOrderProcessUploadBoundary)) {
          return new RoomOpenHelper.ValidationResult(false, "order_process_upload_boundary(com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity).\n"
                  + " Expected:\n" + _infoOrderProcessUploadBoundary + "\n"
                  + " Found:\n" + _existingOrderProcessUploadBoundary);
        }
        // 19 columns. The key is (dept_id, process_id), and transport must carry the quoted
        // default.
        final HashMap<String, TableInfo.Column> _columnsOrderProcessUploadTask = new HashMap<String, TableInfo.Column>(19);
        _columnsOrderProcessUploadTask.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("process_id", new TableInfo.Column("process_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("record_id", new TableInfo.Column("record_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("owner_sn", new TableInfo.Column("owner_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The quoted default 'PROCESS' has to match DEFAULT 'PROCESS' in the create script,
        // including the quotes.
        _columnsOrderProcessUploadTask.put("transport", new TableInfo.Column("transport", "TEXT", true, 0, "'PROCESS'", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("boundary_id", new TableInfo.Column("boundary_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("boundary_type", new TableInfo.Column("boundary_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("request_payload", new TableInfo.Column("request_payload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("request_digest", new TableInfo.Column("request_digest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("next_attempt_at_millis", new TableInfo.Column("next_attempt_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("lease_token", new TableInfo.Column("lease_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("lease_until_millis", new TableInfo.Column("lease_until_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("updated_at_millis", new TableInfo.Column("updated_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderProcessUploadTask.put("acknowledged_at_millis", new TableInfo.Column("acknowledged_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderProcessUploadTask = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysOrderProcessUploadTask.add(new TableInfo.ForeignKey("order_process", "NO ACTION", "NO ACTION", Arrays.asList("process_id"), Arrays.asList("id")));
        // A composite foreign key is one entry whose child and parent column lists pair up by
        // position: dept_id with dept_id, and boundary_id with boundary_id.
        _foreignKeysOrderProcessUploadTask.add(new TableInfo.ForeignKey("order_process_upload_boundary", "NO ACTION", "NO ACTION", Arrays.asList("dept_id", "boundary_id"), Arrays.asList("dept_id", "boundary_id")));
        final HashSet<TableInfo.Index> _indicesOrderProcessUploadTask = new HashSet<TableInfo.Index>(4);
        _indicesOrderProcessUploadTask.add(new TableInfo.Index("index_order_process_upload_task_process_id", false, Arrays.asList("process_id"), Arrays.asList("ASC")));
        _indicesOrderProcessUploadTask.add(new TableInfo.Index("index_order_process_upload_task_dept_id_boundary_id", false, Arrays.asList("dept_id", "boundary_id"), Arrays.asList("ASC", "ASC")));
        _indicesOrderProcessUploadTask.add(new TableInfo.Index("index_order_process_upload_task_dept_id_owner_sn_state_next_attempt_at_millis", false, Arrays.asList("dept_id", "owner_sn", "state", "next_attempt_at_millis"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesOrderProcessUploadTask.add(new TableInfo.Index("index_order_process_upload_task_dept_id_order_id", false, Arrays.asList("dept_id", "order_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOrderProcessUploadTask = new TableInfo("order_process_upload_task", _columnsOrderProcessUploadTask, _foreignKeysOrderProcessUploadTask, _indicesOrderProcessUploadTask);
        final TableInfo _existingOrderProcessUploadTask = TableInfo.read(db, "order_process_upload_task");
        if (!_infoOrderProcessUploadTask.equals(_existingOrderProcessUploadTask)) {
          return new RoomOpenHelper.ValidationResult(false, "order_process_upload_task(com.selvero.xyxpos.core.data.order.OrderProcessUploadTaskEntity).\n"
                  + " Expected:\n" + _infoOrderProcessUploadTask + "\n"
                  + " Found:\n" + _existingOrderProcessUploadTask);
        }
        // Four required columns, with key (dept_id, order_id) and one foreign key to order_info.
        final HashMap<String, TableInfo.Column> _columnsOrderBackendAcknowledgement = new HashMap<String, TableInfo.Column>(4);
        _columnsOrderBackendAcknowledgement.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderBackendAcknowledgement.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderBackendAcknowledgement.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderBackendAcknowledgement.put("confirmed_at_millis", new TableInfo.Column("confirmed_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderBackendAcknowledgement = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysOrderBackendAcknowledgement.add(new TableInfo.ForeignKey("order_info", "NO ACTION", "NO ACTION", Arrays.asList("order_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOrderBackendAcknowledgement = new HashSet<TableInfo.Index>(1);
        _indicesOrderBackendAcknowledgement.add(new TableInfo.Index("index_order_backend_acknowledgement_order_id", false, Arrays.asList("order_id"), Arrays.asList("ASC")));
        final TableInfo _infoOrderBackendAcknowledgement = new TableInfo("order_backend_acknowledgement", _columnsOrderBackendAcknowledgement, _foreignKeysOrderBackendAcknowledgement, _indicesOrderBackendAcknowledgement);
        final TableInfo _existingOrderBackendAcknowledgement = TableInfo.read(db, "order_backend_acknowledgement");
        if (!_infoOrderBackendAcknowledgement.equals(_existingOrderBackendAcknowledgement)) {
          return new RoomOpenHelper.ValidationResult(false, "order_backend_acknowledgement(com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity).\n"
                  + " Expected:\n" + _infoOrderBackendAcknowledgement + "\n"
                  + " Found:\n" + _existingOrderBackendAcknowledgement);
        }
        // 15 columns, most of them required TEXT without default, plus the soft-delete pair with
        // default "0".
        final HashMap<String, TableInfo.Column> _columnsHandoverRecord = new HashMap<String, TableInfo.Column>(15);
        _columnsHandoverRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("emp_id", new TableInfo.Column("emp_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("begin_time", new TableInfo.Column("begin_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("end_time", new TableInfo.Column("end_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("original_cash_reserve", new TableInfo.Column("original_cash_reserve", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("modified_cash_reserve", new TableInfo.Column("modified_cash_reserve", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("original_cash", new TableInfo.Column("original_cash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("modified_cash", new TableInfo.Column("modified_cash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("cashier_payment", new TableInfo.Column("cashier_payment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("other_payment", new TableInfo.Column("other_payment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("create_time", new TableInfo.Column("create_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("remote_handover_id", new TableInfo.Column("remote_handover_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsHandoverRecord.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHandoverRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHandoverRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHandoverRecord = new TableInfo("handover_record", _columnsHandoverRecord, _foreignKeysHandoverRecord, _indicesHandoverRecord);
        final TableInfo _existingHandoverRecord = TableInfo.read(db, "handover_record");
        if (!_infoHandoverRecord.equals(_existingHandoverRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "handover_record(com.selvero.xyxpos.core.data.handover.HandoverRecordEntity).\n"
                  + " Expected:\n" + _infoHandoverRecord + "\n"
                  + " Found:\n" + _existingHandoverRecord);
        }
        // 13 columns with member_id and amount required. Two indices are expected.
        final HashMap<String, TableInfo.Column> _columnsMemberRechargeRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsMemberRechargeRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("member_id", new TableInfo.Column("member_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("staff_id", new TableInfo.Column("staff_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("staff_name", new TableInfo.Column("staff_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("amount", new TableInfo.Column("amount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("pay_type_code", new TableInfo.Column("pay_type_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("pay_type_name", new TableInfo.Column("pay_type_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("payment_method_id", new TableInfo.Column("payment_method_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("pay_channel_id", new TableInfo.Column("pay_channel_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("pay_no", new TableInfo.Column("pay_no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemberRechargeRecord.put("handover_id", new TableInfo.Column("handover_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemberRechargeRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemberRechargeRecord = new HashSet<TableInfo.Index>(2);
        _indicesMemberRechargeRecord.add(new TableInfo.Index("index_member_recharge_record_handover_id", false, Arrays.asList("handover_id"), Arrays.asList("ASC")));
        _indicesMemberRechargeRecord.add(new TableInfo.Index("index_member_recharge_record_dept_id_pay_no", false, Arrays.asList("dept_id", "pay_no"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMemberRechargeRecord = new TableInfo("member_recharge_record", _columnsMemberRechargeRecord, _foreignKeysMemberRechargeRecord, _indicesMemberRechargeRecord);
        final TableInfo _existingMemberRechargeRecord = TableInfo.read(db, "member_recharge_record");
        if (!_infoMemberRechargeRecord.equals(_existingMemberRechargeRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "member_recharge_record(com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity).\n"
                  + " Expected:\n" + _infoMemberRechargeRecord + "\n"
                  + " Found:\n" + _existingMemberRechargeRecord);
        }
        // 11 columns with dept_id required and indexed.
        final HashMap<String, TableInfo.Column> _columnsMemRechargeSetting = new HashMap<String, TableInfo.Column>(11);
        _columnsMemRechargeSetting.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("standards", new TableInfo.Column("standards", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemRechargeSetting.put("update_by", new TableInfo.Column("update_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemRechargeSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemRechargeSetting = new HashSet<TableInfo.Index>(1);
        _indicesMemRechargeSetting.add(new TableInfo.Index("index_mem_recharge_setting_dept_id", false, Arrays.asList("dept_id"), Arrays.asList("ASC")));
        final TableInfo _infoMemRechargeSetting = new TableInfo("mem_recharge_setting", _columnsMemRechargeSetting, _foreignKeysMemRechargeSetting, _indicesMemRechargeSetting);
        final TableInfo _existingMemRechargeSetting = TableInfo.read(db, "mem_recharge_setting");
        if (!_infoMemRechargeSetting.equals(_existingMemRechargeSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "mem_recharge_setting(com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity).\n"
                  + " Expected:\n" + _infoMemRechargeSetting + "\n"
                  + " Found:\n" + _existingMemRechargeSetting);
        }
        // Seven columns, all optional except id.
        final HashMap<String, TableInfo.Column> _columnsPayChannel = new HashMap<String, TableInfo.Column>(7);
        _columnsPayChannel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayChannel.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayChannel.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayChannel.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayChannel.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayChannel.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPayChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPayChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPayChannel = new TableInfo("pay_channel", _columnsPayChannel, _foreignKeysPayChannel, _indicesPayChannel);
        final TableInfo _existingPayChannel = TableInfo.read(db, "pay_channel");
        if (!_infoPayChannel.equals(_existingPayChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "pay_channel(com.selvero.xyxpos.core.data.shop.PayChannelEntity).\n"
                  + " Expected:\n" + _infoPayChannel + "\n"
                  + " Found:\n" + _existingPayChannel);
        }
        // 17 columns, the last of them named 费用. This is the last table checked in this method;
        // the remaining tables are checked by onValidateSchema2.
        final HashMap<String, TableInfo.Column> _columnsShopAdditionalFee = new HashMap<String, TableInfo.Column>(17);
        _columnsShopAdditionalFee.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("paymentType", new TableInfo.Column("paymentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("paymentValue", new TableInfo.Column("paymentValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("applicableType", new TableInfo.Column("applicableType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("feeLimit", new TableInfo.Column("feeLimit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("chargeType", new TableInfo.Column("chargeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("purchasesOver", new TableInfo.Column("purchasesOver", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("gst", new TableInfo.Column("gst", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("service", new TableInfo.Column("service", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopAdditionalFee.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The non-ASCII column name has to match exactly, since columns are compared by name.
        _columnsShopAdditionalFee.put("费用", new TableInfo.Column("费用", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopAdditionalFee = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopAdditionalFee = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopAdditionalFee = new TableInfo("shop_additional_fee", _columnsShopAdditionalFee, _foreignKeysShopAdditionalFee, _indicesShopAdditionalFee);
        final TableInfo _existingShopAdditionalFee = TableInfo.read(db, "shop_additional_fee");
        if (!_infoShopAdditionalFee.equals(_existingShopAdditionalFee)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_additional_fee(com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity).\n"
                  + " Expected:\n" + _infoShopAdditionalFee + "\n"
                  + " Found:\n" + _existingShopAdditionalFee);
        }
        // Combines the two halves of the check. An invalid result from the second method is
        // returned unchanged, so its message still names the table that failed.
        RoomOpenHelper.ValidationResult result = onValidateSchema2(db);
        if (!result.isValid) {
          return result;
        }
        // Both halves matched, so the file has the full expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      /**
       * Validates the remaining tables, from {@code shop_cash_denomination} on.
       */
      private RoomOpenHelper.ValidationResult onValidateSchema2(
          @NonNull SupportSQLiteDatabase db) {
        // Seven columns, all optional except id. sortOrder is expected as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsShopCashDenomination = new HashMap<String, TableInfo.Column>(7);
        _columnsShopCashDenomination.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopCashDenomination.put("amount", new TableInfo.Column("amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopCashDenomination.put("scenes", new TableInfo.Column("scenes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopCashDenomination.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopCashDenomination.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopCashDenomination.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopCashDenomination.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopCashDenomination = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopCashDenomination = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopCashDenomination = new TableInfo("shop_cash_denomination", _columnsShopCashDenomination, _foreignKeysShopCashDenomination, _indicesShopCashDenomination);
        final TableInfo _existingShopCashDenomination = TableInfo.read(db, "shop_cash_denomination");
        if (!_infoShopCashDenomination.equals(_existingShopCashDenomination)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_cash_denomination(com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity).\n"
                  + " Expected:\n" + _infoShopCashDenomination + "\n"
                  + " Found:\n" + _existingShopCashDenomination);
        }
        // Nine columns, all optional except id.
        final HashMap<String, TableInfo.Column> _columnsShopEraseConfig = new HashMap<String, TableInfo.Column>(9);
        _columnsShopEraseConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("enabled", new TableInfo.Column("enabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("rule", new TableInfo.Column("rule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("precision", new TableInfo.Column("precision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("autoEnabled", new TableInfo.Column("autoEnabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopEraseConfig.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopEraseConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopEraseConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopEraseConfig = new TableInfo("shop_erase_config", _columnsShopEraseConfig, _foreignKeysShopEraseConfig, _indicesShopEraseConfig);
        final TableInfo _existingShopEraseConfig = TableInfo.read(db, "shop_erase_config");
        if (!_infoShopEraseConfig.equals(_existingShopEraseConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_erase_config(com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity).\n"
                  + " Expected:\n" + _infoShopEraseConfig + "\n"
                  + " Found:\n" + _existingShopEraseConfig);
        }
        // 36 columns, including the eight currencyType_ columns, all nullable except id.
        final HashMap<String, TableInfo.Column> _columnsShopInfo = new HashMap<String, TableInfo.Column>(36);
        _columnsShopInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyId", new TableInfo.Column("currencyId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyPoint", new TableInfo.Column("currencyPoint", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyCalculation", new TableInfo.Column("currencyCalculation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("locationId", new TableInfo.Column("locationId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("businessStatus", new TableInfo.Column("businessStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("businessTime", new TableInfo.Column("businessTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("controlPassword", new TableInfo.Column("controlPassword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("endDate", new TableInfo.Column("endDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("delFlag", new TableInfo.Column("delFlag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("number", new TableInfo.Column("number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("taxNumPrefix", new TableInfo.Column("taxNumPrefix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("timeZone", new TableInfo.Column("timeZone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("productTax", new TableInfo.Column("productTax", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("managePassword", new TableInfo.Column("managePassword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("sysUser", new TableInfo.Column("sysUser", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyFormat", new TableInfo.Column("currencyFormat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_createBy", new TableInfo.Column("currencyType_createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_createTime", new TableInfo.Column("currencyType_createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_id", new TableInfo.Column("currencyType_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_countryId", new TableInfo.Column("currencyType_countryId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_name", new TableInfo.Column("currencyType_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_originCurrency", new TableInfo.Column("currencyType_originCurrency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_standardCurrency", new TableInfo.Column("currencyType_standardCurrency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopInfo.put("currencyType_chineseName", new TableInfo.Column("currencyType_chineseName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopInfo = new TableInfo("shop_info", _columnsShopInfo, _foreignKeysShopInfo, _indicesShopInfo);
        final TableInfo _existingShopInfo = TableInfo.read(db, "shop_info");
        if (!_infoShopInfo.equals(_existingShopInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_info(com.selvero.xyxpos.core.data.shop.ShopInfoEntity).\n"
                  + " Expected:\n" + _infoShopInfo + "\n"
                  + " Found:\n" + _existingShopInfo);
        }
        // Seven columns with code, is_default and dept_id required. One non-unique index on
        // (dept_id, code) is expected.
        final HashMap<String, TableInfo.Column> _columnsShopNote = new HashMap<String, TableInfo.Column>(7);
        _columnsShopNote.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopNote.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopNote.put("details", new TableInfo.Column("details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopNote.put("is_default", new TableInfo.Column("is_default", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopNote.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopNote.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopNote.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopNote = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopNote = new HashSet<TableInfo.Index>(1);
        _indicesShopNote.add(new TableInfo.Index("index_shop_note_dept_id_code", false, Arrays.asList("dept_id", "code"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoShopNote = new TableInfo("shop_note", _columnsShopNote, _foreignKeysShopNote, _indicesShopNote);
        final TableInfo _existingShopNote = TableInfo.read(db, "shop_note");
        if (!_infoShopNote.equals(_existingShopNote)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_note(com.selvero.xyxpos.core.data.shop.ShopNoteEntity).\n"
                  + " Expected:\n" + _infoShopNote + "\n"
                  + " Found:\n" + _existingShopNote);
        }
        // Ten columns. is_accounting_payment is the only required non-key column.
        final HashMap<String, TableInfo.Column> _columnsShopPayChannel = new HashMap<String, TableInfo.Column>(10);
        _columnsShopPayChannel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("channel_id", new TableInfo.Column("channel_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("create_by", new TableInfo.Column("create_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayChannel.put("is_accounting_payment", new TableInfo.Column("is_accounting_payment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopPayChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopPayChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopPayChannel = new TableInfo("shop_pay_channel", _columnsShopPayChannel, _foreignKeysShopPayChannel, _indicesShopPayChannel);
        final TableInfo _existingShopPayChannel = TableInfo.read(db, "shop_pay_channel");
        if (!_infoShopPayChannel.equals(_existingShopPayChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_pay_channel(com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity).\n"
                  + " Expected:\n" + _infoShopPayChannel + "\n"
                  + " Found:\n" + _existingShopPayChannel);
        }
        // 12 columns, all optional except id.
        final HashMap<String, TableInfo.Column> _columnsShopPayeeBill = new HashMap<String, TableInfo.Column>(12);
        _columnsShopPayeeBill.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("showNumber", new TableInfo.Column("showNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("billName", new TableInfo.Column("billName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("companyName", new TableInfo.Column("companyName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("companyAddress", new TableInfo.Column("companyAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("taxNumber", new TableInfo.Column("taxNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("position", new TableInfo.Column("position", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopPayeeBill.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopPayeeBill = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopPayeeBill = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopPayeeBill = new TableInfo("shop_payee_bill", _columnsShopPayeeBill, _foreignKeysShopPayeeBill, _indicesShopPayeeBill);
        final TableInfo _existingShopPayeeBill = TableInfo.read(db, "shop_payee_bill");
        if (!_infoShopPayeeBill.equals(_existingShopPayeeBill)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_payee_bill(com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity).\n"
                  + " Expected:\n" + _infoShopPayeeBill + "\n"
                  + " Found:\n" + _existingShopPayeeBill);
        }
        // 15 columns, all optional except id. open and current are expected as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsShopScanConfig = new HashMap<String, TableInfo.Column>(15);
        _columnsShopScanConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("open", new TableInfo.Column("open", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("mode", new TableInfo.Column("mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("orderType", new TableInfo.Column("orderType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("payModel", new TableInfo.Column("payModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("autoReceiving", new TableInfo.Column("autoReceiving", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("autoSettle", new TableInfo.Column("autoSettle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("current", new TableInfo.Column("current", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("payTimeout", new TableInfo.Column("payTimeout", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("payTimeoutMin", new TableInfo.Column("payTimeoutMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopScanConfig.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopScanConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopScanConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopScanConfig = new TableInfo("shop_scan_config", _columnsShopScanConfig, _foreignKeysShopScanConfig, _indicesShopScanConfig);
        final TableInfo _existingShopScanConfig = TableInfo.read(db, "shop_scan_config");
        if (!_infoShopScanConfig.equals(_existingShopScanConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_scan_config(com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity).\n"
                  + " Expected:\n" + _infoShopScanConfig + "\n"
                  + " Found:\n" + _existingShopScanConfig);
        }
        // Three columns with deptId required.
        final HashMap<String, TableInfo.Column> _columnsShopStall = new HashMap<String, TableInfo.Column>(3);
        _columnsShopStall.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopStall.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopStall.put("deptId", new TableInfo.Column("deptId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopStall = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopStall = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopStall = new TableInfo("shop_stall", _columnsShopStall, _foreignKeysShopStall, _indicesShopStall);
        final TableInfo _existingShopStall = TableInfo.read(db, "shop_stall");
        if (!_infoShopStall.equals(_existingShopStall)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_stall(com.selvero.xyxpos.core.data.shop.ShopStallEntity).\n"
                  + " Expected:\n" + _infoShopStall + "\n"
                  + " Found:\n" + _existingShopStall);
        }
        // Ten columns, all optional except id.
        final HashMap<String, TableInfo.Column> _columnsShopServiceFee = new HashMap<String, TableInfo.Column>(10);
        _columnsShopServiceFee.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("rate", new TableInfo.Column("rate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("take", new TableInfo.Column("take", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopServiceFee.put("amount", new TableInfo.Column("amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopServiceFee = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopServiceFee = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopServiceFee = new TableInfo("shop_service_fee", _columnsShopServiceFee, _foreignKeysShopServiceFee, _indicesShopServiceFee);
        final TableInfo _existingShopServiceFee = TableInfo.read(db, "shop_service_fee");
        if (!_infoShopServiceFee.equals(_existingShopServiceFee)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_service_fee(com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity).\n"
                  + " Expected:\n" + _infoShopServiceFee + "\n"
                  + " Found:\n" + _existingShopServiceFee);
        }
        // 13 columns. labelInfoList is expected as a single TEXT column.
        final HashMap<String, TableInfo.Column> _columnsShopTaxFee = new HashMap<String, TableInfo.Column>(13);
        _columnsShopTaxFee.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("paymentMethod", new TableInfo.Column("paymentMethod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("rate", new TableInfo.Column("rate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("serviceTaxable", new TableInfo.Column("serviceTaxable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("deptId", new TableInfo.Column("deptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("createBy", new TableInfo.Column("createBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("updateBy", new TableInfo.Column("updateBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("labelInfoList", new TableInfo.Column("labelInfoList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShopTaxFee.put("amount", new TableInfo.Column("amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopTaxFee = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopTaxFee = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopTaxFee = new TableInfo("shop_tax_fee", _columnsShopTaxFee, _foreignKeysShopTaxFee, _indicesShopTaxFee);
        final TableInfo _existingShopTaxFee = TableInfo.read(db, "shop_tax_fee");
        if (!_infoShopTaxFee.equals(_existingShopTaxFee)) {
          return new RoomOpenHelper.ValidationResult(false, "shop_tax_fee(com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity).\n"
                  + " Expected:\n" + _infoShopTaxFee + "\n"
                  + " Found:\n" + _existingShopTaxFee);
        }
        // 28 columns. dept_id is required but at key position 0, and id alone is the key at
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsPrinterDeviceConfig = new HashMap<String, TableInfo.Column>(28);
        _columnsPrinterDeviceConfig.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("output_type", new TableInfo.Column("output_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("connection_type", new TableInfo.Column("connection_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("usb_vendor_id", new TableInfo.Column("usb_vendor_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("usb_product_id", new TableInfo.Column("usb_product_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("usb_product_name", new TableInfo.Column("usb_product_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("connection_raw_identifier", new TableInfo.Column("connection_raw_identifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("tcp_host", new TableInfo.Column("tcp_host", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("tcp_port", new TableInfo.Column("tcp_port", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("bluetooth_mac_address", new TableInfo.Column("bluetooth_mac_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("serial_path", new TableInfo.Column("serial_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("serial_baud_rate", new TableInfo.Column("serial_baud_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("connection_raw_type", new TableInfo.Column("connection_raw_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("connection_raw_feature", new TableInfo.Column("connection_raw_feature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("hardware_type", new TableInfo.Column("hardware_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("receipt_paper_width", new TableInfo.Column("receipt_paper_width", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("receipt_default_font", new TableInfo.Column("receipt_default_font", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("supports_cut", new TableInfo.Column("supports_cut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("supports_cash_drawer", new TableInfo.Column("supports_cash_drawer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("label_width_mm", new TableInfo.Column("label_width_mm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("label_height_mm", new TableInfo.Column("label_height_mm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The only REAL column expected anywhere in this schema, and it must be NOT NULL.
        _columnsPrinterDeviceConfig.put("label_gap_mm", new TableInfo.Column("label_gap_mm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("label_density", new TableInfo.Column("label_density", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("label_speed", new TableInfo.Column("label_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDeviceConfig.put("auto_assigned_device_type", new TableInfo.Column("auto_assigned_device_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrinterDeviceConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrinterDeviceConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrinterDeviceConfig = new TableInfo("printer_device_config", _columnsPrinterDeviceConfig, _foreignKeysPrinterDeviceConfig, _indicesPrinterDeviceConfig);
        final TableInfo _existingPrinterDeviceConfig = TableInfo.read(db, "printer_device_config");
        if (!_infoPrinterDeviceConfig.equals(_existingPrinterDeviceConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "printer_device_config(com.selvero.xyxpos.core.print.persistence.PrinterDeviceConfigEntity).\n"
                  + " Expected:\n" + _infoPrinterDeviceConfig + "\n"
                  + " Found:\n" + _existingPrinterDeviceConfig);
        }
        // 11 columns. Every column is required, and the last two carry quoted TEXT defaults.
        final HashMap<String, TableInfo.Column> _columnsPrinterSceneBinding = new HashMap<String, TableInfo.Column>(11);
        _columnsPrinterSceneBinding.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("printer_id", new TableInfo.Column("printer_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("scene_type", new TableInfo.Column("scene_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("dispatch_policy", new TableInfo.Column("dispatch_policy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("split_by_combo_item", new TableInfo.Column("split_by_combo_item", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("print_dish_code", new TableInfo.Column("print_dish_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("print_items_mode", new TableInfo.Column("print_items_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSceneBinding.put("selected_stall_ids", new TableInfo.Column("selected_stall_ids", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
        // The expected default must match the create script character for character. The
        // backslashes are Java escapes, so SQLite sees plain double quotes inside single quotes.
        _columnsPrinterSceneBinding.put("kds_print_actions", new TableInfo.Column("kds_print_actions", "TEXT", true, 0, "'[\"GARNISH_COMPLETE\",\"COOKING_COMPLETE\",\"PASS_COMPLETE\"]'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrinterSceneBinding = new HashSet<TableInfo.ForeignKey>(1);
        // The argument order is ON DELETE then ON UPDATE, so "CASCADE", "NO ACTION" matches ON
        // UPDATE NO ACTION ON DELETE CASCADE even though the SQL lists update first.
        _foreignKeysPrinterSceneBinding.add(new TableInfo.ForeignKey("printer_device_config", "CASCADE", "NO ACTION", Arrays.asList("printer_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPrinterSceneBinding = new HashSet<TableInfo.Index>(1);
        _indicesPrinterSceneBinding.add(new TableInfo.Index("index_printer_scene_binding_printer_id", false, Arrays.asList("printer_id"), Arrays.asList("ASC")));
        final TableInfo _infoPrinterSceneBinding = new TableInfo("printer_scene_binding", _columnsPrinterSceneBinding, _foreignKeysPrinterSceneBinding, _indicesPrinterSceneBinding);
        final TableInfo _existingPrinterSceneBinding = TableInfo.read(db, "printer_scene_binding");
        if (!_infoPrinterSceneBinding.equals(_existingPrinterSceneBinding)) {
          return new RoomOpenHelper.ValidationResult(false, "printer_scene_binding(com.selvero.xyxpos.core.print.persistence.PrinterSceneBindingEntity).\n"
                  + " Expected:\n" + _infoPrinterSceneBinding + "\n"
                  + " Found:\n" + _existingPrinterSceneBinding);
        }
        // Seven required columns with id alone as key, plus the cascading foreign key to the
        // binding table.
        final HashMap<String, TableInfo.Column> _columnsPrinterDocumentRule = new HashMap<String, TableInfo.Column>(7);
        _columnsPrinterDocumentRule.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDocumentRule.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDocumentRule.put("binding_id", new TableInfo.Column("binding_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDocumentRule.put("document_type", new TableInfo.Column("document_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDocumentRule.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDocumentRule.put("copies", new TableInfo.Column("copies", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterDocumentRule.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrinterDocumentRule = new HashSet<TableInfo.ForeignKey>(1);
        // Cascade on delete of the binding, with NO ACTION on update.
        _foreignKeysPrinterDocumentRule.add(new TableInfo.ForeignKey("printer_scene_binding", "CASCADE", "NO ACTION", Arrays.asList("binding_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPrinterDocumentRule = new HashSet<TableInfo.Index>(1);
        _indicesPrinterDocumentRule.add(new TableInfo.Index("index_printer_document_rule_binding_id", false, Arrays.asList("binding_id"), Arrays.asList("ASC")));
        final TableInfo _infoPrinterDocumentRule = new TableInfo("printer_document_rule", _columnsPrinterDocumentRule, _foreignKeysPrinterDocumentRule, _indicesPrinterDocumentRule);
        final TableInfo _existingPrinterDocumentRule = TableInfo.read(db, "printer_document_rule");
        if (!_infoPrinterDocumentRule.equals(_existingPrinterDocumentRule)) {
          return new RoomOpenHelper.ValidationResult(false, "printer_document_rule(com.selvero.xyxpos.core.print.persistence.PrinterDocumentRuleEntity).\n"
                  + " Expected:\n" + _infoPrinterDocumentRule + "\n"
                  + " Found:\n" + _existingPrinterDocumentRule);
        }
        // Three required columns with printer_id as key. An empty foreign-key set is expected, so
        // a real foreign key to printer_device_config would fail here.
        final HashMap<String, TableInfo.Column> _columnsPrinterRuntimeStatus = new HashMap<String, TableInfo.Column>(3);
        _columnsPrinterRuntimeStatus.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterRuntimeStatus.put("printer_id", new TableInfo.Column("printer_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterRuntimeStatus.put("is_working", new TableInfo.Column("is_working", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrinterRuntimeStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrinterRuntimeStatus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrinterRuntimeStatus = new TableInfo("printer_runtime_status", _columnsPrinterRuntimeStatus, _foreignKeysPrinterRuntimeStatus, _indicesPrinterRuntimeStatus);
        final TableInfo _existingPrinterRuntimeStatus = TableInfo.read(db, "printer_runtime_status");
        if (!_infoPrinterRuntimeStatus.equals(_existingPrinterRuntimeStatus)) {
          return new RoomOpenHelper.ValidationResult(false, "printer_runtime_status(com.selvero.xyxpos.core.print.persistence.PrinterRuntimeStatusEntity).\n"
                  + " Expected:\n" + _infoPrinterRuntimeStatus + "\n"
                  + " Found:\n" + _existingPrinterRuntimeStatus);
        }
        // 11 columns. id is expected NOT NULL, unlike the order tables, and the soft-delete pair
        // has default "0".
        final HashMap<String, TableInfo.Column> _columnsHoldOrder = new HashMap<String, TableInfo.Column>(11);
        _columnsHoldOrder.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("dept_id", new TableInfo.Column("dept_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("order_type", new TableInfo.Column("order_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("table_name", new TableInfo.Column("table_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("waiter_name", new TableInfo.Column("waiter_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("total_amount", new TableInfo.Column("total_amount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("item_count", new TableInfo.Column("item_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("create_time", new TableInfo.Column("create_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsHoldOrder.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHoldOrder = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHoldOrder = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHoldOrder = new TableInfo("hold_order", _columnsHoldOrder, _foreignKeysHoldOrder, _indicesHoldOrder);
        final TableInfo _existingHoldOrder = TableInfo.read(db, "hold_order");
        if (!_infoHoldOrder.equals(_existingHoldOrder)) {
          return new RoomOpenHelper.ValidationResult(false, "hold_order(com.selvero.xyxpos.core.data.order.HoldOrderEntity).\n"
                  + " Expected:\n" + _infoHoldOrder + "\n"
                  + " Found:\n" + _existingHoldOrder);
        }
        // 17 columns, every one required except last_error. The key is the TEXT event_id, and two
        // three-column indices are expected.
        final HashMap<String, TableInfo.Column> _columnsSyncOutboxEvent = new HashMap<String, TableInfo.Column>(17);
        _columnsSyncOutboxEvent.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("shop_id", new TableInfo.Column("shop_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("source_sn", new TableInfo.Column("source_sn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("event_type", new TableInfo.Column("event_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("aggregate_id", new TableInfo.Column("aggregate_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("target_sns_json", new TableInfo.Column("target_sns_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("acknowledged_sns_json", new TableInfo.Column("acknowledged_sns_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("peer_acknowledged", new TableInfo.Column("peer_acknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("backend_required", new TableInfo.Column("backend_required", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("backend_acknowledged", new TableInfo.Column("backend_acknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("retry_count", new TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("next_retry_at", new TableInfo.Column("next_retry_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutboxEvent.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncOutboxEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncOutboxEvent = new HashSet<TableInfo.Index>(2);
        _indicesSyncOutboxEvent.add(new TableInfo.Index("index_sync_outbox_event_shop_id_state_next_retry_at", false, Arrays.asList("shop_id", "state", "next_retry_at"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSyncOutboxEvent.add(new TableInfo.Index("index_sync_outbox_event_shop_id_event_type_aggregate_id", false, Arrays.asList("shop_id", "event_type", "aggregate_id"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSyncOutboxEvent = new TableInfo("sync_outbox_event", _columnsSyncOutboxEvent, _foreignKeysSyncOutboxEvent, _indicesSyncOutboxEvent);
        final TableInfo _existingSyncOutboxEvent = TableInfo.read(db, "sync_outbox_event");
        if (!_infoSyncOutboxEvent.equals(_existingSyncOutboxEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_outbox_event(com.selvero.xyxpos.core.data.sync.SyncOutboxEntity).\n"
                  + " Expected:\n" + _infoSyncOutboxEvent + "\n"
                  + " Found:\n" + _existingSyncOutboxEvent);
        }
        // Eight columns; processed_at and last_error are the only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsSyncInboxEvent = new HashMap<String, TableInfo.Column>(8);
        _columnsSyncInboxEvent.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("shop_id", new TableInfo.Column("shop_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("source_sn", new TableInfo.Column("source_sn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("event_type", new TableInfo.Column("event_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("received_at", new TableInfo.Column("received_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("processed_at", new TableInfo.Column("processed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncInboxEvent.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncInboxEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncInboxEvent = new HashSet<TableInfo.Index>(1);
        _indicesSyncInboxEvent.add(new TableInfo.Index("index_sync_inbox_event_shop_id_state_received_at", false, Arrays.asList("shop_id", "state", "received_at"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSyncInboxEvent = new TableInfo("sync_inbox_event", _columnsSyncInboxEvent, _foreignKeysSyncInboxEvent, _indicesSyncInboxEvent);
        final TableInfo _existingSyncInboxEvent = TableInfo.read(db, "sync_inbox_event");
        if (!_infoSyncInboxEvent.equals(_existingSyncInboxEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_inbox_event(com.selvero.xyxpos.core.data.sync.SyncInboxEntity).\n"
                  + " Expected:\n" + _infoSyncInboxEvent + "\n"
                  + " Found:\n" + _existingSyncInboxEvent);
        }
        // 18 columns with a TEXT key. closedAt, the desk fields and issuedAvailableDeskCount are
        // the nullable ones.
        final HashMap<String, TableInfo.Column> _columnsDiningQueueTicket = new HashMap<String, TableInfo.Column>(18);
        _columnsDiningQueueTicket.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("shopId", new TableInfo.Column("shopId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("queueId", new TableInfo.Column("queueId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("queueName", new TableInfo.Column("queueName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("guests", new TableInfo.Column("guests", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("issuedAt", new TableInfo.Column("issuedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("selfService", new TableInfo.Column("selfService", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("calls", new TableInfo.Column("calls", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("closedAt", new TableInfo.Column("closedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("deskId", new TableInfo.Column("deskId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("deskName", new TableInfo.Column("deskName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("deskRecordId", new TableInfo.Column("deskRecordId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("issuedAhead", new TableInfo.Column("issuedAhead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueTicket.put("issuedAvailableDeskCount", new TableInfo.Column("issuedAvailableDeskCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiningQueueTicket = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDiningQueueTicket = new HashSet<TableInfo.Index>(2);
        _indicesDiningQueueTicket.add(new TableInfo.Index("index_dining_queue_ticket_shopId_status_queueId_position", false, Arrays.asList("shopId", "status", "queueId", "position"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesDiningQueueTicket.add(new TableInfo.Index("index_dining_queue_ticket_shopId_closedAt", false, Arrays.asList("shopId", "closedAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDiningQueueTicket = new TableInfo("dining_queue_ticket", _columnsDiningQueueTicket, _foreignKeysDiningQueueTicket, _indicesDiningQueueTicket);
        final TableInfo _existingDiningQueueTicket = TableInfo.read(db, "dining_queue_ticket");
        if (!_infoDiningQueueTicket.equals(_existingDiningQueueTicket)) {
          return new RoomOpenHelper.ValidationResult(false, "dining_queue_ticket(com.selvero.xyxpos.core.diningqueue.DiningQueueTicket).\n"
                  + " Expected:\n" + _infoDiningQueueTicket + "\n"
                  + " Found:\n" + _existingDiningQueueTicket);
        }
        // Two-column key (shopId 1, queueId 2) with a required nextNumber.
        final HashMap<String, TableInfo.Column> _columnsDiningQueueCounter = new HashMap<String, TableInfo.Column>(3);
        _columnsDiningQueueCounter.put("shopId", new TableInfo.Column("shopId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueCounter.put("queueId", new TableInfo.Column("queueId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiningQueueCounter.put("nextNumber", new TableInfo.Column("nextNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiningQueueCounter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDiningQueueCounter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDiningQueueCounter = new TableInfo("dining_queue_counter", _columnsDiningQueueCounter, _foreignKeysDiningQueueCounter, _indicesDiningQueueCounter);
        final TableInfo _existingDiningQueueCounter = TableInfo.read(db, "dining_queue_counter");
        if (!_infoDiningQueueCounter.equals(_existingDiningQueueCounter)) {
          return new RoomOpenHelper.ValidationResult(false, "dining_queue_counter(com.selvero.xyxpos.core.diningqueue.DiningQueueCounter).\n"
                  + " Expected:\n" + _infoDiningQueueCounter + "\n"
                  + " Found:\n" + _existingDiningQueueCounter);
        }
        // Reaching here means every table from this method matched, and the caller reports the
        // whole schema as valid.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b2e9489335728416c53cc02a02191027", "89a0673fb6521ff50e70c59825a9ae9c");
    // Builds the helper configuration from the context and file name in the DatabaseConfiguration,
    // plus the callback above. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration chooses the concrete SQLite implementation. The returned
    // helper opens the file only when first asked for a database.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Registers each table name so that writes to it notify observers, such as Room's observable
  // queries. Both maps are empty because the schema declares no FTS shadow tables and no views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // This list must stay in step with createAllTables. A table left out here would change without
    // notifying anyone observing it.
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "core_key_value","employee_user","ad_plan","ad_material","desk_area","desk_info","desk_model","desk_record","goods_category","goods_unit","goods_label","goods_info","goods_package","goods_inventory","goods_inventory_lock","goods_specification","goods_practice_category","goods_practice","goods_ingredient_category","goods_ingredient","ass_goods_specification","ass_goods_practice","ass_goods_ingredient","ass_package_goods","ass_goods_label","order_info","order_info_detail","order_audit_request_snapshot","order_approval_continuation","order_flow_config","order_goods_item","order_package_item","order_payment","order_payment_transaction","order_tax_record","order_additional_record","order_process","order_process_order_link","order_process_upload_boundary","order_process_upload_task","order_backend_acknowledgement","handover_record","member_recharge_record","mem_recharge_setting","pay_channel","shop_additional_fee","shop_cash_denomination","shop_erase_config","shop_info","shop_note","shop_pay_channel","shop_payee_bill","shop_scan_config","shop_stall","shop_service_fee","shop_tax_fee","printer_device_config","printer_scene_binding","printer_document_rule","printer_runtime_status","hold_order","sync_outbox_event","sync_inbox_event","dining_queue_ticket","dining_queue_counter");
  }

  // Empties every table, keeping the tables, indices and room_master_table. All deletes run in one
  // transaction, then a full WAL checkpoint and VACUUM follow so the freed pages can be returned
  // to the file system.
  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread. Deleting across many tables and vacuuming can
    // take long enough to block the UI.
    super.assertNotMainThread();
    // Gets the writable handle first, so that the checkpoint and VACUUM in finally can use it even
    // if a delete throws.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses the database's own beginTransaction rather than the raw handle's, so the invalidation
      // tracker is prepared and observers are notified once the transaction ends.
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `core_key_value`");
      _db.execSQL("DELETE FROM `employee_user`");
      _db.execSQL("DELETE FROM `ad_plan`");
      _db.execSQL("DELETE FROM `ad_material`");
      _db.execSQL("DELETE FROM `desk_area`");
      _db.execSQL("DELETE FROM `desk_info`");
      _db.execSQL("DELETE FROM `desk_model`");
      _db.execSQL("DELETE FROM `desk_record`");
      _db.execSQL("DELETE FROM `goods_category`");
      _db.execSQL("DELETE FROM `goods_unit`");
      _db.execSQL("DELETE FROM `goods_label`");
      _db.execSQL("DELETE FROM `goods_info`");
      _db.execSQL("DELETE FROM `goods_package`");
      _db.execSQL("DELETE FROM `goods_inventory`");
      _db.execSQL("DELETE FROM `goods_inventory_lock`");
      _db.execSQL("DELETE FROM `goods_specification`");
      _db.execSQL("DELETE FROM `goods_practice_category`");
      _db.execSQL("DELETE FROM `goods_practice`");
      _db.execSQL("DELETE FROM `goods_ingredient_category`");
      _db.execSQL("DELETE FROM `goods_ingredient`");
      _db.execSQL("DELETE FROM `ass_goods_specification`");
      _db.execSQL("DELETE FROM `ass_goods_practice`");
      _db.execSQL("DELETE FROM `ass_goods_ingredient`");
      _db.execSQL("DELETE FROM `ass_package_goods`");
      _db.execSQL("DELETE FROM `ass_goods_label`");
      // order_info is emptied before order_process_order_link and order_backend_acknowledgement.
      // This is allowed only because of the deferred check above.
      _db.execSQL("DELETE FROM `order_info`");
      _db.execSQL("DELETE FROM `order_info_detail`");
      _db.execSQL("DELETE FROM `order_audit_request_snapshot`");
      _db.execSQL("DELETE FROM `order_approval_continuation`");
      _db.execSQL("DELETE FROM `order_flow_config`");
      _db.execSQL("DELETE FROM `order_goods_item`");
      _db.execSQL("DELETE FROM `order_package_item`");
      _db.execSQL("DELETE FROM `order_payment`");
      _db.execSQL("DELETE FROM `order_payment_transaction`");
      _db.execSQL("DELETE FROM `order_tax_record`");
      _db.execSQL("DELETE FROM `order_additional_record`");
      // Link and upload-task rows are cleared before order_process and the boundary table, so
      // children go before their parents here.
      _db.execSQL("DELETE FROM `order_process_order_link`");
      _db.execSQL("DELETE FROM `order_process_upload_task`");
      _db.execSQL("DELETE FROM `order_process`");
      _db.execSQL("DELETE FROM `order_process_upload_boundary`");
      _db.execSQL("DELETE FROM `order_backend_acknowledgement`");
      _db.execSQL("DELETE FROM `handover_record`");
      _db.execSQL("DELETE FROM `member_recharge_record`");
      _db.execSQL("DELETE FROM `mem_recharge_setting`");
      _db.execSQL("DELETE FROM `pay_channel`");
      _db.execSQL("DELETE FROM `shop_additional_fee`");
      _db.execSQL("DELETE FROM `shop_cash_denomination`");
      _db.execSQL("DELETE FROM `shop_erase_config`");
      _db.execSQL("DELETE FROM `shop_info`");
      _db.execSQL("DELETE FROM `shop_note`");
      _db.execSQL("DELETE FROM `shop_pay_channel`");
      _db.execSQL("DELETE FROM `shop_payee_bill`");
      _db.execSQL("DELETE FROM `shop_scan_config`");
      _db.execSQL("DELETE FROM `shop_stall`");
      _db.execSQL("DELETE FROM `shop_service_fee`");
      _db.execSQL("DELETE FROM `shop_tax_fee`");
      // With foreign keys on, this delete cascades into printer_scene_binding and then
      // printer_document_rule, so the two deletes after it usually find nothing left.
      _db.execSQL("DELETE FROM `printer_device_config`");
      _db.execSQL("DELETE FROM `printer_scene_binding`");
      _db.execSQL("DELETE FROM `printer_document_rule`");
      _db.execSQL("DELETE FROM `printer_runtime_status`");
      _db.execSQL("DELETE FROM `hold_order`");
      _db.execSQL("DELETE FROM `sync_outbox_event`");
      _db.execSQL("DELETE FROM `sync_inbox_event`");
      _db.execSQL("DELETE FROM `dining_queue_ticket`");
      _db.execSQL("DELETE FROM `dining_queue_counter`");
      // Marks the work for commit. If any delete throws, this line is skipped, endTransaction in
      // finally rolls everything back, and the exception propagates after the finally block.
      super.setTransactionSuccessful();
    } finally {
      // Ends Room's transaction, committing or rolling back, and lets the invalidation tracker
      // notify observers of the cleared tables.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When this clear was nested inside a caller's open
      // transaction, the handle is still in a transaction and the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation declares. Room uses this
  // map to check that the converter instances supplied through the builder cover every DAO, and
  // fails initialisation when one is missing.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    // Each value comes from a static method on the implementation class, so the map can be built
    // without constructing any DAO.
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
    // BusinessDataResetDao is registered like the others, even though it comes from its own
    // package.
    _typeConvertersMap.put(BusinessDataResetDao.class, BusinessDataResetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No automatic migration specs exist, so the builder is not required to provide any.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so there are no automatic migrations. An older file reaches version 2
  // only through migrations added on the builder or through its destructive fallback, which runs
  // dropAllTables.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // First of the DAO accessors, all built the same way. The first call constructs the
  // implementation and caches it in the volatile field, and every later call returns that same
  // object without locking.
  @Override
  public CoreKeyValueDao coreKeyValueDao() {
    // Fast path: once the field is set, the method returns without taking the lock. volatile
    // guarantees that the object seen here is fully constructed.
    if (_coreKeyValueDao != null) {
      return _coreKeyValueDao;
    } else {
      // The lock is this database object itself. It is shared by every DAO accessor and by any
      // outside code that synchronizes on the database, so first calls to different DAOs wait for
      // each other briefly.
      synchronized(this) {
        // Checked again under the lock. If threads A and B both saw null, A builds the DAO, and B,
        // entering second, finds it set and reuses it, so exactly one instance is ever made.
        if(_coreKeyValueDao == null) {
          // The implementation receives this database, so its queries go through this instance's
          // open helper, transactions and invalidation tracker.
          _coreKeyValueDao = new CoreKeyValueDao_Impl(this);
        }
        // Returns from inside the lock, reading the field that this thread or another has just
        // written.
        return _coreKeyValueDao;
      }
    }
  }

  // Same double-checked construction as coreKeyValueDao. The field is private and written only
  // here, so no other path can replace the instance.
  @Override
  public DiningQueueDao diningQueueDao() {
    if (_diningQueueDao != null) {
      return _diningQueueDao;
    } else {
      synchronized(this) {
        if(_diningQueueDao == null) {
          _diningQueueDao = new DiningQueueDao_Impl(this);
        }
        return _diningQueueDao;
      }
    }
  }

  // Builds the DAO lazily. Its cost is paid on the first call, not when the database object is
  // created.
  @Override
  public EmployeeUserDao employeeUserDao() {
    if (_employeeUserDao != null) {
      return _employeeUserDao;
    } else {
      synchronized(this) {
        if(_employeeUserDao == null) {
          _employeeUserDao = new EmployeeUserDao_Impl(this);
        }
        return _employeeUserDao;
      }
    }
  }

  // The cached instance is never cleared, so callers may keep the returned reference as long as
  // they keep this database.
  @Override
  public AdPlanDao adPlanDao() {
    if (_adPlanDao != null) {
      return _adPlanDao;
    } else {
      synchronized(this) {
        if(_adPlanDao == null) {
          _adPlanDao = new AdPlanDao_Impl(this);
        }
        return _adPlanDao;
      }
    }
  }

  // Never returns null. Either the fast path finds the cached object, or the locked path creates
  // and returns it.
  @Override
  public AdMaterialDao adMaterialDao() {
    if (_adMaterialDao != null) {
      return _adMaterialDao;
    } else {
      synchronized(this) {
        if(_adMaterialDao == null) {
          _adMaterialDao = new AdMaterialDao_Impl(this);
        }
        return _adMaterialDao;
      }
    }
  }

  // Same pattern as the accessors above. Two threads racing on the first call still receive the
  // same object, because the null check repeats under the lock.
  @Override
  public DeskAreaDao deskAreaDao() {
    if (_deskAreaDao != null) {
      return _deskAreaDao;
    } else {
      synchronized(this) {
        if(_deskAreaDao == null) {
          _deskAreaDao = new DeskAreaDao_Impl(this);
        }
        return _deskAreaDao;
      }
    }
  }

  // Lazy, thread-safe creation. The converter classes this DAO needs are checked through the
  // getRequiredTypeConverters entry for DeskInfoDao.
  @Override
  public DeskInfoDao deskInfoDao() {
    if (_deskInfoDao != null) {
      return _deskInfoDao;
    } else {
      synchronized(this) {
        if(_deskInfoDao == null) {
          _deskInfoDao = new DeskInfoDao_Impl(this);
        }
        return _deskInfoDao;
      }
    }
  }

  // Returns the single instance bound to this database. A different database object has its own
  // separate cached instance.
  @Override
  public DeskModelDao deskModelDao() {
    if (_deskModelDao != null) {
      return _deskModelDao;
    } else {
      synchronized(this) {
        if(_deskModelDao == null) {
          _deskModelDao = new DeskModelDao_Impl(this);
        }
        return _deskModelDao;
      }
    }
  }

  // The lock is held only during the first construction; later calls never touch it.
  @Override
  public DeskRecordDao deskRecordDao() {
    if (_deskRecordDao != null) {
      return _deskRecordDao;
    } else {
      synchronized(this) {
        if(_deskRecordDao == null) {
          _deskRecordDao = new DeskRecordDao_Impl(this);
        }
        return _deskRecordDao;
      }
    }
  }

  // Same double-checked pattern. Holding the lock on this database while constructing means the
  // DAO's constructor should not itself wait on another thread that needs this lock.
  @Override
  public GoodsCategoryDao goodsCategoryDao() {
    if (_goodsCategoryDao != null) {
      return _goodsCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsCategoryDao == null) {
          _goodsCategoryDao = new GoodsCategoryDao_Impl(this);
        }
        return _goodsCategoryDao;
      }
    }
  }

  // Cached after first use. clearAllTables removes rows but leaves this instance valid.
  @Override
  public GoodsUnitDao goodsUnitDao() {
    if (_goodsUnitDao != null) {
      return _goodsUnitDao;
    } else {
      synchronized(this) {
        if(_goodsUnitDao == null) {
          _goodsUnitDao = new GoodsUnitDao_Impl(this);
        }
        return _goodsUnitDao;
      }
    }
  }

  // Lazy creation under the shared lock on this database object.
  @Override
  public GoodsLabelDao goodsLabelDao() {
    if (_goodsLabelDao != null) {
      return _goodsLabelDao;
    } else {
      synchronized(this) {
        if(_goodsLabelDao == null) {
          _goodsLabelDao = new GoodsLabelDao_Impl(this);
        }
        return _goodsLabelDao;
      }
    }
  }

  // The unlocked read covers every call after the first, so the common case costs one volatile
  // read.
  @Override
  public GoodsInfoDao goodsInfoDao() {
    if (_goodsInfoDao != null) {
      return _goodsInfoDao;
    } else {
      synchronized(this) {
        if(_goodsInfoDao == null) {
          _goodsInfoDao = new GoodsInfoDao_Impl(this);
        }
        return _goodsInfoDao;
      }
    }
  }

  // Constructed with this database as its only argument, like every DAO here.
  @Override
  public GoodsPackageDao goodsPackageDao() {
    if (_goodsPackageDao != null) {
      return _goodsPackageDao;
    } else {
      synchronized(this) {
        if(_goodsPackageDao == null) {
          _goodsPackageDao = new GoodsPackageDao_Impl(this);
        }
        return _goodsPackageDao;
      }
    }
  }

  // Same construction pattern. The instance is shared by every caller for the life of this
  // database object.
  @Override
  public GoodsInventoryDao goodsInventoryDao() {
    if (_goodsInventoryDao != null) {
      return _goodsInventoryDao;
    } else {
      synchronized(this) {
        if(_goodsInventoryDao == null) {
          _goodsInventoryDao = new GoodsInventoryDao_Impl(this);
        }
        return _goodsInventoryDao;
      }
    }
  }

  // Thread-safe lazy creation. If two threads race on the first call, the second reuses the object
  // the first one built.
  @Override
  public GoodsInventoryLockDao goodsInventoryLockDao() {
    if (_goodsInventoryLockDao != null) {
      return _goodsInventoryLockDao;
    } else {
      synchronized(this) {
        if(_goodsInventoryLockDao == null) {
          _goodsInventoryLockDao = new GoodsInventoryLockDao_Impl(this);
        }
        return _goodsInventoryLockDao;
      }
    }
  }

  // Follows the same fast path, lock and recheck sequence as the accessors above.
  @Override
  public GoodsSpecificationDao goodsSpecificationDao() {
    if (_goodsSpecificationDao != null) {
      return _goodsSpecificationDao;
    } else {
      synchronized(this) {
        if(_goodsSpecificationDao == null) {
          _goodsSpecificationDao = new GoodsSpecificationDao_Impl(this);
        }
        return _goodsSpecificationDao;
      }
    }
  }

  // Lazy construction; its converter requirement is listed under GoodsPracticeCategoryDao in the
  // converter map.
  @Override
  public GoodsPracticeCategoryDao goodsPracticeCategoryDao() {
    if (_goodsPracticeCategoryDao != null) {
      return _goodsPracticeCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsPracticeCategoryDao == null) {
          _goodsPracticeCategoryDao = new GoodsPracticeCategoryDao_Impl(this);
        }
        return _goodsPracticeCategoryDao;
      }
    }
  }

  // Same pattern. The returned object is never swapped, even after a destructive migration
  // recreates the tables.
  @Override
  public GoodsPracticeDao goodsPracticeDao() {
    if (_goodsPracticeDao != null) {
      return _goodsPracticeDao;
    } else {
      synchronized(this) {
        if(_goodsPracticeDao == null) {
          _goodsPracticeDao = new GoodsPracticeDao_Impl(this);
        }
        return _goodsPracticeDao;
      }
    }
  }

  // Builds once under the shared lock and returns the cached value afterwards.
  @Override
  public GoodsIngredientCategoryDao goodsIngredientCategoryDao() {
    if (_goodsIngredientCategoryDao != null) {
      return _goodsIngredientCategoryDao;
    } else {
      synchronized(this) {
        if(_goodsIngredientCategoryDao == null) {
          _goodsIngredientCategoryDao = new GoodsIngredientCategoryDao_Impl(this);
        }
        return _goodsIngredientCategoryDao;
      }
    }
  }

  // Double-checked creation relying on the volatile _goodsIngredientDao field.
  @Override
  public GoodsIngredientDao goodsIngredientDao() {
    if (_goodsIngredientDao != null) {
      return _goodsIngredientDao;
    } else {
      synchronized(this) {
        if(_goodsIngredientDao == null) {
          _goodsIngredientDao = new GoodsIngredientDao_Impl(this);
        }
        return _goodsIngredientDao;
      }
    }
  }

  // Same pattern. The first caller pays the construction cost and later callers read the field
  // only.
  @Override
  public AssGoodsSpecificationDao assGoodsSpecificationDao() {
    if (_assGoodsSpecificationDao != null) {
      return _assGoodsSpecificationDao;
    } else {
      synchronized(this) {
        if(_assGoodsSpecificationDao == null) {
          _assGoodsSpecificationDao = new AssGoodsSpecificationDao_Impl(this);
        }
        return _assGoodsSpecificationDao;
      }
    }
  }

  // Thread-safe lazy accessor; only the first call ever contends for the database lock.
  @Override
  public AssGoodsPracticeDao assGoodsPracticeDao() {
    if (_assGoodsPracticeDao != null) {
      return _assGoodsPracticeDao;
    } else {
      synchronized(this) {
        if(_assGoodsPracticeDao == null) {
          _assGoodsPracticeDao = new AssGoodsPracticeDao_Impl(this);
        }
        return _assGoodsPracticeDao;
      }
    }
  }

  // Same lazy construction, with this database passed to the implementation.
  @Override
  public AssGoodsIngredientDao assGoodsIngredientDao() {
    if (_assGoodsIngredientDao != null) {
      return _assGoodsIngredientDao;
    } else {
      synchronized(this) {
        if(_assGoodsIngredientDao == null) {
          _assGoodsIngredientDao = new AssGoodsIngredientDao_Impl(this);
        }
        return _assGoodsIngredientDao;
      }
    }
  }

  // Cached after first use and shared by every caller.
  @Override
  public AssPackageGoodsDao assPackageGoodsDao() {
    if (_assPackageGoodsDao != null) {
      return _assPackageGoodsDao;
    } else {
      synchronized(this) {
        if(_assPackageGoodsDao == null) {
          _assPackageGoodsDao = new AssPackageGoodsDao_Impl(this);
        }
        return _assPackageGoodsDao;
      }
    }
  }

  // Same double-checked pattern, ending with a return from inside the lock on the first call.
  @Override
  public AssGoodsLabelDao assGoodsLabelDao() {
    if (_assGoodsLabelDao != null) {
      return _assGoodsLabelDao;
    } else {
      synchronized(this) {
        if(_assGoodsLabelDao == null) {
          _assGoodsLabelDao = new AssGoodsLabelDao_Impl(this);
        }
        return _assGoodsLabelDao;
      }
    }
  }

  // Lazy, single-instance accessor. Its converter list is registered under OrderInfoDao in
  // getRequiredTypeConverters.
  @Override
  public OrderInfoDao orderInfoDao() {
    if (_orderInfoDao != null) {
      return _orderInfoDao;
    } else {
      synchronized(this) {
        if(_orderInfoDao == null) {
          _orderInfoDao = new OrderInfoDao_Impl(this);
        }
        return _orderInfoDao;
      }
    }
  }

  // Same pattern; the instance stays valid for the life of this database object.
  @Override
  public OrderInfoDetailDao orderInfoDetailDao() {
    if (_orderInfoDetailDao != null) {
      return _orderInfoDetailDao;
    } else {
      synchronized(this) {
        if(_orderInfoDetailDao == null) {
          _orderInfoDetailDao = new OrderInfoDetailDao_Impl(this);
        }
        return _orderInfoDetailDao;
      }
    }
  }

  // Thread-safe lazy creation, like the accessors above.
  @Override
  public OrderAuditRequestSnapshotDao orderAuditRequestSnapshotDao() {
    if (_orderAuditRequestSnapshotDao != null) {
      return _orderAuditRequestSnapshotDao;
    } else {
      synchronized(this) {
        if(_orderAuditRequestSnapshotDao == null) {
          _orderAuditRequestSnapshotDao = new OrderAuditRequestSnapshotDao_Impl(this);
        }
        return _orderAuditRequestSnapshotDao;
      }
    }
  }

  // Same pattern. Racing first calls are resolved by the recheck under the lock.
  @Override
  public OrderApprovalContinuationDao orderApprovalContinuationDao() {
    if (_orderApprovalContinuationDao != null) {
      return _orderApprovalContinuationDao;
    } else {
      synchronized(this) {
        if(_orderApprovalContinuationDao == null) {
          _orderApprovalContinuationDao = new OrderApprovalContinuationDao_Impl(this);
        }
        return _orderApprovalContinuationDao;
      }
    }
  }

  // Builds once and caches; later calls skip the lock entirely.
  @Override
  public OrderFlowConfigDao orderFlowConfigDao() {
    if (_orderFlowConfigDao != null) {
      return _orderFlowConfigDao;
    } else {
      synchronized(this) {
        if(_orderFlowConfigDao == null) {
          _orderFlowConfigDao = new OrderFlowConfigDao_Impl(this);
        }
        return _orderFlowConfigDao;
      }
    }
  }

  // Same double-checked construction bound to this database.
  @Override
  public OrderGoodsItemDao orderGoodsItemDao() {
    if (_orderGoodsItemDao != null) {
      return _orderGoodsItemDao;
    } else {
      synchronized(this) {
        if(_orderGoodsItemDao == null) {
          _orderGoodsItemDao = new OrderGoodsItemDao_Impl(this);
        }
        return _orderGoodsItemDao;
      }
    }
  }

  // Lazy accessor; the constructor runs at most once per database object.
  @Override
  public OrderPaymentDao orderPaymentDao() {
    if (_orderPaymentDao != null) {
      return _orderPaymentDao;
    } else {
      synchronized(this) {
        if(_orderPaymentDao == null) {
          _orderPaymentDao = new OrderPaymentDao_Impl(this);
        }
        return _orderPaymentDao;
      }
    }
  }

  // Same pattern as the other order DAOs, with its own cached field.
  @Override
  public OrderPaymentTransactionDao orderPaymentTransactionDao() {
    if (_orderPaymentTransactionDao != null) {
      return _orderPaymentTransactionDao;
    } else {
      synchronized(this) {
        if(_orderPaymentTransactionDao == null) {
          _orderPaymentTransactionDao = new OrderPaymentTransactionDao_Impl(this);
        }
        return _orderPaymentTransactionDao;
      }
    }
  }

  // Lazy creation under the shared lock, returning the same object on every later call.
  @Override
  public OrderPackageItemDao orderPackageItemDao() {
    if (_orderPackageItemDao != null) {
      return _orderPackageItemDao;
    } else {
      synchronized(this) {
        if(_orderPackageItemDao == null) {
          _orderPackageItemDao = new OrderPackageItemDao_Impl(this);
        }
        return _orderPackageItemDao;
      }
    }
  }

  // Thread-safe single-instance accessor.
  @Override
  public OrderTaxRecordDao orderTaxRecordDao() {
    if (_orderTaxRecordDao != null) {
      return _orderTaxRecordDao;
    } else {
      synchronized(this) {
        if(_orderTaxRecordDao == null) {
          _orderTaxRecordDao = new OrderTaxRecordDao_Impl(this);
        }
        return _orderTaxRecordDao;
      }
    }
  }

  // Same pattern; the volatile field publishes the built object to other threads.
  @Override
  public OrderAdditionalRecordDao orderAdditionalRecordDao() {
    if (_orderAdditionalRecordDao != null) {
      return _orderAdditionalRecordDao;
    } else {
      synchronized(this) {
        if(_orderAdditionalRecordDao == null) {
          _orderAdditionalRecordDao = new OrderAdditionalRecordDao_Impl(this);
        }
        return _orderAdditionalRecordDao;
      }
    }
  }

  // Has its own cached instance, separate from orderProcessPersistenceDao's, though both are
  // created the same way.
  @Override
  public OrderProcessDao orderProcessDao() {
    if (_orderProcessDao != null) {
      return _orderProcessDao;
    } else {
      synchronized(this) {
        if(_orderProcessDao == null) {
          _orderProcessDao = new OrderProcessDao_Impl(this);
        }
        return _orderProcessDao;
      }
    }
  }

  // Same double-checked construction. Its interface lives in its own package, but its converter
  // entry sits in the same map as the others.
  @Override
  public OrderProcessPersistenceDao orderProcessPersistenceDao() {
    if (_orderProcessPersistenceDao != null) {
      return _orderProcessPersistenceDao;
    } else {
      synchronized(this) {
        if(_orderProcessPersistenceDao == null) {
          _orderProcessPersistenceDao = new OrderProcessPersistenceDao_Impl(this);
        }
        return _orderProcessPersistenceDao;
      }
    }
  }

  // Lazy, single-instance accessor bound to this database.
  @Override
  public HoldOrderDao holdOrderDao() {
    if (_holdOrderDao != null) {
      return _holdOrderDao;
    } else {
      synchronized(this) {
        if(_holdOrderDao == null) {
          _holdOrderDao = new HoldOrderDao_Impl(this);
        }
        return _holdOrderDao;
      }
    }
  }

  // Same pattern. Only the first call takes the lock on this database.
  @Override
  public HandoverRecordDao handoverRecordDao() {
    if (_handoverRecordDao != null) {
      return _handoverRecordDao;
    } else {
      synchronized(this) {
        if(_handoverRecordDao == null) {
          _handoverRecordDao = new HandoverRecordDao_Impl(this);
        }
        return _handoverRecordDao;
      }
    }
  }

  // Builds the DAO on first use and caches it for all callers.
  @Override
  public MemberRechargeRecordDao memberRechargeRecordDao() {
    if (_memberRechargeRecordDao != null) {
      return _memberRechargeRecordDao;
    } else {
      synchronized(this) {
        if(_memberRechargeRecordDao == null) {
          _memberRechargeRecordDao = new MemberRechargeRecordDao_Impl(this);
        }
        return _memberRechargeRecordDao;
      }
    }
  }

  // Same thread-safe lazy construction as the member recharge accessor above.
  @Override
  public MemRechargeSettingDao memRechargeSettingDao() {
    if (_memRechargeSettingDao != null) {
      return _memRechargeSettingDao;
    } else {
      synchronized(this) {
        if(_memRechargeSettingDao == null) {
          _memRechargeSettingDao = new MemRechargeSettingDao_Impl(this);
        }
        return _memRechargeSettingDao;
      }
    }
  }

  // Lazy accessor whose instance is never reset.
  @Override
  public PayChannelDao payChannelDao() {
    if (_payChannelDao != null) {
      return _payChannelDao;
    } else {
      synchronized(this) {
        if(_payChannelDao == null) {
          _payChannelDao = new PayChannelDao_Impl(this);
        }
        return _payChannelDao;
      }
    }
  }

  // Same double-checked pattern with its own volatile field.
  @Override
  public ShopAdditionalFeeDao shopAdditionalFeeDao() {
    if (_shopAdditionalFeeDao != null) {
      return _shopAdditionalFeeDao;
    } else {
      synchronized(this) {
        if(_shopAdditionalFeeDao == null) {
          _shopAdditionalFeeDao = new ShopAdditionalFeeDao_Impl(this);
        }
        return _shopAdditionalFeeDao;
      }
    }
  }

  // Created on first call under the shared lock and reused afterwards.
  @Override
  public ShopCashDenominationDao shopCashDenominationDao() {
    if (_shopCashDenominationDao != null) {
      return _shopCashDenominationDao;
    } else {
      synchronized(this) {
        if(_shopCashDenominationDao == null) {
          _shopCashDenominationDao = new ShopCashDenominationDao_Impl(this);
        }
        return _shopCashDenominationDao;
      }
    }
  }

  // Same pattern; concurrent first calls still produce one object.
  @Override
  public ShopEraseConfigDao shopEraseConfigDao() {
    if (_shopEraseConfigDao != null) {
      return _shopEraseConfigDao;
    } else {
      synchronized(this) {
        if(_shopEraseConfigDao == null) {
          _shopEraseConfigDao = new ShopEraseConfigDao_Impl(this);
        }
        return _shopEraseConfigDao;
      }
    }
  }

  // Lazy single instance, passed this database at construction.
  @Override
  public ShopInfoDao shopInfoDao() {
    if (_shopInfoDao != null) {
      return _shopInfoDao;
    } else {
      synchronized(this) {
        if(_shopInfoDao == null) {
          _shopInfoDao = new ShopInfoDao_Impl(this);
        }
        return _shopInfoDao;
      }
    }
  }

  // Same construction pattern, cached in _shopNoteDao.
  @Override
  public ShopNoteDao shopNoteDao() {
    if (_shopNoteDao != null) {
      return _shopNoteDao;
    } else {
      synchronized(this) {
        if(_shopNoteDao == null) {
          _shopNoteDao = new ShopNoteDao_Impl(this);
        }
        return _shopNoteDao;
      }
    }
  }

  // Thread-safe lazy accessor, like the other shop DAOs.
  @Override
  public ShopPayChannelDao shopPayChannelDao() {
    if (_shopPayChannelDao != null) {
      return _shopPayChannelDao;
    } else {
      synchronized(this) {
        if(_shopPayChannelDao == null) {
          _shopPayChannelDao = new ShopPayChannelDao_Impl(this);
        }
        return _shopPayChannelDao;
      }
    }
  }

  // Builds once; every later call is a plain volatile read.
  @Override
  public ShopPayeeBillDao shopPayeeBillDao() {
    if (_shopPayeeBillDao != null) {
      return _shopPayeeBillDao;
    } else {
      synchronized(this) {
        if(_shopPayeeBillDao == null) {
          _shopPayeeBillDao = new ShopPayeeBillDao_Impl(this);
        }
        return _shopPayeeBillDao;
      }
    }
  }

  // Same double-checked pattern under the lock on this database.
  @Override
  public ShopScanConfigDao shopScanConfigDao() {
    if (_shopScanConfigDao != null) {
      return _shopScanConfigDao;
    } else {
      synchronized(this) {
        if(_shopScanConfigDao == null) {
          _shopScanConfigDao = new ShopScanConfigDao_Impl(this);
        }
        return _shopScanConfigDao;
      }
    }
  }

  // Lazy creation; the instance lives as long as this database object.
  @Override
  public ShopStallDao shopStallDao() {
    if (_shopStallDao != null) {
      return _shopStallDao;
    } else {
      synchronized(this) {
        if(_shopStallDao == null) {
          _shopStallDao = new ShopStallDao_Impl(this);
        }
        return _shopStallDao;
      }
    }
  }

  // Same pattern as the other shop accessors.
  @Override
  public ShopServiceFeeDao shopServiceFeeDao() {
    if (_shopServiceFeeDao != null) {
      return _shopServiceFeeDao;
    } else {
      synchronized(this) {
        if(_shopServiceFeeDao == null) {
          _shopServiceFeeDao = new ShopServiceFeeDao_Impl(this);
        }
        return _shopServiceFeeDao;
      }
    }
  }

  // Builds once and returns the cached object afterwards.
  @Override
  public ShopTaxFeeDao shopTaxFeeDao() {
    if (_shopTaxFeeDao != null) {
      return _shopTaxFeeDao;
    } else {
      synchronized(this) {
        if(_shopTaxFeeDao == null) {
          _shopTaxFeeDao = new ShopTaxFeeDao_Impl(this);
        }
        return _shopTaxFeeDao;
      }
    }
  }

  // Same double-checked construction. Its converter list is checked under PrinterConfigDao in
  // getRequiredTypeConverters.
  @Override
  public PrinterConfigDao printerConfigDao() {
    if (_printerConfigDao != null) {
      return _printerConfigDao;
    } else {
      synchronized(this) {
        if(_printerConfigDao == null) {
          _printerConfigDao = new PrinterConfigDao_Impl(this);
        }
        return _printerConfigDao;
      }
    }
  }

  // Lazy single instance for the sync ledger interface, created with this database.
  @Override
  public SyncLedgerDao syncLedgerDao() {
    if (_syncLedgerDao != null) {
      return _syncLedgerDao;
    } else {
      synchronized(this) {
        if(_syncLedgerDao == null) {
          _syncLedgerDao = new SyncLedgerDao_Impl(this);
        }
        return _syncLedgerDao;
      }
    }
  }

  // Last accessor, built with the same double-checked locking. The field is never cleared, so the
  // instance stays usable after clearAllTables.
  @Override
  public BusinessDataResetDao businessDataResetDao() {
    if (_businessDataResetDao != null) {
      return _businessDataResetDao;
    } else {
      synchronized(this) {
        if(_businessDataResetDao == null) {
          _businessDataResetDao = new BusinessDataResetDao_Impl(this);
        }
        return _businessDataResetDao;
      }
    }
  }
}
