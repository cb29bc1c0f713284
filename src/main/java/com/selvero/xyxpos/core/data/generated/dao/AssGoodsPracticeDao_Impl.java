/*
 * Reads and writes rows of the ass_goods_practice table through Room, where each row links a goods
 * id to a practice id under a dept_id. The constructor builds one statement object per write
 * operation, and each write method runs its statement inside its own transaction on the shared
 * database. The read methods bind parameters to a pooled RoomSQLiteQuery and map each cursor row
 * into an AssGoodsPracticeEntity by column name. They then close the cursor and release the query
 * in a finally block. Every parameter named shopId is bound to the dept_id column, so reads and
 * the bulk delete only touch rows of one department.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssGoodsPracticeDao_Impl implements AssGoodsPracticeDao {
  // Database that every adapter and query below is bound to; each write begins and ends its
  // transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AssGoodsPracticeEntity> __insertionAdapterOfAssGoodsPracticeEntity;

  // Used only by insert; ABORT makes a clashing id fail the statement instead of overwriting the
  // stored row.
  private final EntityInsertionAdapter<AssGoodsPracticeEntity> __insertionAdapterOfAssGoodsPracticeEntity_1;

  // Keyed on id alone, so the other fields of the entity passed to delete play no part.
  private final EntityDeletionOrUpdateAdapter<AssGoodsPracticeEntity> __deletionAdapterOfAssGoodsPracticeEntity;

  private final EntityDeletionOrUpdateAdapter<AssGoodsPracticeEntity> __updateAdapterOfAssGoodsPracticeEntity;

  // One compiled statement shared across calls; deleteAllRows must acquire it before binding and
  // release it afterwards so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // All SQL text is fixed here, so in each bind method the placeholder indices must follow the
  // column order written in that adapter's query string.
  public AssGoodsPracticeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssGoodsPracticeEntity = new EntityInsertionAdapter<AssGoodsPracticeEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes insertAll an upsert. A row that clashes on id or any other unique
        // constraint is deleted first and then written again in full.
        return "INSERT OR REPLACE INTO `ass_goods_practice` (`id`,`dept_id`,`goods_id`,`practice_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AssGoodsPracticeEntity entity) {
        // Indices are 1-based and follow the column list: the four id columns are primitive longs
        // and are bound directly.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeptId());
        statement.bindLong(3, entity.getGoodsId());
        statement.bindLong(4, entity.getPracticeId());
        // create_by and create_time may be null on the entity, so they are bound as SQL NULL
        // instead of calling bindString.
        if (entity.getCreateBy() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateTime());
        }
      }
    };
    this.__insertionAdapterOfAssGoodsPracticeEntity_1 = new EntityInsertionAdapter<AssGoodsPracticeEntity>(__db) {
      @Override
      public String createQuery() {
        // On a unique conflict the insert throws out of the adapter, which skips
        // setTransactionSuccessful in insert and so rolls the transaction back.
        return "INSERT OR ABORT INTO `ass_goods_practice` (`id`,`dept_id`,`goods_id`,`practice_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AssGoodsPracticeEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeptId());
        statement.bindLong(3, entity.getGoodsId());
        statement.bindLong(4, entity.getPracticeId());
        if (entity.getCreateBy() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateTime());
        }
      }
    };
    this.__deletionAdapterOfAssGoodsPracticeEntity = new EntityDeletionOrUpdateAdapter<AssGoodsPracticeEntity>(__db) {
      @Override
      public String createQuery() {
        // A missing id deletes nothing and raises no error.
        return "DELETE FROM `ass_goods_practice` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AssGoodsPracticeEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAssGoodsPracticeEntity = new EntityDeletionOrUpdateAdapter<AssGoodsPracticeEntity>(__db) {
      @Override
      public String createQuery() {
        // The WHERE id gets the same getId value as the SET id, so update cannot move a row to a
        // new id. It only overwrites the row whose id equals the entity's own, and changes nothing
        // if there is none.
        return "UPDATE OR ABORT `ass_goods_practice` SET `id` = ?,`dept_id` = ?,`goods_id` = ?,`practice_id` = ?,`create_by` = ?,`create_time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AssGoodsPracticeEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeptId());
        statement.bindLong(3, entity.getGoodsId());
        statement.bindLong(4, entity.getPracticeId());
        if (entity.getCreateBy() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateTime());
        }
        // Index 7 is the WHERE placeholder, bound after the six SET values.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes only the rows of the bound dept_id; rows of other departments stay.
        final String _query = "DELETE FROM ass_goods_practice WHERE dept_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AssGoodsPracticeEntity assGoodsPractice) {
    // Blocking call; this check rejects use from inside a suspending transaction before any work
    // starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If this throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
      // back.
      __insertionAdapterOfAssGoodsPracticeEntity_1.insert(assGoodsPractice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<AssGoodsPracticeEntity> assGoodsPracticeList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction: an exception part way through leaves none of
      // it stored, and an empty list commits with no change.
      __insertionAdapterOfAssGoodsPracticeEntity.insert(assGoodsPracticeList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AssGoodsPracticeEntity assGoodsPractice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by the entity's id only.
      __deletionAdapterOfAssGoodsPracticeEntity.handle(assGoodsPractice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AssGoodsPracticeEntity assGoodsPractice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Any failure here rolls the update back, since the success flag is set only after handle
      // returns.
      __updateAdapterOfAssGoodsPracticeEntity.handle(assGoodsPractice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts and released only after endTransaction,
    // so it is never returned to the pool while still executing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    // shopId fills the single dept_id placeholder.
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

  @Override
  public List<AssGoodsPracticeEntity> getAll(final long shopId) {
    // Returns every row of one department, in whatever order SQLite yields them.
    final String _sql = "SELECT * FROM ass_goods_practice WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // The cursor is opened outside the try, but it is closed and the query released on every path
    // once it exists.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop, so the order of columns in
      // SELECT * does not matter; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfPracticeId = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // Sized from the cursor's row count so the list does not grow while filling.
      final List<AssGoodsPracticeEntity> _result = new ArrayList<AssGoodsPracticeEntity>(_cursor.getCount());
      // With no matching rows the loop never runs and an empty list is returned, not null.
      while (_cursor.moveToNext()) {
        final AssGoodsPracticeEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpPracticeId;
        _tmpPracticeId = _cursor.getLong(_cursorIndexOfPracticeId);
        final String _tmpCreateBy;
        // A SQL NULL becomes a Java null so the entity keeps the same nullability it was written
        // with.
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
        _item = new AssGoodsPracticeEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpPracticeId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AssGoodsPracticeEntity getById(final long id, final long shopId) {
    // Both id and dept_id must match, so an id that exists only under another department yields
    // null.
    final String _sql = "SELECT * FROM ass_goods_practice WHERE id = ? AND dept_id = ? LIMIT 1";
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
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfPracticeId = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final AssGoodsPracticeEntity _result;
      // moveToFirst is false when no row matched, which is the only case that returns null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpPracticeId;
        _tmpPracticeId = _cursor.getLong(_cursorIndexOfPracticeId);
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
        _result = new AssGoodsPracticeEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpPracticeId,_tmpCreateBy,_tmpCreateTime);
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
  public List<AssGoodsPracticeEntity> getByGoodsIds(final List<Long> goodsIds,
      final long shopId) {
    // The IN list is built per call because its length follows goodsIds. For example, three ids
    // give "IN (?,?,?) AND dept_id = ?", with four arguments and shopId at index 4.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_goods_practice WHERE goods_id IN (");
    // With an empty goodsIds no placeholder is appended, the argument count is 1 and shopId is
    // bound at index 1.
    final int _inputSize = goodsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      // A null element is bound as SQL NULL, and goods_id IN (NULL) matches no row, so null
      // entries add nothing to the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Set from the list size rather than the loop counter, placing shopId after the last goods id
    // placeholder.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfPracticeId = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<AssGoodsPracticeEntity> _result = new ArrayList<AssGoodsPracticeEntity>(_cursor.getCount());
      // Each matching row yields one entity; a goods id repeated in goodsIds does not duplicate
      // rows, since IN only tests membership.
      while (_cursor.moveToNext()) {
        final AssGoodsPracticeEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final long _tmpPracticeId;
        _tmpPracticeId = _cursor.getLong(_cursorIndexOfPracticeId);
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
        _item_1 = new AssGoodsPracticeEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpPracticeId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every mapped column is a long or a String read directly from the cursor, so no
  // type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
