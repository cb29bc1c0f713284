package com.selvero.xyxpos.core.data.generated.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;
import java.util.List;

/**
 * Room implementation of OrderInfoDao. Each write runs in a transaction that is marked successful
 * only if no exception is thrown, so endTransaction rolls it back on failure.
 */
public final class OrderInfoDao_Impl implements OrderInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OrderInfoEntity> __insertionAdapterOfOrderInfoEntity;

  private final EntityDeletionOrUpdateAdapter<OrderInfoEntity> __updateAdapterOfOrderInfoEntity;

  private final SharedSQLiteStatement __preparedStmtOfWriteSyncRequiredMarker;

  private final SharedSQLiteStatement __preparedStmtOfRestoreRetainedVoid;

  private final SharedSQLiteStatement __preparedStmtOfUpdateReportedRow;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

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
}
