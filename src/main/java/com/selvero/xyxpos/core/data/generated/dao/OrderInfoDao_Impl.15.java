package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO over the order_info table. Every query and update is scoped to one shop through
 * dept_id, so a row from another shop is never returned or changed, even when its id is passed in.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderInfoDao_Impl implements OrderInfoDao {
  private final RoomDatabase __db;

  // One converter instance is kept per DAO and reused for every row and column read.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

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
