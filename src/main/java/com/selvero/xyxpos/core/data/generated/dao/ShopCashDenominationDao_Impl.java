/*
 * Stores and reads cash denomination rows of the shop_cash_denomination SQLite table through Room.
 * The constructor builds four reusable statement helpers against the given database:
 * insert-or-replace, delete by id, update by id, and delete of all rows for one deptId. Each write
 * method wraps one of those helpers in its own transaction. The two reads filter by deptId (passed
 * in as shopId) and rebuild entities from cursor rows. Both directions turn the amount column into
 * and out of text through one shared converter instance.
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
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopCashDenominationDao_Impl implements ShopCashDenominationDao {
  // Shared by every adapter and query below. Its begin, setSuccessful and end calls frame each
  // write, so a write only commits when setTransactionSuccessful runs before endTransaction.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so inserting an entity whose id already exists overwrites that row
  // instead of failing.
  private final EntityInsertionAdapter<ShopCashDenominationEntity> __insertionAdapterOfShopCashDenominationEntity;

  private final EntityDeletionOrUpdateAdapter<ShopCashDenominationEntity> __deletionAdapterOfShopCashDenominationEntity;

  private final EntityDeletionOrUpdateAdapter<ShopCashDenominationEntity> __updateAdapterOfShopCashDenominationEntity;

  // One compiled statement reused across calls. Each acquire must be paired with a release, which
  // deleteAllRows does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Used on both paths: fromBigDecimal turns amount into a string when binding, and toBigDecimal
  // turns the stored string back when reading. Changing one side alone would break the round trip.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  public ShopCashDenominationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopCashDenominationEntity = new EntityInsertionAdapter<ShopCashDenominationEntity>(__db) {
      @Override
      public String createQuery() {
        // The seven placeholders are filled by bind below in this exact column order, with index 1
        // as id. Reordering columns here needs the same change in bind.
        return "INSERT OR REPLACE INTO `shop_cash_denomination` (`id`,`amount`,`scenes`,`sortOrder`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopCashDenominationEntity value) {
        // id is a primitive long and is bound with no null check. Every other column may be stored
        // as NULL.
        stmt.bindLong(1, value.getId());
        // If the converter gives back null, column 2 is set to SQL NULL rather than an empty
        // string.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(value.getAmount());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getScenes() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScenes());
        }
        // sortOrder and deptId are boxed values. Checking for null first keeps bindLong from
        // unboxing a null.
        if (value.getSortOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getSortOrder());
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
      }
    };
    this.__deletionAdapterOfShopCashDenominationEntity = new EntityDeletionOrUpdateAdapter<ShopCashDenominationEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so the entity's deptId plays no part in which row is removed.
        return "DELETE FROM `shop_cash_denomination` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopCashDenominationEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfShopCashDenominationEntity = new EntityDeletionOrUpdateAdapter<ShopCashDenominationEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 7 set the columns and placeholder 8 selects the row. A constraint
        // conflict aborts the statement. If no row has that id, nothing changes and no error is
        // raised.
        return "UPDATE OR ABORT `shop_cash_denomination` SET `id` = ?,`amount` = ?,`scenes` = ?,`sortOrder` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopCashDenominationEntity value) {
        stmt.bindLong(1, value.getId());
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(value.getAmount());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getScenes() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScenes());
        }
        if (value.getSortOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getSortOrder());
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
        // The WHERE placeholder takes the same id as placeholder 1, so an update never moves a row
        // to a different key.
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only the rows of one deptId, not the whole table.
        final String _query = "DELETE FROM shop_cash_denomination WHERE deptId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ShopCashDenominationEntity entity) {
    // Even a single row runs in its own transaction, so a failed insert leaves nothing written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopCashDenominationEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<ShopCashDenominationEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction. If any row throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back every row of the batch. An empty list commits with
      // no change.
      __insertionAdapterOfShopCashDenominationEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ShopCashDenominationEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopCashDenominationEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<ShopCashDenominationEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete-by-id statement once per entity inside one transaction, so either all
      // deletes land or none do.
      __deletionAdapterOfShopCashDenominationEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ShopCashDenominationEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches by id. An entity whose id is not stored leaves the table unchanged.
      __updateAdapterOfShopCashDenominationEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool before the transaction starts. Releasing it in
    // finally returns it to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    // shopId fills the deptId placeholder of the shared delete statement.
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
  public List<ShopCashDenominationEntity> getAll(final long shopId) {
    // The query has no ORDER BY, so rows come back in whatever order SQLite returns and sortOrder
    // is not applied.
    final String _sql = "SELECT * FROM shop_cash_denomination WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // The false argument reads through the live cursor instead of a copied one, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop. This makes the order of SELECT *
      // irrelevant, and a missing column throws instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfScenes = CursorUtil.getColumnIndexOrThrow(_cursor, "scenes");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Sized from the row count. When no rows match, an empty list is returned, never null.
      final List<ShopCashDenominationEntity> _result = new ArrayList<ShopCashDenominationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final BigDecimal _tmpAmount;
        final String _tmp;
        // The stored text is null-checked before conversion, so a NULL amount reaches toBigDecimal
        // as a Java null.
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpScenes;
        if (_cursor.isNull(_cursorIndexOfScenes)) {
          _tmpScenes = null;
        } else {
          _tmpScenes = _cursor.getString(_cursorIndexOfScenes);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          // A non-null sortOrder is read with getInt and boxed into the Integer field.
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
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
        _result.add(new ShopCashDenominationEntity(_tmpId,_tmpAmount,_tmpScenes,_tmpSortOrder,_tmpDeptId,_tmpCreateBy,_tmpCreateTime));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen in finally, so both are freed
      // even if building an entity throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ShopCashDenominationEntity getById(final long id, final long shopId) {
    // Both id and deptId must match. For example, id 7 stored under deptId 2 but asked for with
    // shopId 3 gives no row, and null is returned.
    final String _sql = "SELECT * FROM shop_cash_denomination WHERE id = ? AND deptId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfScenes = CursorUtil.getColumnIndexOrThrow(_cursor, "scenes");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final ShopCashDenominationEntity _result;
      // moveToFirst is false when nothing matched, and LIMIT 1 caps the read at one row.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final BigDecimal _tmpAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpScenes;
        if (_cursor.isNull(_cursorIndexOfScenes)) {
          _tmpScenes = null;
        } else {
          _tmpScenes = _cursor.getString(_cursorIndexOfScenes);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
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
        _result = new ShopCashDenominationEntity(_tmpId,_tmpAmount,_tmpScenes,_tmpSortOrder,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
      } else {
        // No match gives null rather than an exception, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because the amount converter is created inside this class at the field
  // above rather than supplied by the database.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
