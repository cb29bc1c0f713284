/*
 * Keeps two SQLite tables through Room. In sync_outbox_event, each row carries delivery flags, a
 * state, a retry schedule, and JSON lists of targets and acknowledgements. In sync_inbox_event,
 * rows move between RECEIVED, PROCESSED, FAILED and REJECTED. Every write runs one SQL statement
 * in its own transaction on the RoomDatabase given to the constructor, and returns either the
 * inserted row id or the number of rows changed. Inbox updates act as a lease: reacquireInbox
 * stamps received_at, and the markInbox...WithLease methods change the row only when handed back
 * that exact value. Outbox page reads use keyset paging ordered by next_retry_at, updated_at,
 * created_at and event_id.
 */
package com.selvero.xyxpos.core.data.sync;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements SyncLedgerDao with one insertion adapter per table and one reusable prepared
 * statement per UPDATE or DELETE, all built once in the constructor and tied to the same database,
 * so a single instance serves every call. Reads instead take a RoomSQLiteQuery from Room's pool on
 * each call and hand it back when done.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncLedgerDao_Impl implements SyncLedgerDao {
  // Database behind every transaction, query and statement below; the adapters and shared
  // statements are created with this same instance, so their transactions and connections line up.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR IGNORE for outbox rows; insertOutboxIfAbsent is its only user
  // in this class.
  private final EntityInsertionAdapter<SyncOutboxEntity> __insertionAdapterOfSyncOutboxEntity;

  // Builds and binds the INSERT OR IGNORE for inbox rows; insertInboxIfAbsent is its only user in
  // this class.
  private final EntityInsertionAdapter<SyncInboxEntity> __insertionAdapterOfSyncInboxEntity;

  // Each SharedSQLiteStatement field holds one fixed UPDATE or DELETE. A method acquires it, binds
  // every placeholder, runs it and releases it. Because all placeholders are bound again on each
  // call, values left from a previous call never carry into the next.
  private final SharedSQLiteStatement __preparedStmtOfUpdateOutboxTargets;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOutboxPayload;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOutboxDeliveryState;

  private final SharedSQLiteStatement __preparedStmtOfMarkBackendAcknowledged;

  private final SharedSQLiteStatement __preparedStmtOfMarkDispatchFailed;

  private final SharedSQLiteStatement __preparedStmtOfScheduleOutboxRetry;

  private final SharedSQLiteStatement __preparedStmtOfQuarantineOutbox;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOutboxAfterMemberRemoved;

  private final SharedSQLiteStatement __preparedStmtOfRecoverPreviousProcessInbox;

  private final SharedSQLiteStatement __preparedStmtOfRecoverInboxRouteRejection;

  private final SharedSQLiteStatement __preparedStmtOfReacquireInbox;

  // The three WithLease statements share one rule: they match only a RECEIVED row whose
  // received_at equals the lease value the caller holds.
  private final SharedSQLiteStatement __preparedStmtOfMarkInboxProcessedWithLease;

  private final SharedSQLiteStatement __preparedStmtOfMarkInboxFailedWithLease;

  private final SharedSQLiteStatement __preparedStmtOfMarkInboxRejectedWithLease;

  // The only statement here that deletes rows, and it spans every shop.
  private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredInbox;

  // Creates the adapters and shared statements without touching the database. Each createQuery
  // body only supplies SQL text, which Room compiles when the statement is first acquired.
  public SyncLedgerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncOutboxEntity = new EntityInsertionAdapter<SyncOutboxEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clashing rows are skipped instead of replaced, so an insert that conflicts with a key or
        // constraint leaves the stored row, including its state and retry data, as it was. The 17
        // column names are listed in the same order as bind indexes 1 to 17 below, so a new column
        // has to go into both places at the same position.
        return "INSERT OR IGNORE INTO `sync_outbox_event` (`event_id`,`shop_id`,`source_sn`,`event_type`,`aggregate_id`,`payload_json`,`target_sns_json`,`acknowledged_sns_json`,`peer_acknowledged`,`backend_required`,`backend_acknowledged`,`state`,`retry_count`,`next_retry_at`,`last_error`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncOutboxEntity entity) {
        // Each nullable String is bound as SQL NULL when absent, since bindString does not take
        // null. Whether the column allows NULL is up to the table schema; under OR IGNORE a NOT
        // NULL clash also just skips the row.
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        // shop_id is a primitive long, so it is bound as a number and is never NULL.
        statement.bindLong(2, entity.getShopId());
        if (entity.getSourceSn() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSourceSn());
        }
        if (entity.getEventType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEventType());
        }
        if (entity.getAggregateId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAggregateId());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayloadJson());
        }
        if (entity.getTargetSnsJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTargetSnsJson());
        }
        if (entity.getAcknowledgedSnsJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAcknowledgedSnsJson());
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0. The read methods turn these
        // back with a nonzero test, and SQL filters such as peer_acknowledged = 0 compare against
        // them.
        _tmp = entity.getPeerAcknowledged() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getBackendRequired() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2;
        _tmp_2 = entity.getBackendAcknowledged() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        if (entity.getState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getState());
        }
        // retry_count, next_retry_at and the timestamps are primitives and are bound directly as
        // integers. next_retry_at is the value the pending-outbox queries compare with the
        // caller's current time.
        statement.bindLong(13, entity.getRetryCount());
        statement.bindLong(14, entity.getNextRetryAt());
        if (entity.getLastError() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastError());
        }
        statement.bindLong(16, entity.getCreatedAt());
        statement.bindLong(17, entity.getUpdatedAt());
      }
    };
    // Inbox rows are inserted with whatever state and received_at the entity already carries; this
    // adapter sets neither.
    this.__insertionAdapterOfSyncInboxEntity = new EntityInsertionAdapter<SyncInboxEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Uses the same ignore-on-conflict rule as the outbox insert, over the eight inbox columns
        // in bind order 1 to 8. A row skipped here keeps its existing state and received_at, and
        // received_at is the lease token checked by the markInbox...WithLease statements.
        return "INSERT OR IGNORE INTO `sync_inbox_event` (`event_id`,`shop_id`,`source_sn`,`event_type`,`state`,`received_at`,`processed_at`,`last_error`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncInboxEntity entity) {
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        statement.bindLong(2, entity.getShopId());
        if (entity.getSourceSn() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSourceSn());
        }
        if (entity.getEventType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEventType());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getState());
        }
        // received_at is a primitive and always bound. processed_at below is a boxed Long that may
        // be absent.
        statement.bindLong(6, entity.getReceivedAt());
        // processed_at is NULL for rows not yet finished. bindLong unboxes the Long only on the
        // non-null branch, so this step cannot throw a NullPointerException.
        if (entity.getProcessedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getProcessedAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastError());
        }
      }
    };
    this.__preparedStmtOfUpdateOutboxTargets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replaces only the target list and updated_at, where both event_id and shop_id match.
        // There is no state check, so it also applies to a row in COMPLETED or NEEDS_REVIEW.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET target_sns_json = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutboxPayload = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replaces the stored payload text the same way, leaving delivery flags, state and retry
        // data untouched.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET payload_json = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutboxDeliveryState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes the whole peer-delivery outcome in one statement, so the acknowledged list, flag,
        // state, next retry time and error are never seen half-updated. Unlike the backend and
        // retry statements it has no state guard, so the caller's state is stored even over
        // NEEDS_REVIEW or COMPLETED.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET acknowledged_sns_json = ?,\n"
                + "            peer_acknowledged = ?,\n"
                + "            state = ?,\n"
                + "            next_retry_at = ?,\n"
                + "            updated_at = ?,\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkBackendAcknowledged = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets backend_acknowledged only once. The backend_acknowledged = 0 condition makes a
        // later call change 0 rows, so the return value tells whether this call set it. A row
        // already in NEEDS_REVIEW keeps that state; any other row takes the passed state.
        // last_error is tested against the passed value, not the stored state: passing
        // NEEDS_REVIEW keeps the old error, and any other value clears it. For example, calling
        // with COMPLETED on a row in another state that holds an error leaves it COMPLETED with
        // last_error NULL.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET backend_acknowledged = 1,\n"
                + "            state = CASE WHEN state = 'NEEDS_REVIEW' THEN state ELSE ? END,\n"
                + "            updated_at = ?,\n"
                + "            last_error = CASE WHEN ? = 'NEEDS_REVIEW' THEN last_error ELSE NULL END\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND backend_acknowledged = 0\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDispatchFailed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Records one failed dispatch. retry_count is raised inside SQL from the stored value, so
        // two calls each add one. next_retry_at and last_error are replaced. Rows in NEEDS_REVIEW
        // or COMPLETED are left alone and give 0, so a late failure report does not alter their
        // retry data or error.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET retry_count = retry_count + 1,\n"
                + "            next_retry_at = ?,\n"
                + "            last_error = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND state NOT IN ('NEEDS_REVIEW', 'COMPLETED')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfScheduleOutboxRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Applies the same guarded increment and reschedule as markDispatchFailed, but keeps
        // last_error, so a retry can be pushed back without replacing the recorded error.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET retry_count = retry_count + 1,\n"
                + "            next_retry_at = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "          AND state NOT IN ('NEEDS_REVIEW', 'COMPLETED')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfQuarantineOutbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Forces NEEDS_REVIEW with no check on the current state, so it also applies to a
        // COMPLETED row, and leaves retry_count unchanged. A NEEDS_REVIEW row is returned by
        // getPendingOutbox whatever its next_retry_at, and by getPendingOutboxByEventTypePage only
        // when includeRouteRejected is true.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET state = 'NEEDS_REVIEW',\n"
                + "            next_retry_at = ?,\n"
                + "            last_error = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutboxAfterMemberRemoved = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rewrites targets, acknowledgements, the peer flag and the state together, and always
        // clears last_error. next_retry_at and retry_count stay as they were, so the row keeps its
        // earlier place in the retry order.
        final String _query = "\n"
                + "        UPDATE sync_outbox_event\n"
                + "        SET target_sns_json = ?,\n"
                + "            acknowledged_sns_json = ?,\n"
                + "            peer_acknowledged = ?,\n"
                + "            state = ?,\n"
                + "            updated_at = ?,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ? AND shop_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverPreviousProcessInbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves every RECEIVED inbox row of one shop to FAILED with a fixed message, whatever its
        // received_at. This also ends any lease still held on those rows: markInbox...WithLease
        // requires RECEIVED and then matches 0 rows, while reacquireInbox accepts FAILED rows at
        // once. received_at and processed_at are left unchanged.
        final String _query = "\n"
                + "            UPDATE sync_inbox_event\n"
                + "            SET state = 'FAILED', last_error = 'previous sync process ended before import completed'\n"
                + "            WHERE shop_id = ? AND state = 'RECEIVED'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverInboxRouteRejection = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Turns a REJECTED inbox row back into FAILED only when event id, shop, source_sn and the
        // stored last_error all equal the given values. last_error is kept, and processed_at is
        // cleared. A FAILED row can then be taken by reacquireInbox and is never removed by
        // deleteExpiredInbox.
        final String _query = "UPDATE sync_inbox_event SET state = 'FAILED', processed_at = NULL WHERE event_id = ? AND shop_id = ? AND source_sn = ? AND state = 'REJECTED' AND last_error = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReacquireInbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Takes or retakes the lease on one inbox row: the row becomes RECEIVED, received_at takes
        // the new value, and the finish time and error are cleared. This works for a FAILED row,
        // or for a RECEIVED row whose received_at is older than leaseExpiredBefore. Example: with
        // leaseExpiredBefore 10000, a lease stamped at 1000 is taken over and the row now holds
        // the new receivedAt, say 70000, while a lease stamped at 20000 is still held and 0 is
        // returned. PROCESSED and REJECTED rows never match.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'RECEIVED',\n"
                + "            received_at = ?,\n"
                + "            processed_at = NULL,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND (state = 'FAILED' OR (state = 'RECEIVED' AND received_at < ?))\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInboxProcessedWithLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Finishes a leased row only if it is still RECEIVED and received_at equals the caller's
        // lease token. Example: A took the lease at 1000, it expired, and B reacquired at 70000.
        // A's call with leaseReceivedAt 1000 changes 0 rows, while B's call with 70000 changes 1.
        // The row count is the only sign of which case happened.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'PROCESSED',\n"
                + "            processed_at = ?,\n"
                + "            last_error = NULL\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInboxFailedWithLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Uses the same lease check as the processed update but leaves processed_at alone. A
        // FAILED row is never removed by deleteExpiredInbox, whose filter names only PROCESSED and
        // REJECTED, and it can be taken again by reacquireInbox.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'FAILED',\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInboxRejectedWithLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Uses the same lease check and records a finish time, with the rejection text in
        // last_error. That stored text is what recoverInboxRouteRejection later compares with its
        // expectedResult, so both must use exactly the same string.
        final String _query = "\n"
                + "        UPDATE sync_inbox_event\n"
                + "        SET state = 'REJECTED',\n"
                + "            processed_at = ?,\n"
                + "            last_error = ?\n"
                + "        WHERE event_id = ?\n"
                + "          AND shop_id = ?\n"
                + "          AND state = 'RECEIVED'\n"
                + "          AND received_at = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExpiredInbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes finished inbox rows whose processed_at is earlier than the cutoff, for all shops
        // at once because there is no shop_id condition. Rows with processed_at NULL never match,
        // since NULL < x is not true in SQL, and RECEIVED or FAILED rows are never removed.
        final String _query = "DELETE FROM sync_inbox_event WHERE state IN ('PROCESSED', 'REJECTED') AND processed_at < ?";
        return _query;
      }
    };
  }

  // Runs the insert in its own transaction and returns the new row id. Under INSERT OR IGNORE,
  // Android reports -1 when the row was skipped, so a negative result means an existing row or a
  // constraint blocked it.
  @Override
  public long insertOutboxIfAbsent(final SyncOutboxEntity entity) {
    // Room throws here if this blocking method is called while a suspending Room transaction is
    // active on the thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSyncOutboxEntity.insertAndReturnId(entity);
      // Without setTransactionSuccessful, endTransaction in finally would roll the insert back. An
      // exception from insertAndReturnId skips this line and so undoes the work.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Follows the same pattern for an inbox row. When -1 comes back, the existing row keeps its
  // stored state and received_at, which are the values the lease checks read.
  @Override
  public long insertInboxIfAbsent(final SyncInboxEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSyncInboxEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed, which is 0 when no row has that event_id and shop_id.
  @Override
  public int updateOutboxTargets(final String eventId, final long shopId,
      final String targetSnsJson, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a new one if the shared one is in use
    // elsewhere; release in finally gives it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxTargets.acquire();
    int _argIndex = 1;
    if (targetSnsJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, targetSnsJson);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 3;
    // A null eventId is bound as NULL. Since event_id = NULL is never true in SQL, the update then
    // changes nothing and returns 0.
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    // The transaction starts only after binding, so a binding error cannot leave it open.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction commits or rolls back before release. Both sit in finally, so the statement
      // goes back to the shared slot even when the update throws.
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxTargets.release(_stmt);
    }
  }

  // Uses the same acquire, bind, transaction and release order as updateOutboxTargets.
  // Placeholders 1 to 4 are payload, updated_at, event_id and shop_id, which is not the order of
  // the method's parameters.
  @Override
  public int updateOutboxPayload(final String eventId, final long shopId, final String payloadJson,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxPayload.acquire();
    int _argIndex = 1;
    if (payloadJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, payloadJson);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 3;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxPayload.release(_stmt);
    }
  }

  // Binds eight placeholders in SQL order: acknowledgement list, peer flag, state, next retry
  // time, updated_at, last_error, then the key. updatedAt is the method's last parameter but the
  // fifth placeholder.
  @Override
  public int updateOutboxDeliveryState(final String eventId, final long shopId,
      final String acknowledgedSnsJson, final boolean peerAcknowledged, final String state,
      final long nextRetryAt, final String lastError, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxDeliveryState.acquire();
    int _argIndex = 1;
    if (acknowledgedSnsJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, acknowledgedSnsJson);
    }
    _argIndex = 2;
    // peerAcknowledged is stored as 1 or 0, so the peer_acknowledged = 0 filter in the pending
    // queries can test it.
    final int _tmp = peerAcknowledged ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, nextRetryAt);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 6;
    // Passing null for lastError clears the stored error, because the SQL assigns the value with
    // no CASE around it.
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 7;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 8;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxDeliveryState.release(_stmt);
    }
  }

  // Returns 1 the first time the backend flag is set on a matching row. It returns 0 after that,
  // or when no row matches, so callers can tell a fresh acknowledgement from a repeat.
  @Override
  public int markBackendAcknowledged(final String eventId, final long shopId, final String state,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackendAcknowledged.acquire();
    int _argIndex = 1;
    // A null state is bound as NULL, so a row not already in NEEDS_REVIEW would get a NULL state.
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    // Placeholder 3 repeats the state value for the last_error CASE. A null there binds NULL, and
    // NULL = 'NEEDS_REVIEW' is not true, so last_error is cleared.
    _argIndex = 3;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 4;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkBackendAcknowledged.release(_stmt);
    }
  }

  // Returns 0 for a row in NEEDS_REVIEW or COMPLETED as well as for a missing row, so a zero
  // result alone does not say which case applied.
  @Override
  public int markDispatchFailed(final String eventId, final long shopId, final long nextRetryAt,
      final String lastError, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDispatchFailed.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, nextRetryAt);
    _argIndex = 2;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 4;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDispatchFailed.release(_stmt);
    }
  }

  // Binds four placeholders: nextRetryAt, updatedAt, eventId, shopId. Each call adds 1 to
  // retry_count even if nextRetryAt does not change, so calling it twice for one delay counts two
  // retries.
  @Override
  public int scheduleOutboxRetry(final String eventId, final long shopId, final long nextRetryAt,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfScheduleOutboxRetry.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, nextRetryAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 3;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfScheduleOutboxRetry.release(_stmt);
    }
  }

  // nextRetryAt is still stored even though getPendingOutbox returns NEEDS_REVIEW rows whatever
  // its value. It still sets their place in that query's order, which sorts by next_retry_at
  // first.
  @Override
  public int quarantineOutbox(final String eventId, final long shopId, final long nextRetryAt,
      final String lastError, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfQuarantineOutbox.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, nextRetryAt);
    _argIndex = 2;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 4;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfQuarantineOutbox.release(_stmt);
    }
  }

  // Binds seven placeholders in SQL order: targets, acknowledgements, peer flag, state,
  // updated_at, event_id, shop_id. Passing null for either JSON list stores NULL rather than an
  // empty list.
  @Override
  public int updateOutboxAfterMemberRemoved(final String eventId, final long shopId,
      final String targetSnsJson, final String acknowledgedSnsJson, final boolean peerAcknowledged,
      final String state, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutboxAfterMemberRemoved.acquire();
    int _argIndex = 1;
    if (targetSnsJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, targetSnsJson);
    }
    _argIndex = 2;
    if (acknowledgedSnsJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, acknowledgedSnsJson);
    }
    _argIndex = 3;
    final int _tmp = peerAcknowledged ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 4;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 6;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 7;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOutboxAfterMemberRemoved.release(_stmt);
    }
  }

  // Returns how many RECEIVED rows of the shop were moved to FAILED; 0 means the shop had none.
  @Override
  public int recoverPreviousProcessInbox(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverPreviousProcessInbox.acquire();
    int _argIndex = 1;
    // shopId is the only placeholder. With no event filter, all RECEIVED rows for that shop change
    // in one transaction.
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecoverPreviousProcessInbox.release(_stmt);
    }
  }

  // Binds placeholders in SQL order: event_id, shop_id, source_sn, then expectedResult for the
  // last_error match. A null sourceSn or expectedResult binds NULL and matches nothing. Returns 1
  // when the rejected row matched and became FAILED, and 0 otherwise, including when an earlier
  // call already moved it out of REJECTED.
  @Override
  public int recoverInboxRouteRejection(final String eventId, final long shopId,
      final String sourceSn, final String expectedResult) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverInboxRouteRejection.acquire();
    int _argIndex = 1;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 3;
    if (sourceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sourceSn);
    }
    _argIndex = 4;
    if (expectedResult == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, expectedResult);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRecoverInboxRouteRejection.release(_stmt);
    }
  }

  // receivedAt fills the SET clause as the new lease token, and leaseExpiredBefore fills the last
  // placeholder as the age cutoff, so swapping them changes which rows are taken. A result of 1
  // means the caller now holds the lease and must pass receivedAt to the markInbox...WithLease
  // methods; 0 means it does not hold it.
  @Override
  public int reacquireInbox(final String eventId, final long shopId, final long receivedAt,
      final long leaseExpiredBefore) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfReacquireInbox.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, receivedAt);
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, leaseExpiredBefore);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfReacquireInbox.release(_stmt);
    }
  }

  // processedAt goes to placeholder 1 and leaseReceivedAt to the last one. The lease token must be
  // the receivedAt the caller used when it reacquired the row.
  @Override
  public int markInboxProcessedWithLease(final String eventId, final long shopId,
      final long leaseReceivedAt, final long processedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInboxProcessedWithLease.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, processedAt);
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, leaseReceivedAt);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkInboxProcessedWithLease.release(_stmt);
    }
  }

  // lastError is placeholder 1, and a null is stored as NULL. The row keeps its received_at, but
  // with state FAILED no WithLease call can match it again until reacquireInbox runs.
  @Override
  public int markInboxFailedWithLease(final String eventId, final long shopId,
      final long leaseReceivedAt, final String lastError) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInboxFailedWithLease.acquire();
    int _argIndex = 1;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, leaseReceivedAt);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkInboxFailedWithLease.release(_stmt);
    }
  }

  // Binds five placeholders: processedAt, rejectionResult, event_id, shop_id, leaseReceivedAt.
  // rejectionResult is stored in last_error.
  @Override
  public int markInboxRejectedWithLease(final String eventId, final long shopId,
      final long leaseReceivedAt, final long processedAt, final String rejectionResult) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInboxRejectedWithLease.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, processedAt);
    _argIndex = 2;
    if (rejectionResult == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, rejectionResult);
    }
    _argIndex = 3;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, leaseReceivedAt);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkInboxRejectedWithLease.release(_stmt);
    }
  }

  // Returns how many rows were deleted. Example: with expireBefore 5000, a PROCESSED row finished
  // at 4000 is removed and one finished at 5000 stays, because the test is strictly less than.
  @Override
  public int deleteExpiredInbox(final long expireBefore) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredInbox.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, expireBefore);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteExpiredInbox.release(_stmt);
    }
  }

  // Looks up a row by event_id alone, without a shop_id condition, unlike the writes above.
  // Returns the first row found, or null when there is none; a null eventId binds NULL and so
  // always gives null.
  @Override
  public SyncOutboxEntity getOutbox(final String eventId) {
    final String _sql = "SELECT * FROM sync_outbox_event WHERE event_id = ? LIMIT 1";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument. It is released
    // in finally so it goes back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    __db.assertNotSuspendingTransaction();
    // DBUtil.query runs the statement on this database without copying the cursor and with no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before reading, so the column order of SELECT *
      // does not matter; a missing column makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfAggregateId = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregate_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfTargetSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "target_sns_json");
      final int _cursorIndexOfAcknowledgedSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_sns_json");
      final int _cursorIndexOfPeerAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_acknowledged");
      final int _cursorIndexOfBackendRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_required");
      final int _cursorIndexOfBackendAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_acknowledged");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final SyncOutboxEntity _result;
      // moveToFirst is false on an empty result, and that is what makes the method return null.
      if (_cursor.moveToFirst()) {
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpAggregateId;
        if (_cursor.isNull(_cursorIndexOfAggregateId)) {
          _tmpAggregateId = null;
        } else {
          _tmpAggregateId = _cursor.getString(_cursorIndexOfAggregateId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpTargetSnsJson;
        if (_cursor.isNull(_cursorIndexOfTargetSnsJson)) {
          _tmpTargetSnsJson = null;
        } else {
          _tmpTargetSnsJson = _cursor.getString(_cursorIndexOfTargetSnsJson);
        }
        final String _tmpAcknowledgedSnsJson;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedSnsJson)) {
          _tmpAcknowledgedSnsJson = null;
        } else {
          _tmpAcknowledgedSnsJson = _cursor.getString(_cursorIndexOfAcknowledgedSnsJson);
        }
        final boolean _tmpPeerAcknowledged;
        final int _tmp;
        // Any nonzero stored value reads back as true, so the boolean columns round-trip the 1 and
        // 0 written by the insert and update statements.
        _tmp = _cursor.getInt(_cursorIndexOfPeerAcknowledged);
        _tmpPeerAcknowledged = _tmp != 0;
        final boolean _tmpBackendRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendRequired);
        _tmpBackendRequired = _tmp_1 != 0;
        final boolean _tmpBackendAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBackendAcknowledged);
        _tmpBackendAcknowledged = _tmp_2 != 0;
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // The arguments follow the entity constructor's order, which here matches the column order
        // of the outbox insert.
        _result = new SyncOutboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpAggregateId,_tmpPayloadJson,_tmpTargetSnsJson,_tmpAcknowledgedSnsJson,_tmpPeerAcknowledged,_tmpBackendRequired,_tmpBackendAcknowledged,_tmpState,_tmpRetryCount,_tmpNextRetryAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws, so neither the
      // cursor nor the pooled object leaks.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one page of a shop's outbox rows that are not peer-acknowledged, not COMPLETED and not
  // of excludedEventType, and that are either due (next_retry_at at or before nowMillis) or in
  // NEEDS_REVIEW at any time. Rows with updated_at at or after scanStartedAtMillis are left out,
  // so rows written after the scan began, for example by the update methods above, do not come
  // back in a later page of the same scan.
  @Override
  public List<SyncOutboxEntity> getPendingOutbox(final long shopId, final long nowMillis,
      final long scanStartedAtMillis, final String excludedEventType, final int limit,
      final long afterRetryAt, final long afterUpdatedAt, final long afterCreatedAt,
      final String afterEventId) {
    // The keyset clause continues after the last row of the previous page. With afterEventId null
    // the clause is true and the first page is returned. Otherwise a row comes after the key if it
    // is later by next_retry_at, or ties on it and is later by updated_at, and so on down to
    // event_id. Example: after (100, 200, 150, e5), a row (100, 200, 150, e6) is returned and
    // (100, 200, 140, e9) is not. ORDER BY uses the same four columns, so pages neither skip nor
    // repeat rows.
    final String _sql = "\n"
            + "        SELECT * FROM sync_outbox_event\n"
            + "        WHERE shop_id = ?\n"
            + "          AND event_type != ?\n"
            + "          AND peer_acknowledged = 0\n"
            + "          AND state != 'COMPLETED'\n"
            + "          AND (next_retry_at <= ? OR state = 'NEEDS_REVIEW')\n"
            + "          AND updated_at < ?\n"
            + "          AND (? IS NULL OR next_retry_at > ?\n"
            + "            OR (next_retry_at = ? AND updated_at > ?)\n"
            + "            OR (next_retry_at = ? AND updated_at = ? AND created_at > ?)\n"
            + "            OR (next_retry_at = ? AND updated_at = ? AND created_at = ? AND event_id > ?))\n"
            + "        ORDER BY next_retry_at, updated_at, created_at, event_id\n"
            + "        LIMIT ?\n"
            + "        ";
    // The query has sixteen placeholders because the after-values appear several times in the SQL:
    // afterRetryAt is bound four times, afterUpdatedAt three, afterCreatedAt two and afterEventId
    // twice.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 16);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // A null excludedEventType binds NULL, and event_type != NULL is never true in SQL, so the
    // whole query then returns an empty list.
    if (excludedEventType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, excludedEventType);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, nowMillis);
    _argIndex = 4;
    _statement.bindLong(_argIndex, scanStartedAtMillis);
    _argIndex = 5;
    // afterEventId is the page marker. Placeholder 5 is the IS NULL test that selects the first
    // page, and placeholder 15 is its tie-break on event_id.
    if (afterEventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, afterEventId);
    }
    _argIndex = 6;
    _statement.bindLong(_argIndex, afterRetryAt);
    _argIndex = 7;
    _statement.bindLong(_argIndex, afterRetryAt);
    _argIndex = 8;
    _statement.bindLong(_argIndex, afterUpdatedAt);
    _argIndex = 9;
    _statement.bindLong(_argIndex, afterRetryAt);
    _argIndex = 10;
    _statement.bindLong(_argIndex, afterUpdatedAt);
    _argIndex = 11;
    _statement.bindLong(_argIndex, afterCreatedAt);
    _argIndex = 12;
    _statement.bindLong(_argIndex, afterRetryAt);
    _argIndex = 13;
    _statement.bindLong(_argIndex, afterUpdatedAt);
    _argIndex = 14;
    _statement.bindLong(_argIndex, afterCreatedAt);
    _argIndex = 15;
    if (afterEventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, afterEventId);
    }
    _argIndex = 16;
    // limit caps the page size; SQLite treats a negative LIMIT as no limit.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfAggregateId = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregate_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfTargetSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "target_sns_json");
      final int _cursorIndexOfAcknowledgedSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_sns_json");
      final int _cursorIndexOfPeerAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_acknowledged");
      final int _cursorIndexOfBackendRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_required");
      final int _cursorIndexOfBackendAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_acknowledged");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // The list is presized to the cursor's row count, which is at most limit. An empty result
      // gives an empty list, never null.
      final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SyncOutboxEntity _item;
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpAggregateId;
        if (_cursor.isNull(_cursorIndexOfAggregateId)) {
          _tmpAggregateId = null;
        } else {
          _tmpAggregateId = _cursor.getString(_cursorIndexOfAggregateId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpTargetSnsJson;
        if (_cursor.isNull(_cursorIndexOfTargetSnsJson)) {
          _tmpTargetSnsJson = null;
        } else {
          _tmpTargetSnsJson = _cursor.getString(_cursorIndexOfTargetSnsJson);
        }
        final String _tmpAcknowledgedSnsJson;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedSnsJson)) {
          _tmpAcknowledgedSnsJson = null;
        } else {
          _tmpAcknowledgedSnsJson = _cursor.getString(_cursorIndexOfAcknowledgedSnsJson);
        }
        final boolean _tmpPeerAcknowledged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPeerAcknowledged);
        _tmpPeerAcknowledged = _tmp != 0;
        final boolean _tmpBackendRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendRequired);
        _tmpBackendRequired = _tmp_1 != 0;
        final boolean _tmpBackendAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBackendAcknowledged);
        _tmpBackendAcknowledged = _tmp_2 != 0;
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // Rows are added in query order, so the last element holds the values for the next page's
        // after-parameters.
        _item = new SyncOutboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpAggregateId,_tmpPayloadJson,_tmpTargetSnsJson,_tmpAcknowledgedSnsJson,_tmpPeerAcknowledged,_tmpBackendRequired,_tmpBackendAcknowledged,_tmpState,_tmpRetryCount,_tmpNextRetryAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Pages rows of one event type that are not peer-acknowledged and are either due and in a state
  // other than NEEDS_REVIEW or COMPLETED, or, when includeRouteRejected is true, in NEEDS_REVIEW
  // at any time. There is no scan-start cutoff on updated_at as in getPendingOutbox, so a row
  // updated between pages can appear again if its new key sorts after the last page's key.
  @Override
  public List<SyncOutboxEntity> getPendingOutboxByEventTypePage(final long shopId,
      final String eventType, final long nowMillis, final long afterNextRetryAt,
      final long afterUpdatedAt, final long afterCreatedAt, final String afterEventId,
      final int limit, final boolean includeRouteRejected) {
    final String _sql = "\n"
            + "        SELECT * FROM sync_outbox_event\n"
            + "        WHERE shop_id = ?\n"
            + "          AND event_type = ?\n"
            + "          AND peer_acknowledged = 0\n"
            + "          AND ((state NOT IN ('NEEDS_REVIEW', 'COMPLETED') AND next_retry_at <= ?)\n"
            + "            OR (? AND state = 'NEEDS_REVIEW'))\n"
            + "          AND (\n"
            + "            ? IS NULL OR\n"
            + "            next_retry_at > ? OR\n"
            + "            (next_retry_at = ? AND updated_at > ?) OR\n"
            + "            (next_retry_at = ? AND updated_at = ?\n"
            + "                AND created_at > ?) OR\n"
            + "            (next_retry_at = ? AND updated_at = ?\n"
            + "                AND created_at = ? AND event_id > ?)\n"
            + "          )\n"
            + "        ORDER BY next_retry_at, updated_at, created_at, event_id\n"
            + "        LIMIT ?\n"
            + "        ";
    // Uses the same sixteen-placeholder keyset layout as getPendingOutbox, with nowMillis in slot
    // 3 and the route flag in slot 4.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 16);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // A null eventType binds NULL, and event_type = NULL never matches, so an empty list comes
    // back.
    if (eventType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventType);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, nowMillis);
    _argIndex = 4;
    final int _tmp;
    // The flag is bound as 1 or 0 and used directly as a SQL truth value, so false turns off the
    // whole NEEDS_REVIEW branch.
    _tmp = includeRouteRejected ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 5;
    if (afterEventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, afterEventId);
    }
    _argIndex = 6;
    _statement.bindLong(_argIndex, afterNextRetryAt);
    _argIndex = 7;
    _statement.bindLong(_argIndex, afterNextRetryAt);
    _argIndex = 8;
    _statement.bindLong(_argIndex, afterUpdatedAt);
    _argIndex = 9;
    _statement.bindLong(_argIndex, afterNextRetryAt);
    _argIndex = 10;
    _statement.bindLong(_argIndex, afterUpdatedAt);
    _argIndex = 11;
    _statement.bindLong(_argIndex, afterCreatedAt);
    _argIndex = 12;
    _statement.bindLong(_argIndex, afterNextRetryAt);
    _argIndex = 13;
    _statement.bindLong(_argIndex, afterUpdatedAt);
    _argIndex = 14;
    _statement.bindLong(_argIndex, afterCreatedAt);
    _argIndex = 15;
    if (afterEventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, afterEventId);
    }
    _argIndex = 16;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfAggregateId = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregate_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfTargetSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "target_sns_json");
      final int _cursorIndexOfAcknowledgedSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_sns_json");
      final int _cursorIndexOfPeerAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_acknowledged");
      final int _cursorIndexOfBackendRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_required");
      final int _cursorIndexOfBackendAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_acknowledged");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SyncOutboxEntity _item;
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpAggregateId;
        if (_cursor.isNull(_cursorIndexOfAggregateId)) {
          _tmpAggregateId = null;
        } else {
          _tmpAggregateId = _cursor.getString(_cursorIndexOfAggregateId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpTargetSnsJson;
        if (_cursor.isNull(_cursorIndexOfTargetSnsJson)) {
          _tmpTargetSnsJson = null;
        } else {
          _tmpTargetSnsJson = _cursor.getString(_cursorIndexOfTargetSnsJson);
        }
        final String _tmpAcknowledgedSnsJson;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedSnsJson)) {
          _tmpAcknowledgedSnsJson = null;
        } else {
          _tmpAcknowledgedSnsJson = _cursor.getString(_cursorIndexOfAcknowledgedSnsJson);
        }
        final boolean _tmpPeerAcknowledged;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPeerAcknowledged);
        _tmpPeerAcknowledged = _tmp_1 != 0;
        final boolean _tmpBackendRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBackendRequired);
        _tmpBackendRequired = _tmp_2 != 0;
        final boolean _tmpBackendAcknowledged;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfBackendAcknowledged);
        _tmpBackendAcknowledged = _tmp_3 != 0;
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // Each row is mapped in the same column order as in getOutbox and appended in page order.
        _item = new SyncOutboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpAggregateId,_tmpPayloadJson,_tmpTargetSnsJson,_tmpAcknowledgedSnsJson,_tmpPeerAcknowledged,_tmpBackendRequired,_tmpBackendAcknowledged,_tmpState,_tmpRetryCount,_tmpNextRetryAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every outbox row for one shop, event type and aggregate id, in any state, oldest
  // created first. event_id breaks ties so the order is stable. A null eventType or aggregateId
  // matches nothing and gives an empty list.
  @Override
  public List<SyncOutboxEntity> getOutboxByAggregate(final long shopId, final String eventType,
      final String aggregateId) {
    final String _sql = "\n"
            + "        SELECT * FROM sync_outbox_event\n"
            + "        WHERE shop_id = ?\n"
            + "          AND event_type = ?\n"
            + "          AND aggregate_id = ?\n"
            + "        ORDER BY created_at, event_id\n"
            + "        ";
    // Three placeholders in SQL order: shopId, eventType, aggregateId. The method's parameters are
    // in the same order here, while getBackendPendingOutboxByAggregate takes aggregateId before
    // eventType.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (eventType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventType);
    }
    _argIndex = 3;
    if (aggregateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, aggregateId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfAggregateId = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregate_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfTargetSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "target_sns_json");
      final int _cursorIndexOfAcknowledgedSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_sns_json");
      final int _cursorIndexOfPeerAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_acknowledged");
      final int _cursorIndexOfBackendRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_required");
      final int _cursorIndexOfBackendAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_acknowledged");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SyncOutboxEntity _item;
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpAggregateId;
        if (_cursor.isNull(_cursorIndexOfAggregateId)) {
          _tmpAggregateId = null;
        } else {
          _tmpAggregateId = _cursor.getString(_cursorIndexOfAggregateId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpTargetSnsJson;
        if (_cursor.isNull(_cursorIndexOfTargetSnsJson)) {
          _tmpTargetSnsJson = null;
        } else {
          _tmpTargetSnsJson = _cursor.getString(_cursorIndexOfTargetSnsJson);
        }
        final String _tmpAcknowledgedSnsJson;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedSnsJson)) {
          _tmpAcknowledgedSnsJson = null;
        } else {
          _tmpAcknowledgedSnsJson = _cursor.getString(_cursorIndexOfAcknowledgedSnsJson);
        }
        final boolean _tmpPeerAcknowledged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPeerAcknowledged);
        _tmpPeerAcknowledged = _tmp != 0;
        final boolean _tmpBackendRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendRequired);
        _tmpBackendRequired = _tmp_1 != 0;
        final boolean _tmpBackendAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBackendAcknowledged);
        _tmpBackendAcknowledged = _tmp_2 != 0;
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item = new SyncOutboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpAggregateId,_tmpPayloadJson,_tmpTargetSnsJson,_tmpAcknowledgedSnsJson,_tmpPeerAcknowledged,_tmpBackendRequired,_tmpBackendAcknowledged,_tmpState,_tmpRetryCount,_tmpNextRetryAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows of one aggregate and event type that need a backend acknowledgement and have not
  // had one, whatever their state or peer flag, ordered by created_at. markBackendAcknowledged is
  // what takes a row out of this result. Rows with equal created_at have no tie-break, so SQLite
  // decides their relative order.
  @Override
  public List<SyncOutboxEntity> getBackendPendingOutboxByAggregate(final long shopId,
      final String aggregateId, final String eventType) {
    final String _sql = "\n"
            + "        SELECT * FROM sync_outbox_event\n"
            + "        WHERE shop_id = ?\n"
            + "          AND aggregate_id = ?\n"
            + "          AND event_type = ?\n"
            + "          AND backend_required = 1\n"
            + "          AND backend_acknowledged = 0\n"
            + "        ORDER BY created_at\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Placeholders follow the method's parameter order here: shopId, aggregateId, eventType. A
    // null for either string binds NULL and yields an empty list.
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (aggregateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, aggregateId);
    }
    _argIndex = 3;
    if (eventType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfAggregateId = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregate_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfTargetSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "target_sns_json");
      final int _cursorIndexOfAcknowledgedSnsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged_sns_json");
      final int _cursorIndexOfPeerAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_acknowledged");
      final int _cursorIndexOfBackendRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_required");
      final int _cursorIndexOfBackendAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_acknowledged");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SyncOutboxEntity _item;
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpAggregateId;
        if (_cursor.isNull(_cursorIndexOfAggregateId)) {
          _tmpAggregateId = null;
        } else {
          _tmpAggregateId = _cursor.getString(_cursorIndexOfAggregateId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpTargetSnsJson;
        if (_cursor.isNull(_cursorIndexOfTargetSnsJson)) {
          _tmpTargetSnsJson = null;
        } else {
          _tmpTargetSnsJson = _cursor.getString(_cursorIndexOfTargetSnsJson);
        }
        final String _tmpAcknowledgedSnsJson;
        if (_cursor.isNull(_cursorIndexOfAcknowledgedSnsJson)) {
          _tmpAcknowledgedSnsJson = null;
        } else {
          _tmpAcknowledgedSnsJson = _cursor.getString(_cursorIndexOfAcknowledgedSnsJson);
        }
        final boolean _tmpPeerAcknowledged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPeerAcknowledged);
        _tmpPeerAcknowledged = _tmp != 0;
        final boolean _tmpBackendRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendRequired);
        _tmpBackendRequired = _tmp_1 != 0;
        final boolean _tmpBackendAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfBackendAcknowledged);
        _tmpBackendAcknowledged = _tmp_2 != 0;
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item = new SyncOutboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpAggregateId,_tmpPayloadJson,_tmpTargetSnsJson,_tmpAcknowledgedSnsJson,_tmpPeerAcknowledged,_tmpBackendRequired,_tmpBackendAcknowledged,_tmpState,_tmpRetryCount,_tmpNextRetryAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads one inbox row by event id and shop, or null when absent. Its received_at is the lease
  // token the markInbox...WithLease methods compare against.
  @Override
  public SyncInboxEntity getInbox(final String eventId, final long shopId) {
    final String _sql = "\n"
            + "        SELECT * FROM sync_inbox_event\n"
            + "        WHERE event_id = ? AND shop_id = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfProcessedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "processed_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final SyncInboxEntity _result;
      // An empty cursor skips the mapping and leads to a null result, the same as in getOutbox.
      if (_cursor.moveToFirst()) {
        final String _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        // processed_at is read into a boxed Long, so a NULL left by reacquireInbox or
        // recoverInboxRouteRejection stays null instead of becoming a number.
        final Long _tmpProcessedAt;
        if (_cursor.isNull(_cursorIndexOfProcessedAt)) {
          _tmpProcessedAt = null;
        } else {
          _tmpProcessedAt = _cursor.getLong(_cursorIndexOfProcessedAt);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        // The constructor receives the eight values in the inbox insert's column order.
        _result = new SyncInboxEntity(_tmpEventId,_tmpShopId,_tmpSourceSn,_tmpEventType,_tmpState,_tmpReceivedAt,_tmpProcessedAt,_tmpLastError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Room asks each DAO which provided type converter classes it needs. None are used here, since
  // every column maps directly to a String, a number or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
