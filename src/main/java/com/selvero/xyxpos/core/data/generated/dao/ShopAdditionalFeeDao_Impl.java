/*
 * Stores, reads and removes additional-fee rows of the `shop_additional_fee` table in a Room
 * database, mapping each row to and from a ShopAdditionalFeeEntity. Writes go through four
 * statement objects built once in the constructor: an INSERT OR REPLACE adapter, a delete-by-id
 * adapter, an UPDATE OR ABORT adapter and a shared delete-by-deptId statement. Every write method
 * wraps its statement in its own transaction, and both readers filter on deptId. Booleans travel
 * as 1/0 integers and BigDecimal fields as text through one shared CoreBigDecimalConverters
 * instance. The readers use the same per-column null checks the binders use, in reverse.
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

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ShopAdditionalFeeDao over a RoomDatabase. Column order matters in three places that
 * must stay in step: the placeholder order in the INSERT and UPDATE strings, the bind indices in
 * both bind methods, and the argument order of the 17-argument entity constructor used by both
 * readers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopAdditionalFeeDao_Impl implements ShopAdditionalFeeDao {
  // Database every statement runs against and whose transactions the write methods open and close.
  private final RoomDatabase __db;

  // Insert statement object, reused for single and list inserts.
  private final EntityInsertionAdapter<ShopAdditionalFeeEntity> __insertionAdapterOfShopAdditionalFeeEntity;

  // Delete-by-id statement object; it binds only the entity's id.
  private final EntityDeletionOrUpdateAdapter<ShopAdditionalFeeEntity> __deletionAdapterOfShopAdditionalFeeEntity;

  // Update statement object; it rewrites every column of the row matched by id.
  private final EntityDeletionOrUpdateAdapter<ShopAdditionalFeeEntity> __updateAdapterOfShopAdditionalFeeEntity;

  // Statement removing every row whose deptId matches the bound argument; acquired and released
  // around each deleteAllRows call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Single converter instance shared by all binders and readers, turning BigDecimal fields into
  // text for storage and text back into BigDecimal on reads.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Builds the four statement objects once, so each SQL string is compiled on first use and then
  // reused instead of being rebuilt per call. Nothing runs against the database here.
  public ShopAdditionalFeeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopAdditionalFeeEntity = new EntityInsertionAdapter<ShopAdditionalFeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row whose key clashes with the inserted one is removed and replaced
        // by the new values, so inserting an entity whose id already exists overwrites that row
        // rather than failing.
        return "INSERT OR REPLACE INTO `shop_additional_fee` (`id`,`name`,`paymentType`,`paymentValue`,`applicableType`,`status`,`feeLimit`,`chargeType`,`purchasesOver`,`gst`,`service`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`费用`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 17 placeholders in the column order of the INSERT string; index 1 is id and
      // index 17 is `费用`. Each nullable field maps a Java null to SQL NULL instead of binding a
      // value.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final ShopAdditionalFeeEntity value) {
        // getId is a primitive long here, so it can't be null and is always bound without a check.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPaymentType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPaymentType());
        }
        // The converter's result is null-checked, not the field itself, so whatever fromBigDecimal
        // returns as null is what decides that the column is stored as NULL.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(value.getPaymentValue());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getApplicableType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getApplicableType());
        }
        // A nullable Boolean keeps three states: TRUE becomes 1, FALSE becomes 0, and null stays
        // NULL rather than being folded into false.
        final Integer _tmp_1;
        if (value.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(value.getFeeLimit());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        if (value.getChargeType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getChargeType());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getPurchasesOver());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        // gst uses the same three-state 1/0/NULL encoding as status.
        final Integer _tmp_4;
        if (value.getGst() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getGst() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_4);
        }
        // service follows the same 1/0/NULL encoding.
        final Integer _tmp_5;
        if (value.getService() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getService() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_5);
        }
        // deptId is a nullable Long, bound as an integer; a row stored with NULL here is never
        // matched by the deptId filters in deleteAllRows, getAll or getById.
        if (value.getDeptId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCreateBy());
        }
        // Creation and update times are stored as plain text exactly as the entity holds them; no
        // parsing or formatting happens here.
        if (value.getCreateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCreateTime());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUpdateBy());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUpdateTime());
        }
        // Last placeholder; `费用` goes through the same BigDecimal-to-text converter as the other
        // amount columns.
        final String _tmp_6 = __coreBigDecimalConverters.fromBigDecimal(value.get费用());
        if (_tmp_6 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_6);
        }
      }
    };
    // Delete adapter keyed on id alone: any entity carrying the right id removes the row, whatever
    // its other fields hold.
    this.__deletionAdapterOfShopAdditionalFeeEntity = new EntityDeletionOrUpdateAdapter<ShopAdditionalFeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `shop_additional_fee` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final ShopAdditionalFeeEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter matching rows by id and overwriting all 17 columns, nulls included, so a
    // partly filled entity clears the columns it leaves null.
    this.__updateAdapterOfShopAdditionalFeeEntity = new EntityDeletionOrUpdateAdapter<ShopAdditionalFeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement; inside the calling
        // method's transaction the whole call then rolls back. An entity with no matching id
        // changes no row and raises no error.
        return "UPDATE OR ABORT `shop_additional_fee` SET `id` = ?,`name` = ?,`paymentType` = ?,`paymentValue` = ?,`applicableType` = ?,`status` = ?,`feeLimit` = ?,`chargeType` = ?,`purchasesOver` = ?,`gst` = ?,`service` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`费用` = ? WHERE `id` = ?";
      }

      // Binds indices 1 to 17 exactly as the insert binder does, then the id a second time for the
      // WHERE clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final ShopAdditionalFeeEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPaymentType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPaymentType());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(value.getPaymentValue());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getApplicableType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getApplicableType());
        }
        final Integer _tmp_1;
        if (value.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(value.getFeeLimit());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        if (value.getChargeType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getChargeType());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(value.getPurchasesOver());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getGst() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getGst() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_4);
        }
        final Integer _tmp_5;
        if (value.getService() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getService() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_5);
        }
        if (value.getDeptId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getDeptId());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCreateBy());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCreateTime());
        }
        if (value.getUpdateBy() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUpdateBy());
        }
        if (value.getUpdateTime() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUpdateTime());
        }
        final String _tmp_6 = __coreBigDecimalConverters.fromBigDecimal(value.get费用());
        if (_tmp_6 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_6);
        }
        // Placeholder 18 is the WHERE id; because SET `id` also receives the same value, the row
        // keeps its id. Adding a column to the SET list shifts this index.
        stmt.bindLong(18, value.getId());
      }
    };
    // Shared statement for bulk deletion; the shopId argument of deleteAllRows is bound into its
    // deptId placeholder.
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM shop_additional_fee WHERE deptId = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one entity. The transaction commits only if setTransactionSuccessful is
  // reached; an exception skips it and endTransaction rolls the write back.
  @Override
  public void insert(final ShopAdditionalFeeEntity entity) {
    // Room check that the call isn't made from inside a suspending transaction; it throws instead
    // of running the statement there.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopAdditionalFeeEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts or replaces each entity of the list with one reused statement inside a single
  // transaction, so if any insert throws none of the list is kept. An empty list commits an empty
  // transaction.
  @Override
  public void insertAll(final List<ShopAdditionalFeeEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopAdditionalFeeEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row whose id matches the entity's id, inside its own transaction; a missing row is
  // not an error.
  @Override
  public void delete(final ShopAdditionalFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopAdditionalFeeEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each listed entity by id in one transaction, all or nothing if a delete throws.
  @Override
  public void deleteAll(final List<ShopAdditionalFeeEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfShopAdditionalFeeEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites the row with the entity's id; see the update adapter for how nulls and a missing row
  // are treated.
  @Override
  public void update(final ShopAdditionalFeeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfShopAdditionalFeeEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every row whose deptId equals shopId; rows with NULL deptId are left in place.
  @Override
  public void deleteAllRows(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared statement; a new one is created if it is already in use, so concurrent
    // callers never share bindings.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    // Bound before the transaction opens, so a failure while binding needs no rollback, yet the
    // outer finally still returns the statement.
    _stmt.bindLong(_argIndex, shopId);
    try {
      // Inner try ends the transaction, committing only after a successful execute; the outer try
      // then returns the statement whatever happened.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Returns every row whose deptId equals shopId as new entities, in the order SQLite yields them
  // since the query has no ORDER BY. No match gives an empty list, never null.
  @Override
  public List<ShopAdditionalFeeEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM shop_additional_fee WHERE deptId = ?";
    // Pooled query sized for one argument; it must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and with no cancellation signal, so the cursor
    // must be closed here.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, instead of relying on SELECT
      // * order; a missing column throws here rather than reading the wrong value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
      final int _cursorIndexOfPaymentValue = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentValue");
      final int _cursorIndexOfApplicableType = CursorUtil.getColumnIndexOrThrow(_cursor, "applicableType");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfFeeLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "feeLimit");
      final int _cursorIndexOfChargeType = CursorUtil.getColumnIndexOrThrow(_cursor, "chargeType");
      final int _cursorIndexOfPurchasesOver = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasesOver");
      final int _cursorIndexOfGst = CursorUtil.getColumnIndexOrThrow(_cursor, "gst");
      final int _cursorIndexOfService = CursorUtil.getColumnIndexOrThrow(_cursor, "service");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOf费用 = CursorUtil.getColumnIndexOrThrow(_cursor, "费用");
      // Capacity is preset to the row count so the list doesn't grow while filling.
      final List<ShopAdditionalFeeEntity> _result = new ArrayList<ShopAdditionalFeeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopAdditionalFeeEntity _item;
        final long _tmpId;
        // id is read straight into a long with no null check, matching the primitive id the
        // binders write.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPaymentType;
        if (_cursor.isNull(_cursorIndexOfPaymentType)) {
          _tmpPaymentType = null;
        } else {
          _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
        }
        // Amount columns are read as text and passed to the converter; a NULL column hands it
        // null, so what comes back for NULL is decided by toBigDecimal.
        final BigDecimal _tmpPaymentValue;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPaymentValue)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPaymentValue);
        }
        _tmpPaymentValue = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpApplicableType;
        if (_cursor.isNull(_cursorIndexOfApplicableType)) {
          _tmpApplicableType = null;
        } else {
          _tmpApplicableType = _cursor.getString(_cursorIndexOfApplicableType);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        // Any non-zero integer reads as true: a stored 1 gives true, 0 gives false, NULL gives
        // null, and a stored 2 also gives true, which a later update writes back as 1.
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final BigDecimal _tmpFeeLimit;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeLimit)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeLimit);
        }
        _tmpFeeLimit = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpChargeType;
        if (_cursor.isNull(_cursorIndexOfChargeType)) {
          _tmpChargeType = null;
        } else {
          _tmpChargeType = _cursor.getString(_cursorIndexOfChargeType);
        }
        final BigDecimal _tmpPurchasesOver;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPurchasesOver)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPurchasesOver);
        }
        _tmpPurchasesOver = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final Boolean _tmpGst;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfGst)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfGst);
        }
        _tmpGst = _tmp_4 == null ? null : _tmp_4 != 0;
        final Boolean _tmpService;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfService)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfService);
        }
        _tmpService = _tmp_5 == null ? null : _tmp_5 != 0;
        // deptId is kept as a nullable Long, so a NULL column stays null instead of becoming 0.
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
        final BigDecimal _tmp费用;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOf费用)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOf费用);
        }
        _tmp费用 = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        // Arguments follow the entity constructor's order, which matches the column order of the
        // INSERT string.
        _item = new ShopAdditionalFeeEntity(_tmpId,_tmpName,_tmpPaymentType,_tmpPaymentValue,_tmpApplicableType,_tmpStatus,_tmpFeeLimit,_tmpChargeType,_tmpPurchasesOver,_tmpGst,_tmpService,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmp费用);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query run even if a read or conversion throws
      // partway through.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one row by both id and deptId, so a row with the right id but another deptId is not
  // returned; no match returns null.
  @Override
  public ShopAdditionalFeeEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM shop_additional_fee WHERE id = ? AND deptId = ? LIMIT 1";
    // Two arguments, bound in SQL order: id first, then shopId for deptId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
      final int _cursorIndexOfPaymentValue = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentValue");
      final int _cursorIndexOfApplicableType = CursorUtil.getColumnIndexOrThrow(_cursor, "applicableType");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfFeeLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "feeLimit");
      final int _cursorIndexOfChargeType = CursorUtil.getColumnIndexOrThrow(_cursor, "chargeType");
      final int _cursorIndexOfPurchasesOver = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasesOver");
      final int _cursorIndexOfGst = CursorUtil.getColumnIndexOrThrow(_cursor, "gst");
      final int _cursorIndexOfService = CursorUtil.getColumnIndexOrThrow(_cursor, "service");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOf费用 = CursorUtil.getColumnIndexOrThrow(_cursor, "费用");
      final ShopAdditionalFeeEntity _result;
      // moveToFirst is false on an empty result, which leads to the null return; LIMIT 1 means at
      // most one row is read.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPaymentType;
        if (_cursor.isNull(_cursorIndexOfPaymentType)) {
          _tmpPaymentType = null;
        } else {
          _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
        }
        final BigDecimal _tmpPaymentValue;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPaymentValue)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPaymentValue);
        }
        _tmpPaymentValue = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpApplicableType;
        if (_cursor.isNull(_cursorIndexOfApplicableType)) {
          _tmpApplicableType = null;
        } else {
          _tmpApplicableType = _cursor.getString(_cursorIndexOfApplicableType);
        }
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_1 == null ? null : _tmp_1 != 0;
        final BigDecimal _tmpFeeLimit;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeLimit)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeLimit);
        }
        _tmpFeeLimit = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpChargeType;
        if (_cursor.isNull(_cursorIndexOfChargeType)) {
          _tmpChargeType = null;
        } else {
          _tmpChargeType = _cursor.getString(_cursorIndexOfChargeType);
        }
        final BigDecimal _tmpPurchasesOver;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPurchasesOver)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPurchasesOver);
        }
        _tmpPurchasesOver = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final Boolean _tmpGst;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfGst)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfGst);
        }
        _tmpGst = _tmp_4 == null ? null : _tmp_4 != 0;
        final Boolean _tmpService;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfService)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfService);
        }
        _tmpService = _tmp_5 == null ? null : _tmp_5 != 0;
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
        final BigDecimal _tmp费用;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOf费用)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOf费用);
        }
        _tmp费用 = __coreBigDecimalConverters.toBigDecimal(_tmp_6);
        _result = new ShopAdditionalFeeEntity(_tmpId,_tmpName,_tmpPaymentType,_tmpPaymentValue,_tmpApplicableType,_tmpStatus,_tmpFeeLimit,_tmpChargeType,_tmpPurchasesOver,_tmpGst,_tmpService,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmp费用);
      } else {
        // Callers must handle null when no row matches both id and deptId.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, so no converter instance is supplied from outside; the BigDecimal
  // converter used above is the one this class builds in its own field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
