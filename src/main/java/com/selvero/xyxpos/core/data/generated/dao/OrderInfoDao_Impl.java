package com.selvero.xyxpos.core.data.generated.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;
import java.util.List;
import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import java.util.ArrayList;
import java.math.BigDecimal;
import androidx.room.util.StringUtil;
import java.util.Collections;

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

  @Override
  public long insertRow(final OrderInfoEntity entity) {
    // Room rejects this blocking call when the thread is already inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderInfoEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertRows(final List<OrderInfoEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One row id per entity, in the order of the input list.
      final List<Long> _result = __insertionAdapterOfOrderInfoEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRow(final OrderInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markSyncRequired(final OrderInfoEntity order) {
    // Unlike the single-statement methods, this wraps the interface default in one transaction, so
    // every write it makes commits or rolls back together; transactions it opens itself nest
    // inside this one.
    __db.beginTransaction();
    try {
      OrderInfoDao.super.markSyncRequired(order);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateHandoverId(final List<Long> ids, final long handoverId,
      final String updateTime, final long shopId) {
    __db.beginTransaction();
    try {
      int _result = OrderInfoDao.super.updateHandoverId(ids, handoverId, updateTime, shopId);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateReported(final long orderId, final long shopId, final boolean reported) {
    __db.beginTransaction();
    try {
      int _result = OrderInfoDao.super.updateReported(orderId, shopId, reported);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final OrderInfoEntity entity) {
    __db.beginTransaction();
    try {
      OrderInfoDao.super.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<OrderInfoEntity> entities) {
    __db.beginTransaction();
    try {
      OrderInfoDao.super.insertAll(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OrderInfoEntity entity) {
    __db.beginTransaction();
    try {
      OrderInfoDao.super.update(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void writeSyncRequiredMarker(final String key, final String value,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is reused across calls; while it is held, another caller gets a newly
    // compiled one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfWriteSyncRequiredMarker.acquire();
    int _argIndex = 1;
    // A null key or value is bound as SQL NULL instead of failing.
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 2;
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, value);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAt);
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction on both success and failure, so the shared statement is
      // never left held.
      __preparedStmtOfWriteSyncRequiredMarker.release(_stmt);
    }
  }

  @Override
  public int restoreRetainedVoid(final long id, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreRetainedVoid.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      // Number of rows changed; 0 when no row matches both id and shopId.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreRetainedVoid.release(_stmt);
    }
  }

  @Override
  public int updateReportedRow(final long orderId, final long shopId, final boolean reported) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReportedRow.acquire();
    int _argIndex = 1;
    // Bound first because the SQL puts the reported flag in its first placeholder; true is stored
    // as 1 and false as 0.
    final int _tmp = reported ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateReportedRow.release(_stmt);
    }
  }

  @Override
  public int markDeleted(final long id, final long shopId, final long deletedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    // deletedAt fills the first placeholder, ahead of id and shopId; swapping them would write an
    // id as the deletion time.
    _stmt.bindLong(_argIndex, deletedAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  /**
   * Returns this shop's approved, live, non-cancelled orders created at or after cutoffSeconds,
   * newest first. The call blocks the calling thread, and an empty list means no match.
   */
  @Override
  public List<OrderInfoEntity> getPickupCandidates(final long shopId, final long cutoffSeconds) {
    // The join keeps only orders that have at least one detail row with approve_status 'PASS' in
    // the same dept_id. An order with several such rows would otherwise come back once per row, so
    // DISTINCT folds those duplicates into one entity per order.
    final String _sql = "\n"
            + "        SELECT DISTINCT o.* FROM order_info o\n"
            + "        INNER JOIN order_info_detail d ON d.order_id = o.id AND d.dept_id = o.dept_id\n"
            + "        WHERE o.is_deleted = 0 AND o.dept_id = ? AND d.approve_status = 'PASS'\n"
            + "          AND (o.order_status IS NULL OR o.order_status NOT IN ('CANCEL','RETURN','REFUSE','VOID'))\n"
            + "          AND CAST(strftime('%s',replace(o.create_time,'/','-')) AS INTEGER) >= ?\n"
            + "        ORDER BY o.create_time DESC, o.id DESC\n"
            + "    ";
    // The 2 is the number of '?' placeholders in the SQL, and it must change if a placeholder is
    // added or removed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Bind indices are 1-based and follow the order of the '?' marks: dept_id first, then the
    // create_time cutoff.
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, cutoffSeconds);
    // Room rejects this blocking call while a suspending transaction is open on this database, so
    // call it outside one.
    __db.assertNotSuspendingTransaction();
    // The query runs with no cancellation signal, and the cursor is used directly rather than
    // copied.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column is looked up by name in the o.* result. A column missing from order_info
      // throws here before any row is read, so the entity and table must stay in step.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is sized to the row count, so filling it never grows the backing array.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Nullable columns are checked with isNull first, so SQL NULL becomes a Java null rather
        // than 0 or an empty value.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // The text is read as-is and the converter handles it, so a NULL column reaches the
        // converter as null.
        final java.math.BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final java.math.BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final java.math.BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final java.math.BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final java.math.BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final java.math.BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final java.math.BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final java.math.BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final java.math.BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final java.math.BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final java.math.BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final java.math.BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final java.math.BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final java.math.BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final java.math.BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        // Nullable flags keep three states: NULL stays null, 0 is false, and any other integer,
        // such as 2, is true.
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        // currency_point is read with no isNull check, so a NULL in this column comes through as
        // 0.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a plain boolean. A NULL reads as 0 and so becomes false, while any nonzero
        // value becomes true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        // The WHERE clause keeps only is_deleted = 0, so this is false for every row this query
        // returns.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at is a primitive long with no isNull check, so a NULL comes through as 0.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are passed by position, so their order must match the OrderInfoEntity
        // constructor exactly. Swapping two fields of the same type would compile but mis-assign
        // them.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on every path, including when a column
      // lookup throws. Once released, the statement goes back to Room's pool and must not be
      // touched again.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OrderInfoEntity getByIdForShop(final Long id, final long shopId) {
    // is_deleted = 0 hides soft-deleted rows and dept_id limits the lookup to one shop. Only the
    // first row is read below, so LIMIT 1 just keeps the engine from collecting more.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND id = ? AND dept_id = ? LIMIT 1";
    // The 2 is the number of ? placeholders in the SQL. If a condition is added, this count and
    // the bind calls below must change together. Statements come from a shared pool, which is why
    // release happens in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id is bound as SQL NULL. Because id = NULL is never true in SQL, a null id always
    // ends in a null result rather than an exception.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    // Bind indexes are 1-based and follow the order of the placeholders: 1 is id, 2 is dept_id.
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    // Room throws here if the calling thread is inside a suspending (coroutine) transaction, where
    // this blocking call is not allowed.
    __db.assertNotSuspendingTransaction();
    // false tells Room not to copy the cursor into memory first; null means no cancellation
    // signal, so the query cannot be cancelled from outside.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved before checking for a row, so a renamed or dropped column
      // throws IllegalArgumentException even when no order matches the id.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final OrderInfoEntity _result;
      // Only the first row is read. With no match the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        // A numeric getter on the cursor cannot return null, so every nullable column is checked
        // with isNull first; without that check a NULL Long would come back as 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money columns are read as strings and passed to the converter. A NULL column passes null
        // into toBigDecimal, so what the entity holds for a NULL amount depends on the converter.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        // meal_end_time and the other time columns are plain strings; no date parsing happens
        // here, so their format is whatever was written to the table.
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        // Flag columns hold integers. NULL stays null, 0 is false, and any other value, such as 1
        // or 2, is true.
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        final Boolean _tmpCalculate;
        if (_tmp_15 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_15 != 0;
        }
        // currency_point is read without a NULL check into a primitive int, so a NULL in this
        // column arrives as 0, not as null or an error.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_16 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_16 != 0;
        }
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a primitive boolean, so NULL and 0 both read as false.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_18 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_18 != 0;
        }
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_19 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_19 != 0;
        }
        // The WHERE clause requires is_deleted = 0, so this is always false for a row returned by
        // this query.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at has no NULL check either; a NULL in the column reads as 0 here.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are positional and must follow the OrderInfoEntity constructor's parameter
        // order. Swapping two arguments of the same type, such as two BigDecimal amounts, still
        // compiles but puts values into the wrong fields.
        _result = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Close runs on every path, including when a column lookup throws, so the cursor is not left
      // open.
      _cursor.close();
      // Releasing returns the statement to Room's pool; it must not be used after this line.
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoEntity> getByIdsForShop(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The is_deleted = 0 filter drops soft-deleted rows, so every row read below has is_deleted
    // equal to 0.
    _stringBuilder.append("SELECT * FROM order_info WHERE is_deleted = 0 AND id IN (");
    final int _inputSize = ids.size();
    // Writes one comma-separated "?" per id. For example, 3 ids give "?,?,?". With an empty list
    // the parentheses stay empty and only the shop placeholder is left.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per id plus one for the shop. For example, 3 ids give 4 arguments, with the shop at
    // index 4. Since every id becomes a bound parameter, ids.size() + 1 must stay within SQLite's
    // limit on host parameters.
    final int _argCount = 1 + _inputSize;
    // The statement comes from a shared pool and is only returned by release() in the finally
    // block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite bind indexes start at 1, not 0.
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null id is bound as SQL NULL. In SQL, id IN (NULL) is never true, so null elements add
      // no rows. They still use up a slot, so the shop index below stays correct.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The shop index is set from the list size rather than taken from the loop counter. This keeps
    // it fixed right after the last id placeholder.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    // This is a blocking query. Room checks here that it is not run inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so once started the query runs until the cursor is
    // returned.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. If a column is missing, this
      // throws before any row is read, so a renamed column fails here rather than partway through
      // the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is sized from the row count. An empty cursor gives an empty list.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item_1;
        final Long _tmpId;
        // Nullable columns are checked with isNull before reading. This lets a stored NULL become
        // a Java null in the boxed field instead of a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money and rate columns are read as text and turned into BigDecimal by the shared
        // converter. A NULL column reaches the converter as null.
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        // Booleans are stored as integers. 0 reads as false, any other value reads as true (for
        // example 2 gives true), and NULL stays null.
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        // currency_point fills a primitive int, so it is read without a null check.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a primitive boolean read without a null check. Zero means false and any
        // other value means true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        // is_deleted is a primitive boolean. Because of the WHERE clause it is 0 for every row
        // here, so this field is always false in this method's results.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at fills a primitive long and is read without a null check.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are positional and must follow the entity constructor's parameter order
        // exactly. If a field is inserted or reordered, values shift silently wherever adjacent
        // types match. For example, two String columns could swap with no compile error.
        _item_1 = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows that are not soft-deleted, have the given order_status and belong to the
   * given shopId, which is matched against the dept_id column. No match gives an empty list, never
   * null. The query blocks the calling thread until all rows are read.
   */
  @Override
  public List<OrderInfoEntity> getByStatus(final String orderStatus, final long shopId) {
    // Under SQL comparison rules, "order_status = ?" bound to NULL is never true. A null
    // orderStatus therefore always yields an empty list rather than the rows whose status is NULL.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND order_status = ? AND dept_id = ?";
    // The second argument must equal the number of ? placeholders in _sql, here 2. Adding a filter
    // means raising it and binding the new index. The statement comes from a shared pool and is
    // handed back in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // SQLite bind indices start at 1, not 0. Index 1 is order_status and index 2 is dept_id,
    // matching the order of the placeholders in the SQL text.
    int _argIndex = 1;
    if (orderStatus == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderStatus);
    }
    // shopId is a primitive long, so dept_id is always bound to a value and never to NULL.
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    // Throws if this thread is inside a suspending transaction. A blocking query there could stall
    // or deadlock it, so callers must run this outside coroutine transactions.
    __db.assertNotSuspendingTransaction();
    // false leaves the result as a live cursor instead of copying it into memory first. null means
    // the query cannot be cancelled once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All column positions are resolved once, before the loop, so each row reads by index
      // without a name lookup. If the table lacks any of these columns, the method throws here
      // before reading any row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is pre-sized from the row count. A query with no matches produces an empty list
      // of capacity 0.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Nullable columns are checked with isNull first, because getLong and getString cannot
        // report absence themselves. Without the check a NULL id would come back as a number
        // instead of null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Amount columns are read as text and only then converted. A NULL column passes null to
        // the converter, so what an empty amount becomes is decided there, not here.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // The same read-then-convert pattern repeats for every BigDecimal field below, including
        // service_rate, which merely has a differently named temporary.
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmpServiceRateText;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmpServiceRateText = null;
        } else {
          _tmpServiceRateText = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmpServiceRateText);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        // Flags are stored as integers. Any non-zero value becomes true, so 1 and 2 both read as
        // true and only 0 reads as false. A NULL column stays null instead of defaulting to false.
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        final Boolean _tmpCalculate;
        if (_tmp_14 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_14 != 0;
        }
        // No isNull check here, so the field is a primitive int and cannot express absence. A NULL
        // in currency_point is read as whatever getInt returns for NULL, typically 0, and cannot
        // be told apart from a stored 0.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_15 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_15 != 0;
        }
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a primitive boolean with no null check. A NULL column is read through getInt
        // and ends up false, the same as a stored 0.
        final boolean _tmpReported;
        final int _tmp_16;
        _tmp_16 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_16 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Integer _tmp_17;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_17 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_17 != 0;
        }
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_18 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_18 != 0;
        }
        // The WHERE clause only admits rows with is_deleted = 0, so this value is always false for
        // results of this query.
        final boolean _tmpIsDeleted;
        final int _tmp_19;
        _tmp_19 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_19 != 0;
        // deleted_at is a primitive long. A NULL is not preserved and comes back as the number
        // getLong returns for NULL.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are positional and must follow the parameter order of OrderInfoEntity's
        // constructor exactly. Most neighbours share a type, for example many Strings in a row.
        // Swapping two of them would still compile but put values in the wrong fields, so any
        // change to the entity's fields must be mirrored here in the same order.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when a column lookup or conversion throws. The cursor is closed first, then the
      // statement is returned to the pool. After release the statement must not be touched again,
      // since another query may reuse it.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads the non-deleted orders of the given shop whose status is one of the given statuses,
   * mapping each row to an entity.
   */
  @Override
  public List<OrderInfoEntity> getByStatuses(final List<String> orderStatuses,
      final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The SQL is built per call because the IN list needs exactly one placeholder per status. With
    // an empty list the clause reads "IN ()", which SQLite accepts and which matches no row, so
    // the result is an empty list.
    _stringBuilder.append("SELECT * FROM order_info WHERE is_deleted = 0 AND order_status IN (");
    final int _inputSize = orderStatuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The shopId argument is compared against the dept_id column.
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One placeholder per status plus one for the shop. For example, three statuses give 4
    // arguments, and the shop is bound at index 4.
    final int _argCount = _inputSize + 1;
    // The statement comes from Room's shared pool. It must be released exactly once, which the
    // finally block at the end does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite bind indexes start at 1, not 0.
    int _argIndex = 1;
    for (String _item : orderStatuses) {
      // A null status is bound as SQL NULL. "order_status IN (NULL)" is never true, so a null
      // entry matches no row and does not act as a wildcard.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The shop argument always follows the last status placeholder, matching the order in which
    // the SQL text was appended.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    // Fails fast if this blocking call runs while a suspending transaction is open on the
    // database.
    __db.assertNotSuspendingTransaction();
    // The cursor is used directly rather than copied, and no cancellation signal is passed. It
    // therefore stays open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All column indexes are resolved once, before the row loop. getColumnIndexOrThrow throws if
      // a column is absent, so a schema mismatch fails before any entity is built.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The cursor's row count presizes the list so it does not grow while rows are added.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row one. The loop
      // ends when no rows remain.
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item_1;
        // Each nullable column is checked with isNull first. A SQL NULL then stays null instead of
        // becoming 0 or an empty value.
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money values are read as text and then handed to the converter. A NULL column passes
        // null into toBigDecimal, so what the entity receives in that case depends on the
        // converter.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        // The additional_fee_item column feeds the entity argument named AdditionalFeeByItem.
        final String _tmpAdditionalFeeByItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeByItem = null;
        } else {
          _tmpAdditionalFeeByItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // revision is read as a 32-bit int.
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        // calculate is stored as an integer flag. NULL stays null, 0 becomes false, and any other
        // value becomes true, so 2 or -1 also read as true.
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        final Boolean _tmpCalculate;
        if (_tmp_15 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_15 != 0;
        }
        // currency_point is read as a primitive int with no null check, which matches the entity's
        // non-null int argument.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        // reception_pay follows the same nullable flag rule: NULL stays null, 0 is false, and
        // anything else is true.
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_16 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_16 != 0;
        }
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a non-null flag with no null check. Any non-zero value reads as true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        // auto_settle follows the nullable flag rule: NULL stays null, 0 is false, and non-zero is
        // true.
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_18 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_18 != 0;
        }
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        // locked follows the nullable flag rule: NULL stays null, 0 is false, and non-zero is
        // true.
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_19 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_19 != 0;
        }
        // The WHERE clause already keeps only rows with is_deleted = 0, so this value is always
        // false for rows returned here.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at is read as a primitive long with no null check.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are positional and must follow the entity constructor's parameter order
        // exactly. Several neighbours share a type, such as the consecutive BigDecimal amounts and
        // Long ids, so swapping two of them still compiles but silently misplaces the data.
        _item_1 = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeByItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoEntity> getByBusinessDate(final String businessDate, final long shopId) {
    // The 'VOID' comparison is case-sensitive text, so a status stored as 'void' would still be
    // returned. Rows with a NULL order_status are dropped too, because != against NULL is never
    // true.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND order_status != 'VOID' AND dept_id = ? AND billing_date = ? ORDER BY id ASC";
    // The argument count of 2 must equal the number of ? placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The SQL names dept_id before billing_date, so shopId binds to index 1 and businessDate to
    // index 2, the reverse of the parameter order. Reordering the WHERE terms means swapping these
    // indexes as well.
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // A null businessDate binds SQL NULL, and billing_date = NULL is never true, so a null date
    // returns an empty list. It does not return orders that have no billing date.
    if (businessDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, businessDate);
    }
    // This is a blocking query. Room makes it fail at once when it is called from inside a
    // suspending transaction instead of running outside that transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. SELECT * ties the result to
      // the current table shape, and any missing column throws before a single row is mapped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is presized to the row count. With no matching rows the result is an empty list,
      // never null.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances the cursor and ends
      // the loop after the last row.
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Each nullable column is checked with isNull first, so a NULL stays null instead of
        // becoming the 0 that a primitive getter would give.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Amount columns are read as strings and passed to the BigDecimal converter rather than
        // through getDouble, so a stored "12.30" never goes through a binary floating-point value.
        // A NULL column passes null to the converter, and the converter decides what the field
        // becomes.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // The same two steps repeat for every amount below: read the text, then convert it, with
        // the matching _tmp_N feeding each field.
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // revision is read as a nullable Integer, so a row with no revision keeps null rather than
        // 0.
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        final Boolean _tmpCalculate;
        // Booleans are stored as integers and have three states here. NULL stays null, 0 is false,
        // and any other value is true, so 2 reads as true.
        if (_tmp_15 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_15 != 0;
        }
        final int _tmpCurrencyPoint;
        // currency_point is read as a primitive int with no isNull check, so a NULL in that column
        // cannot reach the entity as null.
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_16 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_16 != 0;
        }
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported, like is_deleted and deleted_at further down, is a primitive field with no null
        // branch. Any nonzero integer reads as true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_18 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_18 != 0;
        }
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_19 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_19 != 0;
        }
        // The WHERE clause keeps only rows with is_deleted = 0, so for every row this query
        // returns the flag is always false.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        // deleted_at is a primitive long read without a null check.
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // The arguments are positional, 59 of them, and must follow the OrderInfoEntity
        // constructor order exactly. Several neighbours share a type, such as the String and
        // BigDecimal runs, so a swap would still compile but put values in the wrong fields.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoEntity> getByHandoverId(final Long handoverId, final long deptId) {
    // The handover filter uses IS rather than =, so a null handoverId matches rows whose
    // handover_id is NULL. With = NULL no row would ever match. For a non-null id such as 7, IS
    // behaves exactly like =. Rows whose is_deleted is anything other than 0 are never returned.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND handover_id IS ? AND dept_id = ?";
    // The query has two placeholders, and binding positions are 1-based: handoverId goes to 1 and
    // deptId to 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // handoverId is boxed and may be null, in which case it is bound as SQL NULL. deptId is a
    // primitive and is always bound as a number.
    if (handoverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, handoverId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    // Fails fast when called inside a suspending transaction, where this blocking query must not
    // run on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved once by column name before the loop, so the column order of SELECT *
      // does not matter. A renamed or dropped column throws here rather than yielding misplaced
      // values.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is sized to the row count up front. When nothing matches, the loop never runs and
      // an empty list is returned, never null.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Nullable columns are checked with isNull first because getLong and getInt give 0 for
        // NULL. Without the check, a missing value could not be told apart from a real 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money and rate columns are read as String, with NULL kept as null, and then handed to
        // the converter. Reading them through getDouble would lose exact decimal digits, since a
        // value like 0.1 has no exact double.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // Flags are stored as integers. NULL stays null, 0 gives false and any other value gives
        // true, so 2 reads as true.
        final Boolean _tmpCalculate;
        if (_tmp_15 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_15 != 0;
        }
        final int _tmpCurrencyPoint;
        // currency_point maps to a primitive int and has no null check, so a NULL in this column
        // reads as 0 instead of failing.
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_16 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_16 != 0;
        }
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        // reported is a primitive boolean, so a NULL column reads as 0 and becomes false. Any
        // nonzero value, such as 1 or 2, becomes true.
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_18 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_18 != 0;
        }
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_19 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_19 != 0;
        }
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        // The WHERE clause admits only rows with is_deleted equal to 0, so this is false for every
        // row this query returns.
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        // deleted_at maps to a primitive long with no null check, so a NULL there reads as 0.
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are positional and must follow the parameter order of the OrderInfoEntity
        // constructor. Many neighbours share a type, such as the Long ids, the BigDecimal amounts
        // and the String times. Swapping two of them still compiles and silently puts values in
        // the wrong fields.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the newest non-deleted order of the given desk record in the given shop,
   * or null when there is none.
   */
  @Override
  public OrderInfoEntity getLatestByDeskRecordId(final long deskRecordId, final long shopId) {
    // Soft-deleted rows are excluded here, not by the caller. "Latest" means the highest id, not
    // the newest create_time or update_time. LIMIT 1 means at most one row ever reaches the
    // mapping below. The shopId argument is matched against the dept_id column.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND desk_record_id = ? AND dept_id = ? ORDER BY id DESC LIMIT 1";
    // The second argument is the number of bind slots. It must equal the count of '?' in the SQL,
    // here 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Bind indexes are 1-based and follow placeholder order: slot 1 is desk_record_id, slot 2 is
    // dept_id. Swapping them would still run but would search the wrong columns.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deskRecordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    // This is a blocking query. Room rejects it while a suspending (coroutine) transaction is
    // active on this thread, so it fails here instead of risking a deadlock.
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied into memory and no cancellation signal is passed, so the query runs
    // to completion on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Because the query uses SELECT *, each column is looked up by name. A column missing from
      // order_info throws here, before any row is read, so a renamed column cannot be silently
      // skipped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final OrderInfoEntity _result;
      // No row means either no order for this desk record in this dept or only soft-deleted ones.
      // Both cases return null.
      if (_cursor.moveToFirst()) {
        // The id is read as a nullable Long, so a row whose id column is NULL maps to a null id
        // rather than 0.
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Each money column is read as text and then handed to the converter. A SQL NULL reaches
        // the converter as a Java null.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // Nullable integer flags map to three states: NULL stays null, 0 becomes false, and any
        // other value becomes true. For example, 1 and 2 both read as true.
        final Boolean _tmpCalculate;
        if (_tmp_15 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_15 != 0;
        }
        // There is no isNull check here, because the entity takes a primitive int for this field.
        // The column is expected never to hold NULL.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_16 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_16 != 0;
        }
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a primitive flag with no null state. Any non-zero value reads as true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_18 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_18 != 0;
        }
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_19 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_19 != 0;
        }
        // The WHERE clause keeps only is_deleted = 0, so every row mapped here yields false. The
        // column is still read because the entity constructor needs a value in this position.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at is read as a primitive long with no null check, so the entity always receives
        // a number for it.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // The arguments are positional and must follow the OrderInfoEntity constructor's parameter
        // order exactly. Many neighbouring parameters share a type (String, Long, BigDecimal), so
        // swapping two of them still compiles and silently puts data in the wrong field. A new
        // column needs its index lookup, its read and its argument, all in matching positions.
        _result = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when an index lookup or a read
      // throws. The statement goes back to Room's shared pool, so it must not be touched after
      // release.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the live orders of one desk record within one dept_id, in ascending id order.
   */
  @Override
  public List<OrderInfoEntity> getByDeskRecordId(final long deskRecordId, final long shopId) {
    // Soft-deleted orders are left out by is_deleted = 0. The shopId argument is matched against
    // dept_id, not a shop column. ORDER BY id ASC gives callers a stable order by primary key. A
    // desk record with no live orders yields an empty list, never null.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND desk_record_id = ? AND dept_id = ? ORDER BY id ASC";
    // The argument count of 2 must equal the number of '?' placeholders. The statement comes from
    // a shared pool, and the finally block gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Bind indexes are 1-based and follow the placeholder order in the SQL. deskRecordId must stay
    // at 1 and shopId at 2. Both are long, so swapping them would still compile but would query
    // the wrong desk record and shop.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deskRecordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    // This is a blocking read on the calling thread. The assertion fails if the thread is inside a
    // suspending Room transaction, where a blocking call here could deadlock.
    __db.assertNotSuspendingTransaction();
    // Passing false returns the cursor as it is, without copying it first. The null cancellation
    // signal means the query cannot be cancelled once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once, before the loop, instead of once per row. With SELECT
      // * the result columns follow the table, so a column missing from the schema throws
      // IllegalArgumentException here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is pre-sized to the row count. An empty cursor skips the loop and returns an
      // empty list.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      // One entity is built per row, in the order given by the ORDER BY clause.
      while(_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Each nullable column is checked with isNull first, because getLong and getString cannot
        // tell NULL apart from a stored value. Without the check a missing id could come back as 0
        // instead of null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money and rate columns are read as text and turned into BigDecimal by the converter.
        // Reading the text rather than getDouble keeps a value like 19.90 exact, where a double
        // would round it. A NULL column is handed to the converter as null.
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // revision is kept nullable, so a row without a revision reads as null rather than 0.
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // NULL stays null, so "unknown" remains distinct from false. 0 maps to false, and any
        // other integer (1, 2, -1) maps to true.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        // currency_point goes into a primitive int and has no isNull check, so this column is
        // expected never to hold NULL.
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is a primitive boolean with no null check. Any nonzero stored value reads as
        // true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        // The WHERE clause only admits rows with is_deleted = 0, so this is always false for every
        // entity this method returns.
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at is read straight into a primitive long with no null check. The filtered rows
        // are not deleted, but the column is still read as stored.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // The constructor takes its 59 arguments by position. Many neighbouring arguments share a
        // type (String, Long, BigDecimal), so a reordered field in OrderInfoEntity would still
        // compile here while silently putting values into the wrong fields. Keep this list in step
        // with the constructor.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally also runs when a column lookup
      // or conversion throws. The statement must not be used after release, because the pool may
      // hand it to another query.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches non-deleted orders for a set of desk record ids within one shop, mapping
   * each database row to an order entity.
   */
  @Override
  public List<OrderInfoEntity> getByDeskRecordIds(final List<Long> deskRecordIds,
      final long shopId) {
    // The SQL is assembled on each call instead of held as a constant, because the IN list needs
    // one placeholder per desk record id. A constant string cannot carry a variable number of
    // parameters.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("* FROM order_info WHERE is_deleted = 0 AND desk_record_id IN (");
    final int _inputSize = deskRecordIds.size();
    // Writes one "?" per element, separated by commas. For three ids this gives "IN (?,?,?)". An
    // empty list gives "IN ()", which SQLite treats as an empty set, so the query returns no rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND ");
    // The shopId argument is compared against the dept_id column; there is no column named shop_id
    // in this query. Callers must pass the value that is stored in dept_id.
    _stringBuilder.append("dept_id");
    _stringBuilder.append(" = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per id plus one for shopId. For example, 3 ids give 4 arguments, with shopId in the
    // last slot.
    final int _argCount = _inputSize + 1;
    // The statement comes from a shared pool and is only returned by the release call in the
    // finally block. Any early exit added before the try must release it as well.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite parameter indices start at 1, so the ids occupy slots 1 to _inputSize in list order.
    int _argIndex = 1;
    for (Long _item : deskRecordIds) {
      // A null id is bound as SQL NULL. "desk_record_id IN (NULL)" is never true, so a null
      // element matches no rows but still takes up its slot.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The index is recomputed instead of relying on the loop counter, so shopId always lands in
    // the slot right after the last id. With 3 ids that is slot 4, matching the final "?" after
    // "dept_id = ".
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    // Blocking queries are refused while a suspending transaction is active on this database, so
    // calling this from inside one fails before the query runs.
    __db.assertNotSuspendingTransaction();
    // The false flag means the cursor is used as returned, without being copied into memory first.
    // The null argument means the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, not by position, because the query is "SELECT *". The
      // lookup throws if a name is absent, so every column listed here must exist in order_info.
      // Renaming one in the table without updating this code makes every call fail.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is presized to the row count so it does not grow while the rows are added.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money and rate values are stored as text and converted to BigDecimal, so decimal digits
        // are not lost to floating point. A NULL column becomes a null string before conversion.
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        // Nullable flags are stored as integers and keep three states. NULL stays null, 0 becomes
        // false, and any other value becomes true, so 2 and -1 both read as true.
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        // Read as a primitive with no null branch, unlike the other columns. The entity always
        // receives a plain int for currency_point.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // Read as a primitive boolean with no null branch, so reported is never null. It is true
        // for any non-zero value.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        // Because the WHERE clause keeps only is_deleted = 0, this value is false for every row
        // this query returns.
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // Read as a primitive long with no null branch, so the entity always receives a number for
        // deleted_at.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are passed by position and must follow the order of OrderInfoEntity's
        // constructor parameters exactly. Adjacent values of the same type, such as the many
        // String and BigDecimal fields, would be silently swapped if the order drifted. Adding a
        // column means changing the index lookup, the read block and this call together.
        _item_1 = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      // Rows are returned in cursor order. The query has no ORDER BY, so neither the order of
      // deskRecordIds nor any column sets the order of the result.
      return _result;
    } finally {
      // Closing in finally frees the cursor even when a column lookup or conversion throws partway
      // through the rows.
      _cursor.close();
      // Returns the statement to the shared pool. It must not be used after this line.
      _statement.release();
    }
  }

  /**
   * Lists orders for one department that have at least one approved detail stamped at or after
   * cutoffSeconds, excluding soft-deleted orders and the refused, cancelled, returned and void
   * statuses. The shopId argument is matched against dept_id, not a separate shop column. An empty
   * list is returned when nothing matches.
   */
  @Override
  public List<OrderInfoEntity> getKdsOrdersByBatchTime(final long shopId,
      final long cutoffSeconds) {
    // The join yields one row per matching detail line, so DISTINCT makes an order with three
    // qualifying details appear once. An order is kept when at least one detail has approve_status
    // 'PASS', shares its dept_id and falls on or after the cutoff. The explicit "order_status IS
    // NULL" test is required because NOT IN against NULL is unknown in SQL, which would silently
    // drop orders that have no status. For the time test, blank or whitespace-only text becomes
    // NULL through trim and NULLIF, so create_time is used when present and lot_time otherwise.
    // Slashes become dashes because strftime only parses dash-separated dates. For example,
    // '1970/01/01 00:01:40' becomes '1970-01-01 00:01:40', and strftime('%s') returns '100', which
    // is cast to 100. With no modifier, strftime reads the text as UTC, so cutoffSeconds must be
    // computed on that same basis. When both times are blank or unparseable the expression is NULL
    // and the detail never matches. Rows come back highest id first.
    final String _sql = "\n"
            + "        SELECT DISTINCT o.* FROM order_info AS o\n"
            + "        INNER JOIN order_info_detail AS d ON d.order_id = o.id AND d.dept_id = o.dept_id\n"
            + "        WHERE o.is_deleted = 0 AND o.dept_id = ? AND d.approve_status = 'PASS'\n"
            + "          AND (o.order_status IS NULL OR o.order_status NOT IN ('REFUSE', 'CANCEL', 'RETURN', 'VOID'))\n"
            + "          AND CAST(strftime('%s', replace(COALESCE(NULLIF(trim(d.create_time), ''),\n"
            + "              NULLIF(trim(d.lot_time), '')), '/', '-')) AS INTEGER) >= ?\n"
            + "        ORDER BY o.id DESC\n"
            + "    ";
    // The 2 must equal the number of '?' placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Bind positions are 1-based and follow the order of the '?' marks: the first is o.dept_id and
    // the second is the cutoff. Reordering the WHERE clause means these indices must change with
    // it.
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, cutoffSeconds);
    // This is a blocking query, so Room rejects it with an exception when it is called inside a
    // suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is missing from the result, so o.* must keep exposing
      // every column the entity maps. Renaming or dropping a column fails here for every call, not
      // only for rows that hold data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // getCount sizes the list exactly, so no growth happens while rows are added.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Each nullable column is checked first so that a missing value stays null instead of
        // becoming 0 or an empty string.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Money and rate columns are read as text and converted to BigDecimal, so no precision is
        // lost to a double. A NULL column reaches the converter as a null String.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount;
        _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount;
        _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount;
        _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount;
        _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount;
        _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount;
        _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue;
        _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount;
        _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate;
        _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee;
        _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount;
        _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee;
        _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount;
        _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome;
        _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // Nullable flags have three states: NULL stays null, 0 becomes false and any other integer
        // becomes true, for example 2 gives true.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        // This is a primitive read with no NULL check, so currency_point is treated as a column
        // that always holds a value. The same applies to reported, is_deleted and deleted_at
        // below.
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        // A non-nullable flag: any nonzero stored integer reads as true.
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Every row reaching this point has is_deleted = 0 because of the WHERE clause, so this is
        // always false here.
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // The arguments are positional and must match the OrderInfoEntity constructor order
        // exactly. Two values of the same type in swapped positions would compile but store data
        // in the wrong fields.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping throws. A released
      // statement returns to Room's pool and must not be used afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the shop's orders that are not soft-deleted and have at least one of billing, create,
  // update or settle time inside its range. Each range is half-open, with an inclusive start and
  // an exclusive end. A value equal to the end belongs to the next range that starts there. A row
  // that falls in several ranges is still returned once, since the conditions only filter rows of
  // a single table.
  @Override
  public List<OrderInfoEntity> getStoreOrderRangeCandidates(final long shopId,
      final String businessStartDate, final String businessEndDateExclusive,
      final String storageStartDate, final String storageEndDateExclusive) {
    // Billing date is matched against the business range; create, update and settle times against the storage range.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND dept_id = ? AND ((billing_date >= ? AND billing_date < ?) OR (create_time >= ? AND create_time < ?) OR (update_time >= ? AND update_time < ?) OR (settle_time >= ? AND settle_time < ?)) ORDER BY create_time DESC, update_time DESC, id DESC";
    // There are nine placeholders: one shop id, two for the business range and three pairs for the
    // storage range. The storage range needs three pairs because create_time, update_time and
    // settle_time each take their own start and end. Changing the SQL means changing this count
    // and the bind sequence below together.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 9);
    // SQLite parameter indexes start at 1, and each index here fills the ? at the same position in
    // the SQL.
    int _argIndex = 1;
    // The shop id is matched against the dept_id column.
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // A null bound into a comparison makes it NULL, which never counts as true. So a null start or
    // end disables that whole pair of conditions rather than leaving the range open-ended. If
    // every bound is null, the query returns an empty list.
    if (businessStartDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Dates are compared as TEXT using SQLite's default byte-wise ordering. Callers must pass
      // the same sortable, fixed-width format the columns hold, because as text "9" sorts after
      // "10".
      _statement.bindString(_argIndex, businessStartDate);
    }
    _argIndex = 3;
    if (businessEndDateExclusive == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, businessEndDateExclusive);
    }
    _argIndex = 4;
    if (storageStartDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storageStartDate);
    }
    _argIndex = 5;
    if (storageEndDateExclusive == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storageEndDateExclusive);
    }
    // Indexes 6 to 9 repeat the storage bounds for update_time and settle_time. With start S and
    // end E, indexes 4 to 9 receive S, E, S, E, S, E.
    _argIndex = 6;
    if (storageStartDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storageStartDate);
    }
    _argIndex = 7;
    if (storageEndDateExclusive == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storageEndDateExclusive);
    }
    _argIndex = 8;
    if (storageStartDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storageStartDate);
    }
    _argIndex = 9;
    if (storageEndDateExclusive == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storageEndDateExclusive);
    }
    // Room throws here if this blocking call runs while a suspending transaction is active on the
    // database.
    __db.assertNotSuspendingTransaction();
    // false tells Room not to copy the cursor into memory. null passes no cancellation signal, so
    // the query cannot be cancelled once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop. A missing column throws
      // IllegalArgumentException before any row is read, so an entity and table that drift apart
      // fail at once.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // Rows arrive with the newest create_time first, ties broken by update_time and then id, and
      // the list keeps that order. SQLite sorts NULL lowest, so rows with no create_time come
      // after all rows that have one. An empty cursor gives an empty list, never null.
      final List<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        // Numeric nullable columns are checked with isNull first because getLong and getInt would
        // turn a NULL into 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        // Decimal columns are read as text and converted, and a NULL column reaches the converter
        // as null.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // For nullable flags, NULL stays null, 0 is false and any other integer, such as 2 or -1,
        // is true.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        // currency_point, reported, is_deleted and deleted_at are read into primitives without an
        // isNull check. Android cursors return 0 there for a NULL, so a NULL reads as 0 or false.
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        // The WHERE clause only admits is_deleted = 0, so this is always false for rows from this
        // query.
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Arguments are positional and must follow the entity constructor's parameter order.
        // Swapping two fields of the same type, such as two amounts, would still compile and
        // silently mix the values.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one order by id within a shop without filtering on is_deleted, so soft-deleted orders
  // are returned too. Returns null when no row matches. A null id binds NULL, and "id = NULL"
  // never matches in SQL, so that call always returns null.
  @Override
  public OrderInfoEntity getIncludingDeleted(final Long id, final long shopId) {
    final String _sql = "SELECT * FROM order_info WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    // Room rejects this blocking call when it is made inside a suspending transaction from another
    // thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _stmt = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before any row is read. getColumnIndexOrThrow
      // throws if the table lacks a column, so the schema and the entity must agree on every name
      // below.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_stmt, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_stmt, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_stmt, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_stmt, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_stmt, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_stmt, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_stmt, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_stmt, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_stmt, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_stmt, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_stmt, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_stmt, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_stmt, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_stmt, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_stmt, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_stmt, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_stmt, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_stmt, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_stmt, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_stmt, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_stmt, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_stmt, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_stmt, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_stmt, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_stmt, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_stmt, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_stmt, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_stmt, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_stmt, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_stmt, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_stmt, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_stmt, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_stmt, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_stmt, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_stmt, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_stmt, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_stmt, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_stmt, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_stmt, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_stmt, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_stmt, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_stmt, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_stmt, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_stmt, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_stmt, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_stmt, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_stmt, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_stmt, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
      final OrderInfoEntity _result;
      if (_stmt.moveToFirst()) {
        final Long _tmpId;
        if (_stmt.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _stmt.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_stmt.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _stmt.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_stmt.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _stmt.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_stmt.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _stmt.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_stmt.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _stmt.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_stmt.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _stmt.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_stmt.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _stmt.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_stmt.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _stmt.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_stmt.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _stmt.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_stmt.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _stmt.getString(_cursorIndexOfPhone);
        }
        // Money and rate columns are read with getString rather than getDouble. The converter then
        // receives the stored text instead of a floating-point value that could round the digits.
        // A NULL column passes null to the converter.
        final String _tmp;
        if (_stmt.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _stmt.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_stmt.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _stmt.getString(_cursorIndexOfCouponAmount);
        }
        final BigDecimal _tmpCouponAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_stmt.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _stmt.getString(_cursorIndexOfDiscountAmount);
        }
        final BigDecimal _tmpDiscountAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmp_3;
        if (_stmt.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _stmt.getString(_cursorIndexOfPayAmount);
        }
        final BigDecimal _tmpPayAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmp_4;
        if (_stmt.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _stmt.getString(_cursorIndexOfEraseAmount);
        }
        final BigDecimal _tmpEraseAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final String _tmp_5;
        if (_stmt.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _stmt.getString(_cursorIndexOfChangeAmount);
        }
        final BigDecimal _tmpChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmp_6;
        if (_stmt.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _stmt.getString(_cursorIndexOfActualAmount);
        }
        final BigDecimal _tmpActualAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_stmt.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _stmt.getString(_cursorIndexOfDiscountType);
        }
        final String _tmp_7;
        if (_stmt.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _stmt.getString(_cursorIndexOfDiscountValue);
        }
        final BigDecimal _tmpDiscountValue = __coreBigDecimalConverters.toBigDecimal(_tmp_7);
        final String _tmp_8;
        if (_stmt.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _stmt.getString(_cursorIndexOfDiscountDiffAmount);
        }
        final BigDecimal _tmpDiscountDiffAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_8);
        final String _tmp_9;
        if (_stmt.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _stmt.getString(_cursorIndexOfServiceRate);
        }
        final BigDecimal _tmpServiceRate = __coreBigDecimalConverters.toBigDecimal(_tmp_9);
        final String _tmp_10;
        if (_stmt.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _stmt.getString(_cursorIndexOfServiceFee);
        }
        final BigDecimal _tmpServiceFee = __coreBigDecimalConverters.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_stmt.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _stmt.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_stmt.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _stmt.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_stmt.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _stmt.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_stmt.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _stmt.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_stmt.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _stmt.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_stmt.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _stmt.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_stmt.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _stmt.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_stmt.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _stmt.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_stmt.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _stmt.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_stmt.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _stmt.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_stmt.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _stmt.getString(_cursorIndexOfReason);
        }
        final String _tmp_11;
        if (_stmt.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _stmt.getString(_cursorIndexOfSettleAmount);
        }
        final BigDecimal _tmpSettleAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_stmt.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _stmt.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_stmt.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _stmt.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_stmt.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _stmt.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_stmt.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _stmt.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_stmt.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _stmt.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_stmt.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _stmt.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_stmt.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _stmt.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpOrderMode;
        if (_stmt.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _stmt.getString(_cursorIndexOfOrderMode);
        }
        final String _tmp_12;
        if (_stmt.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _stmt.getString(_cursorIndexOfAdditionalFee);
        }
        final BigDecimal _tmpAdditionalFee = __coreBigDecimalConverters.toBigDecimal(_tmp_12);
        final String _tmp_13;
        if (_stmt.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _stmt.getString(_cursorIndexOfTaxAmount);
        }
        final BigDecimal _tmpTaxAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_13);
        final String _tmp_14;
        if (_stmt.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _stmt.getString(_cursorIndexOfGoodsIncome);
        }
        final BigDecimal _tmpGoodsIncome = __coreBigDecimalConverters.toBigDecimal(_tmp_14);
        // Flags are stored as integers. Any nonzero value maps to true and 0 to false. NULL stays
        // null, so these Boolean fields have three states.
        final Integer _tmp_15;
        if (_stmt.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _stmt.getInt(_cursorIndexOfCalculate);
        }
        final Boolean _tmpCalculate;
        if (_tmp_15 == null) {
          _tmpCalculate = null;
        } else {
          _tmpCalculate = _tmp_15 != 0;
        }
        // currency_point is read without a null check because the entity holds a primitive int
        // here. A NULL in this column is not reported as null.
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _stmt.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_stmt.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _stmt.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Integer _tmp_16;
        if (_stmt.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _stmt.getInt(_cursorIndexOfReceptionPay);
        }
        final Boolean _tmpReceptionPay;
        if (_tmp_16 == null) {
          _tmpReceptionPay = null;
        } else {
          _tmpReceptionPay = _tmp_16 != 0;
        }
        final String _tmpBillingDate;
        if (_stmt.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _stmt.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_stmt.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _stmt.getLong(_cursorIndexOfHandoverId);
        }
        // reported and is_deleted are primitive booleans read without a null check. Only a nonzero
        // stored value yields true.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _stmt.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_stmt.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _stmt.getString(_cursorIndexOfDeviceSn);
        }
        final Integer _tmp_18;
        if (_stmt.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _stmt.getInt(_cursorIndexOfAutoSettle);
        }
        final Boolean _tmpAutoSettle;
        if (_tmp_18 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_18 != 0;
        }
        final Long _tmpSettleUserId;
        if (_stmt.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _stmt.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_stmt.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _stmt.getString(_cursorIndexOfSettleSource);
        }
        final Integer _tmp_19;
        if (_stmt.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _stmt.getInt(_cursorIndexOfLocked);
        }
        final Boolean _tmpLocked;
        if (_tmp_19 == null) {
          _tmpLocked = null;
        } else {
          _tmpLocked = _tmp_19 != 0;
        }
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _stmt.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        // deleted_at is read straight into a primitive long, so a NULL is not kept as null.
        final long _tmpDeletedAt;
        _tmpDeletedAt = _stmt.getLong(_cursorIndexOfDeletedAt);
        // The arguments are positional and must stay in the exact order of the OrderInfoEntity
        // constructor parameters. Swapping two fields of the same type would compile but store
        // values in the wrong fields.
        _result = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released back to Room's pool, so the
      // pooled query is never reused while a cursor still reads it.
      _stmt.close();
      _statement.release();
    }
  }

  // Returns the subset of the given ids that exist in this shop and are soft-deleted. Ids that are
  // missing, not deleted, or in another shop are left out. No ORDER BY is used, so the result
  // order is not tied to the input order. A duplicated input id yields its row only once.
  @Override
  public List<Long> getDeletedIds(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM order_info WHERE id IN (");
    final int _inputSize = ids.size();
    // One placeholder is written per id. An empty list produces "IN ()", which SQLite accepts and
    // treats as matching nothing, so the result is empty. SQLite's bind-variable limit caps how
    // many ids a single call can take.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 1");
    final String _sql = _stringBuilder.toString();
    // shopId is bound after all ids. With 3 ids, they occupy 1 to 3 and shopId takes 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null id binds NULL, which never matches IN, so it never shows up in the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _stmt = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is presized from the cursor's row count, so adding rows does not regrow it.
      final List<Long> _result = new ArrayList<Long>(_stmt.getCount());
      while (_stmt.moveToNext()) {
        final Long _item_1;
        if (_stmt.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _stmt.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _stmt.close();
      _statement.release();
    }
  }

  // Assigns handoverId to the listed orders and bumps their revision. It returns how many rows
  // actually changed, which can be fewer than ids.size(). Rows are skipped when they are missing,
  // deleted, already handed over, in another shop, at the revision ceiling, or when their id is
  // null. A duplicated id still changes its row only once.
  @Override
  public int updateHandoverIdRows(final List<Long> ids, final long handoverId, final String updateTime,
      final long shopId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE order_info SET handover_id = ");
    _stringBuilder.append("?");
    // COALESCE treats a NULL revision as 0, so the first update of such a row stores revision 1.
    _stringBuilder.append(", revision = COALESCE(revision, 0) + 1, update_time = ");
    _stringBuilder.append("?");
    // Soft-deleted rows are left untouched, unlike getIncludingDeleted, which still reads them.
    _stringBuilder.append(" WHERE is_deleted = 0 AND id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Only rows with no handover yet are claimed, so repeating the call with the same ids changes
    // nothing and returns 0. A row already tied to another handover is never moved.
    _stringBuilder.append(") AND handover_id IS NULL AND dept_id = ");
    _stringBuilder.append("?");
    // This guard keeps the incremented revision within the int range that getIncludingDeleted
    // reads it back into with getInt. A row whose revision already equals Integer.MAX_VALUE is
    // skipped rather than bumped.
    _stringBuilder.append(" AND COALESCE(revision, 0) < 2147483647");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Bind positions follow the placeholder order in the SQL. handoverId takes 1, updateTime takes
    // 2, the ids take 3 to 2 + n, and shopId takes 3 + n. With 2 ids, they sit at 3 and 4 and
    // shopId at 5.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, handoverId);
    _argIndex = 2;
    if (updateTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, updateTime);
    }
    _argIndex = 3;
    // A null id binds NULL, and "id IN (NULL)" never matches, so that entry updates nothing.
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 3 + _inputSize;
    _stmt.bindLong(_argIndex, shopId);
    // The transaction wraps the single UPDATE. Without setTransactionSuccessful before
    // endTransaction, the change is rolled back.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // CoreBigDecimalConverters is created in the field above rather than supplied to the database
  // builder, so no provided converter is required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
