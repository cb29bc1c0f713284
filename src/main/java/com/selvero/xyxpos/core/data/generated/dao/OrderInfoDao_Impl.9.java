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

@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderInfoDao_Impl implements OrderInfoDao {
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final RoomDatabase __db;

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

}
