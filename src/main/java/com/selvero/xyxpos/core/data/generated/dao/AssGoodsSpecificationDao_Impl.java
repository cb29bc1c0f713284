/*
 * Maps rows of the ass_goods_specification table to and from AssGoodsSpecificationEntity objects
 * through Room on Android. The constructor prepares four entity adapters and one shared delete
 * statement, all bound to the same RoomDatabase, and each write method wraps its adapter call in
 * its own transaction. Reads build a query, run it through DBUtil, then turn each cursor row field
 * by field into a new entity, converting stored text back into BigDecimal through the shared
 * converter and stored integers back into nullable Booleans. The three reads and deleteAllRows
 * filter on dept_id, while insert, insertAll, delete and update take whole entities, with delete
 * and update matching on id alone.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements AssGoodsSpecificationDao with blocking calls; every method checks through
 * assertNotSuspendingTransaction that it is not running inside a suspending Room transaction
 * before it touches the database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AssGoodsSpecificationDao_Impl implements AssGoodsSpecificationDao {
  // Database that every adapter and query in this class is bound to; its transaction calls give
  // the write methods their all-or-nothing behaviour.
  private final RoomDatabase __db;

  // Insert adapter with OR REPLACE conflict handling, used only by insertAll.
  private final EntityInsertionAdapter<AssGoodsSpecificationEntity> __insertionAdapterOfAssGoodsSpecificationEntity;

  // Insert adapter with OR ABORT conflict handling, used only by insert; a row that breaks a
  // uniqueness constraint makes the statement fail instead of overwriting the stored row.
  private final EntityInsertionAdapter<AssGoodsSpecificationEntity> __insertionAdapterOfAssGoodsSpecificationEntity_1;

  // Single converter instance shared by the three adapters that write whole entities and by the
  // three readers. As a field initializer it is set before the constructor body creates the
  // adapters, so their bind methods never see it unset.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Deletes by id only; the entity's other fields, dept_id included, play no part in which row
  // goes.
  private final EntityDeletionOrUpdateAdapter<AssGoodsSpecificationEntity> __deletionAdapterOfAssGoodsSpecificationEntity;

  // Rewrites every column of the row whose id matches the entity's id, aborting on a constraint
  // violation.
  private final EntityDeletionOrUpdateAdapter<AssGoodsSpecificationEntity> __updateAdapterOfAssGoodsSpecificationEntity;

  // Reusable compiled statement for deleteAllRows; each use must acquire it and then release it so
  // the same statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Builds every adapter once per instance; each supplies its SQL through createQuery, so nothing
  // is prepared against the database until a method first runs.
  public AssGoodsSpecificationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list in createQuery and the placeholder numbers in bind must stay in the same
    // order; adding a column means shifting every later index in both.
    this.__insertionAdapterOfAssGoodsSpecificationEntity = new EntityInsertionAdapter<AssGoodsSpecificationEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means an incoming row that conflicts with a stored one deletes the stored row
        // first, so insertAll also serves as an overwrite by id and never throws for a duplicate.
        return "INSERT OR REPLACE INTO `ass_goods_specification` (`id`,`dept_id`,`goods_id`,`cover`,`specification_id`,`price`,`vip_price`,`discount_status`,`discount_rate`,`cost_price`,`status`,`stock_strategy`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Writes the entity's fourteen fields into placeholders 1 to 14; the long id fields are
      // bound directly, while each nullable field gets an explicit bindNull branch.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssGoodsSpecificationEntity entity) {
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getDeptId());
        stmt.bindLong(3, entity.getGoodsId());
        if (entity.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getCover());
        }
        stmt.bindLong(5, entity.getSpecificationId());
        // Prices are stored as the text the converter returns rather than as a REAL, so no binary
        // floating-point rounding enters at this layer; a null result from the converter becomes
        // SQL NULL.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        // A nullable Boolean has three states and is written as 1, 0 or NULL, so a missing flag
        // stays distinct from false when read back; for example Boolean.TRUE binds 1 and null
        // binds NULL.
        final Integer _tmp_2;
        if (entity.getDiscountStatus() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        // The Integer rate is unboxed only after the null check, since bindLong takes a primitive
        // long and unboxing null would throw.
        if (entity.getDiscountRate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, entity.getDiscountRate());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getCostPrice());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final Integer _tmp_4;
        if (entity.getStatus() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        // Stock strategy, creator and creation time are plain strings bound with no conversion, so
        // the time is stored as whatever text the entity holds.
        if (entity.getStockStrategy() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getStockStrategy());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getCreateTime());
        }
      }
    };
    // Same binding as the OR REPLACE adapter, differing only in the conflict clause; any change to
    // the column set has to be made here, in that adapter and in the update adapter.
    this.__insertionAdapterOfAssGoodsSpecificationEntity_1 = new EntityInsertionAdapter<AssGoodsSpecificationEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT undoes only the failing statement and raises an error to the caller, so a
        // duplicate never replaces the stored row.
        return "INSERT OR ABORT INTO `ass_goods_specification` (`id`,`dept_id`,`goods_id`,`cover`,`specification_id`,`price`,`vip_price`,`discount_status`,`discount_rate`,`cost_price`,`status`,`stock_strategy`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssGoodsSpecificationEntity entity) {
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getDeptId());
        stmt.bindLong(3, entity.getGoodsId());
        if (entity.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getCover());
        }
        stmt.bindLong(5, entity.getSpecificationId());
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final Integer _tmp_2;
        if (entity.getDiscountStatus() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        if (entity.getDiscountRate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, entity.getDiscountRate());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getCostPrice());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final Integer _tmp_4;
        if (entity.getStatus() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        if (entity.getStockStrategy() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getStockStrategy());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getCreateTime());
        }
      }
    };
    // Binds only the id into the single WHERE placeholder; an id with no stored row deletes
    // nothing and raises no error.
    this.__deletionAdapterOfAssGoodsSpecificationEntity = new EntityDeletionOrUpdateAdapter<AssGoodsSpecificationEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `ass_goods_specification` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssGoodsSpecificationEntity entity) {
        stmt.bindLong(1, entity.getId());
      }
    };
    // Placeholders 1 to 14 set the columns in the same order as the inserts and placeholder 15
    // selects the row, so id is written back to the very value it is matched on and cannot change
    // through this path.
    this.__updateAdapterOfAssGoodsSpecificationEntity = new EntityDeletionOrUpdateAdapter<AssGoodsSpecificationEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR ABORT `ass_goods_specification` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`cover` = ?,`specification_id` = ?,`price` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`cost_price` = ?,`status` = ?,`stock_strategy` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssGoodsSpecificationEntity entity) {
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getDeptId());
        stmt.bindLong(3, entity.getGoodsId());
        if (entity.getCover() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getCover());
        }
        stmt.bindLong(5, entity.getSpecificationId());
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final Integer _tmp_2;
        if (entity.getDiscountStatus() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        if (entity.getDiscountRate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, entity.getDiscountRate());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getCostPrice());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final Integer _tmp_4;
        if (entity.getStatus() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        if (entity.getStockStrategy() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getStockStrategy());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getCreateTime());
        }
        // The fifteenth placeholder is the WHERE key and reuses the entity's id, so an entity
        // whose id has no stored row updates nothing.
        stmt.bindLong(15, entity.getId());
      }
    };
    // The only statement here that is not tied to an entity; its single placeholder takes the
    // department id bound in deleteAllRows.
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only the rows of the bound dept_id; rows of other departments stay, so clearing
        // the whole table takes one call per department.
        final String _query = "DELETE FROM ass_goods_specification WHERE dept_id = ?";
        return _query;
      }
    };
  }

  // Inserts one entity through the OR ABORT adapter inside its own transaction; if the insert
  // throws, setTransactionSuccessful is skipped and endTransaction in the finally block rolls the
  // work back before the exception reaches the caller.
  @Override
  public void insert(final AssGoodsSpecificationEntity entity) {
    // Fails fast when the current thread is inside a suspending Room transaction, where opening a
    // blocking transaction here could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssGoodsSpecificationEntity_1.insert(entity);
      // Reached only when the insert did not throw; without this call endTransaction would roll
      // back even a successful insert.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole list in one transaction with OR REPLACE, so either every entity lands or, if
  // one bind or step throws, none do; an empty list commits an empty transaction and changes
  // nothing.
  @Override
  public void insertAll(final List<AssGoodsSpecificationEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Duplicate ids within the list resolve in list order: for ids [3, 3] the second entity
      // replaces the first, leaving one row that holds the second entity's values.
      __insertionAdapterOfAssGoodsSpecificationEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the id-only delete in a transaction; the affected-row count that handle returns is
  // discarded, so callers cannot tell whether a row existed.
  @Override
  public void delete(final AssGoodsSpecificationEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAssGoodsSpecificationEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites all columns of the row with the entity's id in one transaction; like delete it
  // drops the affected count, so updating a row that was never inserted does nothing rather than
  // creating it.
  @Override
  public void update(final AssGoodsSpecificationEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAssGoodsSpecificationEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds the department id before opening the transaction, then runs the shared delete; the
  // nested finally blocks end the transaction first and release the shared statement second, so
  // the statement is handed back even when the delete throws.
  @Override
  public void deleteAllRows(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // Must be paired with the release in the outer finally; a statement left acquired would keep
    // the cached one from being reused.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deptId);
    try {
      __db.beginTransaction();
      try {
        // Returns the number of removed rows, which is dropped here, so a department with no rows
        // is not an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Reads every row for one department with no ORDER BY, so callers must not rely on a particular
  // order; an unknown dept_id yields an empty list, never null.
  @Override
  public List<AssGoodsSpecificationEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM ass_goods_specification WHERE dept_id = ?";
    // Takes a pooled query object sized for one argument; the finally block releases it so the
    // pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor into memory first, and with no
    // cancellation signal the query runs to completion.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; if a column is missing from
      // the result, getColumnIndexOrThrow throws and the finally block still closes the cursor.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "specification_id");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // Presizing with getCount avoids regrowing the list while rows are added.
      final List<AssGoodsSpecificationEntity> _result = new ArrayList<AssGoodsSpecificationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssGoodsSpecificationEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final long _tmpSpecificationId;
        _tmpSpecificationId = _cursor.getLong(_cursorIndexOfSpecificationId);
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        // A NULL price reaches the converter as null, and whatever the converter returns is stored
        // on the entity unchanged, so the entity's price nullability follows the converter.
        final BigDecimal _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpVipPrice;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmpVipPrice = null;
        } else {
          _tmpVipPrice = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpVipPrice);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        // Any nonzero integer reads as true, 0 as false and NULL as null; a stored 1 gives
        // Boolean.TRUE, and a stored 2, which the binds in this class never write, also gives
        // TRUE.
        _tmpDiscountStatus = _tmp == null ? null : _tmp != 0;
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final String _tmpCostPrice;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmpCostPrice = null;
        } else {
          _tmpCostPrice = _cursor.getString(_cursorIndexOfCostPrice);
        }
        final BigDecimal _tmpCostPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpCostPrice);
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        // Constructor arguments follow the table's column order; reordering the entity's
        // constructor has to be matched here and in the other two readers.
        _item = new AssGoodsSpecificationEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpCover,_tmpSpecificationId,_tmpPrice_1,_tmpVipPrice_1,_tmpDiscountStatus,_tmpDiscountRate,_tmpCostPrice_1,_tmpStatus,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both return and exception, so a failed row conversion still frees the cursor and
      // returns the query object to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row matching both id and dept_id, or null when none does; an id that exists only
  // under another department also yields null, so the department scopes the lookup.
  @Override
  public AssGoodsSpecificationEntity getById(final long id, final long deptId) {
    final String _sql = "SELECT * FROM ass_goods_specification WHERE id = ? AND dept_id = ? LIMIT 1";
    // Two placeholders, bound in SQL order: id at 1 and deptId at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "specification_id");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final AssGoodsSpecificationEntity _result;
      // moveToFirst is false for an empty result, which selects the null branch below; LIMIT 1
      // means at most one row is ever read.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final long _tmpSpecificationId;
        _tmpSpecificationId = _cursor.getLong(_cursorIndexOfSpecificationId);
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpVipPrice;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmpVipPrice = null;
        } else {
          _tmpVipPrice = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpVipPrice);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        _tmpDiscountStatus = _tmp == null ? null : _tmp != 0;
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final String _tmpCostPrice;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmpCostPrice = null;
        } else {
          _tmpCostPrice = _cursor.getString(_cursorIndexOfCostPrice);
        }
        final BigDecimal _tmpCostPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpCostPrice);
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        _result = new AssGoodsSpecificationEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpCover,_tmpSpecificationId,_tmpPrice_1,_tmpVipPrice_1,_tmpDiscountStatus,_tmpDiscountRate,_tmpCostPrice_1,_tmpStatus,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches every specification whose goods_id is in the given list for one department, building
  // the IN clause at run time with one placeholder per list element; an empty list produces IN (),
  // which SQLite accepts and matches nothing, so the result is an empty list.
  @Override
  public List<AssGoodsSpecificationEntity> getByGoodsIds(final List<Long> goodsIds,
      final long deptId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_goods_specification WHERE goods_id IN (");
    final int _inputSize = goodsIds.size();
    // For goodsIds [5, 7, 9] this appends ?,?,? and the finished SQL ends in IN (?,?,?) AND
    // dept_id = ?, four placeholders in all.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the placeholder count; SQLite also caps how many host
    // parameters one statement may carry, so a very long goodsIds list can fail when the statement
    // is prepared.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      // A null element is bound as SQL NULL, and since NULL never compares equal inside IN, it
      // adds no rows to the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The department id always takes the last placeholder; with [5, 7, 9] the loop has filled 1 to
    // 3 with goods ids and deptId goes to 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "specification_id");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<AssGoodsSpecificationEntity> _result = new ArrayList<AssGoodsSpecificationEntity>(_cursor.getCount());
      // Rows come back in whatever order SQLite chooses, not the order of goodsIds; a goods id
      // with several specifications contributes several entries, while a goods id repeated in the
      // list still matches each row once.
      while (_cursor.moveToNext()) {
        final AssGoodsSpecificationEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final long _tmpSpecificationId;
        _tmpSpecificationId = _cursor.getLong(_cursorIndexOfSpecificationId);
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpVipPrice;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmpVipPrice = null;
        } else {
          _tmpVipPrice = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpVipPrice);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        _tmpDiscountStatus = _tmp == null ? null : _tmp != 0;
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final String _tmpCostPrice;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmpCostPrice = null;
        } else {
          _tmpCostPrice = _cursor.getString(_cursorIndexOfCostPrice);
        }
        final BigDecimal _tmpCostPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpCostPrice);
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        _item_1 = new AssGoodsSpecificationEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpCover,_tmpSpecificationId,_tmpPrice_1,_tmpVipPrice_1,_tmpDiscountStatus,_tmpDiscountRate,_tmpCostPrice_1,_tmpStatus,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes that the database builder must supply, since
  // CoreBigDecimalConverters is constructed directly in this class's field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
