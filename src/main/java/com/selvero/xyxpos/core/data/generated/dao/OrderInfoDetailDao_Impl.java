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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity;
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
public final class OrderInfoDetailDao_Impl implements OrderInfoDetailDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OrderInfoDetailEntity> __insertionAdapterOfOrderInfoDetailEntity;

  private final EntityInsertionAdapter<OrderInfoDetailEntity> __insertionAdapterOfOrderInfoDetailEntity_1;

  private final EntityDeletionOrUpdateAdapter<OrderInfoDetailEntity> __deletionAdapterOfOrderInfoDetailEntity;

  private final EntityDeletionOrUpdateAdapter<OrderInfoDetailEntity> __updateAdapterOfOrderInfoDetailEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrderId;

  private final SharedSQLiteStatement __preparedStmtOfResolvePendingApproval;

  private final SharedSQLiteStatement __preparedStmtOfMarkApprovalTerminalPublished;

  private final SharedSQLiteStatement __preparedStmtOfClearApprovalTerminalPublished;

  public OrderInfoDetailDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderInfoDetailEntity = new EntityInsertionAdapter<OrderInfoDetailEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `order_info_detail` (`id`,`order_id`,`source`,`lot_num`,`lot_time`,`action`,`remark`,`approve_status`,`audit_name`,`audit_time`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`source_sn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderInfoDetailEntity entity) {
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
        if (entity.getSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSource());
        }
        if (entity.getLotNum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getLotNum());
        }
        if (entity.getLotTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLotTime());
        }
        if (entity.getAction() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAction());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRemark());
        }
        if (entity.getApproveStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getApproveStatus());
        }
        if (entity.getAuditName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAuditName());
        }
        if (entity.getAuditTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAuditTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getUpdateTime());
        }
        if (entity.getSourceSn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getSourceSn());
        }
      }
    };
    this.__insertionAdapterOfOrderInfoDetailEntity_1 = new EntityInsertionAdapter<OrderInfoDetailEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `order_info_detail` (`id`,`order_id`,`source`,`lot_num`,`lot_time`,`action`,`remark`,`approve_status`,`audit_name`,`audit_time`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`source_sn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderInfoDetailEntity entity) {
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
        if (entity.getSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSource());
        }
        if (entity.getLotNum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getLotNum());
        }
        if (entity.getLotTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLotTime());
        }
        if (entity.getAction() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAction());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRemark());
        }
        if (entity.getApproveStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getApproveStatus());
        }
        if (entity.getAuditName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAuditName());
        }
        if (entity.getAuditTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAuditTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getUpdateTime());
        }
        if (entity.getSourceSn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getSourceSn());
        }
      }
    };
    this.__deletionAdapterOfOrderInfoDetailEntity = new EntityDeletionOrUpdateAdapter<OrderInfoDetailEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `order_info_detail` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderInfoDetailEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
      }
    };
    this.__updateAdapterOfOrderInfoDetailEntity = new EntityDeletionOrUpdateAdapter<OrderInfoDetailEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `order_info_detail` SET `id` = ?,`order_id` = ?,`source` = ?,`lot_num` = ?,`lot_time` = ?,`action` = ?,`remark` = ?,`approve_status` = ?,`audit_name` = ?,`audit_time` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`source_sn` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderInfoDetailEntity entity) {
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
        if (entity.getSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSource());
        }
        if (entity.getLotNum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getLotNum());
        }
        if (entity.getLotTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLotTime());
        }
        if (entity.getAction() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAction());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRemark());
        }
        if (entity.getApproveStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getApproveStatus());
        }
        if (entity.getAuditName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAuditName());
        }
        if (entity.getAuditTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAuditTime());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getUpdateTime());
        }
        if (entity.getSourceSn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getSourceSn());
        }
        if (entity.getId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM order_info_detail WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResolvePendingApproval = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE order_info_detail SET approve_status = ?, audit_name = ?, audit_time = ?, remark = CASE WHEN ? IS NULL THEN remark WHEN remark IS NULL OR TRIM(remark) = '' THEN ? ELSE remark || ' | ' || ? END, update_time = COALESCE(?, update_time) WHERE id = ? AND dept_id = ? AND approve_status = 'INIT'";
        return _query;
      }
    };
    this.__preparedStmtOfMarkApprovalTerminalPublished = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "INSERT OR IGNORE INTO core_key_value (`key`, `value`, updated_at) SELECT 'approval_terminal_publication:' || ? || ':' || d.id, CASE WHEN d.approve_status = 'CANCEL' THEN 'CANCEL:' || COALESCE((SELECT p.revision FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id),0) ELSE d.approve_status END, ? FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.id = ? AND d.dept_id = ? AND d.approve_status = ? AND COALESCE(o.revision,0) = COALESCE(?,0)";
        return _query;
      }
    };
    this.__preparedStmtOfClearApprovalTerminalPublished = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM core_key_value WHERE `key` = 'approval_terminal_publication:' || ? || ':' || ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final OrderInfoDetailEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderInfoDetailEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<OrderInfoDetailEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderInfoDetailEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIgnoringConflict(final OrderInfoDetailEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderInfoDetailEntity_1.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OrderInfoDetailEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOrderInfoDetailEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OrderInfoDetailEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderInfoDetailEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public OrderInfoDetailEntity insertReturnCommittedRow(final OrderInfoDetailEntity entity) {
    __db.beginTransaction();
    try {
      final OrderInfoDetailEntity _result;
      _result = OrderInfoDetailDao.super.insertReturnCommittedRow(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOrderId(final long orderId, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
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
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  @Override
  public int resolvePendingApproval(final long id, final String approveStatus,
      final String auditName, final String auditTime, final String remark, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResolvePendingApproval.acquire();
    int _argIndex = 1;
    if (approveStatus == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, approveStatus);
    }
    _argIndex = 2;
    if (auditName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, auditName);
    }
    _argIndex = 3;
    if (auditTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, auditTime);
    }
    _argIndex = 4;
    if (remark == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, remark);
    }
    _argIndex = 5;
    if (remark == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, remark);
    }
    _argIndex = 6;
    if (remark == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, remark);
    }
    _argIndex = 7;
    if (auditTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, auditTime);
    }
    _argIndex = 8;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 9;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfResolvePendingApproval.release(_stmt);
    }
  }

  @Override
  public void markApprovalTerminalPublished(final long detailId, final long shopId,
      final String expectedStatus, final Integer expectedParentRevision, final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkApprovalTerminalPublished.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, detailId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 5;
    if (expectedStatus == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, expectedStatus);
    }
    _argIndex = 6;
    if (expectedParentRevision == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, expectedParentRevision);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkApprovalTerminalPublished.release(_stmt);
    }
  }

  @Override
  public void clearApprovalTerminalPublished(final long id, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearApprovalTerminalPublished.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearApprovalTerminalPublished.release(_stmt);
    }
  }

  @Override
  public OrderInfoDetailEntity getById(final Long id, final long shopId) {
    final String _sql = "SELECT * FROM order_info_detail WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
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
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final OrderInfoDetailEntity _result;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _result = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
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
  public OrderInfoDetailEntity getByIdForPublication(final long id, final long shopId) {
    final String _sql = "SELECT d.* FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.id = ? AND d.dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final OrderInfoDetailEntity _result;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _result = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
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
  public List<OrderInfoDetailEntity> getByOrderId(final long orderId, final long shopId) {
    final String _sql = "SELECT d.* FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.order_id = ? AND d.dept_id = ? ORDER BY d.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoDetailEntity> getByOrderIds(final List<Long> orderIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT d.* FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND d.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY d.order_id ASC, d.id ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : orderIds) {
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
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item_1;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item_1 = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getCancellationPricingCandidateIds(final List<Long> orderIds,
      final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT DISTINCT d.order_id FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND d.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND (EXISTS (SELECT 1 FROM order_goods_item g WHERE g.detail_id = d.id AND g.order_id = d.order_id AND g.dept_id = d.dept_id AND CAST(g.price AS REAL) > 0) OR EXISTS (SELECT 1 FROM order_package_item p WHERE p.detail_id = d.id AND p.order_id = d.order_id AND p.dept_id = d.dept_id AND CAST(p.price AS REAL) > 0))");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : orderIds) {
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
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item_1;
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoDetailEntity> getPendingApprovals(final long shopId) {
    final String _sql = "SELECT d.* FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.dept_id = ? AND d.approve_status = 'INIT' ORDER BY d.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean hasApprovalParentSyncResponsibility(final long detailId, final long shopId) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.id = ? AND d.dept_id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, detailId);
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
  public int getApprovalParentRevision(final long detailId, final long shopId) {
    final String _sql = "SELECT COALESCE(o.revision, 0) FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.dept_id = d.dept_id WHERE d.id = ? AND d.dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, detailId);
    _argIndex = 2;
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
  public List<OrderInfoDetailEntity> getUnpublishedApprovalTerminals(final long shopId) {
    final String _sql = "SELECT d.* FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.dept_id = ? AND d.approve_status IN ('PASS','REFUSE','CANCEL') AND (CASE WHEN d.approve_status = 'CANCEL' THEN 'CANCEL:' || COALESCE((SELECT p.revision FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id),0) ELSE d.approve_status END) IS NOT COALESCE((SELECT kv.`value` FROM core_key_value kv WHERE kv.`key` = 'approval_terminal_publication:' || ? || ':' || d.id), '') ORDER BY d.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isApprovalTerminalPublished(final long detailId, final long shopId) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM core_key_value WHERE `key` = 'approval_terminal_publication:' || ? || ':' || ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, detailId);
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
  public List<OrderInfoDetailEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM order_info_detail WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoDetailEntity> getByIds(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_info_detail WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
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
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item_1;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item_1 = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderInfoDetailEntity> getAllNeedApproveIncludingDeleted(final long shopId) {
    final String _sql = "SELECT * FROM order_info_detail WHERE dept_id = ? AND approve_status = 'INIT' ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final List<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getPendingApprovalParentOrderIdsForShop(final long shopId) {
    final String _sql = "SELECT DISTINCT d.order_id FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.dept_id = ? AND d.approve_status = 'INIT' AND d.order_id IS NOT NULL ORDER BY d.order_id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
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
  public OrderInfoDetailEntity getApprovalParentPublicationDetail(final long orderId,
      final long shopId) {
    final String _sql = "SELECT d.* FROM order_info_detail d JOIN order_info o ON o.id = d.order_id AND o.is_deleted = 0 AND o.dept_id = d.dept_id WHERE d.order_id = ? AND d.dept_id = ? AND d.approve_status = 'INIT' ORDER BY d.id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final OrderInfoDetailEntity _result;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _result = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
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
  public OrderInfoDetailEntity getByDetailId(final long detailId, final long shopId) {
    final String _sql = "SELECT * FROM order_info_detail WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, detailId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final OrderInfoDetailEntity _result;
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
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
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
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _result = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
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
  public void deleteByOrderIds(final List<Long> orderIds, final long shopId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM order_info_detail WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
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
