package com.selvero.xyxpos.core.diningqueue;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class DiningQueueDao_Impl implements DiningQueueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DiningQueueTicket> __insertionAdapterOfDiningQueueTicket;

  private final EntityInsertionAdapter<DiningQueueTicket> __insertionAdapterOfDiningQueueTicket_1;

  private final EntityInsertionAdapter<DiningQueueCounter> __insertionAdapterOfDiningQueueCounter;

  private final EntityDeletionOrUpdateAdapter<DiningQueueTicket> __updateAdapterOfDiningQueueTicket;

  private final SharedSQLiteStatement __preparedStmtOfResetCounters;

  private final SharedSQLiteStatement __preparedStmtOfResetCountersWithoutNewTickets;

  public DiningQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDiningQueueTicket = new EntityInsertionAdapter<DiningQueueTicket>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `dining_queue_ticket` (`id`,`shopId`,`queueId`,`queueName`,`number`,`guests`,`phone`,`issuedAt`,`selfService`,`status`,`position`,`calls`,`closedAt`,`deskId`,`deskName`,`deskRecordId`,`issuedAhead`,`issuedAvailableDeskCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DiningQueueTicket entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        statement.bindLong(2, entity.getShopId());
        statement.bindLong(3, entity.getQueueId());
        if (entity.getQueueName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getQueueName());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNumber());
        }
        statement.bindLong(6, entity.getGuests());
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPhone());
        }
        statement.bindLong(8, entity.getIssuedAt());
        final int _tmp = entity.getSelfService() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getStatus() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStatus());
        }
        statement.bindLong(11, entity.getPosition());
        statement.bindLong(12, entity.getCalls());
        if (entity.getClosedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getClosedAt());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getDeskId());
        }
        if (entity.getDeskName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDeskName());
        }
        if (entity.getDeskRecordId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDeskRecordId());
        }
        statement.bindLong(17, entity.getIssuedAhead());
        if (entity.getIssuedAvailableDeskCount() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getIssuedAvailableDeskCount());
        }
      }
    };
    this.__insertionAdapterOfDiningQueueTicket_1 = new EntityInsertionAdapter<DiningQueueTicket>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `dining_queue_ticket` (`id`,`shopId`,`queueId`,`queueName`,`number`,`guests`,`phone`,`issuedAt`,`selfService`,`status`,`position`,`calls`,`closedAt`,`deskId`,`deskName`,`deskRecordId`,`issuedAhead`,`issuedAvailableDeskCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DiningQueueTicket entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        statement.bindLong(2, entity.getShopId());
        statement.bindLong(3, entity.getQueueId());
        if (entity.getQueueName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getQueueName());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNumber());
        }
        statement.bindLong(6, entity.getGuests());
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPhone());
        }
        statement.bindLong(8, entity.getIssuedAt());
        final int _tmp = entity.getSelfService() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getStatus() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStatus());
        }
        statement.bindLong(11, entity.getPosition());
        statement.bindLong(12, entity.getCalls());
        if (entity.getClosedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getClosedAt());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getDeskId());
        }
        if (entity.getDeskName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDeskName());
        }
        if (entity.getDeskRecordId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDeskRecordId());
        }
        statement.bindLong(17, entity.getIssuedAhead());
        if (entity.getIssuedAvailableDeskCount() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getIssuedAvailableDeskCount());
        }
      }
    };
    this.__insertionAdapterOfDiningQueueCounter = new EntityInsertionAdapter<DiningQueueCounter>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `dining_queue_counter` (`shopId`,`queueId`,`nextNumber`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DiningQueueCounter entity) {
        statement.bindLong(1, entity.getShopId());
        statement.bindLong(2, entity.getQueueId());
        statement.bindLong(3, entity.getNextNumber());
      }
    };
    this.__updateAdapterOfDiningQueueTicket = new EntityDeletionOrUpdateAdapter<DiningQueueTicket>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `dining_queue_ticket` SET `id` = ?,`shopId` = ?,`queueId` = ?,`queueName` = ?,`number` = ?,`guests` = ?,`phone` = ?,`issuedAt` = ?,`selfService` = ?,`status` = ?,`position` = ?,`calls` = ?,`closedAt` = ?,`deskId` = ?,`deskName` = ?,`deskRecordId` = ?,`issuedAhead` = ?,`issuedAvailableDeskCount` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DiningQueueTicket entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        statement.bindLong(2, entity.getShopId());
        statement.bindLong(3, entity.getQueueId());
        if (entity.getQueueName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getQueueName());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNumber());
        }
        statement.bindLong(6, entity.getGuests());
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPhone());
        }
        statement.bindLong(8, entity.getIssuedAt());
        final int _tmp = entity.getSelfService() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getStatus() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStatus());
        }
        statement.bindLong(11, entity.getPosition());
        statement.bindLong(12, entity.getCalls());
        if (entity.getClosedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getClosedAt());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getDeskId());
        }
        if (entity.getDeskName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDeskName());
        }
        if (entity.getDeskRecordId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDeskRecordId());
        }
        statement.bindLong(17, entity.getIssuedAhead());
        if (entity.getIssuedAvailableDeskCount() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getIssuedAvailableDeskCount());
        }
        if (entity.getId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getId());
        }
      }
    };
    this.__preparedStmtOfResetCounters = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dining_queue_counter WHERE shopId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetCountersWithoutNewTickets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dining_queue_counter WHERE shopId = ? AND NOT EXISTS (SELECT 1 FROM dining_queue_ticket t WHERE t.shopId = dining_queue_counter.shopId AND t.queueId = dining_queue_counter.queueId AND t.issuedAt >= ?)";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DiningQueueTicket ticket) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDiningQueueTicket.insert(ticket);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertReplica(final DiningQueueTicket ticket) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfDiningQueueTicket_1.insertAndReturnId(ticket);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveCounter(final DiningQueueCounter counter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDiningQueueCounter.insert(counter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DiningQueueTicket ticket) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDiningQueueTicket.handle(ticket);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<DiningQueueTicket> tickets) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDiningQueueTicket.handleMultiple(tickets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void resetCounters(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetCounters.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfResetCounters.release(_stmt);
    }
  }

  @Override
  public void resetCountersWithoutNewTickets(final long shopId, final long cutoff) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetCountersWithoutNewTickets.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, cutoff);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfResetCountersWithoutNewTickets.release(_stmt);
    }
  }

  @Override
  public DiningQueueTicket ticket(final long shopId, final String id) {
    final String _sql = "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfQueueName = CursorUtil.getColumnIndexOrThrow(_cursor, "queueName");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfIssuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAt");
      final int _cursorIndexOfSelfService = CursorUtil.getColumnIndexOrThrow(_cursor, "selfService");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "calls");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "deskName");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskRecordId");
      final int _cursorIndexOfIssuedAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAhead");
      final int _cursorIndexOfIssuedAvailableDeskCount = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAvailableDeskCount");
      final DiningQueueTicket _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final String _tmpQueueName;
        if (_cursor.isNull(_cursorIndexOfQueueName)) {
          _tmpQueueName = null;
        } else {
          _tmpQueueName = _cursor.getString(_cursorIndexOfQueueName);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final int _tmpGuests;
        _tmpGuests = _cursor.getInt(_cursorIndexOfGuests);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final long _tmpIssuedAt;
        _tmpIssuedAt = _cursor.getLong(_cursorIndexOfIssuedAt);
        final boolean _tmpSelfService;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelfService);
        _tmpSelfService = _tmp != 0;
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final long _tmpPosition;
        _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
        final int _tmpCalls;
        _tmpCalls = _cursor.getInt(_cursorIndexOfCalls);
        final Long _tmpClosedAt;
        if (_cursor.isNull(_cursorIndexOfClosedAt)) {
          _tmpClosedAt = null;
        } else {
          _tmpClosedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final String _tmpDeskName;
        if (_cursor.isNull(_cursorIndexOfDeskName)) {
          _tmpDeskName = null;
        } else {
          _tmpDeskName = _cursor.getString(_cursorIndexOfDeskName);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final int _tmpIssuedAhead;
        _tmpIssuedAhead = _cursor.getInt(_cursorIndexOfIssuedAhead);
        final Integer _tmpIssuedAvailableDeskCount;
        if (_cursor.isNull(_cursorIndexOfIssuedAvailableDeskCount)) {
          _tmpIssuedAvailableDeskCount = null;
        } else {
          _tmpIssuedAvailableDeskCount = _cursor.getInt(_cursorIndexOfIssuedAvailableDeskCount);
        }
        _result = new DiningQueueTicket(_tmpId,_tmpShopId,_tmpQueueId,_tmpQueueName,_tmpNumber,_tmpGuests,_tmpPhone,_tmpIssuedAt,_tmpSelfService,_tmpStatus,_tmpPosition,_tmpCalls,_tmpClosedAt,_tmpDeskId,_tmpDeskName,_tmpDeskRecordId,_tmpIssuedAhead,_tmpIssuedAvailableDeskCount);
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
  public Long ticketShop(final String id) {
    final String _sql = "SELECT shopId FROM dining_queue_ticket WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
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
  public int waitingCount(final long shopId) {
    final String _sql = "SELECT COUNT(*) FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int groupWaitingCount(final long shopId, final long queueId) {
    final String _sql = "SELECT COUNT(*) FROM dining_queue_ticket WHERE shopId = ? AND queueId = ? AND status = 'WAITING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, queueId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long lastPosition(final long shopId) {
    final String _sql = "SELECT MAX(position) FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
  public List<String> waitingNumbers(final long shopId) {
    final String _sql = "SELECT number FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean hasWaitingNumber(final long shopId, final String number) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' AND number = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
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

  @Override
  public List<DiningQueueTicket> waiting(final long shopId) {
    final String _sql = "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' ORDER BY position ASC, issuedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfQueueName = CursorUtil.getColumnIndexOrThrow(_cursor, "queueName");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfIssuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAt");
      final int _cursorIndexOfSelfService = CursorUtil.getColumnIndexOrThrow(_cursor, "selfService");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "calls");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "deskName");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskRecordId");
      final int _cursorIndexOfIssuedAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAhead");
      final int _cursorIndexOfIssuedAvailableDeskCount = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAvailableDeskCount");
      final List<DiningQueueTicket> _result = new ArrayList<DiningQueueTicket>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiningQueueTicket _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final String _tmpQueueName;
        if (_cursor.isNull(_cursorIndexOfQueueName)) {
          _tmpQueueName = null;
        } else {
          _tmpQueueName = _cursor.getString(_cursorIndexOfQueueName);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final int _tmpGuests;
        _tmpGuests = _cursor.getInt(_cursorIndexOfGuests);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final long _tmpIssuedAt;
        _tmpIssuedAt = _cursor.getLong(_cursorIndexOfIssuedAt);
        final boolean _tmpSelfService;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelfService);
        _tmpSelfService = _tmp != 0;
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final long _tmpPosition;
        _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
        final int _tmpCalls;
        _tmpCalls = _cursor.getInt(_cursorIndexOfCalls);
        final Long _tmpClosedAt;
        if (_cursor.isNull(_cursorIndexOfClosedAt)) {
          _tmpClosedAt = null;
        } else {
          _tmpClosedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final String _tmpDeskName;
        if (_cursor.isNull(_cursorIndexOfDeskName)) {
          _tmpDeskName = null;
        } else {
          _tmpDeskName = _cursor.getString(_cursorIndexOfDeskName);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final int _tmpIssuedAhead;
        _tmpIssuedAhead = _cursor.getInt(_cursorIndexOfIssuedAhead);
        final Integer _tmpIssuedAvailableDeskCount;
        if (_cursor.isNull(_cursorIndexOfIssuedAvailableDeskCount)) {
          _tmpIssuedAvailableDeskCount = null;
        } else {
          _tmpIssuedAvailableDeskCount = _cursor.getInt(_cursorIndexOfIssuedAvailableDeskCount);
        }
        _item = new DiningQueueTicket(_tmpId,_tmpShopId,_tmpQueueId,_tmpQueueName,_tmpNumber,_tmpGuests,_tmpPhone,_tmpIssuedAt,_tmpSelfService,_tmpStatus,_tmpPosition,_tmpCalls,_tmpClosedAt,_tmpDeskId,_tmpDeskName,_tmpDeskRecordId,_tmpIssuedAhead,_tmpIssuedAvailableDeskCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DiningQueueTicket> groupWaiting(final long shopId, final long queueId) {
    final String _sql = "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND queueId = ? AND status = 'WAITING' ORDER BY position ASC, issuedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, queueId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfQueueName = CursorUtil.getColumnIndexOrThrow(_cursor, "queueName");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfIssuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAt");
      final int _cursorIndexOfSelfService = CursorUtil.getColumnIndexOrThrow(_cursor, "selfService");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "calls");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "deskName");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskRecordId");
      final int _cursorIndexOfIssuedAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAhead");
      final int _cursorIndexOfIssuedAvailableDeskCount = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAvailableDeskCount");
      final List<DiningQueueTicket> _result = new ArrayList<DiningQueueTicket>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiningQueueTicket _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final String _tmpQueueName;
        if (_cursor.isNull(_cursorIndexOfQueueName)) {
          _tmpQueueName = null;
        } else {
          _tmpQueueName = _cursor.getString(_cursorIndexOfQueueName);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final int _tmpGuests;
        _tmpGuests = _cursor.getInt(_cursorIndexOfGuests);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final long _tmpIssuedAt;
        _tmpIssuedAt = _cursor.getLong(_cursorIndexOfIssuedAt);
        final boolean _tmpSelfService;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelfService);
        _tmpSelfService = _tmp != 0;
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final long _tmpPosition;
        _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
        final int _tmpCalls;
        _tmpCalls = _cursor.getInt(_cursorIndexOfCalls);
        final Long _tmpClosedAt;
        if (_cursor.isNull(_cursorIndexOfClosedAt)) {
          _tmpClosedAt = null;
        } else {
          _tmpClosedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final String _tmpDeskName;
        if (_cursor.isNull(_cursorIndexOfDeskName)) {
          _tmpDeskName = null;
        } else {
          _tmpDeskName = _cursor.getString(_cursorIndexOfDeskName);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final int _tmpIssuedAhead;
        _tmpIssuedAhead = _cursor.getInt(_cursorIndexOfIssuedAhead);
        final Integer _tmpIssuedAvailableDeskCount;
        if (_cursor.isNull(_cursorIndexOfIssuedAvailableDeskCount)) {
          _tmpIssuedAvailableDeskCount = null;
        } else {
          _tmpIssuedAvailableDeskCount = _cursor.getInt(_cursorIndexOfIssuedAvailableDeskCount);
        }
        _item = new DiningQueueTicket(_tmpId,_tmpShopId,_tmpQueueId,_tmpQueueName,_tmpNumber,_tmpGuests,_tmpPhone,_tmpIssuedAt,_tmpSelfService,_tmpStatus,_tmpPosition,_tmpCalls,_tmpClosedAt,_tmpDeskId,_tmpDeskName,_tmpDeskRecordId,_tmpIssuedAhead,_tmpIssuedAvailableDeskCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DiningQueueTicket> history(final long shopId, final long since) {
    final String _sql = "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND status <> 'WAITING' AND COALESCE(closedAt, issuedAt) >= ? ORDER BY COALESCE(closedAt, issuedAt) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, since);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfQueueName = CursorUtil.getColumnIndexOrThrow(_cursor, "queueName");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfIssuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAt");
      final int _cursorIndexOfSelfService = CursorUtil.getColumnIndexOrThrow(_cursor, "selfService");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "calls");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDeskName = CursorUtil.getColumnIndexOrThrow(_cursor, "deskName");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskRecordId");
      final int _cursorIndexOfIssuedAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAhead");
      final int _cursorIndexOfIssuedAvailableDeskCount = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAvailableDeskCount");
      final List<DiningQueueTicket> _result = new ArrayList<DiningQueueTicket>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiningQueueTicket _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final String _tmpQueueName;
        if (_cursor.isNull(_cursorIndexOfQueueName)) {
          _tmpQueueName = null;
        } else {
          _tmpQueueName = _cursor.getString(_cursorIndexOfQueueName);
        }
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final int _tmpGuests;
        _tmpGuests = _cursor.getInt(_cursorIndexOfGuests);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final long _tmpIssuedAt;
        _tmpIssuedAt = _cursor.getLong(_cursorIndexOfIssuedAt);
        final boolean _tmpSelfService;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelfService);
        _tmpSelfService = _tmp != 0;
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final long _tmpPosition;
        _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
        final int _tmpCalls;
        _tmpCalls = _cursor.getInt(_cursorIndexOfCalls);
        final Long _tmpClosedAt;
        if (_cursor.isNull(_cursorIndexOfClosedAt)) {
          _tmpClosedAt = null;
        } else {
          _tmpClosedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final String _tmpDeskName;
        if (_cursor.isNull(_cursorIndexOfDeskName)) {
          _tmpDeskName = null;
        } else {
          _tmpDeskName = _cursor.getString(_cursorIndexOfDeskName);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final int _tmpIssuedAhead;
        _tmpIssuedAhead = _cursor.getInt(_cursorIndexOfIssuedAhead);
        final Integer _tmpIssuedAvailableDeskCount;
        if (_cursor.isNull(_cursorIndexOfIssuedAvailableDeskCount)) {
          _tmpIssuedAvailableDeskCount = null;
        } else {
          _tmpIssuedAvailableDeskCount = _cursor.getInt(_cursorIndexOfIssuedAvailableDeskCount);
        }
        _item = new DiningQueueTicket(_tmpId,_tmpShopId,_tmpQueueId,_tmpQueueName,_tmpNumber,_tmpGuests,_tmpPhone,_tmpIssuedAt,_tmpSelfService,_tmpStatus,_tmpPosition,_tmpCalls,_tmpClosedAt,_tmpDeskId,_tmpDeskName,_tmpDeskRecordId,_tmpIssuedAhead,_tmpIssuedAvailableDeskCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> ticketIdsBefore(final long shopId, final long cutoff) {
    final String _sql = "SELECT id FROM dining_queue_ticket WHERE shopId = ? AND issuedAt < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, cutoff);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DiningQueueCounter counter(final long shopId, final long queueId) {
    final String _sql = "SELECT * FROM dining_queue_counter WHERE shopId = ? AND queueId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, queueId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfNextNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nextNumber");
      final DiningQueueCounter _result;
      if (_cursor.moveToFirst()) {
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final long _tmpNextNumber;
        _tmpNextNumber = _cursor.getLong(_cursorIndexOfNextNumber);
        _result = new DiningQueueCounter(_tmpShopId,_tmpQueueId,_tmpNextNumber);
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
  public List<DiningQueueCounter> counters(final long shopId) {
    final String _sql = "SELECT * FROM dining_queue_counter WHERE shopId = ? ORDER BY queueId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfNextNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nextNumber");
      final List<DiningQueueCounter> _result = new ArrayList<DiningQueueCounter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiningQueueCounter _item;
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final long _tmpNextNumber;
        _tmpNextNumber = _cursor.getLong(_cursorIndexOfNextNumber);
        _item = new DiningQueueCounter(_tmpShopId,_tmpQueueId,_tmpNextNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean nextIssueStartsFromZero(final long shopId, final String resetKey) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM core_key_value WHERE `key` = ? AND `value` = 'true') AND NOT EXISTS(SELECT 1 FROM dining_queue_counter WHERE shopId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (resetKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, resetKey);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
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

  @Override
  public void deleteTickets(final long shopId, final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM dining_queue_ticket WHERE shopId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
