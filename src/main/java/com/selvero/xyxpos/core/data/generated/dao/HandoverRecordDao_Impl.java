package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity;
import java.lang.Class;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class HandoverRecordDao_Impl implements HandoverRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HandoverRecordEntity> __insertionAdapterOfHandoverRecordEntity;

  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityInsertionAdapter<HandoverRecordEntity> __insertionAdapterOfHandoverRecordEntity_1;

  private final EntityDeletionOrUpdateAdapter<HandoverRecordEntity> __updateAdapterOfHandoverRecordEntity;

  public HandoverRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHandoverRecordEntity = new EntityInsertionAdapter<HandoverRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `handover_record` (`id`,`dept_id`,`emp_id`,`begin_time`,`end_time`,`original_cash_reserve`,`modified_cash_reserve`,`original_cash`,`modified_cash`,`cashier_payment`,`other_payment`,`create_time`,`remote_handover_id`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HandoverRecordEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        statement.bindLong(3, entity.getEmpId());
        if (entity.getBeginTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBeginTime());
        }
        if (entity.getEndTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEndTime());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getOriginalCashReserve());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getModifiedCashReserve());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getOriginalCash());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getModifiedCash());
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_3);
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getCashierPayment());
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_4);
        }
        final String _tmp_5 = __coreBigDecimalConverters.fromBigDecimal(entity.getOtherPayment());
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_5);
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        if (entity.getRemoteHandoverId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getRemoteHandoverId());
        }
        final int _tmp_6 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_6);
        statement.bindLong(15, entity.getDeletedAt());
      }
    };
    this.__insertionAdapterOfHandoverRecordEntity_1 = new EntityInsertionAdapter<HandoverRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `handover_record` (`id`,`dept_id`,`emp_id`,`begin_time`,`end_time`,`original_cash_reserve`,`modified_cash_reserve`,`original_cash`,`modified_cash`,`cashier_payment`,`other_payment`,`create_time`,`remote_handover_id`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HandoverRecordEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        statement.bindLong(3, entity.getEmpId());
        if (entity.getBeginTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBeginTime());
        }
        if (entity.getEndTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEndTime());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getOriginalCashReserve());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getModifiedCashReserve());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getOriginalCash());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getModifiedCash());
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_3);
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getCashierPayment());
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_4);
        }
        final String _tmp_5 = __coreBigDecimalConverters.fromBigDecimal(entity.getOtherPayment());
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_5);
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        if (entity.getRemoteHandoverId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getRemoteHandoverId());
        }
        final int _tmp_6 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_6);
        statement.bindLong(15, entity.getDeletedAt());
      }
    };
    this.__updateAdapterOfHandoverRecordEntity = new EntityDeletionOrUpdateAdapter<HandoverRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `handover_record` SET `id` = ?,`dept_id` = ?,`emp_id` = ?,`begin_time` = ?,`end_time` = ?,`original_cash_reserve` = ?,`modified_cash_reserve` = ?,`original_cash` = ?,`modified_cash` = ?,`cashier_payment` = ?,`other_payment` = ?,`create_time` = ?,`remote_handover_id` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HandoverRecordEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        statement.bindLong(3, entity.getEmpId());
        if (entity.getBeginTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBeginTime());
        }
        if (entity.getEndTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEndTime());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getOriginalCashReserve());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getModifiedCashReserve());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getOriginalCash());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getModifiedCash());
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_3);
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getCashierPayment());
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_4);
        }
        final String _tmp_5 = __coreBigDecimalConverters.fromBigDecimal(entity.getOtherPayment());
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_5);
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        if (entity.getRemoteHandoverId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getRemoteHandoverId());
        }
        final int _tmp_6 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_6);
        statement.bindLong(15, entity.getDeletedAt());
        statement.bindLong(16, entity.getId());
      }
    };
  }

  @Override
  public void insertAll(final List<HandoverRecordEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHandoverRecordEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final HandoverRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHandoverRecordEntity_1.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final HandoverRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfHandoverRecordEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HandoverRecordEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM handover_record WHERE dept_id = ? AND is_deleted = 0 ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfEmpId = CursorUtil.getColumnIndexOrThrow(_cursor, "emp_id");
      final int _cursorIndexOfBeginTime = CursorUtil.getColumnIndexOrThrow(_cursor, "begin_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfOriginalCashReserve = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash_reserve");
      final int _cursorIndexOfModifiedCashReserve = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash_reserve");
      final int _cursorIndexOfOriginalCash = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash");
      final int _cursorIndexOfModifiedCash = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash");
      final int _cursorIndexOfCashierPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier_payment");
      final int _cursorIndexOfOtherPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "other_payment");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfRemoteHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_handover_id");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<HandoverRecordEntity> _result = new ArrayList<HandoverRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HandoverRecordEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpEmpId;
        _tmpEmpId = _cursor.getLong(_cursorIndexOfEmpId);
        final String _tmpBeginTime;
        if (_cursor.isNull(_cursorIndexOfBeginTime)) {
          _tmpBeginTime = null;
        } else {
          _tmpBeginTime = _cursor.getString(_cursorIndexOfBeginTime);
        }
        final String _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        }
        final BigDecimal _tmpOriginalCashReserve;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOriginalCashReserve)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfOriginalCashReserve);
        }
        _tmpOriginalCashReserve = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpModifiedCashReserve;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfModifiedCashReserve)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfModifiedCashReserve);
        }
        _tmpModifiedCashReserve = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpOriginalCash;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfOriginalCash)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfOriginalCash);
        }
        _tmpOriginalCash = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpModifiedCash;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfModifiedCash)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfModifiedCash);
        }
        _tmpModifiedCash = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpCashierPayment;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCashierPayment)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCashierPayment);
        }
        _tmpCashierPayment = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpOtherPayment;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfOtherPayment)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfOtherPayment);
        }
        _tmpOtherPayment = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpRemoteHandoverId;
        if (_cursor.isNull(_cursorIndexOfRemoteHandoverId)) {
          _tmpRemoteHandoverId = null;
        } else {
          _tmpRemoteHandoverId = _cursor.getLong(_cursorIndexOfRemoteHandoverId);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_6 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item = new HandoverRecordEntity(_tmpId,_tmpDeptId,_tmpEmpId,_tmpBeginTime,_tmpEndTime,_tmpOriginalCashReserve,_tmpModifiedCashReserve,_tmpOriginalCash,_tmpModifiedCash,_tmpCashierPayment,_tmpOtherPayment,_tmpCreateTime,_tmpRemoteHandoverId,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HandoverRecordEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM handover_record WHERE dept_id = ? AND id = ? AND is_deleted = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfEmpId = CursorUtil.getColumnIndexOrThrow(_cursor, "emp_id");
      final int _cursorIndexOfBeginTime = CursorUtil.getColumnIndexOrThrow(_cursor, "begin_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfOriginalCashReserve = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash_reserve");
      final int _cursorIndexOfModifiedCashReserve = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash_reserve");
      final int _cursorIndexOfOriginalCash = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash");
      final int _cursorIndexOfModifiedCash = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash");
      final int _cursorIndexOfCashierPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier_payment");
      final int _cursorIndexOfOtherPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "other_payment");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfRemoteHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_handover_id");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final HandoverRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpEmpId;
        _tmpEmpId = _cursor.getLong(_cursorIndexOfEmpId);
        final String _tmpBeginTime;
        if (_cursor.isNull(_cursorIndexOfBeginTime)) {
          _tmpBeginTime = null;
        } else {
          _tmpBeginTime = _cursor.getString(_cursorIndexOfBeginTime);
        }
        final String _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        }
        final BigDecimal _tmpOriginalCashReserve;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOriginalCashReserve)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfOriginalCashReserve);
        }
        _tmpOriginalCashReserve = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpModifiedCashReserve;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfModifiedCashReserve)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfModifiedCashReserve);
        }
        _tmpModifiedCashReserve = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpOriginalCash;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfOriginalCash)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfOriginalCash);
        }
        _tmpOriginalCash = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpModifiedCash;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfModifiedCash)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfModifiedCash);
        }
        _tmpModifiedCash = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpCashierPayment;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCashierPayment)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCashierPayment);
        }
        _tmpCashierPayment = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpOtherPayment;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfOtherPayment)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfOtherPayment);
        }
        _tmpOtherPayment = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpRemoteHandoverId;
        if (_cursor.isNull(_cursorIndexOfRemoteHandoverId)) {
          _tmpRemoteHandoverId = null;
        } else {
          _tmpRemoteHandoverId = _cursor.getLong(_cursorIndexOfRemoteHandoverId);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_6 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new HandoverRecordEntity(_tmpId,_tmpDeptId,_tmpEmpId,_tmpBeginTime,_tmpEndTime,_tmpOriginalCashReserve,_tmpModifiedCashReserve,_tmpOriginalCash,_tmpModifiedCash,_tmpCashierPayment,_tmpOtherPayment,_tmpCreateTime,_tmpRemoteHandoverId,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HandoverRecordEntity getIncludingDeleted(final long id, final long shopId) {
    final String _sql = "SELECT * FROM handover_record WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfEmpId = CursorUtil.getColumnIndexOrThrow(_cursor, "emp_id");
      final int _cursorIndexOfBeginTime = CursorUtil.getColumnIndexOrThrow(_cursor, "begin_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfOriginalCashReserve = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash_reserve");
      final int _cursorIndexOfModifiedCashReserve = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash_reserve");
      final int _cursorIndexOfOriginalCash = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash");
      final int _cursorIndexOfModifiedCash = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash");
      final int _cursorIndexOfCashierPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier_payment");
      final int _cursorIndexOfOtherPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "other_payment");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfRemoteHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_handover_id");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final HandoverRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final long _tmpEmpId;
        _tmpEmpId = _cursor.getLong(_cursorIndexOfEmpId);
        final String _tmpBeginTime;
        if (_cursor.isNull(_cursorIndexOfBeginTime)) {
          _tmpBeginTime = null;
        } else {
          _tmpBeginTime = _cursor.getString(_cursorIndexOfBeginTime);
        }
        final String _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        }
        final BigDecimal _tmpOriginalCashReserve;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfOriginalCashReserve)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfOriginalCashReserve);
        }
        _tmpOriginalCashReserve = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpModifiedCashReserve;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfModifiedCashReserve)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfModifiedCashReserve);
        }
        _tmpModifiedCashReserve = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final BigDecimal _tmpOriginalCash;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfOriginalCash)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfOriginalCash);
        }
        _tmpOriginalCash = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpModifiedCash;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfModifiedCash)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfModifiedCash);
        }
        _tmpModifiedCash = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final BigDecimal _tmpCashierPayment;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCashierPayment)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCashierPayment);
        }
        _tmpCashierPayment = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final BigDecimal _tmpOtherPayment;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfOtherPayment)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfOtherPayment);
        }
        _tmpOtherPayment = __coreBigDecimalConverters.toBigDecimal(_tmp_5);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final Long _tmpRemoteHandoverId;
        if (_cursor.isNull(_cursorIndexOfRemoteHandoverId)) {
          _tmpRemoteHandoverId = null;
        } else {
          _tmpRemoteHandoverId = _cursor.getLong(_cursorIndexOfRemoteHandoverId);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_6 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new HandoverRecordEntity(_tmpId,_tmpDeptId,_tmpEmpId,_tmpBeginTime,_tmpEndTime,_tmpOriginalCashReserve,_tmpModifiedCashReserve,_tmpOriginalCash,_tmpModifiedCash,_tmpCashierPayment,_tmpOtherPayment,_tmpCreateTime,_tmpRemoteHandoverId,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean hasConflictingIdentity(final long id, final long shopId, final long staffId) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM handover_record WHERE id = ? AND dept_id = ? AND emp_id <> ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, staffId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
