package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity;
import java.lang.Boolean;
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
public final class DeskRecordDao_Impl implements DeskRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeskRecordEntity> __insertionAdapterOfDeskRecordEntity;

  private final EntityDeletionOrUpdateAdapter<DeskRecordEntity> __updateAdapterOfDeskRecordEntity;

  public DeskRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeskRecordEntity = new EntityInsertionAdapter<DeskRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `desk_record` (`id`,`deskId`,`dinerNumber`,`orderId`,`memberId`,`memberText`,`serviceStaffText`,`openDeskRemarkText`,`closeTime`,`status`,`deptId`,`orderFlowStatus`,`deskFlowStatus`,`orderType`,`createBy`,`createTime`,`updateBy`,`updateTime`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeskRecordEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeskId());
        }
        if (entity.getDinerNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getDinerNumber());
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getOrderId());
        }
        if (entity.getMemberId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getMemberId());
        }
        if (entity.getMemberText() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMemberText());
        }
        if (entity.getServiceStaffText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getServiceStaffText());
        }
        if (entity.getOpenDeskRemarkText() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getOpenDeskRemarkText());
        }
        if (entity.getCloseTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCloseTime());
        }
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDeptId());
        }
        if (entity.getOrderFlowStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOrderFlowStatus());
        }
        if (entity.getDeskFlowStatus() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDeskFlowStatus());
        }
        if (entity.getOrderType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOrderType());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateTime());
        }
        final int _tmp_1 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(19, _tmp_1);
        statement.bindLong(20, entity.getDeletedAt());
      }
    };
    this.__updateAdapterOfDeskRecordEntity = new EntityDeletionOrUpdateAdapter<DeskRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `desk_record` SET `id` = ?,`deskId` = ?,`dinerNumber` = ?,`orderId` = ?,`memberId` = ?,`memberText` = ?,`serviceStaffText` = ?,`openDeskRemarkText` = ?,`closeTime` = ?,`status` = ?,`deptId` = ?,`orderFlowStatus` = ?,`deskFlowStatus` = ?,`orderType` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`is_deleted` = ?,`deleted_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeskRecordEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getDeskId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDeskId());
        }
        if (entity.getDinerNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getDinerNumber());
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getOrderId());
        }
        if (entity.getMemberId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getMemberId());
        }
        if (entity.getMemberText() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMemberText());
        }
        if (entity.getServiceStaffText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getServiceStaffText());
        }
        if (entity.getOpenDeskRemarkText() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getOpenDeskRemarkText());
        }
        if (entity.getCloseTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCloseTime());
        }
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDeptId());
        }
        if (entity.getOrderFlowStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOrderFlowStatus());
        }
        if (entity.getDeskFlowStatus() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDeskFlowStatus());
        }
        if (entity.getOrderType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOrderType());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateTime());
        }
        final int _tmp_1 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(19, _tmp_1);
        statement.bindLong(20, entity.getDeletedAt());
        if (entity.getId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getId());
        }
      }
    };
  }

  @Override
  public long replaceRow(final DeskRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfDeskRecordEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DeskRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDeskRecordEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final DeskRecordEntity entity) {
    __db.beginTransaction();
    try {
      DeskRecordDao.super.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<DeskRecordEntity> entities) {
    __db.beginTransaction();
    try {
      DeskRecordDao.super.insertAll(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeskRecordEntity getById(final long recordId, final long deptId) {
    final String _sql = "SELECT * FROM desk_record WHERE id = ? AND deptId = ? AND is_deleted = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, recordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final DeskRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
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
  public DeskRecordEntity getIncludingDeleted(final long recordId, final long shopId) {
    final String _sql = "SELECT * FROM desk_record WHERE id = ? AND deptId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, recordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final DeskRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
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
  public List<DeskRecordEntity> getByIds(final List<Long> recordIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM desk_record WHERE id IN (");
    final int _inputSize = recordIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : recordIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item_1 = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeskRecordEntity> getHistoryByIds(final List<Long> recordIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM desk_record WHERE id IN (");
    final int _inputSize = recordIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deptId = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : recordIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item_1 = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeskRecordEntity getByOrderId(final long orderId, final long shopId) {
    final String _sql = "SELECT * FROM desk_record WHERE orderId = ? AND deptId = ? AND is_deleted = 0 ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final DeskRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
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
  public DeskRecordEntity getActiveByDeskId(final long deskId, final long deptId) {
    final String _sql = "SELECT * FROM desk_record WHERE deskId = ? AND deptId = ? AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED') ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deskId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final DeskRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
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
  public List<DeskRecordEntity> getActiveRecordsByDeskId(final long deskId, final long deptId) {
    final String _sql = "SELECT * FROM desk_record WHERE deskId = ? AND deptId = ? AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED') ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deskId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeskRecordEntity> getActiveRecords(final long shopId) {
    final String _sql = "SELECT * FROM desk_record WHERE deptId = ? AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED') ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeskRecordEntity> getLatestPerDesk(final long shopId) {
    final String _sql = "SELECT dr.* FROM desk_record dr INNER JOIN (SELECT deskId,MAX(COALESCE(NULLIF(updateTime,''),NULLIF(closeTime,''),createTime,'')) changedAt FROM desk_record WHERE is_deleted=0 AND deptId=? AND deskId IS NOT NULL GROUP BY deskId) latest ON dr.deskId=latest.deskId AND COALESCE(NULLIF(dr.updateTime,''),NULLIF(dr.closeTime,''),dr.createTime,'')=latest.changedAt WHERE dr.is_deleted=0 AND dr.deptId=? AND dr.id=(SELECT MAX(candidate.id) FROM desk_record candidate WHERE candidate.is_deleted=0 AND candidate.deptId=? AND candidate.deskId=dr.deskId AND COALESCE(NULLIF(candidate.updateTime,''),NULLIF(candidate.closeTime,''),candidate.createTime,'')=latest.changedAt) ORDER BY dr.deskId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeskRecordEntity getLastChangedByDesk(final long deskId, final long shopId) {
    final String _sql = "SELECT * FROM desk_record WHERE is_deleted=0 AND deptId=? AND deskId=? ORDER BY COALESCE(NULLIF(updateTime,''),NULLIF(closeTime,''),createTime,'') DESC,id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deskId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final DeskRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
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
  public DeskRecordEntity getLatestByDeskExcluding(final long deskId, final long excludedRecordId,
      final long shopId) {
    final String _sql = "SELECT * FROM desk_record WHERE deskId = ? AND id <> ? AND deptId = ? AND is_deleted = 0 ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deskId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, excludedRecordId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final DeskRecordEntity _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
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
  public List<DeskRecordEntity> getLatestClosedUnorderedPerDesk(final long shopId) {
    final String _sql = "SELECT dr.* FROM desk_record dr WHERE dr.deptId = ? AND dr.is_deleted = 0 AND dr.deskId IS NOT NULL AND dr.id = (SELECT MAX(c.id) FROM desk_record c WHERE c.deptId = ? AND c.is_deleted = 0 AND c.deskId = dr.deskId AND (c.orderId IS NULL OR c.orderId <= 0) AND COALESCE(c.closeTime, '') <> '' AND (c.deskFlowStatus IS NULL OR UPPER(c.deskFlowStatus) NOT IN ('USING', 'DINING', 'TO_BE_CLEANED'))) ORDER BY dr.deskId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      final int _cursorIndexOfDinerNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      final int _cursorIndexOfMemberText = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      final int _cursorIndexOfServiceStaffText = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      final int _cursorIndexOfOpenDeskRemarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      final int _cursorIndexOfCloseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfOrderFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      final int _cursorIndexOfDeskFlowStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskRecordEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Integer _tmpDinerNumber;
        if (_cursor.isNull(_cursorIndexOfDinerNumber)) {
          _tmpDinerNumber = null;
        } else {
          _tmpDinerNumber = _cursor.getInt(_cursorIndexOfDinerNumber);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final Long _tmpMemberId;
        if (_cursor.isNull(_cursorIndexOfMemberId)) {
          _tmpMemberId = null;
        } else {
          _tmpMemberId = _cursor.getLong(_cursorIndexOfMemberId);
        }
        final String _tmpMemberText;
        if (_cursor.isNull(_cursorIndexOfMemberText)) {
          _tmpMemberText = null;
        } else {
          _tmpMemberText = _cursor.getString(_cursorIndexOfMemberText);
        }
        final String _tmpServiceStaffText;
        if (_cursor.isNull(_cursorIndexOfServiceStaffText)) {
          _tmpServiceStaffText = null;
        } else {
          _tmpServiceStaffText = _cursor.getString(_cursorIndexOfServiceStaffText);
        }
        final String _tmpOpenDeskRemarkText;
        if (_cursor.isNull(_cursorIndexOfOpenDeskRemarkText)) {
          _tmpOpenDeskRemarkText = null;
        } else {
          _tmpOpenDeskRemarkText = _cursor.getString(_cursorIndexOfOpenDeskRemarkText);
        }
        final String _tmpCloseTime;
        if (_cursor.isNull(_cursorIndexOfCloseTime)) {
          _tmpCloseTime = null;
        } else {
          _tmpCloseTime = _cursor.getString(_cursorIndexOfCloseTime);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderFlowStatus;
        if (_cursor.isNull(_cursorIndexOfOrderFlowStatus)) {
          _tmpOrderFlowStatus = null;
        } else {
          _tmpOrderFlowStatus = _cursor.getString(_cursorIndexOfOrderFlowStatus);
        }
        final String _tmpDeskFlowStatus;
        if (_cursor.isNull(_cursorIndexOfDeskFlowStatus)) {
          _tmpDeskFlowStatus = null;
        } else {
          _tmpDeskFlowStatus = _cursor.getString(_cursorIndexOfDeskFlowStatus);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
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
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _item = new DeskRecordEntity(_tmpId,_tmpDeskId,_tmpDinerNumber,_tmpOrderId,_tmpMemberId,_tmpMemberText,_tmpServiceStaffText,_tmpOpenDeskRemarkText,_tmpCloseTime,_tmpStatus,_tmpDeptId,_tmpOrderFlowStatus,_tmpDeskFlowStatus,_tmpOrderType,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isDeleted(final long recordId) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM desk_record WHERE id = ? AND is_deleted = 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, recordId);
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
  public int deactivateRuntimeRecords(final List<Long> recordIds, final long deptId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE desk_record SET deskFlowStatus = 'EMPTY', status = 0 WHERE id IN (");
    final int _inputSize = recordIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED')");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : recordIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, deptId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deactivateForAuthoritativeEmpty(final List<Long> deskIds, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE desk_record SET deskFlowStatus = 'EMPTY', status = 0 WHERE deskId IN (");
    final int _inputSize = deskIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0 AND UPPER(deskFlowStatus) IN ('USING', 'DINING', 'TO_BE_CLEANED')");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : deskIds) {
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

  @Override
  public int markDeletedIds(final List<Long> recordIds, final long shopId, final long deletedAt) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE desk_record SET is_deleted = 1, deleted_at = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id IN (");
    final int _inputSize = recordIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deptId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND is_deleted = 0");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deletedAt);
    _argIndex = 2;
    for (Long _item : recordIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize;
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
