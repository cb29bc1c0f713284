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
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.HoldOrderEntity;
import java.lang.Class;
import java.lang.Integer;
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
public final class HoldOrderDao_Impl implements HoldOrderDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HoldOrderEntity> __insertionAdapterOfHoldOrderEntity;

  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<HoldOrderEntity> __updateAdapterOfHoldOrderEntity;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  public HoldOrderDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHoldOrderEntity = new EntityInsertionAdapter<HoldOrderEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `hold_order` (`id`,`dept_id`,`order_type`,`table_name`,`waiter_name`,`total_amount`,`item_count`,`remark`,`create_time`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HoldOrderEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        if (entity.getOrderType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOrderType());
        }
        if (entity.getTableName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTableName());
        }
        if (entity.getWaiterName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getWaiterName());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        if (entity.getItemCount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getItemCount());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getRemark());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
        final int _tmp_1 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        statement.bindLong(11, entity.getDeletedAt());
      }
    };
    this.__updateAdapterOfHoldOrderEntity = new EntityDeletionOrUpdateAdapter<HoldOrderEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `hold_order` SET `id` = ?,`dept_id` = ?,`order_type` = ?,`table_name` = ?,`waiter_name` = ?,`total_amount` = ?,`item_count` = ?,`remark` = ?,`create_time` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HoldOrderEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getDeptId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeptId());
        }
        if (entity.getOrderType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOrderType());
        }
        if (entity.getTableName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTableName());
        }
        if (entity.getWaiterName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getWaiterName());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        if (entity.getItemCount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getItemCount());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getRemark());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
        final int _tmp_1 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        statement.bindLong(11, entity.getDeletedAt());
        statement.bindLong(12, entity.getId());
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE hold_order SET is_deleted = 1, deleted_at = ? WHERE id = ? AND dept_id = ? AND is_deleted = 0";
        return _query;
      }
    };
  }

  @Override
  public long insertRow(final HoldOrderEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfHoldOrderEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRow(final HoldOrderEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfHoldOrderEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final HoldOrderEntity entity) {
    __db.beginTransaction();
    try {
      HoldOrderDao.super.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int markDeleted(final long id, final long shopId, final long deletedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deletedAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  @Override
  public HoldOrderEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM hold_order WHERE id = ? AND dept_id = ? AND is_deleted = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
        final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
        final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
        final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiter_name");
        final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
        final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "item_count");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
        final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
        final HoldOrderEntity _result;
        if (_cursor.moveToFirst()) {
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final Long _tmpDeptId;
          if (_cursor.isNull(_cursorIndexOfDeptId)) {
            _tmpDeptId = null;
          } else {
            _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
          }
          final String _tmpOrderType;
          if (_cursor.isNull(_cursorIndexOfOrderType)) {
            _tmpOrderType = null;
          } else {
            _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
          }
          final String _tmpTableName;
          if (_cursor.isNull(_cursorIndexOfTableName)) {
            _tmpTableName = null;
          } else {
            _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
          }
          final String _tmpWaiterName;
          if (_cursor.isNull(_cursorIndexOfWaiterName)) {
            _tmpWaiterName = null;
          } else {
            _tmpWaiterName = _cursor.getString(_cursorIndexOfWaiterName);
          }
          final BigDecimal _tmpTotalAmount;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
          }
          _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
          final Integer _tmpItemCount;
          if (_cursor.isNull(_cursorIndexOfItemCount)) {
            _tmpItemCount = null;
          } else {
            _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
          }
          final String _tmpRemark;
          if (_cursor.isNull(_cursorIndexOfRemark)) {
            _tmpRemark = null;
          } else {
            _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
          }
          final String _tmpCreateTime;
          if (_cursor.isNull(_cursorIndexOfCreateTime)) {
            _tmpCreateTime = null;
          } else {
            _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
          }
          final boolean _tmpIsDeleted;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmp_1 != 0;
          final long _tmpDeletedAt;
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
          _result = new HoldOrderEntity(_tmpId,_tmpDeptId,_tmpOrderType,_tmpTableName,_tmpWaiterName,_tmpTotalAmount,_tmpItemCount,_tmpRemark,_tmpCreateTime,_tmpIsDeleted,_tmpDeletedAt);
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> getAllIds(final long shopId) {
    final String _sql = "SELECT id FROM hold_order WHERE dept_id = ? AND is_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final Long _item;
          if (_cursor.isNull(0)) {
            _item = null;
          } else {
            _item = _cursor.getLong(0);
          }
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HoldOrderEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM hold_order WHERE dept_id = ? AND is_deleted = 0 ORDER BY create_time DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
        final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
        final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
        final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiter_name");
        final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
        final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "item_count");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
        final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
        final List<HoldOrderEntity> _result = new ArrayList<HoldOrderEntity>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final HoldOrderEntity _item;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final Long _tmpDeptId;
          if (_cursor.isNull(_cursorIndexOfDeptId)) {
            _tmpDeptId = null;
          } else {
            _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
          }
          final String _tmpOrderType;
          if (_cursor.isNull(_cursorIndexOfOrderType)) {
            _tmpOrderType = null;
          } else {
            _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
          }
          final String _tmpTableName;
          if (_cursor.isNull(_cursorIndexOfTableName)) {
            _tmpTableName = null;
          } else {
            _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
          }
          final String _tmpWaiterName;
          if (_cursor.isNull(_cursorIndexOfWaiterName)) {
            _tmpWaiterName = null;
          } else {
            _tmpWaiterName = _cursor.getString(_cursorIndexOfWaiterName);
          }
          final BigDecimal _tmpTotalAmount;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
          }
          _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
          final Integer _tmpItemCount;
          if (_cursor.isNull(_cursorIndexOfItemCount)) {
            _tmpItemCount = null;
          } else {
            _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
          }
          final String _tmpRemark;
          if (_cursor.isNull(_cursorIndexOfRemark)) {
            _tmpRemark = null;
          } else {
            _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
          }
          final String _tmpCreateTime;
          if (_cursor.isNull(_cursorIndexOfCreateTime)) {
            _tmpCreateTime = null;
          } else {
            _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
          }
          final boolean _tmpIsDeleted;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmp_1 != 0;
          final long _tmpDeletedAt;
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
          _item = new HoldOrderEntity(_tmpId,_tmpDeptId,_tmpOrderType,_tmpTableName,_tmpWaiterName,_tmpTotalAmount,_tmpItemCount,_tmpRemark,_tmpCreateTime,_tmpIsDeleted,_tmpDeletedAt);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public HoldOrderEntity getIncludingDeleted(final long id, final long shopId) {
    final String _sql = "SELECT * FROM hold_order WHERE id = ? AND dept_id = ? LIMIT 1";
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
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiter_name");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "item_count");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final HoldOrderEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpTableName;
        if (_cursor.isNull(_cursorIndexOfTableName)) {
          _tmpTableName = null;
        } else {
          _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
        }
        final String _tmpWaiterName;
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _tmpWaiterName = null;
        } else {
          _tmpWaiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final Integer _tmpItemCount;
        if (_cursor.isNull(_cursorIndexOfItemCount)) {
          _tmpItemCount = null;
        } else {
          _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new HoldOrderEntity(_tmpId,_tmpDeptId,_tmpOrderType,_tmpTableName,_tmpWaiterName,_tmpTotalAmount,_tmpItemCount,_tmpRemark,_tmpCreateTime,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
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
