package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps order_info rows to OrderInfoEntity. The SQL text, bind order and column reads must stay in
 * step with each other and with the entity's constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderInfoDao_Impl implements OrderInfoDao {
  // Decimal columns are stored as text and turned into BigDecimal through this converter, one
  // instance per DAO.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final RoomDatabase __db;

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

}
