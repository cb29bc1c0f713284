package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderAdditionalRecordDao_Impl implements OrderAdditionalRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OrderAdditionalRecordEntity> __insertionAdapterOfOrderAdditionalRecordEntity;

  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<OrderAdditionalRecordEntity> __deletionAdapterOfOrderAdditionalRecordEntity;

  private final EntityDeletionOrUpdateAdapter<OrderAdditionalRecordEntity> __updateAdapterOfOrderAdditionalRecordEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrderId;

  public OrderAdditionalRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderAdditionalRecordEntity = new EntityInsertionAdapter<OrderAdditionalRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `order_additional_record` (`id`,`status`,`order_id`,`additional_id`,`additional_name`,`additional_amount`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderAdditionalRecordEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getOrderId());
        }
        if (entity.getAdditionalId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getAdditionalId());
        }
        if (entity.getAdditionalName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAdditionalName());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getAdditionalAmount());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
      }
    };
    this.__deletionAdapterOfOrderAdditionalRecordEntity = new EntityDeletionOrUpdateAdapter<OrderAdditionalRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `order_additional_record` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderAdditionalRecordEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
      }
    };
    this.__updateAdapterOfOrderAdditionalRecordEntity = new EntityDeletionOrUpdateAdapter<OrderAdditionalRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `order_additional_record` SET `id` = ?,`status` = ?,`order_id` = ?,`additional_id` = ?,`additional_name` = ?,`additional_amount` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderAdditionalRecordEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getOrderId());
        }
        if (entity.getAdditionalId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getAdditionalId());
        }
        if (entity.getAdditionalName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAdditionalName());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getAdditionalAmount());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_additional_record WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final OrderAdditionalRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderAdditionalRecordEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<OrderAdditionalRecordEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderAdditionalRecordEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OrderAdditionalRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOrderAdditionalRecordEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OrderAdditionalRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderAdditionalRecordEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOrderId(final long orderId, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  @Override
  public OrderAdditionalRecordEntity getById(final Long id, final long shopId) {
    final String _sql = "SELECT * FROM order_additional_record WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfAdditionalId = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_id");
      final int _cursorIndexOfAdditionalName = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_name");
      final int _cursorIndexOfAdditionalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_amount");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final OrderAdditionalRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpAdditionalId;
        if (_cursor.isNull(_cursorIndexOfAdditionalId)) {
          _tmpAdditionalId = null;
        } else {
          _tmpAdditionalId = _cursor.getLong(_cursorIndexOfAdditionalId);
        }
        final String _tmpAdditionalName;
        if (_cursor.isNull(_cursorIndexOfAdditionalName)) {
          _tmpAdditionalName = null;
        } else {
          _tmpAdditionalName = _cursor.getString(_cursorIndexOfAdditionalName);
        }
        final BigDecimal _tmpAdditionalAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAdditionalAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfAdditionalAmount);
        }
        _tmpAdditionalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        _result = new OrderAdditionalRecordEntity(_tmpId,_tmpStatus,_tmpOrderId,_tmpAdditionalId,_tmpAdditionalName,_tmpAdditionalAmount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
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
  public List<OrderAdditionalRecordEntity> getByOrderId(final long orderId, final long shopId) {
    final String _sql = "SELECT * FROM order_additional_record WHERE order_id = ? AND dept_id = ? ORDER BY create_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfAdditionalId = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_id");
      final int _cursorIndexOfAdditionalName = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_name");
      final int _cursorIndexOfAdditionalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_amount");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<OrderAdditionalRecordEntity> _result = new ArrayList<OrderAdditionalRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderAdditionalRecordEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpAdditionalId;
        if (_cursor.isNull(_cursorIndexOfAdditionalId)) {
          _tmpAdditionalId = null;
        } else {
          _tmpAdditionalId = _cursor.getLong(_cursorIndexOfAdditionalId);
        }
        final String _tmpAdditionalName;
        if (_cursor.isNull(_cursorIndexOfAdditionalName)) {
          _tmpAdditionalName = null;
        } else {
          _tmpAdditionalName = _cursor.getString(_cursorIndexOfAdditionalName);
        }
        final BigDecimal _tmpAdditionalAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAdditionalAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfAdditionalAmount);
        }
        _tmpAdditionalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        _item = new OrderAdditionalRecordEntity(_tmpId,_tmpStatus,_tmpOrderId,_tmpAdditionalId,_tmpAdditionalName,_tmpAdditionalAmount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderAdditionalRecordEntity> getByOrderIds(final List<Long> orderIds,
      final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_additional_record WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY order_id ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : orderIds) {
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
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfAdditionalId = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_id");
      final int _cursorIndexOfAdditionalName = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_name");
      final int _cursorIndexOfAdditionalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_amount");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<OrderAdditionalRecordEntity> _result = new ArrayList<OrderAdditionalRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderAdditionalRecordEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpAdditionalId;
        if (_cursor.isNull(_cursorIndexOfAdditionalId)) {
          _tmpAdditionalId = null;
        } else {
          _tmpAdditionalId = _cursor.getLong(_cursorIndexOfAdditionalId);
        }
        final String _tmpAdditionalName;
        if (_cursor.isNull(_cursorIndexOfAdditionalName)) {
          _tmpAdditionalName = null;
        } else {
          _tmpAdditionalName = _cursor.getString(_cursorIndexOfAdditionalName);
        }
        final BigDecimal _tmpAdditionalAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAdditionalAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfAdditionalAmount);
        }
        _tmpAdditionalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        _item_1 = new OrderAdditionalRecordEntity(_tmpId,_tmpStatus,_tmpOrderId,_tmpAdditionalId,_tmpAdditionalName,_tmpAdditionalAmount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderAdditionalRecordEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM order_additional_record WHERE dept_id = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfAdditionalId = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_id");
      final int _cursorIndexOfAdditionalName = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_name");
      final int _cursorIndexOfAdditionalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_amount");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<OrderAdditionalRecordEntity> _result = new ArrayList<OrderAdditionalRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderAdditionalRecordEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpAdditionalId;
        if (_cursor.isNull(_cursorIndexOfAdditionalId)) {
          _tmpAdditionalId = null;
        } else {
          _tmpAdditionalId = _cursor.getLong(_cursorIndexOfAdditionalId);
        }
        final String _tmpAdditionalName;
        if (_cursor.isNull(_cursorIndexOfAdditionalName)) {
          _tmpAdditionalName = null;
        } else {
          _tmpAdditionalName = _cursor.getString(_cursorIndexOfAdditionalName);
        }
        final BigDecimal _tmpAdditionalAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAdditionalAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfAdditionalAmount);
        }
        _tmpAdditionalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        _item = new OrderAdditionalRecordEntity(_tmpId,_tmpStatus,_tmpOrderId,_tmpAdditionalId,_tmpAdditionalName,_tmpAdditionalAmount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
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
