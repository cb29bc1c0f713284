/*
 * Stores and reads payee bill settings in the `shop_payee_bill` table through Room, implementing
 * `ShopPayeeBillDao`. The constructor builds three entity adapters and one shared delete statement
 * against the same database, and the write methods reuse them. Each write opens its own
 * transaction, and the transaction commits only if `setTransactionSuccessful` is reached before
 * `endTransaction`. Reads bind a shop id to the `deptId` column and walk a cursor field by field
 * to rebuild `ShopPayeeBillEntity` objects. SQL NULL becomes Java null, and the integer
 * `showNumber` column becomes a nullable Boolean.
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

import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopPayeeBillDao_Impl implements ShopPayeeBillDao {
  // Database that owns every transaction, statement pool and query cursor used below. Each adapter
  // and the shared statement are built against this same instance, so writes and reads go through
  // one connection manager.
  private final RoomDatabase __db;

  // Writes whole entities with `INSERT OR REPLACE`, so inserting an entity whose id already exists
  // replaces that row instead of failing.
  private final EntityInsertionAdapter<ShopPayeeBillEntity> __insertionAdapterOfShopPayeeBillEntity;

  // Deletes by primary key only; every other field of the passed entity is ignored when matching.
  private final EntityDeletionOrUpdateAdapter<ShopPayeeBillEntity> __deletionAdapterOfShopPayeeBillEntity;

  // Rewrites every column of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<ShopPayeeBillEntity> __updateAdapterOfShopPayeeBillEntity;

  // Pooled statement that removes all rows for one `deptId`; each call acquires it and must
  // release it afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public ShopPayeeBillDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopPayeeBillEntity = new EntityInsertionAdapter<ShopPayeeBillEntity>(__db) {
      @Override
      public String createQuery() {
        // The twelve placeholders follow the column order here, and `bind` below fills indexes 1
        // to 12 in that same order. A new column means changing both the list and the bind indexes
        // together.
        return "INSERT OR REPLACE INTO `shop_payee_bill` (`id`,`logo`,`showNumber`,`billName`,`companyName`,`companyAddress`,`taxNumber`,`phone`,`position`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopPayeeBillEntity value) {
        // The id is the only column bound with no null branch, so it is always written as an
        // integer key.
        stmt.bindLong(1, value.getId());
        if (value.getLogo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLogo());
        }
        // The nullable Boolean is stored as an integer with three states: true becomes 1, false
        // becomes 0, and null stays SQL NULL. The read paths undo this encoding.
        final Integer _tmp;
        if (value.getShowNumber() == null) {
          _tmp = null;
        } else {
          _tmp = value.getShowNumber() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getBillName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBillName());
        }
        if (value.getCompanyName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCompanyName());
        }
        if (value.getCompanyAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCompanyAddress());
        }
        if (value.getTaxNumber() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTaxNumber());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhone());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPosition());
        }
        // `deptId` is the column that `getAll`, `getById` and `deleteAllRows` filter on. A row
        // saved with a null `deptId` is never returned by those shop-scoped queries.
        if (value.getDeptId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCreateTime());
        }
      }
    };
    this.__deletionAdapterOfShopPayeeBillEntity = new EntityDeletionOrUpdateAdapter<ShopPayeeBillEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so a stale entity still deletes the current row with the same id.
        return "DELETE FROM `shop_payee_bill` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopPayeeBillEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfShopPayeeBillEntity = new EntityDeletionOrUpdateAdapter<ShopPayeeBillEntity>(__db) {
      @Override
      public String createQuery() {
        // Thirteen placeholders: 1 to 12 are the new column values and 13 is the `WHERE` id. Both
        // id slots receive the same value, so the key never changes. `OR ABORT` rolls back this
        // statement on a constraint conflict. An id with no matching row updates nothing and
        // raises no error.
        return "UPDATE OR ABORT `shop_payee_bill` SET `id` = ?,`logo` = ?,`showNumber` = ?,`billName` = ?,`companyName` = ?,`companyAddress` = ?,`taxNumber` = ?,`phone` = ?,`position` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopPayeeBillEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getLogo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLogo());
        }
        // Same 1, 0 or NULL encoding of `showNumber` as the insert path, so updated rows decode
        // the same way on read.
        final Integer _tmp;
        if (value.getShowNumber() == null) {
          _tmp = null;
        } else {
          _tmp = value.getShowNumber() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getBillName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBillName());
        }
        if (value.getCompanyName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCompanyName());
        }
        if (value.getCompanyAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCompanyAddress());
        }
        if (value.getTaxNumber() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTaxNumber());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhone());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPosition());
        }
        if (value.getDeptId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCreateTime());
        }
        // The entity's id is bound again for the `WHERE` clause. For example, id 7 gives `SET id =
        // 7 ... WHERE id = 7`.
        stmt.bindLong(13, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single parameter is compared against `deptId`, so one call clears every bill row for
        // that shop.
        final String _query = "DELETE FROM shop_payee_bill WHERE deptId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ShopPayeeBillEntity entity) {
    // Fails fast when called from a thread that conflicts with an open suspending transaction,
    // before any transaction is started.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `setTransactionSuccessful` is reached only if the insert returns without throwing.
      // Otherwise `endTransaction` in the `finally` rolls back.
      __insertionAdapterOfShopPayeeBillEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<ShopPayeeBillEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element rolls back all
      // the earlier ones. An empty list commits with no rows written.
      __insertionAdapterOfShopPayeeBillEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ShopPayeeBillEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is discarded here. Deleting an id that is not
      // present is not an error.
      __deletionAdapterOfShopPayeeBillEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<ShopPayeeBillEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each entity by id within one transaction. Either all the deletes commit or none
      // do.
      __deletionAdapterOfShopPayeeBillEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ShopPayeeBillEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so the caller cannot tell whether a matching row
      // existed.
      __updateAdapterOfShopPayeeBillEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool and bound before the transaction begins. The
    // `finally` block returns it to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // `endTransaction` runs before `release`, so the statement goes back to the pool only after
      // the commit or rollback has finished.
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  @Override
  public List<ShopPayeeBillEntity> getAll(final long shopId) {
    // The query selects `*`, so the cursor column order depends on the table. That is why each
    // column index is looked up by name below instead of assumed.
    final String _sql = "SELECT * FROM shop_payee_bill WHERE deptId = ?";
    // Acquires a pooled query object sized for one bound argument. It is released in the `finally`
    // block after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // The `false` and `null` arguments request no cursor copy and no cancellation signal. The
    // cursor is read in place and must be closed before the statement is released.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is resolved once before the loop. A missing column throws here instead of
      // failing partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfShowNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "showNumber");
      final int _cursorIndexOfBillName = CursorUtil.getColumnIndexOrThrow(_cursor, "billName");
      final int _cursorIndexOfCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "companyName");
      final int _cursorIndexOfCompanyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "companyAddress");
      final int _cursorIndexOfTaxNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumber");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Pre-sizes the list to the row count. When no rows match, the method returns an empty list,
      // not null.
      final List<ShopPayeeBillEntity> _result = new ArrayList<ShopPayeeBillEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopPayeeBillEntity _item;
        final long _tmpId;
        // The id is read without a null check, matching how it is always written as a non-null
        // integer.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final Boolean _tmpShowNumber;
        final Integer _tmp;
        // Decodes `showNumber` back into a three-state Boolean. NULL gives null, 0 gives false,
        // and any nonzero value gives true, so a stored 2 also reads as true.
        if (_cursor.isNull(_cursorIndexOfShowNumber)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfShowNumber);
        }
        if (_tmp == null) {
          _tmpShowNumber = null;
        } else {
          _tmpShowNumber = _tmp != 0;
        }
        final String _tmpBillName;
        if (_cursor.isNull(_cursorIndexOfBillName)) {
          _tmpBillName = null;
        } else {
          _tmpBillName = _cursor.getString(_cursorIndexOfBillName);
        }
        final String _tmpCompanyName;
        if (_cursor.isNull(_cursorIndexOfCompanyName)) {
          _tmpCompanyName = null;
        } else {
          _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
        }
        final String _tmpCompanyAddress;
        if (_cursor.isNull(_cursorIndexOfCompanyAddress)) {
          _tmpCompanyAddress = null;
        } else {
          _tmpCompanyAddress = _cursor.getString(_cursorIndexOfCompanyAddress);
        }
        final String _tmpTaxNumber;
        if (_cursor.isNull(_cursorIndexOfTaxNumber)) {
          _tmpTaxNumber = null;
        } else {
          _tmpTaxNumber = _cursor.getString(_cursorIndexOfTaxNumber);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
        }
        final Long _tmpDeptId;
        // `deptId` comes back as a nullable Long even though every row returned here matched the
        // bound shop id.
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
        // The constructor arguments follow the table's column order. Changing the entity's
        // constructor means keeping this order in step.
        _item = new ShopPayeeBillEntity(_tmpId,_tmpLogo,_tmpShowNumber,_tmpBillName,_tmpCompanyName,_tmpCompanyAddress,_tmpTaxNumber,_tmpPhone,_tmpPosition,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released, on both the success path and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ShopPayeeBillEntity getById(final long id, final long shopId) {
    // A row is returned only when both the id and `deptId` match, so an id belonging to another
    // shop reads as absent. `LIMIT 1` stops after the first match.
    final String _sql = "SELECT * FROM shop_payee_bill WHERE id = ? AND deptId = ? LIMIT 1";
    // Two arguments are bound: index 1 is the row id and index 2 is the shop id for `deptId`.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfShowNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "showNumber");
      final int _cursorIndexOfBillName = CursorUtil.getColumnIndexOrThrow(_cursor, "billName");
      final int _cursorIndexOfCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "companyName");
      final int _cursorIndexOfCompanyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "companyAddress");
      final int _cursorIndexOfTaxNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumber");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final ShopPayeeBillEntity _result;
      // `moveToFirst` returns false when no row matches. In that case the method returns null
      // instead of throwing, so callers must handle a null result.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final Boolean _tmpShowNumber;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfShowNumber)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfShowNumber);
        }
        if (_tmp == null) {
          _tmpShowNumber = null;
        } else {
          // Same decoding as in `getAll`: only a stored 0 yields false, and NULL stays null.
          _tmpShowNumber = _tmp != 0;
        }
        final String _tmpBillName;
        if (_cursor.isNull(_cursorIndexOfBillName)) {
          _tmpBillName = null;
        } else {
          _tmpBillName = _cursor.getString(_cursorIndexOfBillName);
        }
        final String _tmpCompanyName;
        if (_cursor.isNull(_cursorIndexOfCompanyName)) {
          _tmpCompanyName = null;
        } else {
          _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
        }
        final String _tmpCompanyAddress;
        if (_cursor.isNull(_cursorIndexOfCompanyAddress)) {
          _tmpCompanyAddress = null;
        } else {
          _tmpCompanyAddress = _cursor.getString(_cursorIndexOfCompanyAddress);
        }
        final String _tmpTaxNumber;
        if (_cursor.isNull(_cursorIndexOfTaxNumber)) {
          _tmpTaxNumber = null;
        } else {
          _tmpTaxNumber = _cursor.getString(_cursorIndexOfTaxNumber);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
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
        // The entity is built from the single row read. No further rows are examined because of
        // the `LIMIT 1`.
        _result = new ShopPayeeBillEntity(_tmpId,_tmpLogo,_tmpShowNumber,_tmpBillName,_tmpCompanyName,_tmpCompanyAddress,_tmpTaxNumber,_tmpPhone,_tmpPosition,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because no Room type converters are involved. The Boolean to integer
  // mapping for `showNumber` is written inline in each bind and read path instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
