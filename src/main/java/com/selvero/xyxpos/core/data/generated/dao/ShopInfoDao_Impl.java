/*
 * Maps ShopInfoEntity objects to and from rows of the shop_info SQLite table through Room. The
 * constructor builds three entity adapters and one shared statement over the given RoomDatabase.
 * Each write method wraps one adapter or statement call in its own transaction. The two read
 * methods run SELECT queries and rebuild entities column by column from a cursor. Booleans are
 * stored as 1/0 integers, and the nested ShopCurrencyType is flattened into eight currencyType_
 * columns, with matching rules on the write and read paths. Each DAO operation runs synchronously
 * on the calling thread and first asserts that it is not inside a suspending transaction.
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

import com.selvero.xyxpos.core.data.shop.ShopCurrencyType;
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ShopInfoDao on one RoomDatabase. An instance holds only final references set in the
 * constructor. The adapters it holds reuse their compiled statements from call to call, so one
 * instance can serve repeated writes without rebuilding SQL.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopInfoDao_Impl implements ShopInfoDao {
  // The database that every adapter, query and transaction in this class goes through. It is
  // passed in once and never replaced.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE, binding all 36 columns in the order of the
  // column list in its query.
  private final EntityInsertionAdapter<ShopInfoEntity> __insertionAdapterOfShopInfoEntity;

  // Deletes by id only; every other field of the passed entity is ignored.
  private final EntityDeletionOrUpdateAdapter<ShopInfoEntity> __deletionAdapterOfShopInfoEntity;

  // Rewrites every column of the row whose id matches the entity, binding 37 values: 36 for SET
  // and one for WHERE.
  private final EntityDeletionOrUpdateAdapter<ShopInfoEntity> __updateAdapterOfShopInfoEntity;

  // Reusable compiled DELETE for the whole table; each use must acquire it and then release it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Each adapter object is created here, but Room compiles its SQL only when a statement is first
  // acquired, so constructing the DAO does not touch the database file.
  public ShopInfoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The query and bind method of this adapter must agree: placeholder n receives the value for
    // the nth column in the INSERT list. Adding, removing or reordering a column means changing
    // both, and the update adapter and the two readers as well.
    this.__insertionAdapterOfShopInfoEntity = new EntityInsertionAdapter<ShopInfoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means that inserting an entity whose key already exists removes the old row
        // and writes the new one instead of failing. Insert therefore also works as an overwrite.
        return "INSERT OR REPLACE INTO `shop_info` (`id`,`name`,`currencyId`,`currencyPoint`,`currencyCalculation`,`locationId`,`address`,`businessStatus`,`businessTime`,`controlPassword`,`startDate`,`endDate`,`status`,`delFlag`,`logo`,`number`,`code`,`taxNumPrefix`,`timeZone`,`productTax`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`managePassword`,`sysUser`,`currencyFormat`,`currencyType_createBy`,`currencyType_createTime`,`currencyType_id`,`currencyType_countryId`,`currencyType_name`,`currencyType_originCurrency`,`currencyType_standardCurrency`,`currencyType_chineseName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopInfoEntity entity) {
        // id is a primitive long and is bound as-is, with no null branch, unlike every other
        // column in this method.
        statement.bindLong(1, entity.getId());
        // Each nullable field follows the same pattern: a null reference binds SQL NULL, and
        // anything else goes through the typed binder. bindString rejects null, and bindLong takes
        // a primitive.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getCurrencyId() == null) {
          statement.bindNull(3);
        } else {
          // currencyId is a boxed Long. The null check has to come first, because unboxing a null
          // here would throw a NullPointerException.
          statement.bindLong(3, entity.getCurrencyId());
        }
        if (entity.getCurrencyPoint() == null) {
          statement.bindNull(4);
        } else {
          // currencyPoint is an Integer, widened to long for binding. The readers narrow it back
          // with getInt.
          statement.bindLong(4, entity.getCurrencyPoint());
        }
        if (entity.getCurrencyCalculation() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCurrencyCalculation());
        }
        if (entity.getLocationId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLocationId());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAddress());
        }
        // SQLite has no boolean type, so businessStatus is first turned into an Integer. true
        // becomes 1, false becomes 0, and null stays null, which gives three distinct stored
        // states.
        final Integer _tmp;
        if (entity.getBusinessStatus() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getBusinessStatus() ? 1 : 0;
        }
        // The intermediate Integer keeps null apart from false, so a null businessStatus is stored
        // as NULL rather than 0.
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp);
        }
        if (entity.getBusinessTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBusinessTime());
        }
        if (entity.getControlPassword() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getControlPassword());
        }
        if (entity.getStartDate() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStartDate());
        }
        if (entity.getEndDate() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getEndDate());
        }
        // status uses the same 1/0/NULL encoding as businessStatus, with its own temporary because
        // each temporary is final.
        final Integer _tmp_1;
        if (entity.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_1);
        }
        if (entity.getDelFlag() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getDelFlag());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLogo());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getNumber());
        }
        if (entity.getCode() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCode());
        }
        if (entity.getTaxNumPrefix() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getTaxNumPrefix());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getTimeZone());
        }
        // productTax, the third boolean column, is encoded the same way into placeholder 20.
        final Integer _tmp_2;
        if (entity.getProductTax() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getProductTax() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_2);
        }
        // deptId is a boxed Long, like currencyId and locationId, and gets the same null-first
        // check.
        if (entity.getDeptId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getUpdateTime());
        }
        // managePassword is bound as the exact string the entity holds; this adapter changes no
        // text field.
        if (entity.getManagePassword() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getManagePassword());
        }
        if (entity.getSysUser() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getSysUser());
        }
        if (entity.getCurrencyFormat() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getCurrencyFormat());
        }
        // The embedded ShopCurrencyType is stored in the same row, across placeholders 29 to 36,
        // not in a separate table. Its getter is read once into a local, so all eight values come
        // from the same object.
        final ShopCurrencyType _tmpCurrencyType = entity.getCurrencyType();
        // When the currency type is present, each of its eight fields is bound on its own, so any
        // one of them can still be NULL.
        if (_tmpCurrencyType != null) {
          if (_tmpCurrencyType.getCreateBy() == null) {
            statement.bindNull(29);
          } else {
            statement.bindString(29, _tmpCurrencyType.getCreateBy());
          }
          if (_tmpCurrencyType.getCreateTime() == null) {
            statement.bindNull(30);
          } else {
            statement.bindString(30, _tmpCurrencyType.getCreateTime());
          }
          if (_tmpCurrencyType.getId() == null) {
            statement.bindNull(31);
          } else {
            // This id belongs to the currency type and goes into currencyType_id. It is separate
            // from the shop's own id in placeholder 1.
            statement.bindLong(31, _tmpCurrencyType.getId());
          }
          if (_tmpCurrencyType.getCountryId() == null) {
            statement.bindNull(32);
          } else {
            statement.bindLong(32, _tmpCurrencyType.getCountryId());
          }
          if (_tmpCurrencyType.getName() == null) {
            statement.bindNull(33);
          } else {
            statement.bindString(33, _tmpCurrencyType.getName());
          }
          if (_tmpCurrencyType.getOriginCurrency() == null) {
            statement.bindNull(34);
          } else {
            statement.bindString(34, _tmpCurrencyType.getOriginCurrency());
          }
          if (_tmpCurrencyType.getStandardCurrency() == null) {
            statement.bindNull(35);
          } else {
            statement.bindString(35, _tmpCurrencyType.getStandardCurrency());
          }
          if (_tmpCurrencyType.getChineseName() == null) {
            statement.bindNull(36);
          } else {
            statement.bindString(36, _tmpCurrencyType.getChineseName());
          }
        } else {
          // A missing currency type writes NULL into all eight columns. These slots must still be
          // bound: insertAll reuses the same statement for every entity, and a slot left unbound
          // would keep the previous entity's value.
          statement.bindNull(29);
          statement.bindNull(30);
          statement.bindNull(31);
          statement.bindNull(32);
          statement.bindNull(33);
          statement.bindNull(34);
          statement.bindNull(35);
          statement.bindNull(36);
        }
      }
    };
    // The deletion adapter matches rows only by the id column.
    this.__deletionAdapterOfShopInfoEntity = new EntityDeletionOrUpdateAdapter<ShopInfoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deleting an id that is not in the table matches no row and is not an error.
        return "DELETE FROM `shop_info` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopInfoEntity entity) {
        // Only id is bound. Two entities with equal ids but different contents therefore delete
        // the same row.
        statement.bindLong(1, entity.getId());
      }
    };
    // The update adapter shares the SET order and bind logic of the insertion adapter, plus one
    // trailing WHERE placeholder.
    this.__updateAdapterOfShopInfoEntity = new EntityDeletionOrUpdateAdapter<ShopInfoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement; the transaction in
        // update then never reaches setTransactionSuccessful. If no row has the entity's id,
        // nothing is changed and, unlike insert, no row is added.
        return "UPDATE OR ABORT `shop_info` SET `id` = ?,`name` = ?,`currencyId` = ?,`currencyPoint` = ?,`currencyCalculation` = ?,`locationId` = ?,`address` = ?,`businessStatus` = ?,`businessTime` = ?,`controlPassword` = ?,`startDate` = ?,`endDate` = ?,`status` = ?,`delFlag` = ?,`logo` = ?,`number` = ?,`code` = ?,`taxNumPrefix` = ?,`timeZone` = ?,`productTax` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`managePassword` = ?,`sysUser` = ?,`currencyFormat` = ?,`currencyType_createBy` = ?,`currencyType_createTime` = ?,`currencyType_id` = ?,`currencyType_countryId` = ?,`currencyType_name` = ?,`currencyType_originCurrency` = ?,`currencyType_standardCurrency` = ?,`currencyType_chineseName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShopInfoEntity entity) {
        // Placeholders 1 to 36 are bound exactly as in the insertion adapter, so a change to one
        // bind method must be made in the other too.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getCurrencyId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getCurrencyId());
        }
        if (entity.getCurrencyPoint() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getCurrencyPoint());
        }
        if (entity.getCurrencyCalculation() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCurrencyCalculation());
        }
        if (entity.getLocationId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLocationId());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAddress());
        }
        // businessStatus again goes through an Integer temporary, so null, false and true are
        // written as NULL, 0 and 1.
        final Integer _tmp;
        if (entity.getBusinessStatus() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getBusinessStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp);
        }
        if (entity.getBusinessTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBusinessTime());
        }
        if (entity.getControlPassword() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getControlPassword());
        }
        if (entity.getStartDate() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStartDate());
        }
        if (entity.getEndDate() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getEndDate());
        }
        // status follows the same three-state encoding as on insert.
        final Integer _tmp_1;
        if (entity.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_1);
        }
        if (entity.getDelFlag() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getDelFlag());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLogo());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getNumber());
        }
        if (entity.getCode() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCode());
        }
        if (entity.getTaxNumPrefix() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getTaxNumPrefix());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getTimeZone());
        }
        // productTax is encoded to 1, 0 or NULL before binding, the same as in the insertion
        // adapter.
        final Integer _tmp_2;
        if (entity.getProductTax() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getProductTax() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_2);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getUpdateTime());
        }
        if (entity.getManagePassword() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getManagePassword());
        }
        if (entity.getSysUser() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getSysUser());
        }
        if (entity.getCurrencyFormat() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getCurrencyFormat());
        }
        // The currency type is read once; if it is null, all of placeholders 29 to 36 are set to
        // NULL below.
        final ShopCurrencyType _tmpCurrencyType = entity.getCurrencyType();
        if (_tmpCurrencyType != null) {
          if (_tmpCurrencyType.getCreateBy() == null) {
            statement.bindNull(29);
          } else {
            statement.bindString(29, _tmpCurrencyType.getCreateBy());
          }
          if (_tmpCurrencyType.getCreateTime() == null) {
            statement.bindNull(30);
          } else {
            statement.bindString(30, _tmpCurrencyType.getCreateTime());
          }
          if (_tmpCurrencyType.getId() == null) {
            statement.bindNull(31);
          } else {
            statement.bindLong(31, _tmpCurrencyType.getId());
          }
          if (_tmpCurrencyType.getCountryId() == null) {
            statement.bindNull(32);
          } else {
            statement.bindLong(32, _tmpCurrencyType.getCountryId());
          }
          if (_tmpCurrencyType.getName() == null) {
            statement.bindNull(33);
          } else {
            statement.bindString(33, _tmpCurrencyType.getName());
          }
          if (_tmpCurrencyType.getOriginCurrency() == null) {
            statement.bindNull(34);
          } else {
            statement.bindString(34, _tmpCurrencyType.getOriginCurrency());
          }
          if (_tmpCurrencyType.getStandardCurrency() == null) {
            statement.bindNull(35);
          } else {
            statement.bindString(35, _tmpCurrencyType.getStandardCurrency());
          }
          if (_tmpCurrencyType.getChineseName() == null) {
            statement.bindNull(36);
          } else {
            statement.bindString(36, _tmpCurrencyType.getChineseName());
          }
        } else {
          // On update, the null branch also clears any currency values stored earlier in this row,
          // because every currencyType_ column is overwritten with NULL.
          statement.bindNull(29);
          statement.bindNull(30);
          statement.bindNull(31);
          statement.bindNull(32);
          statement.bindNull(33);
          statement.bindNull(34);
          statement.bindNull(35);
          statement.bindNull(36);
        }
        // Placeholder 37 is the WHERE id and takes the same value as placeholder 1, so the row is
        // found and rewritten under its own id. For example, an entity with id 7 binds 7 at both 1
        // and 37, giving SET id = 7, ... WHERE id = 7. The primary key cannot be changed through
        // update.
        statement.bindLong(37, entity.getId());
      }
    };
    // A single statement with no parameters. Having no arguments, the same compiled statement can
    // be reused on every call, as long as each caller releases it.
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every row is removed, whatever is in the entities.
        final String _query = "DELETE FROM shop_info";
        return _query;
      }
    };
  }

  // Runs the insert in its own transaction. endTransaction in finally commits only if
  // setTransactionSuccessful was reached, and rolls back if the insert threw.
  @Override
  public void insert(final ShopInfoEntity info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A key conflict replaces the existing row through the adapter's OR REPLACE, so inserting
      // the same entity twice leaves one row.
      __insertionAdapterOfShopInfoEntity.insert(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The whole list is written in one transaction. Either every entity is stored or, if one insert
  // throws, none of them is. An empty list just commits an empty transaction.
  @Override
  public void insertAll(final List<ShopInfoEntity> infos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Entities are inserted in list order. Because of OR REPLACE, a later entity with the same
      // id as an earlier one in the list overwrites it; for ids [3, 3], only the second entity
      // remains.
      __insertionAdapterOfShopInfoEntity.insert(infos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row with the entity's id. The affected-row count that handle returns is discarded,
  // so the caller cannot tell whether a row existed.
  @Override
  public void delete(final ShopInfoEntity info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopInfoEntity.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes only the rows whose ids appear in the list; deleteAllRows is the method that empties
  // the table.
  @Override
  public void deleteAll(final List<ShopInfoEntity> infos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity inside this single transaction. Ids with no
      // row are skipped without error, and a failure part way rolls back the deletes already done.
      __deletionAdapterOfShopInfoEntity.handleMultiple(infos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row that has the same id. If no such row exists, the call succeeds with
  // no effect and nothing is inserted.
  @Override
  public void update(final ShopInfoEntity info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds all 37 placeholders and runs UPDATE OR ABORT. A constraint error thrown here
      // skips setTransactionSuccessful, so the transaction rolls back.
      __updateAdapterOfShopInfoEntity.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Empties the shop_info table with one statement inside a transaction.
  @Override
  public void deleteAllRows() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released in finally after
    // endTransaction. It is therefore returned for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows deleted, which is ignored; on an already
      // empty table it deletes zero rows and succeeds.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Reads every row into a new list in cursor order. There is no ORDER BY, so the order is
  // whatever SQLite returns. An empty table gives an empty list, never null.
  @Override
  @NonNull
  public List<ShopInfoEntity> getAll() {
    final String _sql = "SELECT * FROM shop_info";
    // Takes a pooled query object with zero argument slots. It is released in finally, after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument means the cursor is not copied, and no cancellation signal is passed. The
    // query therefore runs on the calling thread, and this method owns and must close the cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop, not per row.
      // getColumnIndexOrThrow throws if any of these 36 names is missing, so a schema without one
      // of them fails before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrencyId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyId");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyPoint");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCalculation");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfBusinessStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "businessStatus");
      final int _cursorIndexOfBusinessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "businessTime");
      final int _cursorIndexOfControlPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "controlPassword");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDelFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "delFlag");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfTaxNumPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumPrefix");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfProductTax = CursorUtil.getColumnIndexOrThrow(_cursor, "productTax");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfManagePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "managePassword");
      final int _cursorIndexOfSysUser = CursorUtil.getColumnIndexOrThrow(_cursor, "sysUser");
      final int _cursorIndexOfCurrencyFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyFormat");
      final int _cursorIndexOfCurrencyTypeCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createBy");
      final int _cursorIndexOfCurrencyTypeCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createTime");
      final int _cursorIndexOfCurrencyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_id");
      final int _cursorIndexOfCurrencyTypeCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_countryId");
      final int _cursorIndexOfCurrencyTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_name");
      final int _cursorIndexOfCurrencyTypeOriginCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_originCurrency");
      final int _cursorIndexOfCurrencyTypeStandardCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_standardCurrency");
      final int _cursorIndexOfCurrencyTypeChineseName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_chineseName");
      // The list is sized up front from the cursor's row count, so adding rows does not make it
      // grow.
      final List<ShopInfoEntity> _result = new ArrayList<ShopInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopInfoEntity _item;
        final long _tmpId;
        // id is read without a NULL check because the entity holds it as a primitive long.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        // Each nullable column is tested with isNull before it is read, because getLong or getInt
        // on a NULL column can give 0, and the NULL-versus-zero distinction the write side keeps
        // would be lost.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCurrencyId;
        if (_cursor.isNull(_cursorIndexOfCurrencyId)) {
          _tmpCurrencyId = null;
        } else {
          _tmpCurrencyId = _cursor.getLong(_cursorIndexOfCurrencyId);
        }
        final Integer _tmpCurrencyPoint;
        if (_cursor.isNull(_cursorIndexOfCurrencyPoint)) {
          _tmpCurrencyPoint = null;
        } else {
          // currencyPoint is read with getInt to match the entity's Integer field, although it was
          // written with bindLong.
          _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        }
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Long _tmpLocationId;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocationId = null;
        } else {
          _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        // Booleans decode as NULL to null, 0 to false, and any other value to true. A stored 2,
        // for example, reads back as true and is written again as 1.
        final Boolean _tmpBusinessStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfBusinessStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfBusinessStatus);
        }
        if (_tmp == null) {
          _tmpBusinessStatus = null;
        } else {
          _tmpBusinessStatus = _tmp != 0;
        }
        final String _tmpBusinessTime;
        if (_cursor.isNull(_cursorIndexOfBusinessTime)) {
          _tmpBusinessTime = null;
        } else {
          _tmpBusinessTime = _cursor.getString(_cursorIndexOfBusinessTime);
        }
        final String _tmpControlPassword;
        if (_cursor.isNull(_cursorIndexOfControlPassword)) {
          _tmpControlPassword = null;
        } else {
          _tmpControlPassword = _cursor.getString(_cursorIndexOfControlPassword);
        }
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
        }
        // status is decoded with the same nonzero-is-true rule as businessStatus.
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_1 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_1 != 0;
        }
        final String _tmpDelFlag;
        if (_cursor.isNull(_cursorIndexOfDelFlag)) {
          _tmpDelFlag = null;
        } else {
          _tmpDelFlag = _cursor.getString(_cursorIndexOfDelFlag);
        }
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpTaxNumPrefix;
        if (_cursor.isNull(_cursorIndexOfTaxNumPrefix)) {
          _tmpTaxNumPrefix = null;
        } else {
          _tmpTaxNumPrefix = _cursor.getString(_cursorIndexOfTaxNumPrefix);
        }
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        // productTax is decoded by the same three-way rule.
        final Boolean _tmpProductTax;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfProductTax)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfProductTax);
        }
        if (_tmp_2 == null) {
          _tmpProductTax = null;
        } else {
          _tmpProductTax = _tmp_2 != 0;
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
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpManagePassword;
        if (_cursor.isNull(_cursorIndexOfManagePassword)) {
          _tmpManagePassword = null;
        } else {
          _tmpManagePassword = _cursor.getString(_cursorIndexOfManagePassword);
        }
        final String _tmpSysUser;
        if (_cursor.isNull(_cursorIndexOfSysUser)) {
          _tmpSysUser = null;
        } else {
          _tmpSysUser = _cursor.getString(_cursorIndexOfSysUser);
        }
        final String _tmpCurrencyFormat;
        if (_cursor.isNull(_cursorIndexOfCurrencyFormat)) {
          _tmpCurrencyFormat = null;
        } else {
          _tmpCurrencyFormat = _cursor.getString(_cursorIndexOfCurrencyFormat);
        }
        final ShopCurrencyType _tmpCurrencyType;
        // The currency type is rebuilt only if at least one of its eight columns is non-NULL. When
        // all eight are NULL, the entity gets a null ShopCurrencyType, so a currency type saved
        // with all eight fields null comes back as null rather than as an empty object.
        if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy) && _cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime) && _cursor.isNull(_cursorIndexOfCurrencyTypeId) && _cursor.isNull(_cursorIndexOfCurrencyTypeCountryId) && _cursor.isNull(_cursorIndexOfCurrencyTypeName) && _cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency) && _cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency) && _cursor.isNull(_cursorIndexOfCurrencyTypeChineseName)) {
          _tmpCurrencyType = null;
        } else {
          // Inside this branch, each field is read on its own and may still be null, since only
          // one non-NULL column is needed to enter it.
          final String _tmpCreateBy_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy)) {
            _tmpCreateBy_1 = null;
          } else {
            _tmpCreateBy_1 = _cursor.getString(_cursorIndexOfCurrencyTypeCreateBy);
          }
          final String _tmpCreateTime_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime)) {
            _tmpCreateTime_1 = null;
          } else {
            _tmpCreateTime_1 = _cursor.getString(_cursorIndexOfCurrencyTypeCreateTime);
          }
          final Long _tmpId_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeId)) {
            _tmpId_1 = null;
          } else {
            _tmpId_1 = _cursor.getLong(_cursorIndexOfCurrencyTypeId);
          }
          final Long _tmpCountryId;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCountryId)) {
            _tmpCountryId = null;
          } else {
            _tmpCountryId = _cursor.getLong(_cursorIndexOfCurrencyTypeCountryId);
          }
          final String _tmpName_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeName)) {
            _tmpName_1 = null;
          } else {
            _tmpName_1 = _cursor.getString(_cursorIndexOfCurrencyTypeName);
          }
          final String _tmpOriginCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency)) {
            _tmpOriginCurrency = null;
          } else {
            _tmpOriginCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeOriginCurrency);
          }
          final String _tmpStandardCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency)) {
            _tmpStandardCurrency = null;
          } else {
            _tmpStandardCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeStandardCurrency);
          }
          final String _tmpChineseName;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeChineseName)) {
            _tmpChineseName = null;
          } else {
            _tmpChineseName = _cursor.getString(_cursorIndexOfCurrencyTypeChineseName);
          }
          // Arguments follow the ShopCurrencyType constructor's order (createBy, createTime, id,
          // countryId, name, originCurrency, standardCurrency, chineseName), which is also the
          // column order.
          _tmpCurrencyType = new ShopCurrencyType(_tmpCreateBy_1,_tmpCreateTime_1,_tmpId_1,_tmpCountryId,_tmpName_1,_tmpOriginCurrency,_tmpStandardCurrency,_tmpChineseName);
        }
        // The ShopInfoEntity constructor takes currencyType before currencyFormat, the reverse of
        // their column order, so this argument list follows the constructor and not the table.
        _item = new ShopInfoEntity(_tmpId,_tmpName,_tmpCurrencyId,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpLocationId,_tmpAddress,_tmpBusinessStatus,_tmpBusinessTime,_tmpControlPassword,_tmpStartDate,_tmpEndDate,_tmpStatus,_tmpDelFlag,_tmpLogo,_tmpNumber,_tmpCode,_tmpTaxNumPrefix,_tmpTimeZone,_tmpProductTax,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpManagePassword,_tmpSysUser,_tmpCurrencyType,_tmpCurrencyFormat);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, so both happen even if a
      // column lookup or a read throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one shop by primary id and returns null when no row matches. Columns are decoded by
  // the same rules as in getAll: isNull checks, nonzero-is-true booleans and an all-NULL currency
  // type becoming null.
  @Override
  public ShopInfoEntity getById(final long shopId) {
    // LIMIT 1 stops the query after the first matching row.
    final String _sql = "SELECT * FROM shop_info WHERE id = ? LIMIT 1";
    // Acquired with one argument slot; SQLite argument indexes start at 1, so the single id goes
    // at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrencyId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyId");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyPoint");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCalculation");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfBusinessStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "businessStatus");
      final int _cursorIndexOfBusinessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "businessTime");
      final int _cursorIndexOfControlPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "controlPassword");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDelFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "delFlag");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfTaxNumPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumPrefix");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfProductTax = CursorUtil.getColumnIndexOrThrow(_cursor, "productTax");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfManagePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "managePassword");
      final int _cursorIndexOfSysUser = CursorUtil.getColumnIndexOrThrow(_cursor, "sysUser");
      final int _cursorIndexOfCurrencyFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyFormat");
      final int _cursorIndexOfCurrencyTypeCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createBy");
      final int _cursorIndexOfCurrencyTypeCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_createTime");
      final int _cursorIndexOfCurrencyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_id");
      final int _cursorIndexOfCurrencyTypeCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_countryId");
      final int _cursorIndexOfCurrencyTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_name");
      final int _cursorIndexOfCurrencyTypeOriginCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_originCurrency");
      final int _cursorIndexOfCurrencyTypeStandardCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_standardCurrency");
      final int _cursorIndexOfCurrencyTypeChineseName = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyType_chineseName");
      final ShopInfoEntity _result;
      // moveToFirst returns false when the query matched nothing, which leads to the null result
      // below.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        // The primary id is read as a primitive long, with no NULL check.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCurrencyId;
        if (_cursor.isNull(_cursorIndexOfCurrencyId)) {
          _tmpCurrencyId = null;
        } else {
          _tmpCurrencyId = _cursor.getLong(_cursorIndexOfCurrencyId);
        }
        final Integer _tmpCurrencyPoint;
        if (_cursor.isNull(_cursorIndexOfCurrencyPoint)) {
          _tmpCurrencyPoint = null;
        } else {
          _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        }
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Long _tmpLocationId;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocationId = null;
        } else {
          _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        // businessStatus is decoded as in getAll: NULL gives null, 0 gives false, and anything
        // else gives true.
        final Boolean _tmpBusinessStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfBusinessStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfBusinessStatus);
        }
        if (_tmp == null) {
          _tmpBusinessStatus = null;
        } else {
          _tmpBusinessStatus = _tmp != 0;
        }
        final String _tmpBusinessTime;
        if (_cursor.isNull(_cursorIndexOfBusinessTime)) {
          _tmpBusinessTime = null;
        } else {
          _tmpBusinessTime = _cursor.getString(_cursorIndexOfBusinessTime);
        }
        final String _tmpControlPassword;
        if (_cursor.isNull(_cursorIndexOfControlPassword)) {
          _tmpControlPassword = null;
        } else {
          _tmpControlPassword = _cursor.getString(_cursorIndexOfControlPassword);
        }
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_1 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_1 != 0;
        }
        final String _tmpDelFlag;
        if (_cursor.isNull(_cursorIndexOfDelFlag)) {
          _tmpDelFlag = null;
        } else {
          _tmpDelFlag = _cursor.getString(_cursorIndexOfDelFlag);
        }
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpTaxNumPrefix;
        if (_cursor.isNull(_cursorIndexOfTaxNumPrefix)) {
          _tmpTaxNumPrefix = null;
        } else {
          _tmpTaxNumPrefix = _cursor.getString(_cursorIndexOfTaxNumPrefix);
        }
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        final Boolean _tmpProductTax;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfProductTax)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfProductTax);
        }
        if (_tmp_2 == null) {
          _tmpProductTax = null;
        } else {
          _tmpProductTax = _tmp_2 != 0;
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
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpManagePassword;
        if (_cursor.isNull(_cursorIndexOfManagePassword)) {
          _tmpManagePassword = null;
        } else {
          _tmpManagePassword = _cursor.getString(_cursorIndexOfManagePassword);
        }
        final String _tmpSysUser;
        if (_cursor.isNull(_cursorIndexOfSysUser)) {
          _tmpSysUser = null;
        } else {
          _tmpSysUser = _cursor.getString(_cursorIndexOfSysUser);
        }
        final String _tmpCurrencyFormat;
        if (_cursor.isNull(_cursorIndexOfCurrencyFormat)) {
          _tmpCurrencyFormat = null;
        } else {
          _tmpCurrencyFormat = _cursor.getString(_cursorIndexOfCurrencyFormat);
        }
        final ShopCurrencyType _tmpCurrencyType;
        // All eight currencyType_ columns being NULL gives a null currency type here as well.
        if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy) && _cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime) && _cursor.isNull(_cursorIndexOfCurrencyTypeId) && _cursor.isNull(_cursorIndexOfCurrencyTypeCountryId) && _cursor.isNull(_cursorIndexOfCurrencyTypeName) && _cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency) && _cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency) && _cursor.isNull(_cursorIndexOfCurrencyTypeChineseName)) {
          _tmpCurrencyType = null;
        } else {
          final String _tmpCreateBy_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateBy)) {
            _tmpCreateBy_1 = null;
          } else {
            _tmpCreateBy_1 = _cursor.getString(_cursorIndexOfCurrencyTypeCreateBy);
          }
          final String _tmpCreateTime_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCreateTime)) {
            _tmpCreateTime_1 = null;
          } else {
            _tmpCreateTime_1 = _cursor.getString(_cursorIndexOfCurrencyTypeCreateTime);
          }
          final Long _tmpId_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeId)) {
            _tmpId_1 = null;
          } else {
            _tmpId_1 = _cursor.getLong(_cursorIndexOfCurrencyTypeId);
          }
          final Long _tmpCountryId;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeCountryId)) {
            _tmpCountryId = null;
          } else {
            _tmpCountryId = _cursor.getLong(_cursorIndexOfCurrencyTypeCountryId);
          }
          final String _tmpName_1;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeName)) {
            _tmpName_1 = null;
          } else {
            _tmpName_1 = _cursor.getString(_cursorIndexOfCurrencyTypeName);
          }
          final String _tmpOriginCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeOriginCurrency)) {
            _tmpOriginCurrency = null;
          } else {
            _tmpOriginCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeOriginCurrency);
          }
          final String _tmpStandardCurrency;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeStandardCurrency)) {
            _tmpStandardCurrency = null;
          } else {
            _tmpStandardCurrency = _cursor.getString(_cursorIndexOfCurrencyTypeStandardCurrency);
          }
          final String _tmpChineseName;
          if (_cursor.isNull(_cursorIndexOfCurrencyTypeChineseName)) {
            _tmpChineseName = null;
          } else {
            _tmpChineseName = _cursor.getString(_cursorIndexOfCurrencyTypeChineseName);
          }
          _tmpCurrencyType = new ShopCurrencyType(_tmpCreateBy_1,_tmpCreateTime_1,_tmpId_1,_tmpCountryId,_tmpName_1,_tmpOriginCurrency,_tmpStandardCurrency,_tmpChineseName);
        }
        // The argument order again follows the ShopInfoEntity constructor, with currencyType
        // placed before currencyFormat.
        _result = new ShopInfoEntity(_tmpId,_tmpName,_tmpCurrencyId,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpLocationId,_tmpAddress,_tmpBusinessStatus,_tmpBusinessTime,_tmpControlPassword,_tmpStartDate,_tmpEndDate,_tmpStatus,_tmpDelFlag,_tmpLogo,_tmpNumber,_tmpCode,_tmpTaxNumPrefix,_tmpTimeZone,_tmpProductTax,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpManagePassword,_tmpSysUser,_tmpCurrencyType,_tmpCurrencyFormat);
      } else {
        // A missing id is not an error. The method returns null, and unlike getAll it carries no
        // @NonNull, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released; both steps run on every path
      // out of the try.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty, immutable list because this DAO uses no TypeConverter classes; booleans and
  // the embedded currency type are converted inline above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
