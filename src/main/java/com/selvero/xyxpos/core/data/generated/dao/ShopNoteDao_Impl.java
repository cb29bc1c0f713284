/*
 * Writes, deletes and lists shop_note rows for ShopNoteDao on a RoomDatabase. The constructor
 * builds an insert adapter, a delete-by-id adapter and a shared delete-by-dept_id statement. Each
 * write method runs one of them in its own transaction. getAll maps the cursor rows of one dept_id
 * into ShopNoteEntity objects, with default notes first.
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

import com.selvero.xyxpos.core.data.shop.ShopNoteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopNoteDao_Impl implements ShopNoteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ShopNoteEntity> __insertionAdapterOfShopNoteEntity;

  private final EntityDeletionOrUpdateAdapter<ShopNoteEntity> __deletionAdapterOfShopNoteEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public ShopNoteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE, so inserting an entity whose id already exists replaces that row instead
    // of failing.
    this.__insertionAdapterOfShopNoteEntity = new EntityInsertionAdapter<ShopNoteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `shop_note` (`id`,`code`,`details`,`is_default`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopNoteEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getCode() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCode());
        }
        if (entity.getDetails() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDetails());
        }
        // isDefault is a primitive boolean, so column 4 always holds 1 or 0 and never NULL.
        // dept_id, also primitive, is always bound as a number.
        final int _tmp = entity.isDefault() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getDeptId());
        if (entity.getCreateBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCreateTime());
        }
      }
    };
    // Matches on id alone and ignores all other entity fields.
    this.__deletionAdapterOfShopNoteEntity = new EntityDeletionOrUpdateAdapter<ShopNoteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `shop_note` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopNoteEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Removes every note of one dept_id. The statement is reused across calls through acquire and
    // release.
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM shop_note WHERE dept_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(@NonNull final List<ShopNoteEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities share one transaction, so an exception on any row rolls back the rows already
      // written.
      __insertionAdapterOfShopNoteEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(@NonNull final List<ShopNoteEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Issues one DELETE per entity by id. Ids that match no row delete nothing and raise no
      // error.
      __deletionAdapterOfShopNoteEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction begins and released in finally after endTransaction, so the
    // statement goes back for reuse even on failure.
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

  @Override
  @NonNull
  public List<ShopNoteEntity> getAll(final long shopId) {
    // Default notes come first, then rows in ascending id order. For example, rows with id 3
    // (default), 1 and 2 come back as 3, 1, 2.
    final String _sql = "SELECT * FROM shop_note WHERE dept_id = ? ORDER BY is_default DESC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up once by column name before the loop. A missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "details");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // Sized to the row count; no rows gives an empty list.
      final List<ShopNoteEntity> _result = new ArrayList<ShopNoteEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopNoteEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpDetails;
        if (_cursor.isNull(_cursorIndexOfDetails)) {
          _tmpDetails = null;
        } else {
          _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        }
        final boolean _tmpIsDefault;
        final int _tmp;
        // Read without a null check because the entity field is primitive. Any non-zero value
        // reads as true.
        _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        _tmpIsDefault = _tmp != 0;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        _item = new ShopNoteEntity(_tmpId,_tmpCode,_tmpDetails,_tmpIsDefault,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this class needs no type converter supplied from outside.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
