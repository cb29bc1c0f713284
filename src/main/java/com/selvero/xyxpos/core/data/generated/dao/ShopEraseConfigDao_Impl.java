/*
 * Stores, updates, deletes and reads shop_erase_config rows for ShopEraseConfigDao on top of a
 * RoomDatabase. The constructor builds one insert adapter, one delete adapter, one update adapter
 * and a shared delete-by-deptId statement. Each write method wraps one of them in its own
 * transaction. The two reads bind a query, map each cursor row to a ShopEraseConfigEntity and
 * release the query. Nullable Boolean fields travel as INTEGER 1, 0 or NULL, and precision passes
 * through a CoreBigDecimalConverters instance as text in both directions. Every method runs its
 * SQL on the calling thread.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopEraseConfigDao_Impl implements ShopEraseConfigDao {
  // Database that all adapters, shared statements and queries run against; its beginTransaction
  // and endTransaction calls bracket every write.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ShopEraseConfigEntity> __insertionAdapterOfShopEraseConfigEntity;

  // A single converter instance serves both the write binders and the cursor readers, so text
  // written through fromBigDecimal is read back through toBigDecimal of the same class.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<ShopEraseConfigEntity> __deletionAdapterOfShopEraseConfigEntity;

  private final EntityDeletionOrUpdateAdapter<ShopEraseConfigEntity> __updateAdapterOfShopEraseConfigEntity;

  // Compiled once and reused between calls through acquire and release; deleteAllRows binds a new
  // deptId value on each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public ShopEraseConfigDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a new row that conflicts with an existing one, for example on id,
    // removes the old row and writes this one, so insert also acts as an upsert.
    this.__insertionAdapterOfShopEraseConfigEntity = new EntityInsertionAdapter<ShopEraseConfigEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `shop_erase_config` (`id`,`enabled`,`rule`,`name`,`precision`,`autoEnabled`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopEraseConfigEntity entity) {
        // Placeholders are bound by position, so the bind order must match the column list in
        // createQuery. id is a primitive long and is always bound, never NULL.
        statement.bindLong(1, entity.getId());
        final Integer _tmp;
        // Boolean to INTEGER keeps three states apart: null stays NULL, true becomes 1 and false
        // becomes 0.
        if (entity.getEnabled() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getEnabled() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getRule() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRule());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        // The converter decides the stored text. A null result is bound as NULL rather than passed
        // to bindString.
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getPrecision());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final Integer _tmp_2;
        if (entity.getAutoEnabled() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getAutoEnabled() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
      }
    };
    // Deletes by id only and ignores every other field of the entity, so an outdated object still
    // deletes the row that has its id.
    this.__deletionAdapterOfShopEraseConfigEntity = new EntityDeletionOrUpdateAdapter<ShopEraseConfigEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `shop_erase_config` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopEraseConfigEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // UPDATE OR ABORT targets the row whose id matches. If no row has that id, nothing changes and
    // no error is raised.
    this.__updateAdapterOfShopEraseConfigEntity = new EntityDeletionOrUpdateAdapter<ShopEraseConfigEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `shop_erase_config` SET `id` = ?,`enabled` = ?,`rule` = ?,`name` = ?,`precision` = ?,`autoEnabled` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopEraseConfigEntity entity) {
        // Binds the same nine values in the same order as the insert binder, then binds id again
        // for the WHERE clause.
        statement.bindLong(1, entity.getId());
        final Integer _tmp;
        if (entity.getEnabled() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getEnabled() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getRule() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRule());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getPrecision());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        final Integer _tmp_2;
        if (entity.getAutoEnabled() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getAutoEnabled() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCreateTime());
        }
        // Parameter 10 fills WHERE `id` = ?. It equals the id written by SET, so an update never
        // moves a row to another id.
        statement.bindLong(10, entity.getId());
      }
    };
    // Despite the method name, this statement removes only the rows of one deptId, not the whole
    // table.
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM shop_erase_config WHERE deptId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(@NonNull final ShopEraseConfigEntity config) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // Each write runs in its own transaction. If the adapter throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopEraseConfigEntity.insert(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(@NonNull final List<ShopEraseConfigEntity> configs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are written inside one transaction, so a failure part way through also rolls
      // back the rows already written. An empty list writes no rows.
      __insertionAdapterOfShopEraseConfigEntity.insert(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(@NonNull final ShopEraseConfigEntity config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, and that count is dropped here. An entity whose
      // id matches no row deletes nothing and raises no error.
      __deletionAdapterOfShopEraseConfigEntity.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(@NonNull final List<ShopEraseConfigEntity> configs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Issues one DELETE per entity, all inside this single transaction.
      __deletionAdapterOfShopEraseConfigEntity.handleMultiple(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(@NonNull final ShopEraseConfigEntity config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so callers cannot tell whether any row
      // matched.
      __updateAdapterOfShopEraseConfigEntity.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts. It is released in the
    // finally block after endTransaction, so it goes back for reuse even when the delete throws.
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
  @Nullable
  public ShopEraseConfigEntity getById(final long id, final long shopId) {
    // Both id and deptId must match, so a row with this id under another deptId yields null. LIMIT
    // 1 keeps at most one row.
    final String _sql = "SELECT * FROM shop_erase_config WHERE id = ? AND deptId = ? LIMIT 1";
    // Pooled query object with two bind slots. It must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // maybeCopy is false, so the cursor is read directly. No cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, so the mapping does not depend on the column order
      // that SELECT * returns. A missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfAutoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoEnabled");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final ShopEraseConfigEntity _result;
      // An empty result leaves moveToFirst false, and the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpEnabled;
        final Integer _tmp;
        // INTEGER back to Boolean: NULL gives null, 0 gives false and any other value, for example
        // 2, gives true.
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        }
        if (_tmp == null) {
          _tmpEnabled = null;
        } else {
          _tmpEnabled = _tmp != 0;
        }
        final String _tmpRule;
        if (_cursor.isNull(_cursorIndexOfRule)) {
          _tmpRule = null;
        } else {
          _tmpRule = _cursor.getString(_cursorIndexOfRule);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrecision)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrecision);
        }
        // The stored text, or null for a NULL column, goes through toBigDecimal.
        final BigDecimal _tmpPrecision = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpAutoEnabled;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAutoEnabled)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoEnabled);
        }
        if (_tmp_2 == null) {
          _tmpAutoEnabled = null;
        } else {
          _tmpAutoEnabled = _tmp_2 != 0;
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
        // Arguments are passed by position in the same order as the insert column list.
        _result = new ShopEraseConfigEntity(_tmpId,_tmpEnabled,_tmpRule,_tmpName,_tmpPrecision,_tmpAutoEnabled,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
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
  public List<ShopEraseConfigEntity> getAll(final long shopId) {
    // Returns only the rows of the given deptId. There is no ORDER BY, so list order is whatever
    // SQLite returns.
    final String _sql = "SELECT * FROM shop_erase_config WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfAutoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoEnabled");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Capacity is set to the row count. An empty result returns an empty list, never null.
      final List<ShopEraseConfigEntity> _result = new ArrayList<ShopEraseConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopEraseConfigEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpEnabled;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        }
        if (_tmp == null) {
          _tmpEnabled = null;
        } else {
          _tmpEnabled = _tmp != 0;
        }
        final String _tmpRule;
        if (_cursor.isNull(_cursorIndexOfRule)) {
          _tmpRule = null;
        } else {
          _tmpRule = _cursor.getString(_cursorIndexOfRule);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrecision)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrecision);
        }
        final BigDecimal _tmpPrecision = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpAutoEnabled;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAutoEnabled)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoEnabled);
        }
        if (_tmp_2 == null) {
          _tmpAutoEnabled = null;
        } else {
          _tmpAutoEnabled = _tmp_2 != 0;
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
        _item = new ShopEraseConfigEntity(_tmpId,_tmpEnabled,_tmpRule,_tmpName,_tmpPrecision,_tmpAutoEnabled,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because no converter has to be handed in from outside; the only one used
  // is created in this class.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
