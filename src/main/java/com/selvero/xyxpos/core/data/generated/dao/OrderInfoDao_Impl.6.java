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
 * Room DAO implementation that maps rows of order_info onto OrderInfoEntity. Every money-like
 * column is stored as text and turned into BigDecimal through a single shared converter instance.
 */
public final class OrderInfoDao_Impl implements OrderInfoDao {
  private final RoomDatabase __db;

  /**
   * One converter serves every BigDecimal column in every row. Stored amounts keep their exact
   * decimal text rather than going through a floating-point column.
   */
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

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
}
