/*
 * Maps rows of the `ass_goods_label` table to `AssGoodsLabelEntity` objects and back, with rows
 * addressed by the pair `goods_id` and `label_id` and grouped by `dept_id`. The constructor
 * prepares every write statement once, and the write methods wrap each one in a transaction that
 * commits only if the statement returns normally. Reads filter by `dept_id`, bind arguments to a
 * pooled query and build a new entity from each cursor row. In `finally` they close the cursor and
 * release the query.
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

import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssGoodsLabelDao_Impl implements AssGoodsLabelDao {
  @NonNull
  private final RoomDatabase __db;

  @NonNull
  private final EntityInsertionAdapter<AssGoodsLabelEntity> __insertionAdapterOfAssGoodsLabelEntity;

  @NonNull
  private final EntityInsertionAdapter<AssGoodsLabelEntity> __insertionAdapterOfAssGoodsLabelEntity_1;

  @NonNull
  private final EntityDeletionOrUpdateAdapter<AssGoodsLabelEntity> __deletionAdapterOfAssGoodsLabelEntity;

  @NonNull
  private final EntityDeletionOrUpdateAdapter<AssGoodsLabelEntity> __updateAdapterOfAssGoodsLabelEntity;

  @NonNull
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public AssGoodsLabelDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssGoodsLabelEntity = new EntityInsertionAdapter<AssGoodsLabelEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ass_goods_label` (`dept_id`,`goods_id`,`label_id`,`label_name`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsLabelEntity entity) {
        // Positions 1 to 4 follow the column order in the query string; the label entity has no
        // separate `id` column.
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getGoodsId());
        statement.bindLong(3, entity.getLabelId());
        // A null label name is stored as SQL NULL and read back as null by the read methods.
        if (entity.getLabelName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLabelName());
        }
      }
    };
    this.__insertionAdapterOfAssGoodsLabelEntity_1 = new EntityInsertionAdapter<AssGoodsLabelEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR ABORT INTO `ass_goods_label` (`dept_id`,`goods_id`,`label_id`,`label_name`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsLabelEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getGoodsId());
        statement.bindLong(3, entity.getLabelId());
        if (entity.getLabelName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLabelName());
        }
      }
    };
    this.__deletionAdapterOfAssGoodsLabelEntity = new EntityDeletionOrUpdateAdapter<AssGoodsLabelEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deleting a pair that is not in the table changes no rows and raises no error.
        return "DELETE FROM `ass_goods_label` WHERE `goods_id` = ? AND `label_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsLabelEntity entity) {
        statement.bindLong(1, entity.getGoodsId());
        statement.bindLong(2, entity.getLabelId());
      }
    };
    this.__updateAdapterOfAssGoodsLabelEntity = new EntityDeletionOrUpdateAdapter<AssGoodsLabelEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The two key columns are written back with the same values the WHERE clause matches on,
        // so the row keeps its identity; OR ABORT fails the statement on a constraint conflict.
        return "UPDATE OR ABORT `ass_goods_label` SET `dept_id` = ?,`goods_id` = ?,`label_id` = ?,`label_name` = ? WHERE `goods_id` = ? AND `label_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AssGoodsLabelEntity entity) {
        statement.bindLong(1, entity.getDeptId());
        statement.bindLong(2, entity.getGoodsId());
        statement.bindLong(3, entity.getLabelId());
        if (entity.getLabelName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLabelName());
        }
        // Slots 5 and 6 are the WHERE parameters and repeat the goods and label ids from slots 2
        // and 3.
        statement.bindLong(5, entity.getGoodsId());
        statement.bindLong(6, entity.getLabelId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every label row of one department, leaving other departments untouched.
        return "DELETE FROM ass_goods_label WHERE dept_id = ?";
      }
    };
  }

  @Override
  public void insert(@NonNull final AssGoodsLabelEntity o) {
    // Room's guard that throws if this blocking call runs inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A duplicate pair makes this throw; `setTransactionSuccessful` is then skipped and the
      // transaction rolls back.
      __insertionAdapterOfAssGoodsLabelEntity_1.insert(o);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(@NonNull final List<AssGoodsLabelEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction, so a failure partway rolls back the earlier rows; an empty
      // list commits nothing.
      __insertionAdapterOfAssGoodsLabelEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(@NonNull final AssGoodsLabelEntity o) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count is dropped, so deleting a pair that is not there goes unnoticed.
      __deletionAdapterOfAssGoodsLabelEntity.handle(o);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(@NonNull final AssGoodsLabelEntity o) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAssGoodsLabelEntity.handle(o);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction starts, and released after `endTransaction` so the shared
    // statement returns to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deptId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<AssGoodsLabelEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM ass_goods_label WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once; a missing column throws before any row is
      // mapped.
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "label_name");
      final List<AssGoodsLabelEntity> _result = new ArrayList<AssGoodsLabelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssGoodsLabelEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpLabelName;
        // Checking for NULL first keeps an empty label name as null in the entity.
        if (_cursor.isNull(_cursorIndexOfLabelName)) {
          _tmpLabelName = null;
        } else {
          _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
        }
        _item = new AssGoodsLabelEntity(_tmpDeptId,_tmpGoodsId,_tmpLabelId,_tmpLabelName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping throws; the pooled query must not be used after `release`.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public AssGoodsLabelEntity getById(final long goodsId, final long labelId, final long deptId) {
    // All three ids must match, so a goods and label pair that belongs to another department
    // returns null.
    final String _sql = "SELECT * FROM ass_goods_label WHERE goods_id = ? AND label_id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, goodsId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, labelId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "label_name");
      final AssGoodsLabelEntity _result;
      // An empty cursor makes `moveToFirst` false, and the method returns null.
      if (_cursor.moveToFirst()) {
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpLabelName;
        if (_cursor.isNull(_cursorIndexOfLabelName)) {
          _tmpLabelName = null;
        } else {
          _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
        }
        _result = new AssGoodsLabelEntity(_tmpDeptId,_tmpGoodsId,_tmpLabelId,_tmpLabelName);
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
  public List<AssGoodsLabelEntity> getByGoodsIds(@NonNull final List<Long> goodsIds,
      final long deptId) {
    // The SQL is built on each call because the placeholder count follows the list size; goods ids
    // [4, 9, 12] give `goods_id IN (?,?,?) AND dept_id = ?`.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_goods_label WHERE goods_id IN (");
    final int _inputSize = goodsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per goods id plus one for the department; three ids give 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      // A null element is bound as NULL, which matches no row in an `IN` test.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The department id takes the slot after the last goods id; for an empty list it is slot 1,
    // and SQLite treats `IN ()` as false, so the result is empty.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "label_name");
      final List<AssGoodsLabelEntity> _result = new ArrayList<AssGoodsLabelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssGoodsLabelEntity _item_1;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpLabelName;
        if (_cursor.isNull(_cursorIndexOfLabelName)) {
          _tmpLabelName = null;
        } else {
          _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
        }
        _item_1 = new AssGoodsLabelEntity(_tmpDeptId,_tmpGoodsId,_tmpLabelId,_tmpLabelName);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The label columns are all `long` or `String`, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
