/*
 * Maps `GoodsInventoryEntity` objects to and from rows of the `goods_inventory` table through a
 * Room database. The write methods (insert, insertAll, delete, deleteAll, update) each open their
 * own transaction and pass the entity to one of three statement adapters built in the constructor.
 * Each adapter binds the entity's fields as statement parameters. The read methods (getAll,
 * getById, getByTargets, getBySpecId) bind a pooled query, walk the cursor, and rebuild entities
 * with the same per-column null handling. A single `CoreBigDecimalConverters` instance turns
 * BigDecimal values into strings on the way in and back into BigDecimal on the way out. Every
 * method blocks the calling thread until the database work is done.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of GoodsInventoryDao. Its four key columns, dept_id, target_type, target_id and
 * spec_id, are the ones the delete and update statements match on.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GoodsInventoryDao_Impl implements GoodsInventoryDao {
  // Database every statement, query and transaction here runs against. It is set once in the
  // constructor and shared by all three adapters.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE. Both insert methods use it.
  private final EntityInsertionAdapter<GoodsInventoryEntity> __insertionAdapterOfGoodsInventoryEntity;

  // Deletes rows by the four key columns. Both delete methods use it.
  private final EntityDeletionOrUpdateAdapter<GoodsInventoryEntity> __deletionAdapterOfGoodsInventoryEntity;

  // Rewrites all fifteen columns of the row whose four key columns match the entity. Only update
  // uses it.
  private final EntityDeletionOrUpdateAdapter<GoodsInventoryEntity> __updateAdapterOfGoodsInventoryEntity;

  // Shared by the three bind methods and all four read methods, so stored text and rebuilt
  // BigDecimal values go through the same conversion in both directions.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Builds the three adapters up front so each write method only has to hand its entity over. Each
  // adapter pairs a fixed SQL string with a bind method that fills its placeholders from one
  // entity.
  public GoodsInventoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsInventoryEntity = new EntityInsertionAdapter<GoodsInventoryEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an incoming row that clashes with an existing row on a uniqueness
        // constraint deletes the old row first and then inserts, instead of failing. So inserting
        // an entity whose key already exists overwrites the stored row.
        return "INSERT OR REPLACE INTO `goods_inventory` (`dept_id`,`target_type`,`target_id`,`spec_id`,`is_spec`,`goods_name`,`spec_name`,`count`,`version`,`deduct_count`,`remain_today`,`inventory_mode`,`daily_limit`,`warning_enabled`,`warning_percent`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodsInventoryEntity value) {
        stmt.bindLong(1, value.getDeptId());
        // A null target type is stored as SQL NULL. The delete and update statements compare
        // target_type with "=", so a row stored this way is never matched by them.
        if (value.getTargetType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTargetType());
        }
        stmt.bindLong(3, value.getTargetId());
        stmt.bindLong(4, value.getSpecId());
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. The
        // read methods turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.isSpec() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getGoodsName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGoodsName());
        }
        if (value.getSpecName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSpecName());
        }
        // The converter's string form of the count is what lands in the column. If the converter
        // returns null, the column gets NULL instead.
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(value.getCount());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        // Version is a nullable Integer. A null is kept as SQL NULL rather than 0, so the read
        // side can hand back null again.
        if (value.getVersion() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getVersion());
        }
        // The deduct, remain-today and daily-limit amounts below go through the same
        // converter-then-null check as count, in parameters 10, 11 and 13.
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(value.getDeductCount());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getRemainToday());
        if (_tmp_3 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_3);
        }
        // Inventory mode is stored as its plain string; null becomes SQL NULL.
        if (value.getInventoryMode() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getInventoryMode());
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(value.getDailyLimit());
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_4);
        }
        // Same 1/0 encoding as is_spec.
        final int _tmp_5;
        _tmp_5 = value.getWarningEnabled() ? 1 : 0;
        stmt.bindLong(14, _tmp_5);
        // Warning percent is a primitive int, widened to long for binding; it cannot be null here.
        stmt.bindLong(15, value.getWarningPercent());
      }
    };
    this.__deletionAdapterOfGoodsInventoryEntity = new EntityDeletionOrUpdateAdapter<GoodsInventoryEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the four key fields are bound for a delete. Because target_type is compared with
        // "=", an entity whose target type is null deletes no row.
        return "DELETE FROM `goods_inventory` WHERE `dept_id` = ? AND `target_type` = ? AND `target_id` = ? AND `spec_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodsInventoryEntity value) {
        stmt.bindLong(1, value.getDeptId());
        if (value.getTargetType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTargetType());
        }
        stmt.bindLong(3, value.getTargetId());
        stmt.bindLong(4, value.getSpecId());
      }
    };
    // The update statement takes 19 parameters: 15 new column values, then 4 key values for the
    // WHERE clause.
    this.__updateAdapterOfGoodsInventoryEntity = new EntityDeletionOrUpdateAdapter<GoodsInventoryEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and throw, undoing only its
        // own change. The enclosing transaction in update is then rolled back because the success
        // mark is never reached.
        return "UPDATE OR ABORT `goods_inventory` SET `dept_id` = ?,`target_type` = ?,`target_id` = ?,`spec_id` = ?,`is_spec` = ?,`goods_name` = ?,`spec_name` = ?,`count` = ?,`version` = ?,`deduct_count` = ?,`remain_today` = ?,`inventory_mode` = ?,`daily_limit` = ?,`warning_enabled` = ?,`warning_percent` = ? WHERE `dept_id` = ? AND `target_type` = ? AND `target_id` = ? AND `spec_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodsInventoryEntity value) {
        // Parameters 1 to 15 mirror the insert binding one for one and must stay in the same
        // column order as the SET list.
        stmt.bindLong(1, value.getDeptId());
        if (value.getTargetType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTargetType());
        }
        stmt.bindLong(3, value.getTargetId());
        stmt.bindLong(4, value.getSpecId());
        final int _tmp;
        _tmp = value.isSpec() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getGoodsName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGoodsName());
        }
        if (value.getSpecName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSpecName());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(value.getCount());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getVersion() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getVersion());
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(value.getDeductCount());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getRemainToday());
        if (_tmp_3 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_3);
        }
        if (value.getInventoryMode() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getInventoryMode());
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(value.getDailyLimit());
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_4);
        }
        final int _tmp_5;
        _tmp_5 = value.getWarningEnabled() ? 1 : 0;
        stmt.bindLong(14, _tmp_5);
        stmt.bindLong(15, value.getWarningPercent());
        // Parameters 16 to 19 fill the WHERE clause from the same entity as the SET half. So the
        // key values written equal the key values searched. If a key field on the entity is
        // changed, this targets the row with the new key, not the old one; if no such row exists,
        // nothing changes.
        stmt.bindLong(16, value.getDeptId());
        if (value.getTargetType() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getTargetType());
        }
        stmt.bindLong(18, value.getTargetId());
        stmt.bindLong(19, value.getSpecId());
      }
    };
  }

  @Override
  public void insert(final GoodsInventoryEntity entity) {
    // Room's guard against calling this blocking method while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    // Each write gets its own transaction. If the caller already holds one, this call nests inside
    // it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsInventoryEntity.insert(entity);
      // Reached only if the adapter call did not throw. Without this mark, endTransaction rolls
      // the work back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on exception alike, so the transaction is closed even when binding or
      // execution fails.
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<GoodsInventoryEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are written inside one transaction. An exception on any element skips the
      // success mark, so none of the list is kept. An empty list commits an empty transaction.
      __insertionAdapterOfGoodsInventoryEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GoodsInventoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is discarded here. Deleting an entity
      // that has no matching row is not an error.
      __deletionAdapterOfGoodsInventoryEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<GoodsInventoryEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per list element inside the single transaction opened above, so the
      // deletions succeed or roll back together.
      __deletionAdapterOfGoodsInventoryEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GoodsInventoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entity with no matching row updates zero rows and returns normally. The affected-row
      // count is not passed back to the caller.
      __updateAdapterOfGoodsInventoryEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GoodsInventoryEntity> getAll(final long shopId) {
    // The shopId argument fills the dept_id column, so this returns every inventory row for that
    // department across all target types and specs.
    final String _sql = "SELECT * FROM goods_inventory WHERE dept_id = ?";
    // Takes a statement from Room's shared pool, sized for one argument. It is handed back in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // The false flag asks for the live cursor instead of a copied in-memory one; null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the order of SELECT * does not matter. A missing column
      // throws before any row is read.
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfIsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "is_spec");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDeductCount = CursorUtil.getColumnIndexOrThrow(_cursor, "deduct_count");
      final int _cursorIndexOfRemainToday = CursorUtil.getColumnIndexOrThrow(_cursor, "remain_today");
      final int _cursorIndexOfInventoryMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_mode");
      final int _cursorIndexOfDailyLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "daily_limit");
      final int _cursorIndexOfWarningEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_enabled");
      final int _cursorIndexOfWarningPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_percent");
      // Pre-sized to the row count so the list does not have to grow while rows are added.
      final List<GoodsInventoryEntity> _result = new ArrayList<GoodsInventoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInventoryEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpTargetType;
        // The cursor's isNull is checked before getString, so a NULL column yields a null field,
        // not an empty string.
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final long _tmpSpecId;
        _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        final boolean _tmpIsSpec;
        final int _tmp;
        // Reads the 1/0 flag written by the bind methods; any nonzero stored value counts as true.
        _tmp = _cursor.getInt(_cursorIndexOfIsSpec);
        _tmpIsSpec = _tmp != 0;
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        final BigDecimal _tmpCount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCount);
        }
        // The converter receives null when the column is NULL, so whatever it returns for null
        // becomes the entity's count.
        _tmpCount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Integer _tmpVersion;
        // Checked separately because getInt returns 0 for NULL, which would make a missing version
        // look like version 0.
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        final BigDecimal _tmpDeductCount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDeductCount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDeductCount);
        }
        _tmpDeductCount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpRemainToday;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRemainToday)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRemainToday);
        }
        _tmpRemainToday = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpInventoryMode;
        if (_cursor.isNull(_cursorIndexOfInventoryMode)) {
          _tmpInventoryMode = null;
        } else {
          _tmpInventoryMode = _cursor.getString(_cursorIndexOfInventoryMode);
        }
        final BigDecimal _tmpDailyLimit;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDailyLimit)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfDailyLimit);
        }
        _tmpDailyLimit = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final boolean _tmpWarningEnabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWarningEnabled);
        _tmpWarningEnabled = _tmp_5 != 0;
        final int _tmpWarningPercent;
        _tmpWarningPercent = _cursor.getInt(_cursorIndexOfWarningPercent);
        // Arguments are passed by position and must stay in the entity constructor's parameter
        // order.
        _item = new GoodsInventoryEntity(_tmpDeptId,_tmpTargetType,_tmpTargetId,_tmpSpecId,_tmpIsSpec,_tmpGoodsName,_tmpSpecName,_tmpCount,_tmpVersion,_tmpDeductCount,_tmpRemainToday,_tmpInventoryMode,_tmpDailyLimit,_tmpWarningEnabled,_tmpWarningPercent);
        _result.add(_item);
      }
      // With no matching rows the loop never runs and an empty list is returned, not null.
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and both happen even if
      // reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GoodsInventoryEntity getById(final String targetType, final long targetId,
      final long shopId) {
    // spec_id is not filtered, so a product with several spec rows has more than one match. With
    // LIMIT 1 and no ORDER BY, SQLite decides which of them comes back.
    final String _sql = "SELECT * FROM goods_inventory WHERE target_type = ? AND target_id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Binding NULL makes "target_type = ?" false for every row, so a null targetType always leads
    // to a null result.
    if (targetType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetType);
    }
    // Placeholders are numbered from 1 in the order they appear in the SQL string: type, then
    // target id, then department.
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Same live-cursor query as getAll: no copy to memory and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfIsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "is_spec");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDeductCount = CursorUtil.getColumnIndexOrThrow(_cursor, "deduct_count");
      final int _cursorIndexOfRemainToday = CursorUtil.getColumnIndexOrThrow(_cursor, "remain_today");
      final int _cursorIndexOfInventoryMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_mode");
      final int _cursorIndexOfDailyLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "daily_limit");
      final int _cursorIndexOfWarningEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_enabled");
      final int _cursorIndexOfWarningPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_percent");
      final GoodsInventoryEntity _result;
      // Reads at most the first row. An empty cursor leaves the method with a null result instead
      // of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final long _tmpSpecId;
        _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        final boolean _tmpIsSpec;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSpec);
        _tmpIsSpec = _tmp != 0;
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        final BigDecimal _tmpCount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCount);
        }
        _tmpCount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        final BigDecimal _tmpDeductCount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDeductCount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDeductCount);
        }
        _tmpDeductCount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpRemainToday;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRemainToday)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRemainToday);
        }
        _tmpRemainToday = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpInventoryMode;
        if (_cursor.isNull(_cursorIndexOfInventoryMode)) {
          _tmpInventoryMode = null;
        } else {
          _tmpInventoryMode = _cursor.getString(_cursorIndexOfInventoryMode);
        }
        final BigDecimal _tmpDailyLimit;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDailyLimit)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfDailyLimit);
        }
        _tmpDailyLimit = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final boolean _tmpWarningEnabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWarningEnabled);
        _tmpWarningEnabled = _tmp_5 != 0;
        final int _tmpWarningPercent;
        _tmpWarningPercent = _cursor.getInt(_cursorIndexOfWarningPercent);
        // The row is rebuilt exactly as in getAll, column by column, with the same null and flag
        // handling.
        _result = new GoodsInventoryEntity(_tmpDeptId,_tmpTargetType,_tmpTargetId,_tmpSpecId,_tmpIsSpec,_tmpGoodsName,_tmpSpecName,_tmpCount,_tmpVersion,_tmpDeductCount,_tmpRemainToday,_tmpInventoryMode,_tmpDailyLimit,_tmpWarningEnabled,_tmpWarningPercent);
      } else {
        // Callers must expect null for "no such inventory row".
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GoodsInventoryEntity> getByTargets(final List<String> targetTypes,
      final List<Long> targetIds, final long shopId) {
    // The SQL is built per call because the number of IN placeholders depends on the sizes of the
    // two lists. Calling size on a null list throws before any query runs.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM goods_inventory WHERE target_type IN (");
    final int _inputSize = targetTypes.size();
    // Writes one "?" per list element, comma-separated. For three types this writes "?,?,?".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The two IN lists are checked independently. A row matches when its type is anywhere in the
    // first list and its id is anywhere in the second, not only when they sit at the same index.
    // For example, types [A, B] and ids [1, 2] also return row (A, 2).
    _stringBuilder.append(") AND target_id IN (");
    final int _inputSize_1 = targetIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // The department comes last, so its parameter number depends on both list sizes.
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Total parameter count. With 2 types and 3 ids this is 2 + 3 + 1 = 6: types take slots 1 to
    // 2, ids 3 to 5, and shopId slot 6. The total must stay within SQLite's limit on bound
    // parameters.
    final int _argCount = _inputSize + _inputSize_1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the types to slots 1 through _inputSize in list order; a null element becomes NULL and
    // matches no row.
    for (String _item : targetTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Resets the counter to the first id slot instead of relying on where the previous loop
    // stopped.
    _argIndex = 1 + _inputSize;
    for (Long _item_1 : targetIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        // The null check above means unboxing here cannot throw.
        _statement.bindLong(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // Last slot, just after both lists: for 2 types and 3 ids this is 6.
    _argIndex = 1 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // An empty list produces "IN ()", which SQLite treats as matching nothing, so the result is an
    // empty list.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfIsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "is_spec");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDeductCount = CursorUtil.getColumnIndexOrThrow(_cursor, "deduct_count");
      final int _cursorIndexOfRemainToday = CursorUtil.getColumnIndexOrThrow(_cursor, "remain_today");
      final int _cursorIndexOfInventoryMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_mode");
      final int _cursorIndexOfDailyLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "daily_limit");
      final int _cursorIndexOfWarningEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_enabled");
      final int _cursorIndexOfWarningPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_percent");
      // Rows come back in whatever order SQLite scans them, not in the order of the input lists.
      final List<GoodsInventoryEntity> _result = new ArrayList<GoodsInventoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GoodsInventoryEntity _item_2;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final long _tmpSpecId;
        _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        final boolean _tmpIsSpec;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSpec);
        _tmpIsSpec = _tmp != 0;
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        final BigDecimal _tmpCount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCount);
        }
        _tmpCount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        final BigDecimal _tmpDeductCount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDeductCount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDeductCount);
        }
        _tmpDeductCount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpRemainToday;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRemainToday)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRemainToday);
        }
        _tmpRemainToday = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpInventoryMode;
        if (_cursor.isNull(_cursorIndexOfInventoryMode)) {
          _tmpInventoryMode = null;
        } else {
          _tmpInventoryMode = _cursor.getString(_cursorIndexOfInventoryMode);
        }
        final BigDecimal _tmpDailyLimit;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDailyLimit)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfDailyLimit);
        }
        _tmpDailyLimit = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final boolean _tmpWarningEnabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWarningEnabled);
        _tmpWarningEnabled = _tmp_5 != 0;
        final int _tmpWarningPercent;
        _tmpWarningPercent = _cursor.getInt(_cursorIndexOfWarningPercent);
        // Built with the same per-column handling as getAll and added in cursor order.
        _item_2 = new GoodsInventoryEntity(_tmpDeptId,_tmpTargetType,_tmpTargetId,_tmpSpecId,_tmpIsSpec,_tmpGoodsName,_tmpSpecName,_tmpCount,_tmpVersion,_tmpDeductCount,_tmpRemainToday,_tmpInventoryMode,_tmpDailyLimit,_tmpWarningEnabled,_tmpWarningPercent);
        _result.add(_item_2);
      }
      // Returned list is empty, not null, when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GoodsInventoryEntity getBySpecId(final String targetType, final long targetId,
      final long specId, final long shopId) {
    // Filters on all four key columns plus dept_id, so at most one row can match; LIMIT 1 only
    // stops the scan early.
    final String _sql = "SELECT * FROM goods_inventory WHERE target_type = ? AND target_id = ? AND spec_id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // As in getById, a null targetType binds NULL and no row can match.
    if (targetType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetType);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, specId);
    _argIndex = 4;
    // shopId again fills dept_id, here as the fourth parameter.
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfIsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "is_spec");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDeductCount = CursorUtil.getColumnIndexOrThrow(_cursor, "deduct_count");
      final int _cursorIndexOfRemainToday = CursorUtil.getColumnIndexOrThrow(_cursor, "remain_today");
      final int _cursorIndexOfInventoryMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inventory_mode");
      final int _cursorIndexOfDailyLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "daily_limit");
      final int _cursorIndexOfWarningEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_enabled");
      final int _cursorIndexOfWarningPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "warning_percent");
      final GoodsInventoryEntity _result;
      // No matching row leaves the result null; otherwise the single row is read.
      if (_cursor.moveToFirst()) {
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpTargetType;
        if (_cursor.isNull(_cursorIndexOfTargetType)) {
          _tmpTargetType = null;
        } else {
          _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        }
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final long _tmpSpecId;
        _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        final boolean _tmpIsSpec;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSpec);
        _tmpIsSpec = _tmp != 0;
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        final BigDecimal _tmpCount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCount);
        }
        _tmpCount = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        final BigDecimal _tmpDeductCount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDeductCount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDeductCount);
        }
        _tmpDeductCount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final BigDecimal _tmpRemainToday;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRemainToday)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRemainToday);
        }
        _tmpRemainToday = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpInventoryMode;
        if (_cursor.isNull(_cursorIndexOfInventoryMode)) {
          _tmpInventoryMode = null;
        } else {
          _tmpInventoryMode = _cursor.getString(_cursorIndexOfInventoryMode);
        }
        final BigDecimal _tmpDailyLimit;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDailyLimit)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfDailyLimit);
        }
        _tmpDailyLimit = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        final boolean _tmpWarningEnabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfWarningEnabled);
        _tmpWarningEnabled = _tmp_5 != 0;
        final int _tmpWarningPercent;
        _tmpWarningPercent = _cursor.getInt(_cursorIndexOfWarningPercent);
        // Rebuilt with the same column-to-field mapping as the other read methods.
        _result = new GoodsInventoryEntity(_tmpDeptId,_tmpTargetType,_tmpTargetId,_tmpSpecId,_tmpIsSpec,_tmpGoodsName,_tmpSpecName,_tmpCount,_tmpVersion,_tmpDeductCount,_tmpRemainToday,_tmpInventoryMode,_tmpDailyLimit,_tmpWarningEnabled,_tmpWarningPercent);
      } else {
        _result = null;
      }
      // Null means no inventory row exists for this exact target, spec and department.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No converter instance has to be supplied from outside: the only converter used is created in
  // this class's own field initializer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
