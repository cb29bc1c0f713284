/*
 * Stores and reads per-shop audit request snapshots in the `order_audit_request_snapshot` table on
 * top of a Room database, with soft deletion: rows are flagged through `is_deleted` and stamped in
 * `deleted_at` instead of being removed. Writes go through one reusable insert adapter
 * (`replaceRecord`) or through interface default methods (`upsert`, `retainDeletion`) that run
 * inside a single transaction here. Reads map every column of a cursor row into an
 * `OrderAuditRequestSnapshotEntity`. Every query and update is scoped by shop id, and only
 * `getIncludingDeleted` returns rows that are already soft-deleted.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements each DAO method with hand-written SQL binding and cursor mapping, and wraps every
 * write in a transaction so a failed statement leaves no partial change.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderAuditRequestSnapshotDao_Impl implements OrderAuditRequestSnapshotDao {
  // Database that every query, statement and transaction in this class runs against; it is
  // supplied once through the constructor.
  private final RoomDatabase __db;

  // Reusable insert helper built in the constructor, so `replaceRecord` does not compile its
  // INSERT text on each call.
  private final EntityInsertionAdapter<OrderAuditRequestSnapshotEntity> __insertionAdapterOfOrderAuditRequestSnapshotEntity;

  // Pooled UPDATE statement for `markTerminalDetailsDeleted`; it is acquired and released around
  // each use so it can be shared between calls.
  private final SharedSQLiteStatement __preparedStmtOfMarkTerminalDetailsDeleted;

  // Builds both reusable statements up front, and both are bound to the same database as the read
  // methods.
  public OrderAuditRequestSnapshotDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderAuditRequestSnapshotEntity = new EntityInsertionAdapter<OrderAuditRequestSnapshotEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that clashes on a unique or primary key is dropped and this one
        // is written in its place; the twelve placeholders follow the column order listed here.
        return "INSERT OR REPLACE INTO `order_audit_request_snapshot` (`detail_id`,`shop_id`,`order_id`,`source_sn`,`goods_items_json`,`package_items_json`,`display_order_type`,`display_table_name`,`display_take_no`,`received_at`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderAuditRequestSnapshotEntity entity) {
        // Bind indexes 1 to 12 must line up with the column list in `createQuery`, so adding or
        // reordering a column means changing both places together.
        statement.bindLong(1, entity.getDetailId());
        statement.bindLong(2, entity.getShopId());
        // Each nullable field is checked first and bound as SQL NULL when absent, because
        // `bindLong` and `bindString` take only non-null values.
        if (entity.getOrderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getOrderId());
        }
        if (entity.getSourceSn() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSourceSn());
        }
        if (entity.getGoodsItemsJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getGoodsItemsJson());
        }
        if (entity.getPackageItemsJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPackageItemsJson());
        }
        if (entity.getDisplayOrderType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDisplayOrderType());
        }
        if (entity.getDisplayTableName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDisplayTableName());
        }
        if (entity.getDisplayTakeNo() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDisplayTakeNo());
        }
        statement.bindLong(10, entity.getReceivedAt());
        // SQLite has no boolean type, so the flag is stored as 1 for deleted and 0 otherwise; the
        // readers below treat any nonzero value as true.
        final int _tmp = entity.isDeleted() ? 1 : 0;
        statement.bindLong(11, _tmp);
        // `deletedAt` is written exactly as the entity holds it, so a replace can overwrite an
        // earlier deletion stamp or clear the deleted flag.
        statement.bindLong(12, entity.getDeletedAt());
      }
    };
    this.__preparedStmtOfMarkTerminalDetailsDeleted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Soft-deletes the shop's live snapshots whose matching `order_info_detail` row (same id,
        // `dept_id` equal to the shop) has `approve_status` PASS, REFUSE or CANCEL. Snapshots
        // without such a detail row are left alone.
        final String _query = "UPDATE order_audit_request_snapshot SET is_deleted = 1, deleted_at = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE shop_id = ? AND is_deleted = 0 AND EXISTS (SELECT 1 FROM order_info_detail AS detail WHERE detail.id = order_audit_request_snapshot.detail_id AND detail.dept_id = order_audit_request_snapshot.shop_id AND detail.approve_status IN ('PASS','REFUSE','CANCEL'))";
        return _query;
      }
    };
  }

  // Writes the whole entity in its own transaction, including `isDeleted` and `deletedAt`, so
  // passing an entity with `isDeleted` false returns a previously deleted row to the live set.
  @Override
  public void replaceRecord(@NonNull final OrderAuditRequestSnapshotEntity entity) {
    // Rejects a call made from inside a suspending transaction, which a blocking call here cannot
    // join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderAuditRequestSnapshotEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the interface's default `upsert` logic inside one transaction, so that its reads and
  // writes on this DAO commit together or roll back together.
  @Override
  public void upsert(@NonNull final OrderAuditRequestSnapshotEntity entity) {
    __db.beginTransaction();
    try {
      OrderAuditRequestSnapshotDao.super.upsert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the interface's default `retainDeletion` in a transaction, so that its steps, given a
  // detail, shop, optional order and deletion time, take effect as one unit.
  @Override
  public void retainDeletion(final long detailId, final long shopId, final Long orderId,
      final long deletedAt) {
    __db.beginTransaction();
    try {
      OrderAuditRequestSnapshotDao.super.retainDeletion(detailId, shopId, orderId, deletedAt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many rows changed in the one transaction. Rows that are already deleted are
  // excluded by `is_deleted = 0`, so calling this again straight away returns 0.
  @Override
  public int markTerminalDetailsDeleted(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement must be released after use, which the finally block does even when the
    // update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkTerminalDetailsDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      // `executeUpdateDelete` reports the number of rows the UPDATE changed, and that count
      // becomes the method's result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The release happens after `endTransaction`, so the statement goes back to the pool only
      // once the transaction is finished.
      __preparedStmtOfMarkTerminalDetailsDeleted.release(_stmt);
    }
  }

  // Looks up one snapshot by detail id and shop without filtering on `is_deleted`, so soft-deleted
  // rows are returned as well. It returns null when nothing matches.
  @Override
  @Nullable
  public OrderAuditRequestSnapshotEntity getIncludingDeleted(final long detailId,
      final long shopId) {
    // Two placeholders are bound in order: detail id at index 1 and shop id at index 2.
    final String _sql = "SELECT * FROM order_audit_request_snapshot WHERE detail_id = ? AND shop_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, detailId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and with no cancellation signal; the cursor is
    // closed in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before any row is read, and a missing column
      // throws at this point instead of returning bad values.
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfGoodsItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_items_json");
      final int _cursorIndexOfPackageItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "package_items_json");
      final int _cursorIndexOfDisplayOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "display_order_type");
      final int _cursorIndexOfDisplayTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_table_name");
      final int _cursorIndexOfDisplayTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "display_take_no");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final OrderAuditRequestSnapshotEntity _result;
      // Only the first row is mapped; if several rows matched, the rest are ignored.
      if (_cursor.moveToFirst()) {
        final long _tmpDetailId;
        _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final Long _tmpOrderId;
        // Each nullable column is checked with `isNull` before it is read, so a stored NULL stays
        // null in the entity instead of being turned into a number or string.
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpGoodsItemsJson;
        if (_cursor.isNull(_cursorIndexOfGoodsItemsJson)) {
          _tmpGoodsItemsJson = null;
        } else {
          _tmpGoodsItemsJson = _cursor.getString(_cursorIndexOfGoodsItemsJson);
        }
        final String _tmpPackageItemsJson;
        if (_cursor.isNull(_cursorIndexOfPackageItemsJson)) {
          _tmpPackageItemsJson = null;
        } else {
          _tmpPackageItemsJson = _cursor.getString(_cursorIndexOfPackageItemsJson);
        }
        final String _tmpDisplayOrderType;
        if (_cursor.isNull(_cursorIndexOfDisplayOrderType)) {
          _tmpDisplayOrderType = null;
        } else {
          _tmpDisplayOrderType = _cursor.getString(_cursorIndexOfDisplayOrderType);
        }
        final String _tmpDisplayTableName;
        if (_cursor.isNull(_cursorIndexOfDisplayTableName)) {
          _tmpDisplayTableName = null;
        } else {
          _tmpDisplayTableName = _cursor.getString(_cursorIndexOfDisplayTableName);
        }
        final String _tmpDisplayTakeNo;
        if (_cursor.isNull(_cursorIndexOfDisplayTakeNo)) {
          _tmpDisplayTakeNo = null;
        } else {
          _tmpDisplayTakeNo = _cursor.getString(_cursorIndexOfDisplayTakeNo);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Any nonzero stored value reads back as deleted, which matches the 1/0 written by the
        // insert adapter.
        _tmpIsDeleted = _tmp != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new OrderAuditRequestSnapshotEntity(_tmpDetailId,_tmpShopId,_tmpOrderId,_tmpSourceSn,_tmpGoodsItemsJson,_tmpPackageItemsJson,_tmpDisplayOrderType,_tmpDisplayTableName,_tmpDisplayTakeNo,_tmpReceivedAt,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        // An empty result yields null rather than an entity with default values.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Hands the pooled query object back only after the cursor is closed.
      _statement.release();
    }
  }

  // Returns the shop's live snapshots whose detail id is in the given list. Ids that match no row
  // are simply absent, and the result order follows the database, not the list.
  @Override
  @NonNull
  public List<OrderAuditRequestSnapshotEntity> getByDetailIds(@NonNull final List<Long> detailIds,
      final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_audit_request_snapshot WHERE detail_id IN (");
    final int _inputSize = detailIds.size();
    // One placeholder is added per id. For example, three ids produce `detail_id IN (?,?,?) AND
    // shop_id = ?`, giving four arguments in all.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND shop_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0");
    final String _sql = _stringBuilder.toString();
    // The shop id takes the last argument slot, after all the list entries; with three ids it
    // binds at index 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : detailIds) {
      // A null list entry is bound as NULL, and `detail_id IN (NULL)` never compares true, so that
      // entry matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Resets the index explicitly so the shop id lands at position size+1 whatever the loop did.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfGoodsItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_items_json");
      final int _cursorIndexOfPackageItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "package_items_json");
      final int _cursorIndexOfDisplayOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "display_order_type");
      final int _cursorIndexOfDisplayTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_table_name");
      final int _cursorIndexOfDisplayTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "display_take_no");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // Sizes the list to the cursor's row count, so adding the rows never has to grow it.
      final List<OrderAuditRequestSnapshotEntity> _result = new ArrayList<OrderAuditRequestSnapshotEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderAuditRequestSnapshotEntity _item_1;
        final long _tmpDetailId;
        _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpGoodsItemsJson;
        if (_cursor.isNull(_cursorIndexOfGoodsItemsJson)) {
          _tmpGoodsItemsJson = null;
        } else {
          _tmpGoodsItemsJson = _cursor.getString(_cursorIndexOfGoodsItemsJson);
        }
        final String _tmpPackageItemsJson;
        if (_cursor.isNull(_cursorIndexOfPackageItemsJson)) {
          _tmpPackageItemsJson = null;
        } else {
          _tmpPackageItemsJson = _cursor.getString(_cursorIndexOfPackageItemsJson);
        }
        final String _tmpDisplayOrderType;
        if (_cursor.isNull(_cursorIndexOfDisplayOrderType)) {
          _tmpDisplayOrderType = null;
        } else {
          _tmpDisplayOrderType = _cursor.getString(_cursorIndexOfDisplayOrderType);
        }
        final String _tmpDisplayTableName;
        if (_cursor.isNull(_cursorIndexOfDisplayTableName)) {
          _tmpDisplayTableName = null;
        } else {
          _tmpDisplayTableName = _cursor.getString(_cursorIndexOfDisplayTableName);
        }
        final String _tmpDisplayTakeNo;
        if (_cursor.isNull(_cursorIndexOfDisplayTakeNo)) {
          _tmpDisplayTakeNo = null;
        } else {
          _tmpDisplayTakeNo = _cursor.getString(_cursorIndexOfDisplayTakeNo);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item_1 = new OrderAuditRequestSnapshotEntity(_tmpDetailId,_tmpShopId,_tmpOrderId,_tmpSourceSn,_tmpGoodsItemsJson,_tmpPackageItemsJson,_tmpDisplayOrderType,_tmpDisplayTableName,_tmpDisplayTakeNo,_tmpReceivedAt,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the shop's live snapshots that carry this order id. Rows with a NULL `order_id` never
  // match, because NULL is not equal to any bound value.
  @Override
  @NonNull
  public List<OrderAuditRequestSnapshotEntity> getByOrderId(final long orderId, final long shopId) {
    // Order id binds at index 1 and shop id at index 2; soft-deleted rows are filtered out in SQL.
    final String _sql = "SELECT * FROM order_audit_request_snapshot WHERE order_id = ? AND shop_id = ? AND is_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfGoodsItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_items_json");
      final int _cursorIndexOfPackageItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "package_items_json");
      final int _cursorIndexOfDisplayOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "display_order_type");
      final int _cursorIndexOfDisplayTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_table_name");
      final int _cursorIndexOfDisplayTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "display_take_no");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<OrderAuditRequestSnapshotEntity> _result = new ArrayList<OrderAuditRequestSnapshotEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderAuditRequestSnapshotEntity _item;
        final long _tmpDetailId;
        _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpGoodsItemsJson;
        if (_cursor.isNull(_cursorIndexOfGoodsItemsJson)) {
          _tmpGoodsItemsJson = null;
        } else {
          _tmpGoodsItemsJson = _cursor.getString(_cursorIndexOfGoodsItemsJson);
        }
        final String _tmpPackageItemsJson;
        if (_cursor.isNull(_cursorIndexOfPackageItemsJson)) {
          _tmpPackageItemsJson = null;
        } else {
          _tmpPackageItemsJson = _cursor.getString(_cursorIndexOfPackageItemsJson);
        }
        final String _tmpDisplayOrderType;
        if (_cursor.isNull(_cursorIndexOfDisplayOrderType)) {
          _tmpDisplayOrderType = null;
        } else {
          _tmpDisplayOrderType = _cursor.getString(_cursorIndexOfDisplayOrderType);
        }
        final String _tmpDisplayTableName;
        if (_cursor.isNull(_cursorIndexOfDisplayTableName)) {
          _tmpDisplayTableName = null;
        } else {
          _tmpDisplayTableName = _cursor.getString(_cursorIndexOfDisplayTableName);
        }
        final String _tmpDisplayTakeNo;
        if (_cursor.isNull(_cursorIndexOfDisplayTakeNo)) {
          _tmpDisplayTakeNo = null;
        } else {
          _tmpDisplayTakeNo = _cursor.getString(_cursorIndexOfDisplayTakeNo);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item = new OrderAuditRequestSnapshotEntity(_tmpDetailId,_tmpShopId,_tmpOrderId,_tmpSourceSn,_tmpGoodsItemsJson,_tmpPackageItemsJson,_tmpDisplayOrderType,_tmpDisplayTableName,_tmpDisplayTakeNo,_tmpReceivedAt,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Soft-deletes the shop's live rows whose detail id is in the list and returns how many changed.
  // Ids that are already deleted or absent add nothing to the count.
  @Override
  public int markDeletedByDetailIds(@NonNull final List<Long> detailIds, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The deletion stamp is the current time in whole seconds times 1000. For example, a seconds
    // value of 42 is stored as 42000, so the millisecond part is always zero.
    _stringBuilder.append("UPDATE order_audit_request_snapshot SET is_deleted = 1, deleted_at = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE detail_id IN (");
    final int _inputSize = detailIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND shop_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0");
    final String _sql = _stringBuilder.toString();
    // The SQL text depends on the list size, so the statement is compiled fresh on each call
    // rather than taken from a shared pool.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : detailIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, shopId);
    // The update runs in its own transaction, and only after every argument is bound, so a binding
    // failure never opens one.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Works like `markDeletedByDetailIds` but matches on `order_id`, so one order id can soft-delete
  // several detail snapshots at once.
  @Override
  public int markDeletedByOrderIds(@NonNull final List<Long> orderIds, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The timestamp is computed by SQLite at execution time, so every row changed by one call gets
    // the same stamp.
    _stringBuilder.append("UPDATE order_audit_request_snapshot SET is_deleted = 1, deleted_at = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND shop_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // List entries bind to slots 1 through n, and the shop id follows at n+1. For example, two
    // order ids put the shop id at index 3.
    for (Long _item : orderIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The entity's fields map straight onto SQLite types, with the boolean written as 1 or 0 by
  // hand, so no type converters are needed and the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
