/*
 * Stores and loads printer settings through Room in four SQLite tables: device configs, scene
 * bindings, document rules and runtime statuses. Every row carries a dept_id, and every public
 * method takes a shopId that is bound to that column, so each call works on one shop's rows.
 * Insert adapters turn entities into positional INSERT OR REPLACE parameters. Shared statements
 * delete or re-home rows by dept_id. Query methods read rows back in a fixed order and rebuild
 * entities column by column. Each write runs in its own transaction, and the SQL of each method
 * touches exactly one table.
 */
package com.selvero.xyxpos.core.print.persistence;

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
 * Implements PrinterConfigDao on top of one RoomDatabase. The constructor builds every adapter and
 * statement once, and the methods below reuse them on each call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PrinterConfigDao_Impl implements PrinterConfigDao {
  // The database that every adapter, shared statement and query here is bound to; it is also used
  // to open and close each method's transaction.
  private final RoomDatabase __db;

  // Binds a PrinterDeviceConfigEntity to the 28 parameters of the device insert; REPLACE means a
  // row clashing on a unique or primary key is overwritten instead of raising an error.
  private final EntityInsertionAdapter<PrinterDeviceConfigEntity> __insertionAdapterOfPrinterDeviceConfigEntity;

  // Binds a PrinterSceneBindingEntity to the 11 parameters of the binding insert, with the same
  // replace-on-conflict behaviour as the device adapter.
  private final EntityInsertionAdapter<PrinterSceneBindingEntity> __insertionAdapterOfPrinterSceneBindingEntity;

  // Binds a PrinterDocumentRuleEntity to the 7 parameters of the rule insert.
  private final EntityInsertionAdapter<PrinterDocumentRuleEntity> __insertionAdapterOfPrinterDocumentRuleEntity;

  // Binds a PrinterRuntimeStatusEntity to the 3 parameters of the status insert; used by both the
  // list and the single-entity insert methods.
  private final EntityInsertionAdapter<PrinterRuntimeStatusEntity> __insertionAdapterOfPrinterRuntimeStatusEntity;

  // One compiled delete per table, each removing all rows whose dept_id equals the bound shopId;
  // lent out with acquire and handed back with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRules;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllBindings;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDevices;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRuntimeStatuses;

  // One compiled update per table that moves rows from one dept_id to another; parameter 1 is the
  // new value and parameter 2 is the value to match.
  private final SharedSQLiteStatement __preparedStmtOfAdoptUnboundDevices;

  private final SharedSQLiteStatement __preparedStmtOfAdoptUnboundBindings;

  private final SharedSQLiteStatement __preparedStmtOfAdoptUnboundRules;

  private final SharedSQLiteStatement __preparedStmtOfAdoptUnboundRuntimeStatuses;

  // Only wires each helper to the database. No SQL runs here; the query strings are returned only
  // when the helpers ask for them.
  public PrinterConfigDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrinterDeviceConfigEntity = new EntityInsertionAdapter<PrinterDeviceConfigEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the bind positions below: dept_id is 1, id is 2, and so on
        // up to auto_assigned_device_type at 28. Reordering or adding a column means renumbering
        // every bind call and adding one more placeholder.
        return "INSERT OR REPLACE INTO `printer_device_config` (`dept_id`,`id`,`name`,`enabled`,`output_type`,`connection_type`,`usb_vendor_id`,`usb_product_id`,`usb_product_name`,`connection_raw_identifier`,`tcp_host`,`tcp_port`,`bluetooth_mac_address`,`serial_path`,`serial_baud_rate`,`connection_raw_type`,`connection_raw_feature`,`hardware_type`,`receipt_paper_width`,`receipt_default_font`,`supports_cut`,`supports_cash_drawer`,`label_width_mm`,`label_height_mm`,`label_gap_mm`,`label_density`,`label_speed`,`auto_assigned_device_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PrinterDeviceConfigEntity entity) {
        // dept_id and id are bound with no null branch, so every entity must carry both values
        // before it is inserted.
        stmt.bindLong(1, entity.getDeptId());
        stmt.bindLong(2, entity.getId());
        // Nullable text fields write SQL NULL rather than an empty string, so getAllDevices can
        // give back the same null.
        if (entity.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getName());
        }
        // Booleans are stored as 1 or 0. On the read side any nonzero value counts as true.
        final int _tmp = entity.getEnabled() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (entity.getOutputType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getOutputType());
        }
        if (entity.getConnectionType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getConnectionType());
        }
        // Nullable integers write NULL instead of 0, which keeps "not set" apart from a real zero
        // such as port 0 when the row is read back.
        if (entity.getUsbVendorId() == null) {
          stmt.bindNull(7);
        } else {
          // The Integer is unboxed and widened to long for bindLong. getAllDevices reads it back
          // with getInt, which holds because it started as an int.
          stmt.bindLong(7, entity.getUsbVendorId());
        }
        if (entity.getUsbProductId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, entity.getUsbProductId());
        }
        if (entity.getUsbProductName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getUsbProductName());
        }
        if (entity.getConnectionRawIdentifier() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getConnectionRawIdentifier());
        }
        if (entity.getTcpHost() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getTcpHost());
        }
        // tcp_port follows the same nullable-integer pattern. A device that connects another way
        // can leave it unset.
        if (entity.getTcpPort() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, entity.getTcpPort());
        }
        if (entity.getBluetoothMacAddress() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getBluetoothMacAddress());
        }
        if (entity.getSerialPath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getSerialPath());
        }
        if (entity.getSerialBaudRate() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, entity.getSerialBaudRate());
        }
        if (entity.getConnectionRawType() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, entity.getConnectionRawType());
        }
        if (entity.getConnectionRawFeature() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, entity.getConnectionRawFeature());
        }
        if (entity.getHardwareType() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, entity.getHardwareType());
        }
        if (entity.getReceiptPaperWidth() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, entity.getReceiptPaperWidth());
        }
        if (entity.getReceiptDefaultFont() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, entity.getReceiptDefaultFont());
        }
        // supports_cut and supports_cash_drawer have no null branch, so they are always written as
        // 1 or 0.
        final int _tmp_1 = entity.getSupportsCut() ? 1 : 0;
        stmt.bindLong(21, _tmp_1);
        final int _tmp_2 = entity.getSupportsCashDrawer() ? 1 : 0;
        stmt.bindLong(22, _tmp_2);
        if (entity.getLabelWidthMm() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, entity.getLabelWidthMm());
        }
        if (entity.getLabelHeightMm() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, entity.getLabelHeightMm());
        }
        // label_gap_mm is always bound as a double, never NULL. getAllDevices reads it back with
        // getFloat and has no null check, which matches this.
        stmt.bindDouble(25, entity.getLabelGapMm());
        if (entity.getLabelDensity() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, entity.getLabelDensity());
        }
        if (entity.getLabelSpeed() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, entity.getLabelSpeed());
        }
        // The last placeholder, 28, must stay in step with the last column in the insert's column
        // list.
        if (entity.getAutoAssignedDeviceType() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, entity.getAutoAssignedDeviceType());
        }
      }
    };
    this.__insertionAdapterOfPrinterSceneBindingEntity = new EntityInsertionAdapter<PrinterSceneBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns. printer_id ties the binding to a device id, and getAllBindings sorts by
        // it.
        return "INSERT OR REPLACE INTO `printer_scene_binding` (`dept_id`,`id`,`printer_id`,`scene_type`,`enabled`,`dispatch_policy`,`split_by_combo_item`,`print_dish_code`,`print_items_mode`,`selected_stall_ids`,`kds_print_actions`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PrinterSceneBindingEntity entity) {
        // dept_id, id and printer_id are bound with no null branch, so each binding must carry all
        // three.
        stmt.bindLong(1, entity.getDeptId());
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getPrinterId());
        if (entity.getSceneType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getSceneType());
        }
        final int _tmp = entity.getEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (entity.getDispatchPolicy() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getDispatchPolicy());
        }
        // split_by_combo_item and print_dish_code are stored as 1 or 0 and never as NULL.
        final int _tmp_1 = entity.getSplitByComboItem() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2 = entity.getPrintDishCode() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        if (entity.getPrintItemsMode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getPrintItemsMode());
        }
        // selected_stall_ids and kds_print_actions are each stored as one text value. This class
        // does not split or parse them; any inner format belongs to the entity.
        if (entity.getSelectedStallIds() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getSelectedStallIds());
        }
        if (entity.getKdsPrintActions() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getKdsPrintActions());
        }
      }
    };
    this.__insertionAdapterOfPrinterDocumentRuleEntity = new EntityInsertionAdapter<PrinterDocumentRuleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven columns. binding_id links a rule to a scene binding, and priority drives the read
        // order in getAllRules.
        return "INSERT OR REPLACE INTO `printer_document_rule` (`dept_id`,`id`,`binding_id`,`document_type`,`enabled`,`copies`,`priority`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PrinterDocumentRuleEntity entity) {
        stmt.bindLong(1, entity.getDeptId());
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getBindingId());
        if (entity.getDocumentType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getDocumentType());
        }
        final int _tmp = entity.getEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // copies and priority are always bound as numbers with no NULL branch, and getAllRules
        // reads them with plain getInt.
        stmt.bindLong(6, entity.getCopies());
        stmt.bindLong(7, entity.getPriority());
      }
    };
    this.__insertionAdapterOfPrinterRuntimeStatusEntity = new EntityInsertionAdapter<PrinterRuntimeStatusEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only three columns, with no id. Inserting a status again for a key that already exists
        // replaces the old row, so repeated inserts act as "set current status".
        return "INSERT OR REPLACE INTO `printer_runtime_status` (`dept_id`,`printer_id`,`is_working`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PrinterRuntimeStatusEntity entity) {
        stmt.bindLong(1, entity.getDeptId());
        stmt.bindLong(2, entity.getPrinterId());
        // is_working is stored as 1 or 0 and decoded as nonzero means true.
        final int _tmp = entity.isWorking() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    // Deletes every document rule for one dept_id. Rows of other shops are left alone.
    this.__preparedStmtOfDeleteAllRules = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM printer_document_rule WHERE dept_id = ?";
        return _query;
      }
    };
    // Deletes every scene binding for one dept_id. The rules that point to those bindings are not
    // touched by this SQL.
    this.__preparedStmtOfDeleteAllBindings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM printer_scene_binding WHERE dept_id = ?";
        return _query;
      }
    };
    // Deletes every device config for one dept_id. Bindings and statuses have their own delete
    // methods.
    this.__preparedStmtOfDeleteAllDevices = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM printer_device_config WHERE dept_id = ?";
        return _query;
      }
    };
    // Deletes every runtime status row for one dept_id.
    this.__preparedStmtOfDeleteAllRuntimeStatuses = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM printer_runtime_status WHERE dept_id = ?";
        return _query;
      }
    };
    // Rewrites dept_id on matching device rows. For example, with parameters 7 and 3, every row
    // having dept_id 3 ends with dept_id 7, and rows of other shops stay as they are.
    this.__preparedStmtOfAdoptUnboundDevices = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE printer_device_config SET dept_id = ? WHERE dept_id = ?";
        return _query;
      }
    };
    // Same rewrite as the device update, applied to scene bindings.
    this.__preparedStmtOfAdoptUnboundBindings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE printer_scene_binding SET dept_id = ? WHERE dept_id = ?";
        return _query;
      }
    };
    // Same rewrite applied to document rules.
    this.__preparedStmtOfAdoptUnboundRules = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE printer_document_rule SET dept_id = ? WHERE dept_id = ?";
        return _query;
      }
    };
    // Same rewrite applied to runtime statuses.
    this.__preparedStmtOfAdoptUnboundRuntimeStatuses = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE printer_runtime_status SET dept_id = ? WHERE dept_id = ?";
        return _query;
      }
    };
  }

  // Writes the whole list in one transaction. If any row throws, the whole batch rolls back. An
  // empty list commits with nothing written.
  @Override
  public void insertDevices(final List<PrinterDeviceConfigEntity> entities) {
    // Room's check that this blocking call is not made inside a suspending transaction context. It
    // throws if it is, before any transaction starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and runs its insert once per entity, in list order. If two entities
      // share a key, the later one replaces the earlier.
      __insertionAdapterOfPrinterDeviceConfigEntity.insert(entities);
      // This line is reached only if every insert succeeded. If an exception skips it,
      // endTransaction rolls the batch back.
      __db.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction is closed on both success and failure, leaving the
      // connection usable.
      __db.endTransaction();
    }
  }

  // Same all-or-nothing batch as insertDevices, for scene bindings.
  @Override
  public void insertBindings(final List<PrinterSceneBindingEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrinterSceneBindingEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same all-or-nothing batch, for document rules.
  @Override
  public void insertRules(final List<PrinterDocumentRuleEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrinterDocumentRuleEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same all-or-nothing batch, for runtime statuses.
  @Override
  public void insertRuntimeStatuses(final List<PrinterRuntimeStatusEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrinterRuntimeStatusEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Single-row variant that shares the status adapter. A status for a key already stored
  // overwrites it.
  @Override
  public void insertRuntimeStatus(final PrinterRuntimeStatusEntity runtimeStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrinterRuntimeStatusEntity.insert(runtimeStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds shopId before the transaction opens and runs the delete inside it. The shared statement
  // is released only after endTransaction, so the next caller gets a statement that is no longer
  // in use.
  @Override
  public void deleteAllRules(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // Room hands out its cached compiled statement if it is free and otherwise builds a new one.
    // The matching release in finally is what makes the cached one free again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRules.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      // The affected-row count is dropped, so a shopId with no rows is a silent no-op, and callers
      // cannot tell how many rows were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Runs even if the delete throws. Without it, later calls would keep compiling fresh
      // statements.
      __preparedStmtOfDeleteAllRules.release(_stmt);
    }
  }

  // Same acquire, bind, run, release sequence as deleteAllRules, on the binding table.
  @Override
  public void deleteAllBindings(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllBindings.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllBindings.release(_stmt);
    }
  }

  // Same sequence on the device table. Nothing here clears bindings or rules for the removed
  // devices; callers needing that must call those deletes too.
  @Override
  public void deleteAllDevices(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDevices.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDevices.release(_stmt);
    }
  }

  // Same sequence on the runtime status table.
  @Override
  public void deleteAllRuntimeStatuses(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRuntimeStatuses.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRuntimeStatuses.release(_stmt);
    }
  }

  // shopId fills the SET slot and unboundShopId fills the WHERE slot. Swapping the two arguments
  // would move rows the other way, from shopId to unboundShopId.
  @Override
  public void adoptUnboundDevices(final long shopId, final long unboundShopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAdoptUnboundDevices.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // Both parameters are bound before the transaction. The row count is discarded, so no matching
    // rows means nothing changes, without an error.
    _stmt.bindLong(_argIndex, unboundShopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAdoptUnboundDevices.release(_stmt);
    }
  }

  // Same two-parameter rewrite as adoptUnboundDevices, for scene bindings. Each table has its own
  // method, so moving a full configuration takes one call per table.
  @Override
  public void adoptUnboundBindings(final long shopId, final long unboundShopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAdoptUnboundBindings.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, unboundShopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAdoptUnboundBindings.release(_stmt);
    }
  }

  // Same rewrite for document rules. binding_id values are left as stored; only dept_id changes.
  @Override
  public void adoptUnboundRules(final long shopId, final long unboundShopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAdoptUnboundRules.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, unboundShopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAdoptUnboundRules.release(_stmt);
    }
  }

  // Same rewrite for runtime statuses.
  @Override
  public void adoptUnboundRuntimeStatuses(final long shopId, final long unboundShopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAdoptUnboundRuntimeStatuses.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, unboundShopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAdoptUnboundRuntimeStatuses.release(_stmt);
    }
  }

  // Returns one shop's devices sorted by id ascending. No row gives an empty list, never null. The
  // read runs outside an explicit transaction.
  @Override
  public List<PrinterDeviceConfigEntity> getAllDevices(final long shopId) {
    final String _sql = "SELECT * FROM printer_device_config WHERE dept_id = ? ORDER BY id ASC";
    // Takes a pooled query object sized for one argument. The release in finally hands it back to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // false means no copy of the cursor is made, and null means the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a schema mismatch fails at once instead of reading the wrong
      // column.
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfOutputType = CursorUtil.getColumnIndexOrThrow(_cursor, "output_type");
      final int _cursorIndexOfConnectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_type");
      final int _cursorIndexOfUsbVendorId = CursorUtil.getColumnIndexOrThrow(_cursor, "usb_vendor_id");
      final int _cursorIndexOfUsbProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "usb_product_id");
      final int _cursorIndexOfUsbProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "usb_product_name");
      final int _cursorIndexOfConnectionRawIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_raw_identifier");
      final int _cursorIndexOfTcpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "tcp_host");
      final int _cursorIndexOfTcpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "tcp_port");
      final int _cursorIndexOfBluetoothMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_mac_address");
      final int _cursorIndexOfSerialPath = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_path");
      final int _cursorIndexOfSerialBaudRate = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_baud_rate");
      final int _cursorIndexOfConnectionRawType = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_raw_type");
      final int _cursorIndexOfConnectionRawFeature = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_raw_feature");
      final int _cursorIndexOfHardwareType = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_type");
      final int _cursorIndexOfReceiptPaperWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_paper_width");
      final int _cursorIndexOfReceiptDefaultFont = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_default_font");
      final int _cursorIndexOfSupportsCut = CursorUtil.getColumnIndexOrThrow(_cursor, "supports_cut");
      final int _cursorIndexOfSupportsCashDrawer = CursorUtil.getColumnIndexOrThrow(_cursor, "supports_cash_drawer");
      final int _cursorIndexOfLabelWidthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "label_width_mm");
      final int _cursorIndexOfLabelHeightMm = CursorUtil.getColumnIndexOrThrow(_cursor, "label_height_mm");
      final int _cursorIndexOfLabelGapMm = CursorUtil.getColumnIndexOrThrow(_cursor, "label_gap_mm");
      final int _cursorIndexOfLabelDensity = CursorUtil.getColumnIndexOrThrow(_cursor, "label_density");
      final int _cursorIndexOfLabelSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "label_speed");
      final int _cursorIndexOfAutoAssignedDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_assigned_device_type");
      // getCount presizes the list, so it never has to grow while rows are added.
      final List<PrinterDeviceConfigEntity> _result = new ArrayList<PrinterDeviceConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrinterDeviceConfigEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        // isNull is checked before getString so SQL NULL comes back as Java null; the write side
        // stores null the same way.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpEnabled;
        final int _tmp;
        // Any nonzero stored value decodes to true. For example, 1 gives true and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _tmpEnabled = _tmp != 0;
        final String _tmpOutputType;
        if (_cursor.isNull(_cursorIndexOfOutputType)) {
          _tmpOutputType = null;
        } else {
          _tmpOutputType = _cursor.getString(_cursorIndexOfOutputType);
        }
        final String _tmpConnectionType;
        if (_cursor.isNull(_cursorIndexOfConnectionType)) {
          _tmpConnectionType = null;
        } else {
          _tmpConnectionType = _cursor.getString(_cursorIndexOfConnectionType);
        }
        final Integer _tmpUsbVendorId;
        // Nullable integers come back boxed. A NULL column becomes null rather than 0, which
        // mirrors the bind side.
        if (_cursor.isNull(_cursorIndexOfUsbVendorId)) {
          _tmpUsbVendorId = null;
        } else {
          _tmpUsbVendorId = _cursor.getInt(_cursorIndexOfUsbVendorId);
        }
        final Integer _tmpUsbProductId;
        if (_cursor.isNull(_cursorIndexOfUsbProductId)) {
          _tmpUsbProductId = null;
        } else {
          _tmpUsbProductId = _cursor.getInt(_cursorIndexOfUsbProductId);
        }
        final String _tmpUsbProductName;
        if (_cursor.isNull(_cursorIndexOfUsbProductName)) {
          _tmpUsbProductName = null;
        } else {
          _tmpUsbProductName = _cursor.getString(_cursorIndexOfUsbProductName);
        }
        final String _tmpConnectionRawIdentifier;
        if (_cursor.isNull(_cursorIndexOfConnectionRawIdentifier)) {
          _tmpConnectionRawIdentifier = null;
        } else {
          _tmpConnectionRawIdentifier = _cursor.getString(_cursorIndexOfConnectionRawIdentifier);
        }
        final String _tmpTcpHost;
        if (_cursor.isNull(_cursorIndexOfTcpHost)) {
          _tmpTcpHost = null;
        } else {
          _tmpTcpHost = _cursor.getString(_cursorIndexOfTcpHost);
        }
        final Integer _tmpTcpPort;
        if (_cursor.isNull(_cursorIndexOfTcpPort)) {
          _tmpTcpPort = null;
        } else {
          _tmpTcpPort = _cursor.getInt(_cursorIndexOfTcpPort);
        }
        final String _tmpBluetoothMacAddress;
        if (_cursor.isNull(_cursorIndexOfBluetoothMacAddress)) {
          _tmpBluetoothMacAddress = null;
        } else {
          _tmpBluetoothMacAddress = _cursor.getString(_cursorIndexOfBluetoothMacAddress);
        }
        final String _tmpSerialPath;
        if (_cursor.isNull(_cursorIndexOfSerialPath)) {
          _tmpSerialPath = null;
        } else {
          _tmpSerialPath = _cursor.getString(_cursorIndexOfSerialPath);
        }
        final Integer _tmpSerialBaudRate;
        if (_cursor.isNull(_cursorIndexOfSerialBaudRate)) {
          _tmpSerialBaudRate = null;
        } else {
          _tmpSerialBaudRate = _cursor.getInt(_cursorIndexOfSerialBaudRate);
        }
        final Integer _tmpConnectionRawType;
        if (_cursor.isNull(_cursorIndexOfConnectionRawType)) {
          _tmpConnectionRawType = null;
        } else {
          _tmpConnectionRawType = _cursor.getInt(_cursorIndexOfConnectionRawType);
        }
        final String _tmpConnectionRawFeature;
        if (_cursor.isNull(_cursorIndexOfConnectionRawFeature)) {
          _tmpConnectionRawFeature = null;
        } else {
          _tmpConnectionRawFeature = _cursor.getString(_cursorIndexOfConnectionRawFeature);
        }
        final String _tmpHardwareType;
        if (_cursor.isNull(_cursorIndexOfHardwareType)) {
          _tmpHardwareType = null;
        } else {
          _tmpHardwareType = _cursor.getString(_cursorIndexOfHardwareType);
        }
        final String _tmpReceiptPaperWidth;
        if (_cursor.isNull(_cursorIndexOfReceiptPaperWidth)) {
          _tmpReceiptPaperWidth = null;
        } else {
          _tmpReceiptPaperWidth = _cursor.getString(_cursorIndexOfReceiptPaperWidth);
        }
        final String _tmpReceiptDefaultFont;
        if (_cursor.isNull(_cursorIndexOfReceiptDefaultFont)) {
          _tmpReceiptDefaultFont = null;
        } else {
          _tmpReceiptDefaultFont = _cursor.getString(_cursorIndexOfReceiptDefaultFont);
        }
        final boolean _tmpSupportsCut;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSupportsCut);
        _tmpSupportsCut = _tmp_1 != 0;
        final boolean _tmpSupportsCashDrawer;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSupportsCashDrawer);
        _tmpSupportsCashDrawer = _tmp_2 != 0;
        final Integer _tmpLabelWidthMm;
        if (_cursor.isNull(_cursorIndexOfLabelWidthMm)) {
          _tmpLabelWidthMm = null;
        } else {
          _tmpLabelWidthMm = _cursor.getInt(_cursorIndexOfLabelWidthMm);
        }
        final Integer _tmpLabelHeightMm;
        if (_cursor.isNull(_cursorIndexOfLabelHeightMm)) {
          _tmpLabelHeightMm = null;
        } else {
          _tmpLabelHeightMm = _cursor.getInt(_cursorIndexOfLabelHeightMm);
        }
        final float _tmpLabelGapMm;
        // No null check here. The insert adapter always writes this column, so rows written
        // through it never hold NULL.
        _tmpLabelGapMm = _cursor.getFloat(_cursorIndexOfLabelGapMm);
        final Integer _tmpLabelDensity;
        if (_cursor.isNull(_cursorIndexOfLabelDensity)) {
          _tmpLabelDensity = null;
        } else {
          _tmpLabelDensity = _cursor.getInt(_cursorIndexOfLabelDensity);
        }
        final Integer _tmpLabelSpeed;
        if (_cursor.isNull(_cursorIndexOfLabelSpeed)) {
          _tmpLabelSpeed = null;
        } else {
          _tmpLabelSpeed = _cursor.getInt(_cursorIndexOfLabelSpeed);
        }
        final String _tmpAutoAssignedDeviceType;
        if (_cursor.isNull(_cursorIndexOfAutoAssignedDeviceType)) {
          _tmpAutoAssignedDeviceType = null;
        } else {
          _tmpAutoAssignedDeviceType = _cursor.getString(_cursorIndexOfAutoAssignedDeviceType);
        }
        // Arguments follow the entity's constructor order, which here matches the column order. A
        // new field needs its index lookup, its read and its slot in this call.
        _item = new PrinterDeviceConfigEntity(_tmpDeptId,_tmpId,_tmpName,_tmpEnabled,_tmpOutputType,_tmpConnectionType,_tmpUsbVendorId,_tmpUsbProductId,_tmpUsbProductName,_tmpConnectionRawIdentifier,_tmpTcpHost,_tmpTcpPort,_tmpBluetoothMacAddress,_tmpSerialPath,_tmpSerialBaudRate,_tmpConnectionRawType,_tmpConnectionRawFeature,_tmpHardwareType,_tmpReceiptPaperWidth,_tmpReceiptDefaultFont,_tmpSupportsCut,_tmpSupportsCashDrawer,_tmpLabelWidthMm,_tmpLabelHeightMm,_tmpLabelGapMm,_tmpLabelDensity,_tmpLabelSpeed,_tmpAutoAssignedDeviceType);
        _result.add(_item);
      }
      // Rows are added in cursor order, so the returned list keeps the ORDER BY id ASC order.
      return _result;
    } finally {
      // Both cleanups run in finally, so the cursor closes and the query returns to the pool even
      // when a column lookup or read throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Sorts by printer_id, then id, so all bindings of one printer sit together and keep a stable
  // order within that printer.
  @Override
  public List<PrinterSceneBindingEntity> getAllBindings(final long shopId) {
    final String _sql = "SELECT * FROM printer_scene_binding WHERE dept_id = ? ORDER BY printer_id ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Index lookup happens once per query. A renamed column throws here before any row is read.
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "printer_id");
      final int _cursorIndexOfSceneType = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_type");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfDispatchPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_policy");
      final int _cursorIndexOfSplitByComboItem = CursorUtil.getColumnIndexOrThrow(_cursor, "split_by_combo_item");
      final int _cursorIndexOfPrintDishCode = CursorUtil.getColumnIndexOrThrow(_cursor, "print_dish_code");
      final int _cursorIndexOfPrintItemsMode = CursorUtil.getColumnIndexOrThrow(_cursor, "print_items_mode");
      final int _cursorIndexOfSelectedStallIds = CursorUtil.getColumnIndexOrThrow(_cursor, "selected_stall_ids");
      final int _cursorIndexOfKdsPrintActions = CursorUtil.getColumnIndexOrThrow(_cursor, "kds_print_actions");
      final List<PrinterSceneBindingEntity> _result = new ArrayList<PrinterSceneBindingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrinterSceneBindingEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpPrinterId;
        _tmpPrinterId = _cursor.getLong(_cursorIndexOfPrinterId);
        final String _tmpSceneType;
        if (_cursor.isNull(_cursorIndexOfSceneType)) {
          _tmpSceneType = null;
        } else {
          _tmpSceneType = _cursor.getString(_cursorIndexOfSceneType);
        }
        final boolean _tmpEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        // Nonzero means true, as with every boolean column in this class.
        _tmpEnabled = _tmp != 0;
        final String _tmpDispatchPolicy;
        if (_cursor.isNull(_cursorIndexOfDispatchPolicy)) {
          _tmpDispatchPolicy = null;
        } else {
          _tmpDispatchPolicy = _cursor.getString(_cursorIndexOfDispatchPolicy);
        }
        final boolean _tmpSplitByComboItem;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSplitByComboItem);
        _tmpSplitByComboItem = _tmp_1 != 0;
        final boolean _tmpPrintDishCode;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPrintDishCode);
        _tmpPrintDishCode = _tmp_2 != 0;
        final String _tmpPrintItemsMode;
        if (_cursor.isNull(_cursorIndexOfPrintItemsMode)) {
          _tmpPrintItemsMode = null;
        } else {
          _tmpPrintItemsMode = _cursor.getString(_cursorIndexOfPrintItemsMode);
        }
        final String _tmpSelectedStallIds;
        if (_cursor.isNull(_cursorIndexOfSelectedStallIds)) {
          _tmpSelectedStallIds = null;
        } else {
          _tmpSelectedStallIds = _cursor.getString(_cursorIndexOfSelectedStallIds);
        }
        final String _tmpKdsPrintActions;
        if (_cursor.isNull(_cursorIndexOfKdsPrintActions)) {
          _tmpKdsPrintActions = null;
        } else {
          _tmpKdsPrintActions = _cursor.getString(_cursorIndexOfKdsPrintActions);
        }
        // Entity arguments follow the binding insert's column order, from dept_id through
        // kds_print_actions.
        _item = new PrinterSceneBindingEntity(_tmpDeptId,_tmpId,_tmpPrinterId,_tmpSceneType,_tmpEnabled,_tmpDispatchPolicy,_tmpSplitByComboItem,_tmpPrintDishCode,_tmpPrintItemsMode,_tmpSelectedStallIds,_tmpKdsPrintActions);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sorts by binding_id, then priority, then id. For example, rows (binding 5, priority 2, id 9),
  // (5, 1, 11) and (4, 3, 1) come back as (4, 3, 1), (5, 1, 11), (5, 2, 9).
  @Override
  public List<PrinterDocumentRuleEntity> getAllRules(final long shopId) {
    // Lower priority numbers come first within a binding, and id breaks ties so rules with equal
    // priority keep a fixed order.
    final String _sql = "SELECT * FROM printer_document_rule WHERE dept_id = ? ORDER BY binding_id ASC, priority ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBindingId = CursorUtil.getColumnIndexOrThrow(_cursor, "binding_id");
      final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "document_type");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfCopies = CursorUtil.getColumnIndexOrThrow(_cursor, "copies");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final List<PrinterDocumentRuleEntity> _result = new ArrayList<PrinterDocumentRuleEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrinterDocumentRuleEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpBindingId;
        _tmpBindingId = _cursor.getLong(_cursorIndexOfBindingId);
        final String _tmpDocumentType;
        if (_cursor.isNull(_cursorIndexOfDocumentType)) {
          _tmpDocumentType = null;
        } else {
          _tmpDocumentType = _cursor.getString(_cursorIndexOfDocumentType);
        }
        final boolean _tmpEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _tmpEnabled = _tmp != 0;
        final int _tmpCopies;
        // copies and priority are read with plain getInt and no null check, which matches their
        // unconditional binds on insert.
        _tmpCopies = _cursor.getInt(_cursorIndexOfCopies);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        // The seven values are passed in the same order as the rule insert's column list.
        _item = new PrinterDocumentRuleEntity(_tmpDeptId,_tmpId,_tmpBindingId,_tmpDocumentType,_tmpEnabled,_tmpCopies,_tmpPriority);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one shop's status rows ordered by printer_id, one entity per row.
  @Override
  public List<PrinterRuntimeStatusEntity> getAllRuntimeStatuses(final long shopId) {
    final String _sql = "SELECT * FROM printer_runtime_status WHERE dept_id = ? ORDER BY printer_id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "printer_id");
      // Three lookups, one per column of the status table.
      final int _cursorIndexOfIsWorking = CursorUtil.getColumnIndexOrThrow(_cursor, "is_working");
      final List<PrinterRuntimeStatusEntity> _result = new ArrayList<PrinterRuntimeStatusEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrinterRuntimeStatusEntity _item;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpPrinterId;
        _tmpPrinterId = _cursor.getLong(_cursorIndexOfPrinterId);
        final boolean _tmpIsWorking;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWorking);
        // Decodes the stored 1 or 0 back to a boolean; any nonzero value means working.
        _tmpIsWorking = _tmp != 0;
        // dept_id, printer_id and the decoded flag fill the three-field constructor in that order.
        _item = new PrinterRuntimeStatusEntity(_tmpDeptId,_tmpPrinterId,_tmpIsWorking);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query goes back to Room here, after the cursor built from it is closed.
      _statement.release();
    }
  }

  // Returns an empty list because every column maps straight to a long, int, float, double or text
  // binding, so no type converter classes are required.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
