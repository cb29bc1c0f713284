/*
 * Maps rows of the `ass_goods_ingredient` table to `AssGoodsIngredientEntity` objects and back,
 * with rows addressed by `id` and grouped by `dept_id`. The constructor prepares every write
 * statement once: a replacing batch insert, an aborting single insert, delete and update by `id`,
 * and a per-department bulk delete. Each write method opens a transaction on the shared database,
 * runs one statement, marks it successful and ends it in `finally`, so an exception rolls the
 * write back. The read methods all filter by `dept_id`, bind arguments to a pooled query, turn
 * each cursor row into a new entity, and close the cursor and release the query in `finally`.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssGoodsIngredientDao_Impl implements AssGoodsIngredientDao {
  @NonNull
  private final RoomDatabase __db;

  @NonNull
  private final EntityInsertionAdapter<AssGoodsIngredientEntity> __insertionAdapterOfAssGoodsIngredientEntity;

  @NonNull
  private final EntityInsertionAdapter<AssGoodsIngredientEntity> __insertionAdapterOfAssGoodsIngredientEntity_1;

  @NonNull
  private final EntityDeletionOrUpdateAdapter<AssGoodsIngredientEntity> __deletionAdapterOfAssGoodsIngredientEntity;

  @NonNull
  private final EntityDeletionOrUpdateAdapter<AssGoodsIngredientEntity> __updateAdapterOfAssGoodsIngredientEntity;

  @NonNull
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public AssGoodsIngredientDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssGoodsIngredientEntity = new EntityInsertionAdapter<AssGoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE makes a key collision remove the existing row and insert this one instead of
        // failing, so insertAll also works as an upsert.
        return "INSERT OR REPLACE INTO `ass_goods_ingredient` (`id`,`dept_id`,`goods_id`,`ingredient_id`,`max_count`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsIngredientEntity entity) {
        // Bind positions 1 to 5 follow the column order in the query string above; reordering
        // either side without the other stores values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeptId());
        statement.bindLong(3, entity.getGoodsId());
        statement.bindLong(4, entity.getIngredientId());
        // A null max count is stored as SQL NULL, which the read methods turn back into a null
        // `Integer`.
        if (entity.getMaxCount() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getMaxCount());
        }
      }
    };
    this.__insertionAdapterOfAssGoodsIngredientEntity_1 = new EntityInsertionAdapter<AssGoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR ABORT INTO `ass_goods_ingredient` (`id`,`dept_id`,`goods_id`,`ingredient_id`,`max_count`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsIngredientEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeptId());
        statement.bindLong(3, entity.getGoodsId());
        statement.bindLong(4, entity.getIngredientId());
        if (entity.getMaxCount() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getMaxCount());
        }
      }
    };
    this.__deletionAdapterOfAssGoodsIngredientEntity = new EntityDeletionOrUpdateAdapter<AssGoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deleting an `id` that is not in the table changes no rows and raises no error.
        return "DELETE FROM `ass_goods_ingredient` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsIngredientEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAssGoodsIngredientEntity = new EntityDeletionOrUpdateAdapter<AssGoodsIngredientEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // `SET id = ?` is bound to the same value as the `WHERE id = ?`, so the key never changes;
        // OR ABORT makes a constraint conflict fail the statement.
        return "UPDATE OR ABORT `ass_goods_ingredient` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`ingredient_id` = ?,`max_count` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsIngredientEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeptId());
        statement.bindLong(3, entity.getGoodsId());
        statement.bindLong(4, entity.getIngredientId());
        if (entity.getMaxCount() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getMaxCount());
        }
        // Slot 6 is the WHERE parameter and takes the same `id` as slot 1.
        statement.bindLong(6, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row of one department and leaves the rows of other departments in place.
        return "DELETE FROM ass_goods_ingredient WHERE dept_id = ?";
      }
    };
  }

  @Override
  public void insert(@NonNull final AssGoodsIngredientEntity o) {
    // Room's guard that throws if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the aborting insert throws, `setTransactionSuccessful` is skipped and `endTransaction`
      // rolls back.
      __insertionAdapterOfAssGoodsIngredientEntity_1.insert(o);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(@NonNull final List<AssGoodsIngredientEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction: a failure partway through rolls back the rows
      // already inserted, and an empty list commits an empty transaction.
      __insertionAdapterOfAssGoodsIngredientEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(@NonNull final AssGoodsIngredientEntity o) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Any row count returned by `handle` is discarded, so a missing row goes unnoticed by the
      // caller.
      __deletionAdapterOfAssGoodsIngredientEntity.handle(o);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(@NonNull final AssGoodsIngredientEntity o) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAssGoodsIngredientEntity.handle(o);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // The department id is bound before the transaction opens; the statement is released only
    // after `endTransaction`, so it is back in the pool for the next caller even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deptId);
    __db.beginTransaction();
    try {
      // The count of deleted rows is not returned; zero matching rows is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<AssGoodsIngredientEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM ass_goods_ingredient WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // Column positions are looked up by name once, so the loop below reads by index; a missing
    // column throws before any row is read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfIngredientId = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_id");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      // The list is pre-sized to the cursor's row count so adding rows never grows it.
      final List<AssGoodsIngredientEntity> _result = new ArrayList<AssGoodsIngredientEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssGoodsIngredientEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpIngredientId;
        _tmpIngredientId = _cursor.getLong(_cursorIndexOfIngredientId);
        final Integer _tmpMaxCount;
        // Checking for NULL first keeps an empty max count as null instead of reading it as a
        // number.
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        _item = new AssGoodsIngredientEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpIngredientId,_tmpMaxCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping throws; the query must not be touched after `release` because it goes
      // back to a shared pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public AssGoodsIngredientEntity getById(final long id, final long deptId) {
    // Both `id` and `dept_id` must match, so an `id` that belongs to another department returns
    // null.
    final String _sql = "SELECT * FROM ass_goods_ingredient WHERE id = ? AND dept_id = ? LIMIT 1";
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
      final int _cursorIndexOfIngredientId = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_id");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final AssGoodsIngredientEntity _result;
      // With no matching row the cursor is empty, `moveToFirst` is false and the method returns
      // null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpIngredientId;
        _tmpIngredientId = _cursor.getLong(_cursorIndexOfIngredientId);
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        _result = new AssGoodsIngredientEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpIngredientId,_tmpMaxCount);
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
  @NonNull
  public List<AssGoodsIngredientEntity> getByGoodsIds(@NonNull final List<Long> goodsIds,
      final long deptId) {
    // The SQL is built on each call because the number of `IN` placeholders depends on the list
    // size; for goods ids [5, 7] it becomes `goods_id IN (?,?) AND dept_id = ?`.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_goods_ingredient WHERE goods_id IN (");
    final int _inputSize = goodsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per goods id plus one for the department; [5, 7] gives 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      // A null element is bound as NULL, and `goods_id IN (NULL)` matches nothing, so it adds no
      // rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The department id always takes the slot after the last goods id: position 3 for two ids,
    // position 1 for an empty list, where SQLite evaluates `IN ()` as false and the result is
    // empty.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfIngredientId = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_id");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final List<AssGoodsIngredientEntity> _result = new ArrayList<AssGoodsIngredientEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssGoodsIngredientEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpIngredientId;
        _tmpIngredientId = _cursor.getLong(_cursorIndexOfIngredientId);
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        _item_1 = new AssGoodsIngredientEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpIngredientId,_tmpMaxCount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every column maps to `long`, `Integer` or `String`, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
