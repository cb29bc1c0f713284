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
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockedTotal;
import java.lang.Class;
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
public final class GoodsInventoryLockDao_Impl implements GoodsInventoryLockDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GoodsInventoryLockEntity> __insertionAdapterOfGoodsInventoryLockEntity;

  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<GoodsInventoryLockEntity> __deletionAdapterOfGoodsInventoryLockEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  public GoodsInventoryLockDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsInventoryLockEntity = new EntityInsertionAdapter<GoodsInventoryLockEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `goods_inventory_lock` (`dept_id`,`owner_id`,`target_type`,`target_id`,`locked_count`,`create_time`,`update_time`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GoodsInventoryLockEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        if (entity.getOwnerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerId());
        }
        if (entity.getTargetType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTargetType());
        }
        statement.bindLong(4, entity.getTargetId());
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getLockedCount());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateTime());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getUpdateTime());
        }
      }
    };
    this.__deletionAdapterOfGoodsInventoryLockEntity = new EntityDeletionOrUpdateAdapter<GoodsInventoryLockEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `goods_inventory_lock` WHERE `dept_id` = ? AND `owner_id` = ? AND `target_type` = ? AND `target_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GoodsInventoryLockEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        if (entity.getOwnerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerId());
        }
        if (entity.getTargetType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTargetType());
        }
        statement.bindLong(4, entity.getTargetId());
      }
    };
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM goods_inventory_lock WHERE owner_id = ? AND dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM goods_inventory_lock WHERE create_time < ? AND dept_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<GoodsInventoryLockEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsInventoryLockEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final GoodsInventoryLockEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsInventoryLockEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GoodsInventoryLockEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGoodsInventoryLockEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<GoodsInventoryLockEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGoodsInventoryLockEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(final String ownerId, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    int _argIndex = 1;
    if (ownerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerId);
    }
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
      __preparedStmtOfDeleteByOwner.release(_stmt);
    }
  }

  @Override
  public void deleteExpired(final String expiredBefore, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
    int _argIndex = 1;
    if (expiredBefore == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, expiredBefore);
    }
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
      __preparedStmtOfDeleteExpired.release(_stmt);
    }
  }

  @Override
  public List<GoodsInventoryLockEntity> getByOwner(final String ownerId, final long shopId) {
    final String _sql = "SELECT * FROM goods_inventory_lock WHERE owner_id = ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
      final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfLockedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "locked_count");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final List<GoodsInventoryLockEntity> _result = new ArrayList<GoodsInventoryLockEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInventoryLockEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpOwnerId;
        if (_cursor.isNull(_cursorIndexOfOwnerId)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        }
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final BigDecimal _tmpLockedCount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLockedCount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLockedCount);
        }
        _tmpLockedCount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        _item = new GoodsInventoryLockEntity(_tmpDeptId,_tmpOwnerId,_tmpTargetType,_tmpTargetId,_tmpLockedCount,_tmpCreateTime,_tmpUpdateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoodsInventoryLockedTotal> getLockQuantities(final long shopId) {
    final String _sql = "SELECT target_type, target_id, locked_count FROM goods_inventory_lock WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTargetType = 0;
      final int _cursorIndexOfTargetId = 1;
      final int _cursorIndexOfLockedCount = 2;
      final List<GoodsInventoryLockedTotal> _result = new ArrayList<GoodsInventoryLockedTotal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInventoryLockedTotal _item;
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final BigDecimal _tmpLockedCount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLockedCount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLockedCount);
        }
        _tmpLockedCount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        _item = new GoodsInventoryLockedTotal(_tmpTargetType,_tmpTargetId,_tmpLockedCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoodsInventoryLockedTotal> getOtherOwnerLockQuantities(final String ownerId,
      final long shopId) {
    final String _sql = "SELECT target_type, target_id, locked_count FROM goods_inventory_lock WHERE dept_id = ? AND owner_id <> ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTargetType = 0;
      final int _cursorIndexOfTargetId = 1;
      final int _cursorIndexOfLockedCount = 2;
      final List<GoodsInventoryLockedTotal> _result = new ArrayList<GoodsInventoryLockedTotal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInventoryLockedTotal _item;
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final BigDecimal _tmpLockedCount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLockedCount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLockedCount);
        }
        _tmpLockedCount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        _item = new GoodsInventoryLockedTotal(_tmpTargetType,_tmpTargetId,_tmpLockedCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoodsInventoryLockedTotal> getActiveLockQuantities(final String expiredBefore,
      final long shopId) {
    final String _sql = "SELECT target_type, target_id, locked_count FROM goods_inventory_lock WHERE dept_id = ? AND create_time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (expiredBefore == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, expiredBefore);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTargetType = 0;
      final int _cursorIndexOfTargetId = 1;
      final int _cursorIndexOfLockedCount = 2;
      final List<GoodsInventoryLockedTotal> _result = new ArrayList<GoodsInventoryLockedTotal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInventoryLockedTotal _item;
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final BigDecimal _tmpLockedCount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLockedCount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLockedCount);
        }
        _tmpLockedCount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        _item = new GoodsInventoryLockedTotal(_tmpTargetType,_tmpTargetId,_tmpLockedCount);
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
