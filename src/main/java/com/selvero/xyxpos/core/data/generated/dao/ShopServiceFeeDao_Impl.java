/*
 * Stores and loads shop service fee rows in the SQLite table shop_service_fee through Room,
 * mapping each ShopServiceFeeEntity to ten columns and back. Writes use three adapters and one
 * shared delete statement, all built once in the constructor, and each write method wraps its
 * statement in a transaction of its own. Reads bind id and deptId arguments to a pooled query,
 * walk the cursor and rebuild entities. Nullable integers become Booleans again, and text becomes
 * BigDecimal through the shared converter. Every method blocks the calling thread and first checks
 * that it is not inside a suspending transaction.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopServiceFeeDao_Impl implements ShopServiceFeeDao {
  // Database that every adapter, statement and query runs against; it also supplies the begin,
  // mark-successful and end transaction calls.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ShopServiceFeeEntity> __insertionAdapterOfShopServiceFeeEntity;

  // One converter instance shared by both binders and both readers. It turns the BigDecimal rate
  // and amount into text for storage and back into BigDecimal when reading.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<ShopServiceFeeEntity> __deletionAdapterOfShopServiceFeeEntity;

  private final EntityDeletionOrUpdateAdapter<ShopServiceFeeEntity> __updateAdapterOfShopServiceFeeEntity;

  // Compiled statement reused by deleteAllRows; each acquire must be paired with a release so the
  // statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Builds every adapter and the shared statement up front, so each write method below only binds
  // values and runs them.
  public ShopServiceFeeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopServiceFeeEntity = new EntityInsertionAdapter<ShopServiceFeeEntity>(__db) {
      @Override
      public String createQuery() {
        // Under SQLite's OR REPLACE, a new row that clashes on a unique or primary key replaces
        // the stored row instead of failing.
        return "INSERT OR REPLACE INTO `shop_service_fee` (`id`,`status`,`rate`,`take`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`amount`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopServiceFeeEntity value) {
        // Placeholders are 1-based and follow the column order of the INSERT text, so any change
        // to that column list must shift these indices with it.
        stmt.bindLong(1, value.getId());
        final Integer _tmp;
        if (value.getStatus() == null) {
          _tmp = null;
        } else {
          // Three-state flag: true binds 1, false binds 0 and a null status binds SQL NULL. The
          // readers turn NULL back into null, not false.
          _tmp = value.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // Rate is stored as text. Whenever the converter yields null, the column receives SQL NULL
        // instead of a string.
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(value.getRate());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.getTake() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getTake() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_2);
        }
        // deptId is a nullable Long, so an entity without one is stored with NULL and will not
        // match the deptId filters used by the readers and deleteAllRows.
        if (value.getDeptId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCreateTime());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUpdateBy());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUpdateTime());
        }
        // Amount follows the same text-or-NULL rule as rate.
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getAmount());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
      }
    };
    this.__deletionAdapterOfShopServiceFeeEntity = new EntityDeletionOrUpdateAdapter<ShopServiceFeeEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the other fields of the entity passed in do not affect which
        // row is removed.
        return "DELETE FROM `shop_service_fee` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopServiceFeeEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfShopServiceFeeEntity = new EntityDeletionOrUpdateAdapter<ShopServiceFeeEntity>(__db) {
      @Override
      public String createQuery() {
        // Under OR ABORT, a constraint violation stops the statement with an error. That error
        // leaves update without marking its transaction successful.
        return "UPDATE OR ABORT `shop_service_fee` SET `id` = ?,`status` = ?,`rate` = ?,`take` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`amount` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopServiceFeeEntity value) {
        // Position 1 writes the id column and position 11 picks the row, and both take the
        // entity's own id. So an update rewrites the other nine columns but never moves a row to a
        // new id.
        stmt.bindLong(1, value.getId());
        final Integer _tmp;
        if (value.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = value.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(value.getRate());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.getTake() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getTake() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_2);
        }
        if (value.getDeptId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCreateTime());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUpdateBy());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUpdateTime());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getAmount());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        stmt.bindLong(11, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every fee row for one deptId in a single statement. If no row matches, nothing
        // is deleted and no error is raised.
        return "DELETE FROM shop_service_fee WHERE deptId = ?";
      }
    };
  }

  @Override
  public void insert(final ShopServiceFeeEntity entity) {
    // Room throws here if the call happens inside a suspending transaction, because this blocking
    // call could deadlock it.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, the finally block ends the transaction without it being marked
    // successful, and the change is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopServiceFeeEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<ShopServiceFeeEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes into one transaction, so a failure on any element keeps none of them.
      // An empty list commits nothing.
      __insertionAdapterOfShopServiceFeeEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ShopServiceFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entity whose id has no stored row deletes nothing and raises no error.
      __deletionAdapterOfShopServiceFeeEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<ShopServiceFeeEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is deleted by its id inside one transaction, so either all of the deletions
      // persist or none do.
      __deletionAdapterOfShopServiceFeeEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ShopServiceFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If no row has the entity's id, nothing changes; the update does not insert a missing row.
      __updateAdapterOfShopServiceFeeEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The argument shopId is compared with the deptId column.
  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction begins. Position 1 is its
    // only placeholder.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes last and sits in finally, so the statement returns for reuse even when the
      // delete throws.
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  @Override
  public List<ShopServiceFeeEntity> getAll(final long shopId) {
    // Returns every fee row whose deptId equals shopId, in whatever order SQLite produces, since
    // the query has no ORDER BY.
    final String _sql = "SELECT * FROM shop_service_fee WHERE deptId = ?";
    // Takes a pooled query object with one argument slot. It is returned to the pool in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor into memory and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop. A missing column throws immediately
      // instead of failing on some row later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfTake = CursorUtil.getColumnIndexOrThrow(_cursor, "take");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      // Capacity is set from the row count. With no matching rows the loop never runs, and an
      // empty list is returned, not null.
      final List<ShopServiceFeeEntity> _result = new ArrayList<ShopServiceFeeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopServiceFeeEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        // Any non-zero value reads as true, so a stored 2 gives true, 0 gives false and NULL gives
        // null.
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final BigDecimal _tmpRate;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfRate);
        }
        // Column text goes through the converter. A NULL column reaches the converter as null.
        _tmpRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpTake;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTake)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfTake);
        }
        _tmpTake = _tmp_2 == null ? null : _tmp_2 != 0;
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
        final BigDecimal _tmpAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        // Arguments follow the entity constructor's order, which differs from nothing here but
        // must stay aligned if fields are added.
        _item = new ShopServiceFeeEntity(_tmpId,_tmpStatus,_tmpRate,_tmpTake,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, whether the loop finishes or
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ShopServiceFeeEntity getById(final long id, final long shopId) {
    // Returns the fee with this id only if it also belongs to the given deptId, so one shop cannot
    // load another shop's row by id alone.
    final String _sql = "SELECT * FROM shop_service_fee WHERE id = ? AND deptId = ? LIMIT 1";
    // Two argument slots: the id goes in position 1 and shopId in position 2, matching the order
    // of the placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfTake = CursorUtil.getColumnIndexOrThrow(_cursor, "take");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final ShopServiceFeeEntity _result;
      // LIMIT 1 means at most one row arrives, so only the first position is read.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final BigDecimal _tmpRate;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfRate);
        }
        _tmpRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpTake;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTake)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfTake);
        }
        _tmpTake = _tmp_2 == null ? null : _tmp_2 != 0;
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
        final BigDecimal _tmpAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        _result = new ShopServiceFeeEntity(_tmpId,_tmpStatus,_tmpRate,_tmpTake,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpAmount);
      } else {
        // No row matching both id and deptId yields null, so callers must check the result before
        // using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query goes back for reuse after the cursor is closed, on both the found and the
      // not-found paths.
      _statement.release();
    }
  }

  // Lists no converter classes; the BigDecimal converter is instead created directly in the field
  // above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
