/*
 * Stores and loads AssPackageGoodsEntity rows in the ass_package_goods table through a
 * RoomDatabase. Writes go through statement adapters built once in the constructor. Each public
 * write method wraps its adapter in its own transaction, which commits only when the statement
 * finishes without throwing. Reads take a pooled query, bind ids plus the shopId value against
 * dept_id, then map each cursor row column by column into a new entity, closing the cursor and
 * releasing the query in finally. Price passes through one shared CoreBigDecimalConverters
 * instance as text in both directions, while every other column maps straight to a long, Integer
 * or String value.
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
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssPackageGoodsDao_Impl implements AssPackageGoodsDao {
  // The database every adapter and statement is tied to; its beginTransaction and endTransaction
  // frame each write method below.
  private final RoomDatabase __db;

  // Used only by insertAll. It is kept apart from the ABORT adapter because the conflict policy
  // lives in the SQL text, so each policy needs its own statement.
  private final EntityInsertionAdapter<AssPackageGoodsEntity> __insertionAdapterOfAssPackageGoodsEntity;

  // Used only by insert. INSERT OR ABORT makes a unique-key clash throw instead of replacing the
  // row, so a single insert never overwrites an existing row.
  private final EntityInsertionAdapter<AssPackageGoodsEntity> __insertionAdapterOfAssPackageGoodsEntity_1;

  // One converter instance shared by every bind and every read in this class, turning price
  // between BigDecimal and the text kept in the price column.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Matches rows by id alone, so only the entity's id matters when deleting.
  private final EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity> __deletionAdapterOfAssPackageGoodsEntity;

  // Rewrites all eight columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity> __updateAdapterOfAssPackageGoodsEntity;

  // Compiled once and reused across calls to deleteAllRows; each use must acquire it and release
  // it afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Builds every adapter and the shared statement once per DAO instance. Each holds only a
  // reference to __db and compiles its SQL when first acquired, not here.
  public AssPackageGoodsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssPackageGoodsEntity = new EntityInsertionAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE makes insertAll() an upsert: a row that clashes on id, or on any other unique
        // constraint, is deleted and replaced by the new values. The column order here must match
        // bind indexes 1 to 8 below.
        return "INSERT OR REPLACE INTO `ass_package_goods` (`id`,`dept_id`,`package_id`,`goods_id`,`quantity`,`price`,`goods_name`,`stall_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Each nullable boxed field is tested before binding because bindLong and bindString would
      // fail on a null (unboxing throws). Binding NULL instead keeps a missing value NULL in the
      // table. Quantity is an Integer and is widened to long here.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssPackageGoodsEntity entity) {
        // id and dept_id are primitive on the entity, so they are bound with no null check.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getDeptId());
        if (entity.getPackageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, entity.getPackageId());
        }
        if (entity.getGoodsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, entity.getGoodsId());
        }
        if (entity.getQuantity() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, entity.getQuantity());
        }
        // Price is turned into a string by the converter first; if that gives null the column gets
        // NULL, otherwise the text is stored.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (entity.getGoodsName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getGoodsName());
        }
        if (entity.getStallId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, entity.getStallId());
        }
      }
    };
    // Same eight columns and the same bind order as the adapter above; only the conflict clause
    // differs.
    this.__insertionAdapterOfAssPackageGoodsEntity_1 = new EntityInsertionAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Under ABORT, a clash on id or on another unique constraint fails the statement. That
        // surfaces as an exception out of insert() and rolls back its transaction.
        return "INSERT OR ABORT INTO `ass_package_goods` (`id`,`dept_id`,`package_id`,`goods_id`,`quantity`,`price`,`goods_name`,`stall_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssPackageGoodsEntity entity) {
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getDeptId());
        if (entity.getPackageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, entity.getPackageId());
        }
        if (entity.getGoodsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, entity.getGoodsId());
        }
        if (entity.getQuantity() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, entity.getQuantity());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (entity.getGoodsName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getGoodsName());
        }
        if (entity.getStallId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, entity.getStallId());
        }
      }
    };
    this.__deletionAdapterOfAssPackageGoodsEntity = new EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the id placeholder is bound, so the other fields of the passed entity play no part;
        // an id not in the table deletes nothing.
        return "DELETE FROM `ass_package_goods` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssPackageGoodsEntity entity) {
        stmt.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAssPackageGoodsEntity = new EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The WHERE placeholder is index 9, after the eight SET values. With ABORT, a new value
        // that breaks a unique constraint fails the statement and throws.
        return "UPDATE OR ABORT `ass_package_goods` SET `id` = ?,`dept_id` = ?,`package_id` = ?,`goods_id` = ?,`quantity` = ?,`price` = ?,`goods_name` = ?,`stall_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AssPackageGoodsEntity entity) {
        // Index 1 and index 9 both take entity.getId(), so the id column is set to the value it
        // already has and the row is found by that same id. A different id cannot be written
        // through this statement.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getDeptId());
        if (entity.getPackageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, entity.getPackageId());
        }
        if (entity.getGoodsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, entity.getGoodsId());
        }
        if (entity.getQuantity() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, entity.getQuantity());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (entity.getGoodsName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getGoodsName());
        }
        if (entity.getStallId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, entity.getStallId());
        }
        stmt.bindLong(9, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Scopes the delete to one dept_id; rows holding any other dept_id value stay in the
        // table.
        final String _query = "DELETE FROM ass_package_goods WHERE dept_id = ?";
        return _query;
      }
    };
  }

  // Inserts one row inside its own transaction. If the OR ABORT insert throws,
  // setTransactionSuccessful is skipped and endTransaction rolls the transaction back.
  @Override
  public void insert(final AssPackageGoodsEntity entity) {
    // Room throws here when this blocking call is made from within a suspending transaction, so
    // the DAO cannot be mixed into one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssPackageGoodsEntity_1.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes all entities in one transaction, so either every row lands or, if any insert throws,
  // none do. Two entities sharing id 7 leave one row holding the second one's values, because OR
  // REPLACE runs them in list order. An empty list executes no insert and commits an empty
  // transaction.
  @Override
  public void insertAll(final List<AssPackageGoodsEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssPackageGoodsEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // handle() returns the affected row count, which is dropped here, so deleting an entity that is
  // not stored passes without error.
  @Override
  public void delete(final AssPackageGoodsEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAssPackageGoodsEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // A row id that is not in the table updates nothing and raises no error, because the count
  // returned by handle() is dropped.
  @Override
  public void update(final AssPackageGoodsEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAssPackageGoodsEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // shopId is compared against dept_id, so only that dept_id's rows are removed, all in one
  // transaction.
  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // acquire() hands out the shared statement. release() in finally hands it back even when
    // executeUpdateDelete throws, so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    // Binding happens before the transaction opens; the bound value stays on the statement until
    // release.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Returns every row whose dept_id equals shopId, in whatever order SQLite yields, since the
  // query has no ORDER BY. When no row matches, the result is an empty list, never null.
  @Override
  public List<AssPackageGoodsEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM ass_package_goods WHERE dept_id = ?";
    // Takes a pooled query object sized for one argument; release() in finally returns it to the
    // pool, so the statement must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop; a column missing from the result
      // throws here rather than partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      // Presized to the cursor's row count, so adding rows does not regrow the list.
      final List<AssPackageGoodsEntity> _result = new ArrayList<AssPackageGoodsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssPackageGoodsEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        // Nullable columns are checked with isNull first, because the Cursor getters return
        // primitives and cannot report NULL; this keeps absent values null on the entity.
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        // Price is read as text and handed to the converter; a NULL column passes null into
        // toBigDecimal.
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice_1;
        _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        // Arguments follow the entity constructor's order: id, deptId, packageId, goodsId,
        // quantity, price, goodsName, stallId.
        _item = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice_1,_tmpGoodsName,_tmpStallId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both id and dept_id must match, so an id stored under another dept_id yields null. LIMIT 1
  // with moveToFirst reads at most one row, and no match returns null.
  @Override
  public AssPackageGoodsEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM ass_package_goods WHERE id = ? AND dept_id = ? LIMIT 1";
    // Two arguments: id at index 1 and shopId at index 2.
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
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final AssPackageGoodsEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice_1;
        _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        _result = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice_1,_tmpGoodsName,_tmpStallId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds the IN list at run time with one placeholder per element. For example, goodsIds [5, 9]
  // and shopId 2 give "... goods_id IN (?,?) AND dept_id = ?" with 3 arguments: 5 at index 1, 9 at
  // index 2 and 2 at index 3.
  @Override
  public List<AssPackageGoodsEntity> getByGoodsIds(final List<Long> goodsIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_package_goods WHERE goods_id IN (");
    final int _inputSize = goodsIds.size();
    // Each element takes one bound parameter, so the list length counts toward SQLite's limit on
    // host parameters in one statement.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      // A null element binds NULL, and goods_id IN (NULL) matches nothing in SQL, so null entries
      // add no rows. Repeated ids still return each matching row once, since IN only tests
      // membership.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // After the loop _argIndex already equals 1 + _inputSize; setting it again puts shopId in the
    // last slot. An empty list builds "IN ()", which SQLite treats as never true, so the result is
    // an empty list.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      // Rows are mapped exactly as in getAll, including the isNull checks and the price
      // conversion.
      final List<AssPackageGoodsEntity> _result = new ArrayList<AssPackageGoodsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssPackageGoodsEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice_1;
        _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        _item_1 = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice_1,_tmpGoodsName,_tmpStallId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Works as getByGoodsIds does, but filters on package_id. For example, packageIds [3] and shopId
  // 2 give "... package_id IN (?) AND dept_id = ?" with 3 at index 1 and 2 at index 2. Every goods
  // row of each matching package comes back as its own entity.
  @Override
  public List<AssPackageGoodsEntity> getByPackageIds(final List<Long> packageIds,
      final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_package_goods WHERE package_id IN (");
    final int _inputSize = packageIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Null elements bind NULL and so match no package_id; repeated ids return each row once.
    for (Long _item : packageIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Places shopId after the last package id, at index 1 + _inputSize, matching the single
    // trailing dept_id placeholder.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      // Presized to the row count, like the other list reads.
      final List<AssPackageGoodsEntity> _result = new ArrayList<AssPackageGoodsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssPackageGoodsEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice_1;
        _tmpPrice_1 = __coreBigDecimalConverters.toBigDecimal(_tmpPrice);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        _item_1 = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice_1,_tmpGoodsName,_tmpStallId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns no converter classes, so RoomDatabase.Builder needs no type converter instance for
  // this DAO; CoreBigDecimalConverters is created directly in the field above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
