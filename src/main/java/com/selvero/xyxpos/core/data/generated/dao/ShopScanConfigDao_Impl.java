/*
 * Stores and reads rows of the `shop_scan_config` table through Room, mapping each row to and from
 * a ShopScanConfigEntity. The constructor builds one insert adapter, one delete adapter, one
 * update adapter and one shared delete-by-group statement, and every write method reuses them
 * inside its own transaction. The two read methods bind the caller's shopId to the `deptId` column
 * and rebuild entities column by column. Nullable Booleans are stored as 1, 0 or NULL and read
 * back the same way. Every public DAO method first asserts it is not running inside a suspending
 * transaction, so these blocking calls must not be made from one.
 */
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

import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopScanConfigDao_Impl implements ShopScanConfigDao {
  // The database every adapter and query runs against; it also owns the transactions each method
  // opens and closes.
  private final RoomDatabase __db;

  // Insert adapter whose statement uses INSERT OR REPLACE, so inserting an entity whose id already
  // exists replaces that row instead of failing.
  private final EntityInsertionAdapter<ShopScanConfigEntity> __insertionAdapterOfShopScanConfigEntity;

  // Delete adapter that matches rows by `id` alone.
  private final EntityDeletionOrUpdateAdapter<ShopScanConfigEntity> __deletionAdapterOfShopScanConfigEntity;

  // Update adapter that rewrites every column of the row whose `id` matches the entity.
  private final EntityDeletionOrUpdateAdapter<ShopScanConfigEntity> __updateAdapterOfShopScanConfigEntity;

  // Shared statement that deletes by `deptId`; it is acquired and released around each call rather
  // than rebuilt each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Only builds the adapters and the shared statement; no query runs here.
  public ShopScanConfigDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopScanConfigEntity = new EntityInsertionAdapter<ShopScanConfigEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Fifteen placeholders in this column order; bind below must fill indices 1 to 15 in
        // exactly the same order, or values land in the wrong columns.
        return "INSERT OR REPLACE INTO `shop_scan_config` (`id`,`open`,`source`,`type`,`mode`,`orderType`,`payModel`,`autoReceiving`,`autoSettle`,`current`,`payTimeout`,`payTimeoutMin`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          final ShopScanConfigEntity entity) {
        // The id is a primitive long, so it is bound directly with no null check.
        stmt.bindLong(1, entity.getId());
        // A Boolean has three states here: null binds SQL NULL, true binds 1 and false binds 0.
        // For example, getOpen() returning false stores 0 in `open`.
        final Integer _tmp = entity.getOpen() == null ? null : (entity.getOpen() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // Text fields bind as SQL NULL when absent rather than as an empty string, so reads can
        // tell the two apart.
        if (entity.getSource() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getSource());
        }
        if (entity.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getType());
        }
        if (entity.getMode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getMode());
        }
        if (entity.getOrderType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getOrderType());
        }
        if (entity.getPayModel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getPayModel());
        }
        final Integer _tmp_1 = entity.getAutoReceiving() == null ? null : (entity.getAutoReceiving() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        final Integer _tmp_2 = entity.getAutoSettle() == null ? null : (entity.getAutoSettle() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_2);
        }
        final Integer _tmp_3 = entity.getCurrent() == null ? null : (entity.getCurrent() ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        // payTimeout is a Boolean flag stored as 1, 0 or NULL, separate from the numeric
        // payTimeoutMin bound at index 12.
        final Integer _tmp_4 = entity.getPayTimeout() == null ? null : (entity.getPayTimeout() ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        // The Integer minutes value is widened to long for bindLong; null stays SQL NULL.
        if (entity.getPayTimeoutMin() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, entity.getPayTimeoutMin());
        }
        // deptId is the column that getAll, getById and deleteAllRows filter on, so a row saved
        // with a null deptId is never returned or bulk-deleted by them.
        if (entity.getDeptId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, entity.getCreateTime());
        }
      }
    };
    this.__deletionAdapterOfShopScanConfigEntity = new EntityDeletionOrUpdateAdapter<ShopScanConfigEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the entity's id is bound; its other fields have no effect on which row is removed.
        return "DELETE FROM `shop_scan_config` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          final ShopScanConfigEntity entity) {
        stmt.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfShopScanConfigEntity = new EntityDeletionOrUpdateAdapter<ShopScanConfigEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sixteen placeholders: fifteen for the SET list and one for the WHERE clause. OR ABORT
        // means a constraint violation aborts this statement.
        return "UPDATE OR ABORT `shop_scan_config` SET `id` = ?,`open` = ?,`source` = ?,`type` = ?,`mode` = ?,`orderType` = ?,`payModel` = ?,`autoReceiving` = ?,`autoSettle` = ?,`current` = ?,`payTimeout` = ?,`payTimeoutMin` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          final ShopScanConfigEntity entity) {
        // Indices 1 to 15 are bound exactly as in the insert adapter.
        stmt.bindLong(1, entity.getId());
        final Integer _tmp = entity.getOpen() == null ? null : (entity.getOpen() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (entity.getSource() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getSource());
        }
        if (entity.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getType());
        }
        if (entity.getMode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getMode());
        }
        if (entity.getOrderType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getOrderType());
        }
        if (entity.getPayModel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getPayModel());
        }
        final Integer _tmp_1 = entity.getAutoReceiving() == null ? null : (entity.getAutoReceiving() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        final Integer _tmp_2 = entity.getAutoSettle() == null ? null : (entity.getAutoSettle() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_2);
        }
        final Integer _tmp_3 = entity.getCurrent() == null ? null : (entity.getCurrent() ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        final Integer _tmp_4 = entity.getPayTimeout() == null ? null : (entity.getPayTimeout() ? 1 : 0);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        if (entity.getPayTimeoutMin() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, entity.getPayTimeoutMin());
        }
        if (entity.getDeptId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, entity.getCreateTime());
        }
        // The 16th placeholder is the WHERE id. It is the same id bound at index 1, so the row
        // keeps its key; an entity whose id has no stored row updates nothing.
        stmt.bindLong(16, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row whose deptId equals the bound value, whatever its id.
        final String _query = "DELETE FROM shop_scan_config WHERE deptId = ?";
        return _query;
      }
    };
  }

  // Runs the single insert in its own transaction. If the insert throws, setTransactionSuccessful
  // is skipped and endTransaction in finally rolls it back.
  @Override
  public void insert(final ShopScanConfigEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopScanConfigEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All entities are inserted in one transaction, so one failing row rolls back the whole list. An
  // empty list inserts nothing and commits an empty transaction.
  @Override
  public void insertAll(final List<ShopScanConfigEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopScanConfigEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by id only. The row count from handle is discarded, so an entity with no matching row
  // passes silently.
  @Override
  public void delete(final ShopScanConfigEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopScanConfigEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes each entity by id within one transaction, so a failure part way through restores every
  // row.
  @Override
  public void deleteAll(final List<ShopScanConfigEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopScanConfigEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The update is applied to the row with the entity's id. The affected-row count is discarded, so
  // an id with no stored row changes nothing and reports nothing.
  @Override
  public void update(final ShopScanConfigEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfShopScanConfigEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The shopId argument is matched against the `deptId` column, so all configs stored under that
  // value are removed in one statement.
  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins. It is released in finally
    // after endTransaction, so it returns to the shared pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Returns every row whose deptId equals shopId, in the order SQLite yields them. When nothing
  // matches, the result is an empty list, not null.
  @Override
  public List<ShopScanConfigEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM shop_scan_config WHERE deptId = ?";
    // The pooled query is sized for one bind argument, which is the shopId at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the order that SELECT *
      // returns does not matter. A missing column throws at this point.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfPayModel = CursorUtil.getColumnIndexOrThrow(_cursor, "payModel");
      final int _cursorIndexOfAutoReceiving = CursorUtil.getColumnIndexOrThrow(_cursor, "autoReceiving");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSettle");
      final int _cursorIndexOfCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "current");
      final int _cursorIndexOfPayTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "payTimeout");
      final int _cursorIndexOfPayTimeoutMin = CursorUtil.getColumnIndexOrThrow(_cursor, "payTimeoutMin");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // The list is presized to the cursor's row count to avoid regrowth while filling it.
      final List<ShopScanConfigEntity> _result = new ArrayList<ShopScanConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopScanConfigEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpOpen;
        final Integer _tmp;
        // The NULL check must come before getInt, because getInt on a NULL cell yields 0, which
        // would turn a missing flag into false. For example, NULL reads as null, 0 as false, and
        // any nonzero value such as 5 as true.
        if (_cursor.isNull(_cursorIndexOfOpen)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfOpen);
        }
        _tmpOpen = _tmp == null ? null : _tmp != 0;
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpPayModel;
        if (_cursor.isNull(_cursorIndexOfPayModel)) {
          _tmpPayModel = null;
        } else {
          _tmpPayModel = _cursor.getString(_cursorIndexOfPayModel);
        }
        final Boolean _tmpAutoReceiving;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAutoReceiving)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAutoReceiving);
        }
        _tmpAutoReceiving = _tmp_1 == null ? null : _tmp_1 != 0;
        final Boolean _tmpAutoSettle;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_2 == null ? null : _tmp_2 != 0;
        final Boolean _tmpCurrent;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCurrent)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfCurrent);
        }
        _tmpCurrent = _tmp_3 == null ? null : _tmp_3 != 0;
        final Boolean _tmpPayTimeout;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfPayTimeout)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfPayTimeout);
        }
        _tmpPayTimeout = _tmp_4 == null ? null : _tmp_4 != 0;
        final Integer _tmpPayTimeoutMin;
        // Read with getInt, so the minutes value is returned as an Integer, or null when the cell
        // is NULL.
        if (_cursor.isNull(_cursorIndexOfPayTimeoutMin)) {
          _tmpPayTimeoutMin = null;
        } else {
          _tmpPayTimeoutMin = _cursor.getInt(_cursorIndexOfPayTimeoutMin);
        }
        // deptId is read as a nullable Long, even though the query only matches rows where it
        // equals shopId.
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
        // Arguments follow the entity constructor's parameter order. Swapping two same-typed
        // values, such as source and type, would compile but store the wrong fields.
        _item = new ShopScanConfigEntity(_tmpId,_tmpOpen,_tmpSource,_tmpType,_tmpMode,_tmpOrderType,_tmpPayModel,_tmpAutoReceiving,_tmpAutoSettle,_tmpCurrent,_tmpPayTimeout,_tmpPayTimeoutMin,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen in finally, so both are freed
      // even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row only when both its id and its deptId match, so an id stored under another
  // deptId yields null. LIMIT 1 stops after the first hit.
  @Override
  public ShopScanConfigEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM shop_scan_config WHERE id = ? AND deptId = ? LIMIT 1";
    // Sized for two bind arguments: the id at index 1 and the shopId at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfPayModel = CursorUtil.getColumnIndexOrThrow(_cursor, "payModel");
      final int _cursorIndexOfAutoReceiving = CursorUtil.getColumnIndexOrThrow(_cursor, "autoReceiving");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSettle");
      final int _cursorIndexOfCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "current");
      final int _cursorIndexOfPayTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "payTimeout");
      final int _cursorIndexOfPayTimeoutMin = CursorUtil.getColumnIndexOrThrow(_cursor, "payTimeoutMin");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final ShopScanConfigEntity _result;
      // moveToFirst returns false on an empty result, which leads to the null return below.
      // Otherwise only the first row is mapped.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpOpen;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfOpen)) {
          _tmp = null;
        } else {
          // Same three-state Boolean decoding as in getAll: NULL becomes null, 0 becomes false,
          // and nonzero becomes true.
          _tmp = _cursor.getInt(_cursorIndexOfOpen);
        }
        _tmpOpen = _tmp == null ? null : _tmp != 0;
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpPayModel;
        if (_cursor.isNull(_cursorIndexOfPayModel)) {
          _tmpPayModel = null;
        } else {
          _tmpPayModel = _cursor.getString(_cursorIndexOfPayModel);
        }
        final Boolean _tmpAutoReceiving;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAutoReceiving)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAutoReceiving);
        }
        _tmpAutoReceiving = _tmp_1 == null ? null : _tmp_1 != 0;
        final Boolean _tmpAutoSettle;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_2 == null ? null : _tmp_2 != 0;
        final Boolean _tmpCurrent;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCurrent)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfCurrent);
        }
        _tmpCurrent = _tmp_3 == null ? null : _tmp_3 != 0;
        final Boolean _tmpPayTimeout;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfPayTimeout)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfPayTimeout);
        }
        _tmpPayTimeout = _tmp_4 == null ? null : _tmp_4 != 0;
        final Integer _tmpPayTimeoutMin;
        if (_cursor.isNull(_cursorIndexOfPayTimeoutMin)) {
          _tmpPayTimeoutMin = null;
        } else {
          _tmpPayTimeoutMin = _cursor.getInt(_cursorIndexOfPayTimeoutMin);
        }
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
        // Built with the same argument order as in getAll, so both readers produce identical
        // entities for the same row.
        _result = new ShopScanConfigEntity(_tmpId,_tmpOpen,_tmpSource,_tmpType,_tmpMode,_tmpOrderType,_tmpPayModel,_tmpAutoReceiving,_tmpAutoSettle,_tmpCurrent,_tmpPayTimeout,_tmpPayTimeoutMin,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Released in finally so the cursor and the pooled query are freed whether or not a row was
      // found.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this DAO needs no type converters; Boolean columns are converted
  // inline to and from integers.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
