/*
 * Implements the OrderPaymentDao contract on Android Room for the order_payment table, mapping
 * each OrderPaymentEntity to 34 columns and back. Writes go through three adapters and one shared
 * statement built in the constructor, and each write method runs its statement inside a database
 * transaction that it marks successful only after the statement returns without throwing. Reads
 * bind their arguments into a pooled RoomSQLiteQuery, walk the cursor column by column and rebuild
 * entities, turning SQL NULL into Java null. Most operations are scoped by dept_id, while delete,
 * update and existsById key on id alone. The five decimal columns pass through
 * CoreBigDecimalConverters as text in both directions.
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

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each instance keeps compiled statements that belong to the database handed to its constructor,
 * so the adapters and the shared delete statement can be reused across calls instead of being
 * compiled again for every write.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderPaymentDao_Impl implements OrderPaymentDao {
  // Every method routes through this database for its transaction, its queries and statement
  // compilation, and the three adapters and the shared statement below are created against it, so
  // all of them must live and die with this one database.
  private final RoomDatabase __db;

  // Holds the compiled INSERT OR REPLACE for whole entities; as a Room SharedSQLiteStatement it
  // reuses one compiled statement while no other thread holds it and compiles a fresh one when it
  // is busy, so concurrent inserts do not block on each other here.
  private final EntityInsertionAdapter<OrderPaymentEntity> __insertionAdapterOfOrderPaymentEntity;

  // One converter instance serves every bind and every read in this class; total_amount, fee_rate,
  // fee_amount, confirmed_change_amount and refunded_amount are written as the String it returns
  // and read back by handing it the stored String.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Deletes exactly the row whose id matches the entity's id; no other field of the entity takes
  // part in the match.
  private final EntityDeletionOrUpdateAdapter<OrderPaymentEntity> __deletionAdapterOfOrderPaymentEntity;

  // Rewrites every column of the row whose id matches the entity's id, binding 35 arguments: the
  // 34 column values followed by the id again for the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<OrderPaymentEntity> __updateAdapterOfOrderPaymentEntity;

  // Reusable statement for deleteByOrderId; callers must pair each acquire with a release,
  // otherwise the compiled statement stays marked as in use and later calls compile a new one each
  // time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrderId;

  // Only creates the statement holders; none of them touches the database here, because Room
  // compiles a SharedSQLiteStatement lazily the first time it is acquired, so constructing this
  // class is cheap and cannot fail on SQL errors.
  public OrderPaymentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insertion adapter pairs the SQL text below with a bind method whose parameter indexes
    // must follow the column list of that text one to one.
    this.__insertionAdapterOfOrderPaymentEntity = new EntityInsertionAdapter<OrderPaymentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means that when the new row collides with an existing one on a unique
        // constraint such as the primary key, SQLite deletes the old row and inserts the new one,
        // so all 34 columns are overwritten rather than merged; a field left null in the entity
        // becomes NULL in the table.
        return "INSERT OR REPLACE INTO `order_payment` (`id`,`order_id`,`pay_no`,`pay_status`,`total_amount`,`pay_type`,`channel_type`,`qr_code`,`pay_time`,`expire_time`,`remark`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`pay_type_name`,`pay_source`,`vip_mem_id`,`source`,`fee_rate`,`fee_amount`,`routing_type`,`target_id`,`handover_id`,`collection_staff_id`,`collection_staff_name`,`collection_source_sn`,`refund_staff_id`,`refund_staff_name`,`refund_source_sn`,`confirmed_change_amount`,`confirmed_change_time`,`refunded_amount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds position k to the k-th column named in the INSERT text; every nullable getter is
      // checked first because passing a null Long to bindLong would unbox it and throw a
      // NullPointerException, whereas bindNull stores SQL NULL. Example: an entity whose
      // getOrderId() is null takes the first branch below and writes NULL into order_id at
      // position 2.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderPaymentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getOrderId());
        }
        if (entity.getPayNo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPayNo());
        }
        if (entity.getPayStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPayStatus());
        }
        // total_amount is column 5; the entity's BigDecimal is turned into text first, and the
        // converter's result, not the entity field, decides whether NULL or a string is bound.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        if (entity.getPayType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayType());
        }
        if (entity.getChannelType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getChannelType());
        }
        if (entity.getQrCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getQrCode());
        }
        // Time columns such as pay_time are bound with bindString, so the database holds whatever
        // text the entity carries and any ordering on them in the queries below compares those
        // stored values.
        if (entity.getPayTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPayTime());
        }
        if (entity.getExpireTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getExpireTime());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRemark());
        }
        // dept_id at position 12 is the value every dept-scoped query and the two bulk statements
        // filter on, so a payment inserted with a null dept_id is never returned by any of them.
        if (entity.getDeptId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getUpdateTime());
        }
        if (entity.getPayTypeName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPayTypeName());
        }
        if (entity.getPaySource() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getPaySource());
        }
        if (entity.getVipMemId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getVipMemId());
        }
        if (entity.getSource() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getSource());
        }
        // fee_rate (21) and fee_amount (22) use the same conversion as total_amount; the numbered
        // temporaries _tmp_1 to _tmp_4 each belong to one decimal column, which keeps their
        // positions easy to match against the column list.
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getFeeRate());
        if (_tmp_1 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getFeeAmount());
        if (_tmp_2 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_2);
        }
        if (entity.getRoutingType() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getRoutingType());
        }
        if (entity.getTargetId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getTargetId());
        }
        // handover_id at position 25; writing NULL here leaves the row eligible for
        // updateHandoverId, which only claims rows whose handover_id is still NULL.
        if (entity.getHandoverId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getHandoverId());
        }
        if (entity.getCollectionStaffId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getCollectionStaffId());
        }
        if (entity.getCollectionStaffName() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getCollectionStaffName());
        }
        if (entity.getCollectionSourceSn() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getCollectionSourceSn());
        }
        if (entity.getRefundStaffId() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getRefundStaffId());
        }
        if (entity.getRefundStaffName() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getRefundStaffName());
        }
        if (entity.getRefundSourceSn() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getRefundSourceSn());
        }
        // confirmed_change_amount is position 32, the fourth decimal column passed through the
        // converter.
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getConfirmedChangeAmount());
        if (_tmp_3 == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmp_3);
        }
        if (entity.getConfirmedChangeTime() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getConfirmedChangeTime());
        }
        // refunded_amount is the last of the 34 placeholders; adding a column means extending the
        // INSERT text, this bind sequence, the UPDATE adapter and the read code in every query
        // together, or positions shift out of step.
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getRefundedAmount());
        if (_tmp_4 == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmp_4);
        }
      }
    };
    // Deletion keys on id only, so deleting an entity whose id belongs to another dept's row
    // removes that row regardless of dept_id.
    this.__deletionAdapterOfOrderPaymentEntity = new EntityDeletionOrUpdateAdapter<OrderPaymentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With a single placeholder the adapter binds only the id; the other 33 fields of the
        // entity are ignored here.
        return "DELETE FROM `order_payment` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderPaymentEntity entity) {
        // A null id binds NULL, and id = NULL is never true under SQL comparison rules, so
        // deleting an entity without an id removes no row and raises no error.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
      }
    };
    // The update adapter uses the same entity-to-column mapping as insertion, plus a trailing
    // WHERE argument.
    this.__updateAdapterOfOrderPaymentEntity = new EntityDeletionOrUpdateAdapter<OrderPaymentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation stop this statement and throw, undoing only this
        // statement's changes before the surrounding transaction is rolled back by update(). The
        // SET list includes id itself, so id appears twice: once as the new value at position 1
        // and once as the key at position 35.
        return "UPDATE OR ABORT `order_payment` SET `id` = ?,`order_id` = ?,`pay_no` = ?,`pay_status` = ?,`total_amount` = ?,`pay_type` = ?,`channel_type` = ?,`qr_code` = ?,`pay_time` = ?,`expire_time` = ?,`remark` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`pay_type_name` = ?,`pay_source` = ?,`vip_mem_id` = ?,`source` = ?,`fee_rate` = ?,`fee_amount` = ?,`routing_type` = ?,`target_id` = ?,`handover_id` = ?,`collection_staff_id` = ?,`collection_staff_name` = ?,`collection_source_sn` = ?,`refund_staff_id` = ?,`refund_staff_name` = ?,`refund_source_sn` = ?,`confirmed_change_amount` = ?,`confirmed_change_time` = ?,`refunded_amount` = ? WHERE `id` = ?";
      }

      // Positions 1 to 34 repeat the insertion binding exactly; only position 35 is extra, so a
      // change to one bind sequence has to be copied to the other.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderPaymentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getOrderId());
        }
        if (entity.getPayNo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPayNo());
        }
        if (entity.getPayStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPayStatus());
        }
        // Amounts are written through the same converter as on insert, so a row written by either
        // path stores its decimals in one text form.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getTotalAmount());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        if (entity.getPayType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayType());
        }
        if (entity.getChannelType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getChannelType());
        }
        if (entity.getQrCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getQrCode());
        }
        if (entity.getPayTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPayTime());
        }
        if (entity.getExpireTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getExpireTime());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRemark());
        }
        // dept_id is rewritten like any other column; because the WHERE clause matches on id only,
        // an update carrying a different dept_id moves the row to that dept.
        if (entity.getDeptId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getUpdateTime());
        }
        if (entity.getPayTypeName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPayTypeName());
        }
        if (entity.getPaySource() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getPaySource());
        }
        if (entity.getVipMemId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getVipMemId());
        }
        if (entity.getSource() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getSource());
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getFeeRate());
        if (_tmp_1 == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getFeeAmount());
        if (_tmp_2 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_2);
        }
        if (entity.getRoutingType() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getRoutingType());
        }
        if (entity.getTargetId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getTargetId());
        }
        if (entity.getHandoverId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getHandoverId());
        }
        if (entity.getCollectionStaffId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getCollectionStaffId());
        }
        if (entity.getCollectionStaffName() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getCollectionStaffName());
        }
        if (entity.getCollectionSourceSn() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getCollectionSourceSn());
        }
        if (entity.getRefundStaffId() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getRefundStaffId());
        }
        if (entity.getRefundStaffName() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getRefundStaffName());
        }
        if (entity.getRefundSourceSn() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getRefundSourceSn());
        }
        final String _tmp_3 = __coreBigDecimalConverters.fromBigDecimal(entity.getConfirmedChangeAmount());
        if (_tmp_3 == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmp_3);
        }
        if (entity.getConfirmedChangeTime() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getConfirmedChangeTime());
        }
        final String _tmp_4 = __coreBigDecimalConverters.fromBigDecimal(entity.getRefundedAmount());
        if (_tmp_4 == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmp_4);
        }
        // Position 35 is the WHERE key. Example: an entity with id 42 binds 42 at position 1 and
        // again at 35, producing SET id = 42 ... WHERE id = 42, so the primary key stays
        // unchanged; a null id binds NULL at 35 and matches no row.
        if (entity.getId() == null) {
          statement.bindNull(35);
        } else {
          statement.bindLong(35, entity.getId());
        }
      }
    };
    // Fixed SQL with two arguments, so one compiled statement can be shared across calls to
    // deleteByOrderId instead of being rebuilt.
    this.__preparedStmtOfDeleteByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every payment of one order, but only those in the given dept; unlike delete(),
        // rows of the same order_id under another dept_id survive.
        final String _query = "DELETE FROM order_payment WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
    };
  }

  // Writes one entity under INSERT OR REPLACE inside its own transaction.
  @Override
  public void insert(@NonNull final OrderPaymentEntity payment) {
    // Throws if the calling thread is inside a Room coroutine transaction, where a blocking call
    // like this one would run outside that transaction's connection.
    __db.assertNotSuspendingTransaction();
    // If a transaction is already open on this thread, this call nests inside it and the outer
    // transaction decides the final commit.
    __db.beginTransaction();
    try {
      // The row id SQLite assigns is not returned to the caller; an entity inserted with a null id
      // gets its key only in the database.
      __insertionAdapterOfOrderPaymentEntity.insert(payment);
      // Reached only if insert did not throw; without this mark, endTransaction rolls the write
      // back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure; on failure the missing success mark turns it into a
      // rollback and the exception keeps propagating to the caller.
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction, so either every element is written or, if one
  // fails, none are. An empty list opens and commits a transaction with no writes.
  @Override
  public void insertAll(@NonNull final List<OrderPaymentEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Elements are written in list order under OR REPLACE, so duplicates resolve to the last
      // one. Example: [A with id 5, B with id 5] leaves only B's values in row 5.
      __insertionAdapterOfOrderPaymentEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by the entity's id in its own transaction; no dept check applies.
  @Override
  public void delete(@NonNull final OrderPaymentEntity payment) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, which is dropped here, so the caller cannot
      // tell whether a matching row existed.
      __deletionAdapterOfOrderPaymentEntity.handle(payment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces all columns of the row matching the entity's id; when no row has that id, nothing
  // changes and no error is reported.
  @Override
  public void update(@NonNull final OrderPaymentEntity payment) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint violation throws out of handle, skipping the success mark so the finally
      // block rolls back.
      __updateAdapterOfOrderPaymentEntity.handle(payment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes all payments for one order inside one dept, using the shared statement so repeated
  // calls reuse its compilation.
  @Override
  public void deleteByOrderId(final long orderId, final long deptId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement; it must be handed back through release in the outer
    // finally below so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    // orderId goes to position 1 and deptId to position 2, matching the order of placeholders in
    // order_id = ? AND dept_id = ?.
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, deptId);
    // The nested try blocks separate two duties: the inner one commits or rolls back the
    // transaction, the outer one guarantees the statement is released even when the delete or the
    // commit throws.
    try {
      __db.beginTransaction();
      try {
        // The number of rows removed is returned by executeUpdateDelete but ignored; zero matching
        // rows is not treated as an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing returns the statement to the shared holder; using _stmt after this point could
      // collide with another caller that has acquired it.
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  // Returns every payment of one dept; the SQL has no ORDER BY, so row order follows whatever plan
  // SQLite chooses and can change with indexes or data.
  @Override
  @NonNull
  public List<OrderPaymentEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM order_payment WHERE dept_id = ?";
    // Pulls a query object from Room's pool sized for one argument; the count must cover the
    // highest index bound below or binding fails.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    // The check sits after binding but still before any database access, so a call from inside a
    // coroutine transaction fails before it reads anything.
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned, without copying it into memory first, and null means
    // the query cannot be cancelled midway.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name because the query selects *, so the physical column order in
      // the table does not matter; if a name is missing, getColumnIndexOrThrow throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      // Sized from the cursor's row count so the list does not grow while rows are appended.
      final List<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and tests; an empty
      // result skips the loop and the method returns an empty list, never null.
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item;
        final Long _tmpId;
        // Cursor.getLong returns 0 for a NULL column, so each nullable numeric column is tested
        // with isNull first. Example: a row stored with a NULL id yields null in the entity, not
        // 0L, which keeps a missing key distinct from a real key of 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        // When total_amount is NULL the converter receives null; whatever it returns, including
        // null, is what the entity receives.
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          // Every row reaching this point passed dept_id = ?, so the dept id read back equals the
          // argument and is never null.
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        // The constructor is called positionally with the 34 values in table column order; because
        // neighbouring parameters often share a type, such as the many Strings, a reordering of
        // the entity's constructor would compile and silently swap fields.
        _item = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
         _result.add(_item);
      }
      // Returning from inside try still runs the finally block, so the cursor is closed and the
      // query released before the caller sees the list.
      return _result;
    } finally {
      // Closing the cursor first frees its window before the query object goes back to the pool.
      _cursor.close();
      // After release the pooled query may be handed to another call, so neither it nor the cursor
      // is touched again.
      _statement.release();
    }
  }

  // Looks up one payment by id within one dept, returning null when no such row exists there.
  @Override
  @Nullable
  public OrderPaymentEntity getById(@Nullable final Long paymentId, final long deptId) {
    // The dept filter means an id that exists only under another dept returns null, and LIMIT 1
    // stops the scan after the first match.
    final String _sql = "SELECT * FROM order_payment WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null paymentId binds NULL, and id = NULL is never true, so that call always returns null.
    if (paymentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, paymentId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      final OrderPaymentEntity _result;
      // moveToFirst returns false on an empty result, which sends control to the null branch below
      // instead of reading a missing row.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        // Same conversion as in getAll: the stored text, or null, for total_amount becomes the
        // entity's BigDecimal through the shared converter.
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          // The WHERE clause forces dept_id to equal the bound deptId, so this value always
          // matches the argument for a found row.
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        _result = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
      } else {
        // No row matched both id and dept, so the method yields null, as its @Nullable return
        // declares.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches payments by a list of ids within one dept; the SQL text is rebuilt on every call
  // because the number of placeholders follows the list size.
  @Override
  @NonNull
  public List<OrderPaymentEntity> getByIds(@NonNull final List<Long> paymentIds,
      final long deptId) {
    // Builds the statement text in pieces so that one placeholder per id can be inserted between
    // the fixed fragments.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_payment WHERE id IN (");
    final int _inputSize = paymentIds.size();
    // Appends one question mark per element, separated by commas. Example: three ids produce IN
    // (?,?,?), followed by the dept placeholder.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One argument per id plus one for dept. Example: three ids give an argument count of 4, with
    // ids at positions 1 to 3 and deptId at 4; an empty list gives 1, with deptId at position 1.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at position 1; a null element binds NULL, which never
    // satisfies id IN (...), so it cannot match any row.
    for (Long _item : paymentIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The index is set explicitly after the loop so deptId always lands right after the last id,
    // at position 1 + list size.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      // Rows come back in SQLite's order, not in the order of paymentIds, and an id listed twice
      // still yields its row once, since IN only tests membership.
      final List<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // An id read here can never be null because it satisfied id IN (...) against the
          // non-null values bound above.
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        // Rows are rebuilt field by field exactly as in getAll; only the variable name differs
        // because _item is already taken by the binding loop above.
        _item_1 = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds payments whose pay_no is in the given list within one dept, newest first.
  @Override
  @NonNull
  public List<OrderPaymentEntity> getByPayNos(@NonNull final List<String> payNos,
      final long deptId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Unlike getByIds, dept comes first in the text, so deptId is bound at position 1 and the pay
    // numbers start at position 2.
    _stringBuilder.append("SELECT * FROM order_payment WHERE dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND pay_no IN (");
    final int _inputSize = payNos.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Sorts by update_time, then create_time, then id, all descending, so the most recently
    // changed row for a pay number comes first; ties on both times fall back to the larger id. The
    // time columns are written by this class with bindString, so the sort compares those stored
    // values.
    _stringBuilder.append(") ORDER BY update_time DESC, create_time DESC, id DESC");
    final String _sql = _stringBuilder.toString();
    // Example: two pay numbers give an argument count of 3, with deptId at position 1 and the
    // numbers at 2 and 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    // A null pay number binds NULL and never matches pay_no IN (...); each other value matches
    // rows by exact text.
    for (String _item : payNos) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      final List<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          // Every returned row matched one of the non-null pay numbers, so the pay_no read here is
          // never null.
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        // The same pay_no can occur on several rows; all of them are returned, with the ordering
        // above deciding which comes first.
        _item_1 = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports whether any payment with this id exists, across all depts, since the query has no
  // dept_id condition.
  @Override
  public boolean existsById(final long paymentId) {
    // EXISTS yields exactly one row holding 1 when at least one match exists and 0 otherwise, so
    // SQLite can stop at the first match instead of counting.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM order_payment WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, paymentId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // The false branch covers an empty cursor; the EXISTS query itself always returns a row.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // Any nonzero value counts as true. Example: a cursor value of 1 gives true, 0 gives
        // false.
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the payments attached to one handover in one dept; a null handoverId lists the dept's
  // payments not yet attached to any handover.
  @Override
  @NonNull
  public List<OrderPaymentEntity> getByHandoverId(@Nullable final Long handoverId,
      final long deptId) {
    // IS ? rather than = ? lets a bound NULL match rows whose handover_id is NULL. Example:
    // handoverId null returns exactly the rows that updateHandoverId can still claim, while
    // handoverId 9 returns the rows previously assigned 9.
    final String _sql = "SELECT * FROM order_payment WHERE handover_id IS ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding NULL here is meaningful, unlike in getById, because the IS operator treats two NULLs
    // as equal.
    if (handoverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, handoverId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      final List<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          // For every returned row this equals the argument: null when the call asked for
          // unassigned payments, otherwise the requested handover id.
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        _item = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the payments of one order in one dept, oldest first.
  @Override
  @NonNull
  public List<OrderPaymentEntity> getByOrderId(@Nullable final Long orderId, final long deptId) {
    // Orders by create_time ascending with id as the tie-breaker, so two payments created with the
    // same time text come back in stable id order.
    final String _sql = "SELECT * FROM order_payment WHERE order_id = ? AND dept_id = ? ORDER BY create_time ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null orderId binds NULL, and order_id = NULL is never true, so that call returns an empty
    // list; contrast getByHandoverId, whose IS test does match NULL.
    if (orderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, orderId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      final List<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          // Every returned row matched order_id = ?, so this always equals the non-null argument.
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        // Rows are appended in the SQL order, so the list keeps the create_time, id sequence
        // chosen above.
        _item = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches the payments of several orders within one dept in one query, grouped by order.
  @Override
  @NonNull
  public List<OrderPaymentEntity> getByOrderIds(@NonNull final List<Long> orderIds,
      final long deptId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The text is built per call because the number of placeholders follows the list size.
    _stringBuilder.append("SELECT * FROM order_payment WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    // Sorting by order_id first keeps each order's payments adjacent, and within an order they run
    // oldest first with id breaking ties, so callers can group the list in one pass.
    _stringBuilder.append(" ORDER BY order_id ASC, create_time ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    // Example: orderIds [3, 8] gives an argument count of 3, with 3 and 8 at positions 1 and 2 and
    // deptId at 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Null elements bind NULL, which never matches order_id IN (...); duplicate ids match the same
    // rows only once.
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // deptId always lands right after the last order id, at position 1 + list size, whatever the
    // loop's counter ended at.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      final List<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          // Each order id read back is one of the non-null values in the list, and rows with the
          // same value arrive one after another.
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFeeRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFeeRate);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfFeeAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfFeeAmount);
        }
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfConfirmedChangeAmount);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_3);
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRefundedAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRefundedAmount);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_4);
        // Each entity is built from the current row just as in the other list queries.
        _item_1 = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Attaches the listed payments of one dept to a handover, touching only rows that have no
  // handover yet.
  @Override
  public void updateHandoverId(@NonNull final List<Long> ids, final long handoverId,
      final long deptId) {
    // The check precedes compilation, so a call from inside a coroutine transaction fails before
    // any statement is built.
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // handoverId is the first placeholder in the text, so it is bound at position 1, before the
    // ids.
    _stringBuilder.append("UPDATE order_payment SET handover_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The handover_id IS NULL condition makes the update claim-once: rows already attached to a
    // handover keep their value even if listed again. Example: calling with handover 5 and then
    // with handover 6 for the same ids leaves them at 5.
    _stringBuilder.append(") AND handover_id IS NULL AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on every call instead of shared, because its text changes with the
    // number of ids.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Example: ids [7, 8] bind handoverId at 1, 7 at 2, 8 at 3 and deptId at 4.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, handoverId);
    _argIndex = 2;
    for (Long _item : ids) {
      if (_item == null) {
        // A null id binds NULL, which never satisfies id IN (...), so it updates nothing.
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The ids start at position 2, so deptId lands at 2 + list size.
    _argIndex = 2 + _inputSize;
    _stmt.bindLong(_argIndex, deptId);
    // The transaction opens only after all arguments are bound, so the bind work runs outside it.
    __db.beginTransaction();
    try {
      // The number of rows changed is dropped; ids that do not exist, belong to another dept or
      // already carry a handover are skipped silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list: the database does not have to supply any converter instance for this
  // class, because the only converter it uses is created in its own field initializer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
