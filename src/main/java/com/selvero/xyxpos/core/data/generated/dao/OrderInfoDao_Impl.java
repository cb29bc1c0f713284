package com.selvero.xyxpos.core.data.generated.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;

/**
 * Binds OrderInfoEntity to the order_info table. The insert and the update write all 59 columns in
 * one fixed order, and each bind() position must match its column's place in the SQL text. Adding
 * or moving a column means changing the SQL, both bind() methods and, for the update, the position
 * of the WHERE id parameter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderInfoDao_Impl implements OrderInfoDao {
  // One converter instance serves both adapters, so insert and update store each BigDecimal field
  // as the same text form.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OrderInfoEntity> __insertionAdapterOfOrderInfoEntity;

  private final EntityDeletionOrUpdateAdapter<OrderInfoEntity> __updateAdapterOfOrderInfoEntity;

  private final SharedSQLiteStatement __preparedStmtOfWriteSyncRequiredMarker;

  private final SharedSQLiteStatement __preparedStmtOfRestoreRetainedVoid;

  private final SharedSQLiteStatement __preparedStmtOfUpdateReportedRow;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  // All adapters and shared statements are built here, against the one database passed in. Each
  // SharedSQLiteStatement holds a single compiled statement that is reused across calls rather
  // than being compiled anew each time.
  public OrderInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderInfoEntity = new EntityInsertionAdapter<OrderInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // A row that hits a uniqueness or primary-key conflict is skipped without error, so
        // inserting an order whose id already exists leaves the stored row as it was and changes
        // none of its columns. Callers that need to overwrite must use the update adapter.
        return "INSERT OR IGNORE INTO `order_info` (`id`,`order_sn`,`take_no`,`order_type`,`order_method`,`dining_type`,`order_status`,`order_source`,`vip_mem_id`,`phone`,`total_amount`,`coupon_amount`,`discount_amount`,`pay_amount`,`erase_amount`,`change_amount`,`actual_amount`,`discount_type`,`discount_value`,`discount_diff_amount`,`service_rate`,`service_fee`,`meal_end_time`,`remark`,`pay_type`,`desk_record_id`,`desk_id`,`desk_area_id`,`tax_no`,`service_staff_id`,`service_staff_name`,`additional_fee_item`,`reason`,`settle_amount`,`settle_time`,`dept_id`,`revision`,`create_by`,`create_time`,`update_by`,`update_time`,`order_mode`,`additional_fee`,`tax_amount`,`goods_income`,`calculate`,`currency_point`,`currency_calculation`,`reception_pay`,`billing_date`,`handover_id`,`reported`,`device_sn`,`auto_settle`,`settle_user_id`,`settle_source`,`locked`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, OrderInfoEntity entity) {
        // Nullable fields are bound as SQL NULL instead of being skipped, so every placeholder is
        // always bound. A null id is written as NULL; what the table does with it depends on its
        // definition.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getOrderSn() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOrderSn());
        }
        if (entity.getTakeNo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTakeNo());
        }
        if (entity.getOrderType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOrderType());
        }
        if (entity.getOrderMethod() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOrderMethod());
        }
        if (entity.getDiningType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDiningType());
        }
        if (entity.getOrderStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getOrderStatus());
        }
        if (entity.getOrderSource() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getOrderSource());
        }
        if (entity.getVipMemId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getVipMemId());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPhone());
        }
        // Money and rate fields pass through the converter and are stored as text. A null result,
        // whether from a null field or from the converter, is stored as NULL rather than as zero.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getCouponAmount());
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountAmount());
        if (_tmp_2 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getPayAmount());
        if (_tmp_3 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_3);
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getEraseAmount());
        if (_tmp_4 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_4);
        }
        final String _tmp_5 = __coreBigDecimalConverters.fromBigDecimal(entity.getChangeAmount());
        if (_tmp_5 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_5);
        }
        final String _tmp_6 = __coreBigDecimalConverters.fromBigDecimal(entity.getActualAmount());
        if (_tmp_6 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_6);
        }
        if (entity.getDiscountType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDiscountType());
        }
        final String _tmp_7 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountValue());
        if (_tmp_7 == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmp_7);
        }
        final String _tmp_8 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountDiffAmount());
        if (_tmp_8 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_8);
        }
        final String _tmp_9 = __coreBigDecimalConverters.fromBigDecimal(entity.getServiceRate());
        if (_tmp_9 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_9);
        }
        final String _tmp_10 = __coreBigDecimalConverters.fromBigDecimal(entity.getServiceFee());
        if (_tmp_10 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_10);
        }
        if (entity.getMealEndTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getMealEndTime());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getRemark());
        }
        if (entity.getPayType() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getPayType());
        }
        if (entity.getDeskRecordId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getDeskRecordId());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, entity.getDeskId());
        }
        if (entity.getDeskAreaId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, entity.getDeskAreaId());
        }
        if (entity.getTaxNo() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getTaxNo());
        }
        if (entity.getServiceStaffId() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getServiceStaffId());
        }
        if (entity.getServiceStaffName() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getServiceStaffName());
        }
        if (entity.getAdditionalFeeItem() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getAdditionalFeeItem());
        }
        if (entity.getReason() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getReason());
        }
        final String _tmp_11 = __coreBigDecimalConverters.fromBigDecimal(entity.getSettleAmount());
        if (_tmp_11 == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmp_11);
        }
        if (entity.getSettleTime() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getSettleTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(36);
        } else {
          statement.bindLong(36, entity.getDeptId());
        }
        if (entity.getRevision() == null) {
          statement.bindNull(37);
        } else {
          statement.bindLong(37, entity.getRevision());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.getUpdateTime());
        }
        if (entity.getOrderMode() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getOrderMode());
        }
        final String _tmp_12 = __coreBigDecimalConverters.fromBigDecimal(entity.getAdditionalFee());
        if (_tmp_12 == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, _tmp_12);
        }
        final String _tmp_13 = __coreBigDecimalConverters.fromBigDecimal(entity.getTaxAmount());
        if (_tmp_13 == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, _tmp_13);
        }
        final String _tmp_14 = __coreBigDecimalConverters.fromBigDecimal(entity.getGoodsIncome());
        if (_tmp_14 == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, _tmp_14);
        }
        // Nullable Boolean fields keep three states: true becomes 1, false becomes 0, and null
        // becomes NULL. For example, calculate = false is stored as 0, not NULL, so reading the
        // column must tell 0 and NULL apart.
        final Integer _tmp_15;
        final Boolean _tmp_16 = entity.getCalculate();
        if (_tmp_16 == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _tmp_16 ? 1 : 0;
        }
        if (_tmp_15 == null) {
          statement.bindNull(46);
        } else {
          statement.bindLong(46, _tmp_15);
        }
        // currencyPoint is bound directly as a long with no null check, so this column always
        // receives a number.
        statement.bindLong(47, entity.getCurrencyPoint());
        if (entity.getCurrencyCalculation() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getCurrencyCalculation());
        }
        final Integer _tmp_17;
        final Boolean _tmp_18 = entity.getReceptionPay();
        if (_tmp_18 == null) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _tmp_18 ? 1 : 0;
        }
        if (_tmp_17 == null) {
          statement.bindNull(49);
        } else {
          statement.bindLong(49, _tmp_17);
        }
        if (entity.getBillingDate() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getBillingDate());
        }
        if (entity.getHandoverId() == null) {
          statement.bindNull(51);
        } else {
          statement.bindLong(51, entity.getHandoverId());
        }
        // reported is read as a plain boolean and is always stored as 1 or 0, never NULL.
        // updateReportedRow later changes only this column.
        final int _tmp_19 = entity.getReported() ? 1 : 0;
        statement.bindLong(52, _tmp_19);
        if (entity.getDeviceSn() == null) {
          statement.bindNull(53);
        } else {
          statement.bindString(53, entity.getDeviceSn());
        }
        final Integer _tmp_20;
        final Boolean _tmp_21 = entity.getAutoSettle();
        if (_tmp_21 == null) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _tmp_21 ? 1 : 0;
        }
        if (_tmp_20 == null) {
          statement.bindNull(54);
        } else {
          statement.bindLong(54, _tmp_20);
        }
        if (entity.getSettleUserId() == null) {
          statement.bindNull(55);
        } else {
          statement.bindLong(55, entity.getSettleUserId());
        }
        if (entity.getSettleSource() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getSettleSource());
        }
        final Integer _tmp_22;
        final Boolean _tmp_23 = entity.getLocked();
        if (_tmp_23 == null) {
          _tmp_22 = null;
        } else {
          _tmp_22 = _tmp_23 ? 1 : 0;
        }
        if (_tmp_22 == null) {
          statement.bindNull(57);
        } else {
          statement.bindLong(57, _tmp_22);
        }
        // is_deleted is always 1 or 0. The restore, reported and delete statements all test it
        // against exactly these values.
        final int _tmp_24 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(58, _tmp_24);
        // deleted_at is always bound as a number. The restore statement sets it back to 0, so 0
        // goes with is_deleted = 0.
        statement.bindLong(59, entity.getDeletedAt());
      }
    };
    // The update matches on the primary key only. Fields that are null on the entity overwrite
    // stored values with NULL, so a partly filled entity clears columns instead of leaving them as
    // they were.
    this.__updateAdapterOfOrderInfoEntity = new EntityDeletionOrUpdateAdapter<OrderInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // On a constraint violation SQLite aborts this statement and rolls back its change, then
        // raises an error. The SET list must keep the same column order as the insert, because
        // bind() reuses positions 1 to 59 in that order.
        return "UPDATE OR ABORT `order_info` SET `id` = ?,`order_sn` = ?,`take_no` = ?,`order_type` = ?,`order_method` = ?,`dining_type` = ?,`order_status` = ?,`order_source` = ?,`vip_mem_id` = ?,`phone` = ?,`total_amount` = ?,`coupon_amount` = ?,`discount_amount` = ?,`pay_amount` = ?,`erase_amount` = ?,`change_amount` = ?,`actual_amount` = ?,`discount_type` = ?,`discount_value` = ?,`discount_diff_amount` = ?,`service_rate` = ?,`service_fee` = ?,`meal_end_time` = ?,`remark` = ?,`pay_type` = ?,`desk_record_id` = ?,`desk_id` = ?,`desk_area_id` = ?,`tax_no` = ?,`service_staff_id` = ?,`service_staff_name` = ?,`additional_fee_item` = ?,`reason` = ?,`settle_amount` = ?,`settle_time` = ?,`dept_id` = ?,`revision` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`order_mode` = ?,`additional_fee` = ?,`tax_amount` = ?,`goods_income` = ?,`calculate` = ?,`currency_point` = ?,`currency_calculation` = ?,`reception_pay` = ?,`billing_date` = ?,`handover_id` = ?,`reported` = ?,`device_sn` = ?,`auto_settle` = ?,`settle_user_id` = ?,`settle_source` = ?,`locked` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, OrderInfoEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getOrderSn() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOrderSn());
        }
        if (entity.getTakeNo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTakeNo());
        }
        if (entity.getOrderType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOrderType());
        }
        if (entity.getOrderMethod() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOrderMethod());
        }
        if (entity.getDiningType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDiningType());
        }
        if (entity.getOrderStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getOrderStatus());
        }
        if (entity.getOrderSource() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getOrderSource());
        }
        if (entity.getVipMemId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getVipMemId());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPhone());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getCouponAmount());
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountAmount());
        if (_tmp_2 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getPayAmount());
        if (_tmp_3 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_3);
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getEraseAmount());
        if (_tmp_4 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_4);
        }
        final String _tmp_5 = __coreBigDecimalConverters.fromBigDecimal(entity.getChangeAmount());
        if (_tmp_5 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_5);
        }
        final String _tmp_6 = __coreBigDecimalConverters.fromBigDecimal(entity.getActualAmount());
        if (_tmp_6 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_6);
        }
        if (entity.getDiscountType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDiscountType());
        }
        final String _tmp_7 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountValue());
        if (_tmp_7 == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmp_7);
        }
        final String _tmp_8 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountDiffAmount());
        if (_tmp_8 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_8);
        }
        final String _tmp_9 = __coreBigDecimalConverters.fromBigDecimal(entity.getServiceRate());
        if (_tmp_9 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_9);
        }
        final String _tmp_10 = __coreBigDecimalConverters.fromBigDecimal(entity.getServiceFee());
        if (_tmp_10 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_10);
        }
        if (entity.getMealEndTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getMealEndTime());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getRemark());
        }
        if (entity.getPayType() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getPayType());
        }
        if (entity.getDeskRecordId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getDeskRecordId());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, entity.getDeskId());
        }
        if (entity.getDeskAreaId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, entity.getDeskAreaId());
        }
        if (entity.getTaxNo() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getTaxNo());
        }
        if (entity.getServiceStaffId() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getServiceStaffId());
        }
        if (entity.getServiceStaffName() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getServiceStaffName());
        }
        if (entity.getAdditionalFeeItem() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getAdditionalFeeItem());
        }
        if (entity.getReason() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getReason());
        }
        final String _tmp_11 = __coreBigDecimalConverters.fromBigDecimal(entity.getSettleAmount());
        if (_tmp_11 == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmp_11);
        }
        if (entity.getSettleTime() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getSettleTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(36);
        } else {
          statement.bindLong(36, entity.getDeptId());
        }
        if (entity.getRevision() == null) {
          statement.bindNull(37);
        } else {
          statement.bindLong(37, entity.getRevision());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.getUpdateTime());
        }
        if (entity.getOrderMode() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getOrderMode());
        }
        final String _tmp_12 = __coreBigDecimalConverters.fromBigDecimal(entity.getAdditionalFee());
        if (_tmp_12 == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, _tmp_12);
        }
        final String _tmp_13 = __coreBigDecimalConverters.fromBigDecimal(entity.getTaxAmount());
        if (_tmp_13 == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, _tmp_13);
        }
        final String _tmp_14 = __coreBigDecimalConverters.fromBigDecimal(entity.getGoodsIncome());
        if (_tmp_14 == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, _tmp_14);
        }
        final Integer _tmp_15;
        final Boolean _tmp_16 = entity.getCalculate();
        if (_tmp_16 == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _tmp_16 ? 1 : 0;
        }
        if (_tmp_15 == null) {
          statement.bindNull(46);
        } else {
          statement.bindLong(46, _tmp_15);
        }
        statement.bindLong(47, entity.getCurrencyPoint());
        if (entity.getCurrencyCalculation() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getCurrencyCalculation());
        }
        final Integer _tmp_17;
        final Boolean _tmp_18 = entity.getReceptionPay();
        if (_tmp_18 == null) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _tmp_18 ? 1 : 0;
        }
        if (_tmp_17 == null) {
          statement.bindNull(49);
        } else {
          statement.bindLong(49, _tmp_17);
        }
        if (entity.getBillingDate() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getBillingDate());
        }
        if (entity.getHandoverId() == null) {
          statement.bindNull(51);
        } else {
          statement.bindLong(51, entity.getHandoverId());
        }
        // Same rule as the insert: reported is always 1 or 0 here, and the update overwrites
        // whatever updateReportedRow set last.
        final int _tmp_19 = entity.getReported() ? 1 : 0;
        statement.bindLong(52, _tmp_19);
        if (entity.getDeviceSn() == null) {
          statement.bindNull(53);
        } else {
          statement.bindString(53, entity.getDeviceSn());
        }
        final Integer _tmp_20;
        final Boolean _tmp_21 = entity.getAutoSettle();
        if (_tmp_21 == null) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _tmp_21 ? 1 : 0;
        }
        if (_tmp_20 == null) {
          statement.bindNull(54);
        } else {
          statement.bindLong(54, _tmp_20);
        }
        if (entity.getSettleUserId() == null) {
          statement.bindNull(55);
        } else {
          statement.bindLong(55, entity.getSettleUserId());
        }
        if (entity.getSettleSource() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getSettleSource());
        }
        final Integer _tmp_22;
        final Boolean _tmp_23 = entity.getLocked();
        if (_tmp_23 == null) {
          _tmp_22 = null;
        } else {
          _tmp_22 = _tmp_23 ? 1 : 0;
        }
        if (_tmp_22 == null) {
          statement.bindNull(57);
        } else {
          statement.bindLong(57, _tmp_22);
        }
        // Updating an entity whose isDeleted() is false clears a soft delete on that row, whatever
        // its order_status, unlike the guarded restore statement.
        final int _tmp_24 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(58, _tmp_24);
        statement.bindLong(59, entity.getDeletedAt());
        // Position 60 feeds the WHERE clause and uses the same getId() as position 1. The SET
        // therefore rewrites id to its current value. A null id gives WHERE id = NULL, which
        // matches no row, so the update silently changes nothing.
        if (entity.getId() == null) {
          statement.bindNull(60);
        } else {
          statement.bindLong(60, entity.getId());
        }
      }
    };
    // Each SharedSQLiteStatement below carries only its SQL. Parameters are bound by whoever
    // acquires the statement, in the order of the ? marks in the text.
    this.__preparedStmtOfWriteSyncRequiredMarker = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // On a conflict with an existing row, OR REPLACE deletes that row and inserts this one, so
        // the latest value and updated_at win. Which columns count as a conflict depends on the
        // core_key_value table's constraints. This statement writes to core_key_value, not
        // order_info.
        final String _query = "INSERT OR REPLACE INTO core_key_value (`key`, `value`, updated_at) VALUES (?, ?, ?)";
        return _query;
      }
    };
    // Parameter order is id, then dept_id.
    this.__preparedStmtOfRestoreRetainedVoid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only a row that is both soft-deleted and in order_status 'VOID' can be restored. Any
        // other status, or a row that is not deleted, is left alone. deleted_at goes back to 0,
        // the same value the flag pair holds on a live row. A second call finds is_deleted = 0 and
        // changes nothing.
        final String _query = "UPDATE order_info SET is_deleted = 0, deleted_at = 0 WHERE id = ? AND dept_id = ? AND order_status = 'VOID' AND is_deleted = 1";
        return _query;
      }
    };
    // Parameter order is reported (1 or 0), then id, then dept_id.
    this.__preparedStmtOfUpdateReportedRow = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Soft-deleted rows are excluded, so the reported flag cannot be changed on an order that
        // was marked deleted until it is restored. Both id and dept_id must match.
        final String _query = "UPDATE order_info SET reported = ? WHERE is_deleted = 0 AND id = ? AND dept_id = ?";
        return _query;
      }
    };
    // Parameter order is the deleted_at value, then id, then dept_id.
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The is_deleted = 0 guard makes a repeated delete a no-op. Without it, a second call
        // would overwrite deleted_at with a later time. The row must also match dept_id, so the
        // right id under another dept changes nothing.
        final String _query = "UPDATE order_info SET is_deleted = 1, deleted_at = ? WHERE id = ? AND dept_id = ? AND is_deleted = 0";
        return _query;
      }
    };
  }

}
