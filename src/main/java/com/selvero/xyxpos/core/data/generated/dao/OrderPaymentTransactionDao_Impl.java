/*
 * Stores and reads rows of the order_payment_transaction table through Room. On the way in, each
 * OrderPaymentTransactionEntity becomes fifteen bound SQL parameters; on the way out, each row
 * becomes one fifteen-argument constructor call. Writes go through three adapters and one shared
 * statement, all built once in the constructor. Each write runs inside its own transaction, which
 * is marked successful only if the statement returns without throwing. Every read except
 * existsById limits rows by dept_id using the shopId argument, walks a cursor, and releases the
 * cursor and the pooled query in a finally block. The column order in the SQL text, the bind
 * indexes and the constructor argument order must stay aligned.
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

import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OrderPaymentTransactionDao with hand-written SQL and explicit bind and read code. No
 * reflection or type converters are involved, because every column maps straight to a Long or a
 * String. The instance holds no mutable state of its own beyond the Room objects created in the
 * constructor. Its methods block the calling thread until SQLite returns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderPaymentTransactionDao_Impl implements OrderPaymentTransactionDao {
  // The database every statement, transaction and query in this class runs against. All adapters
  // below are constructed with this same instance, so their statements compile against it.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE. Used by both insert and insertAll, so any change
  // to its column list affects both.
  private final EntityInsertionAdapter<OrderPaymentTransactionEntity> __insertionAdapterOfOrderPaymentTransactionEntity;

  // Deletes one row matched only by the entity's id. Every other field of the entity passed in is
  // ignored.
  private final EntityDeletionOrUpdateAdapter<OrderPaymentTransactionEntity> __deletionAdapterOfOrderPaymentTransactionEntity;

  // Rewrites all fifteen columns of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<OrderPaymentTransactionEntity> __updateAdapterOfOrderPaymentTransactionEntity;

  // Holds the compiled payment-and-dept delete. acquire and release let the compiled statement be
  // reused across calls instead of being re-prepared each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByPaymentId;

  // Only builds the adapter objects; no SQL runs here. Each createQuery below is invoked by Room
  // when its statement is first needed, so a syntax error in that text surfaces at the first write
  // rather than at construction.
  public OrderPaymentTransactionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The bind method fills placeholders 1 to 15 in the same order as the column list in
    // createQuery. Reordering one without the other would silently store values in the wrong
    // columns, since most neighbouring columns share the same SQL type.
    this.__insertionAdapterOfOrderPaymentTransactionEntity = new EntityInsertionAdapter<OrderPaymentTransactionEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that collides with an existing key is deleted and the new one
        // written in full. For example, inserting an entity with id 7 when row 7 exists replaces
        // every column, so a field that is null on the new entity becomes NULL rather than keeping
        // its old value.
        return "INSERT OR REPLACE INTO `order_payment_transaction` (`id`,`payment_id`,`transaction_id`,`channel`,`transaction_state`,`pay_status`,`code_url`,`pay_app_name`,`callback_msg`,`actual_fee`,`total_fee`,`sub_mch_id`,`create_time`,`update_time`,`dept_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderPaymentTransactionEntity entity) {
        // Each nullable wrapper is checked before binding. Calling bindLong on a null Long would
        // throw when it is unboxed, so a null value must go through bindNull to become SQL NULL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getPaymentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getPaymentId());
        }
        if (entity.getTransactionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTransactionId());
        }
        if (entity.getChannel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getChannel());
        }
        if (entity.getTransactionState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTransactionState());
        }
        if (entity.getPayStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayStatus());
        }
        if (entity.getCodeUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCodeUrl());
        }
        if (entity.getPayAppName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayAppName());
        }
        if (entity.getCallbackMsg() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCallbackMsg());
        }
        // The two fee columns are bound as whole numbers with bindLong, so whatever unit they
        // carry is stored without rounding or fractional parts.
        if (entity.getActualFee() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getActualFee());
        }
        if (entity.getTotalFee() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getTotalFee());
        }
        if (entity.getSubMchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSubMchId());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          // Both time columns are stored as the entity's strings, unparsed. Any ordering on
          // create_time in the reads below compares these stored values as SQLite sees them, not
          // as parsed times.
          statement.bindString(13, entity.getCreateTime());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdateTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getDeptId());
        }
      }
    };
    // handle binds the entity and executes the delete, returning the number of rows affected. The
    // public delete method below discards that count.
    this.__deletionAdapterOfOrderPaymentTransactionEntity = new EntityDeletionOrUpdateAdapter<OrderPaymentTransactionEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `order_payment_transaction` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderPaymentTransactionEntity entity) {
        // With a null id, the WHERE clause becomes id = NULL, which is never true in SQL. The
        // delete then affects zero rows and does not throw.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
      }
    };
    // This binding differs from the insertion adapter only by a sixteenth parameter, which repeats
    // the id for the WHERE clause.
    this.__updateAdapterOfOrderPaymentTransactionEntity = new EntityDeletionOrUpdateAdapter<OrderPaymentTransactionEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement's changes. The
        // surrounding transaction in update is then never marked successful. SET id = ? writes the
        // same id back, so the key itself does not change through this path.
        return "UPDATE OR ABORT `order_payment_transaction` SET `id` = ?,`payment_id` = ?,`transaction_id` = ?,`channel` = ?,`transaction_state` = ?,`pay_status` = ?,`code_url` = ?,`pay_app_name` = ?,`callback_msg` = ?,`actual_fee` = ?,`total_fee` = ?,`sub_mch_id` = ?,`create_time` = ?,`update_time` = ?,`dept_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderPaymentTransactionEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getPaymentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getPaymentId());
        }
        if (entity.getTransactionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTransactionId());
        }
        if (entity.getChannel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getChannel());
        }
        if (entity.getTransactionState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTransactionState());
        }
        if (entity.getPayStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayStatus());
        }
        if (entity.getCodeUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCodeUrl());
        }
        if (entity.getPayAppName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayAppName());
        }
        if (entity.getCallbackMsg() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCallbackMsg());
        }
        if (entity.getActualFee() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getActualFee());
        }
        if (entity.getTotalFee() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getTotalFee());
        }
        if (entity.getSubMchId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSubMchId());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCreateTime());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdateTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getDeptId());
        }
        // Placeholder 16 is the WHERE id = ?. For an entity with id 42, placeholders 1 and 16 both
        // receive 42, so the statement reads SET id = 42, … WHERE id = 42. A null id makes the
        // WHERE clause match nothing, so nothing is updated.
        if (entity.getId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getId());
        }
      }
    };
    // Unlike the adapters, this statement leaves binding to its caller, deleteByPaymentId, which
    // must acquire it, bind both parameters, and release it after use.
    this.__preparedStmtOfDeleteByPaymentId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both conditions must hold, so only rows for that payment within that dept_id are
        // removed. Rows with the same payment_id under another dept_id are left alone.
        final String _query = "DELETE FROM order_payment_transaction WHERE payment_id = ? AND dept_id = ?";
        return _query;
      }
    };
  }

  // Runs the single-row insert in a transaction of its own. If the caller already holds a
  // transaction, this one nests inside it, and the outer transaction decides whether anything is
  // committed.
  @Override
  public void insert(@NonNull final OrderPaymentTransactionEntity entity) {
    // Room's guard against issuing this blocking call from a thread that is inside one of Room's
    // suspending transactions. It is checked before any transaction or statement is touched.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderPaymentTransactionEntity.insert(entity);
      // Marking the transaction successful only after insert returns means an exception skips this
      // line. endTransaction then rolls the work back instead of committing it.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure, so the transaction is always closed. Leaving it open
      // would keep the database locked for other work.
      __db.endTransaction();
    }
  }

  // All rows share one transaction, so a failure partway through, for example on the third of five
  // entities, rolls back the first two as well. An empty list performs no inserts and commits an
  // empty transaction.
  @Override
  public void insertAll(@NonNull final List<OrderPaymentTransactionEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The Iterable overload reuses one acquired statement for the whole list, binding and
      // executing once per entity before releasing it.
      __insertionAdapterOfOrderPaymentTransactionEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by the entity's id alone, inside its own transaction. An entity whose id matches no
  // row is not an error; it simply removes nothing.
  @Override
  public void delete(@NonNull final OrderPaymentTransactionEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOrderPaymentTransactionEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites every column of the matching row, inside its own transaction. A missing row changes
  // nothing and does not throw, because handle only reports the row count and that count is
  // ignored here.
  @Override
  public void update(@NonNull final OrderPaymentTransactionEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderPaymentTransactionEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every transaction row for one payment within one dept_id and returns nothing, so
  // callers cannot tell how many rows went. The shopId argument is what gets bound to dept_id.
  @Override
  public void deleteByPaymentId(@NonNull final Long paymentId, final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins. The finally block below
    // is the only place it is released, so it must stay paired with this acquire.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPaymentId.acquire();
    // paymentId is a boxed Long, so the code checks it for null. A null would bind SQL NULL, and
    // payment_id = NULL matches no row, so nothing would be deleted.
    if (paymentId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, paymentId);
    }
    _stmt.bindLong(2, shopId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the affected row count, which is dropped. Zero matching rows
      // commits normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the shared statement is returned for reuse only once the
      // transaction has fully finished with it.
      __preparedStmtOfDeleteByPaymentId.release(_stmt);
    }
  }

  // Returns every row whose dept_id equals shopId. The result is never null: no match yields an
  // empty list. No ORDER BY is given, so the order is whatever SQLite returns and must not be
  // relied on.
  @NonNull
  @Override
  public List<OrderPaymentTransactionEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM order_payment_transaction WHERE dept_id = ?";
    // acquire takes a query object from Room's pool sized for one argument. The release in the
    // finally block returns it, so it must not be used once this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory first, and null passes no cancellation
    // signal, so once started the query runs to completion on this thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, instead of once per row.
      // getColumnIndexOrThrow throws if a column is absent from the result, which keeps SELECT *
      // and the entity's fifteen fields in step.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
      final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
      final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
      final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
      final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
      final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
      final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      // The row count is used only as the initial capacity of the list. It does not cap the number
      // of rows added in the loop.
      final List<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
      // moveToNext starts before the first row, so every row, including the first, is visited
      // exactly once. Zero rows skips the loop entirely.
      while (_cursor.moveToNext()) {
        final OrderPaymentTransactionEntity _item;
        final Long _tmpId;
        // isNull is checked first because getLong on a NULL column returns 0 rather than null.
        // Without the check, a missing id would read back as 0 and be indistinguishable from a
        // real 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpPaymentId;
        if (_cursor.isNull(_cursorIndexOfPaymentId)) {
          _tmpPaymentId = null;
        } else {
          _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
        }
        final String _tmpTransactionId;
        if (_cursor.isNull(_cursorIndexOfTransactionId)) {
          _tmpTransactionId = null;
        } else {
          _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
        }
        final String _tmpChannel;
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _tmpChannel = null;
        } else {
          _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
        }
        final String _tmpTransactionState;
        if (_cursor.isNull(_cursorIndexOfTransactionState)) {
          _tmpTransactionState = null;
        } else {
          _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmpCodeUrl;
        if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
          _tmpCodeUrl = null;
        } else {
          _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
        }
        final String _tmpPayAppName;
        if (_cursor.isNull(_cursorIndexOfPayAppName)) {
          _tmpPayAppName = null;
        } else {
          _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
        }
        final String _tmpCallbackMsg;
        if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
          _tmpCallbackMsg = null;
        } else {
          _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
        }
        final Long _tmpActualFee;
        if (_cursor.isNull(_cursorIndexOfActualFee)) {
          _tmpActualFee = null;
        } else {
          _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
        }
        final Long _tmpTotalFee;
        if (_cursor.isNull(_cursorIndexOfTotalFee)) {
          _tmpTotalFee = null;
        } else {
          _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
        }
        final String _tmpSubMchId;
        if (_cursor.isNull(_cursorIndexOfSubMchId)) {
          _tmpSubMchId = null;
        } else {
          _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // Arguments follow the table's column order: id, payment, transaction, channel, the two
        // state strings, URL, app name, message, the two fees, sub id, the two times, dept.
        _item = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are released even if reading a column throws. The
      // cursor is closed first because it was produced from the query.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row with this id within this dept_id, or null when none matches. A row with the
  // right id under a different dept_id also yields null.
  @Nullable
  @Override
  public OrderPaymentTransactionEntity getById(@NonNull final Long id, final long shopId) {
    // LIMIT 1 stops SQLite after the first match. The code below also reads only the first row, so
    // any extra matches would be ignored either way.
    final String _sql = "SELECT * FROM order_payment_transaction WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id would bind SQL NULL, making id = NULL false for every row, so the method would
    // return null rather than throw.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
      final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
      final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
      final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
      final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
      final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
      final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final OrderPaymentTransactionEntity _result;
      // moveToFirst returns false on an empty result. That false is the path that produces the
      // null return value.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpPaymentId;
        if (_cursor.isNull(_cursorIndexOfPaymentId)) {
          _tmpPaymentId = null;
        } else {
          _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
        }
        final String _tmpTransactionId;
        if (_cursor.isNull(_cursorIndexOfTransactionId)) {
          _tmpTransactionId = null;
        } else {
          _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
        }
        final String _tmpChannel;
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _tmpChannel = null;
        } else {
          _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
        }
        final String _tmpTransactionState;
        if (_cursor.isNull(_cursorIndexOfTransactionState)) {
          _tmpTransactionState = null;
        } else {
          _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmpCodeUrl;
        if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
          _tmpCodeUrl = null;
        } else {
          _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
        }
        final String _tmpPayAppName;
        if (_cursor.isNull(_cursorIndexOfPayAppName)) {
          _tmpPayAppName = null;
        } else {
          _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
        }
        final String _tmpCallbackMsg;
        if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
          _tmpCallbackMsg = null;
        } else {
          _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
        }
        final Long _tmpActualFee;
        if (_cursor.isNull(_cursorIndexOfActualFee)) {
          _tmpActualFee = null;
        } else {
          _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
        }
        final Long _tmpTotalFee;
        if (_cursor.isNull(_cursorIndexOfTotalFee)) {
          _tmpTotalFee = null;
        } else {
          _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
        }
        final String _tmpSubMchId;
        if (_cursor.isNull(_cursorIndexOfSubMchId)) {
          _tmpSubMchId = null;
        } else {
          _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        _result = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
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
  public boolean existsById(final long id) {
    // EXISTS yields a single row holding 1 or 0, so the cursor has exactly one column. Unlike the
    // other reads, this lookup matches on id alone, so a row under any dept_id counts.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM order_payment_transaction WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        // Column 0 is read by position because the EXISTS expression has no named column to look
        // up.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // SELECT EXISTS always returns a row, so this branch only sets a defined false result if
        // the cursor unexpectedly comes back empty.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows for one payment within one dept_id, oldest first by create_time. No match
  // yields an empty list, not null.
  @NonNull
  @Override
  public List<OrderPaymentTransactionEntity> getByPaymentId(@NonNull final Long paymentId,
      final long shopId) {
    // Rows with equal create_time fall back to id order, so rows with ids 3 and 8 and the same
    // time come back as 3 then 8. SQLite sorts NULL below every other value, so rows without a
    // create_time come first.
    final String _sql = "SELECT * FROM order_payment_transaction WHERE payment_id = ? AND dept_id = ? ORDER BY create_time ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (paymentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, paymentId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
      final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
      final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
      final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
      final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
      final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
      final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      // This loop body is the same row-to-entity mapping used in getAll. Any change to the columns
      // has to be made in each copy.
      final List<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentTransactionEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpPaymentId;
        if (_cursor.isNull(_cursorIndexOfPaymentId)) {
          _tmpPaymentId = null;
        } else {
          _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
        }
        final String _tmpTransactionId;
        if (_cursor.isNull(_cursorIndexOfTransactionId)) {
          _tmpTransactionId = null;
        } else {
          _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
        }
        final String _tmpChannel;
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _tmpChannel = null;
        } else {
          _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
        }
        final String _tmpTransactionState;
        if (_cursor.isNull(_cursorIndexOfTransactionState)) {
          _tmpTransactionState = null;
        } else {
          _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmpCodeUrl;
        if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
          _tmpCodeUrl = null;
        } else {
          _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
        }
        final String _tmpPayAppName;
        if (_cursor.isNull(_cursorIndexOfPayAppName)) {
          _tmpPayAppName = null;
        } else {
          _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
        }
        final String _tmpCallbackMsg;
        if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
          _tmpCallbackMsg = null;
        } else {
          _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
        }
        final Long _tmpActualFee;
        if (_cursor.isNull(_cursorIndexOfActualFee)) {
          _tmpActualFee = null;
        } else {
          _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
        }
        final Long _tmpTotalFee;
        if (_cursor.isNull(_cursorIndexOfTotalFee)) {
          _tmpTotalFee = null;
        } else {
          _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
        }
        final String _tmpSubMchId;
        if (_cursor.isNull(_cursorIndexOfSubMchId)) {
          _tmpSubMchId = null;
        } else {
          _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        _item = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row carrying this transaction string within the dept_id, in ascending id order.
  // The result is a list rather than a single entity because nothing here prevents several rows
  // from sharing a transaction_id.
  @NonNull
  @Override
  public List<OrderPaymentTransactionEntity> getByTransactionId(
      @NonNull final String transactionId, final long shopId) {
    // The match on transaction_id is SQL equality, so it follows SQLite's comparison for the
    // stored text.
    final String _sql = "SELECT * FROM order_payment_transaction WHERE transaction_id = ? AND dept_id = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (transactionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Strings are bound with bindString, mirroring how transaction_id is written by the
      // adapters, so the comparison is between values of the same storage form.
      _statement.bindString(_argIndex, transactionId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
      final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
      final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
      final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
      final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
      final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
      final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final List<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentTransactionEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpPaymentId;
        if (_cursor.isNull(_cursorIndexOfPaymentId)) {
          _tmpPaymentId = null;
        } else {
          _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
        }
        final String _tmpTransactionId;
        if (_cursor.isNull(_cursorIndexOfTransactionId)) {
          _tmpTransactionId = null;
        } else {
          _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
        }
        final String _tmpChannel;
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _tmpChannel = null;
        } else {
          _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
        }
        final String _tmpTransactionState;
        if (_cursor.isNull(_cursorIndexOfTransactionState)) {
          _tmpTransactionState = null;
        } else {
          _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmpCodeUrl;
        if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
          _tmpCodeUrl = null;
        } else {
          _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
        }
        final String _tmpPayAppName;
        if (_cursor.isNull(_cursorIndexOfPayAppName)) {
          _tmpPayAppName = null;
        } else {
          _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
        }
        final String _tmpCallbackMsg;
        if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
          _tmpCallbackMsg = null;
        } else {
          _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
        }
        final Long _tmpActualFee;
        if (_cursor.isNull(_cursorIndexOfActualFee)) {
          _tmpActualFee = null;
        } else {
          _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
        }
        final Long _tmpTotalFee;
        if (_cursor.isNull(_cursorIndexOfTotalFee)) {
          _tmpTotalFee = null;
        } else {
          _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
        }
        final String _tmpSubMchId;
        if (_cursor.isNull(_cursorIndexOfSubMchId)) {
          _tmpSubMchId = null;
        } else {
          _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        _item = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches rows for several payments in one query, grouped by payment_id and, within each
  // payment, by create_time and then id. Duplicate ids in the input do not duplicate rows, because
  // IN only tests membership.
  @NonNull
  @Override
  public List<OrderPaymentTransactionEntity> getByPaymentIds(
      @NonNull final List<Long> paymentIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_payment_transaction WHERE payment_id IN (");
    final int _inputSize = paymentIds.size();
    // Writes one comma-separated ? per list element. For ids [12, 5, 9] the text becomes IN
    // (?,?,?) AND dept_id = ?. An empty list gives IN (), which SQLite accepts and treats as
    // matching nothing, so the result is an empty list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY payment_id ASC, create_time ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    // One slot per id plus one for dept_id, so three ids need four parameters. A list longer than
    // SQLite's limit on host parameters makes the statement fail when it is prepared.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids fill placeholders 1 through n in list order. A null element binds SQL NULL, which IN
    // never matches, so that element simply contributes no rows.
    for (Long _item : paymentIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // dept_id is always the last placeholder, at index n + 1, because it follows the IN list in
    // the SQL text. For three ids it is bound at 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
      final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
      final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
      final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
      final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
      final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
      final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final List<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentTransactionEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpPaymentId;
        if (_cursor.isNull(_cursorIndexOfPaymentId)) {
          _tmpPaymentId = null;
        } else {
          _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
        }
        final String _tmpTransactionId;
        if (_cursor.isNull(_cursorIndexOfTransactionId)) {
          _tmpTransactionId = null;
        } else {
          _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
        }
        final String _tmpChannel;
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _tmpChannel = null;
        } else {
          _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
        }
        final String _tmpTransactionState;
        if (_cursor.isNull(_cursorIndexOfTransactionState)) {
          _tmpTransactionState = null;
        } else {
          _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmpCodeUrl;
        if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
          _tmpCodeUrl = null;
        } else {
          _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
        }
        final String _tmpPayAppName;
        if (_cursor.isNull(_cursorIndexOfPayAppName)) {
          _tmpPayAppName = null;
        } else {
          _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
        }
        final String _tmpCallbackMsg;
        if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
          _tmpCallbackMsg = null;
        } else {
          _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
        }
        final Long _tmpActualFee;
        if (_cursor.isNull(_cursorIndexOfActualFee)) {
          _tmpActualFee = null;
        } else {
          _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
        }
        final Long _tmpTotalFee;
        if (_cursor.isNull(_cursorIndexOfTotalFee)) {
          _tmpTotalFee = null;
        } else {
          _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
        }
        final String _tmpSubMchId;
        if (_cursor.isNull(_cursorIndexOfSubMchId)) {
          _tmpSubMchId = null;
        } else {
          _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // Because of ORDER BY payment_id, input [12, 5] still returns all rows for 5 before those
        // for 12. The list order of the input has no effect on the output order.
        _item_1 = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports the type converters this implementation depends on. The list is empty because every
  // column is read and written directly as a Long or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
