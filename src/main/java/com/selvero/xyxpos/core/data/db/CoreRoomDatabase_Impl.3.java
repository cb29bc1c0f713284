package com.selvero.xyxpos.core.data.db;

import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import java.util.HashMap;
import java.util.Set;

public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table an observer may watch must be named here; the two empty maps mean no shadow
    // (full-text) tables and no views are tracked.
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "core_key_value","employee_user","ad_plan","ad_material","desk_area","desk_info","desk_model","desk_record","goods_category","goods_unit","goods_label","goods_info","goods_package","goods_inventory","goods_inventory_lock","goods_specification","goods_practice_category","goods_practice","goods_ingredient_category","goods_ingredient","ass_goods_specification","ass_goods_practice","ass_goods_ingredient","ass_package_goods","ass_goods_label","order_info","order_info_detail","order_audit_request_snapshot","order_approval_continuation","order_flow_config","order_goods_item","order_package_item","order_payment","order_payment_transaction","order_tax_record","order_additional_record","order_process","order_process_order_link","order_process_upload_boundary","order_process_upload_task","order_backend_acknowledgement","handover_record","member_recharge_record","mem_recharge_setting","pay_channel","shop_additional_fee","shop_cash_denomination","shop_erase_config","shop_info","shop_note","shop_pay_channel","shop_payee_bill","shop_scan_config","shop_stall","shop_service_fee","shop_tax_fee","printer_device_config","printer_scene_binding","printer_document_rule","printer_runtime_status","hold_order","sync_outbox_event","sync_inbox_event","dining_queue_ticket","dining_queue_counter");
  }

  /**
   * Empties every table in one transaction, then reclaims the freed file space when no transaction
   * is still open.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and vacuum block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign keys are checked only at commit, so the deletes below can run in any order as long
      // as the final state is consistent.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `core_key_value`");
      _db.execSQL("DELETE FROM `employee_user`");
      _db.execSQL("DELETE FROM `ad_plan`");
      _db.execSQL("DELETE FROM `ad_material`");
      _db.execSQL("DELETE FROM `desk_area`");
      _db.execSQL("DELETE FROM `desk_info`");
      _db.execSQL("DELETE FROM `desk_model`");
      _db.execSQL("DELETE FROM `desk_record`");
      _db.execSQL("DELETE FROM `goods_category`");
      _db.execSQL("DELETE FROM `goods_unit`");
      _db.execSQL("DELETE FROM `goods_label`");
      _db.execSQL("DELETE FROM `goods_info`");
      _db.execSQL("DELETE FROM `goods_package`");
      _db.execSQL("DELETE FROM `goods_inventory`");
      _db.execSQL("DELETE FROM `goods_inventory_lock`");
      _db.execSQL("DELETE FROM `goods_specification`");
      _db.execSQL("DELETE FROM `goods_practice_category`");
      _db.execSQL("DELETE FROM `goods_practice`");
      _db.execSQL("DELETE FROM `goods_ingredient_category`");
      _db.execSQL("DELETE FROM `goods_ingredient`");
      _db.execSQL("DELETE FROM `ass_goods_specification`");
      _db.execSQL("DELETE FROM `ass_goods_practice`");
      _db.execSQL("DELETE FROM `ass_goods_ingredient`");
      _db.execSQL("DELETE FROM `ass_package_goods`");
      _db.execSQL("DELETE FROM `ass_goods_label`");
      _db.execSQL("DELETE FROM `order_info`");
      _db.execSQL("DELETE FROM `order_info_detail`");
      _db.execSQL("DELETE FROM `order_audit_request_snapshot`");
      _db.execSQL("DELETE FROM `order_approval_continuation`");
      _db.execSQL("DELETE FROM `order_flow_config`");
      _db.execSQL("DELETE FROM `order_goods_item`");
      _db.execSQL("DELETE FROM `order_package_item`");
      _db.execSQL("DELETE FROM `order_payment`");
      _db.execSQL("DELETE FROM `order_payment_transaction`");
      _db.execSQL("DELETE FROM `order_tax_record`");
      _db.execSQL("DELETE FROM `order_additional_record`");
      _db.execSQL("DELETE FROM `order_process_order_link`");
      _db.execSQL("DELETE FROM `order_process_upload_task`");
      _db.execSQL("DELETE FROM `order_process`");
      _db.execSQL("DELETE FROM `order_process_upload_boundary`");
      _db.execSQL("DELETE FROM `order_backend_acknowledgement`");
      _db.execSQL("DELETE FROM `handover_record`");
      _db.execSQL("DELETE FROM `member_recharge_record`");
      _db.execSQL("DELETE FROM `mem_recharge_setting`");
      _db.execSQL("DELETE FROM `pay_channel`");
      _db.execSQL("DELETE FROM `shop_additional_fee`");
      _db.execSQL("DELETE FROM `shop_cash_denomination`");
      _db.execSQL("DELETE FROM `shop_erase_config`");
      _db.execSQL("DELETE FROM `shop_info`");
      _db.execSQL("DELETE FROM `shop_note`");
      _db.execSQL("DELETE FROM `shop_pay_channel`");
      _db.execSQL("DELETE FROM `shop_payee_bill`");
      _db.execSQL("DELETE FROM `shop_scan_config`");
      _db.execSQL("DELETE FROM `shop_stall`");
      _db.execSQL("DELETE FROM `shop_service_fee`");
      _db.execSQL("DELETE FROM `shop_tax_fee`");
      _db.execSQL("DELETE FROM `printer_device_config`");
      _db.execSQL("DELETE FROM `printer_scene_binding`");
      _db.execSQL("DELETE FROM `printer_document_rule`");
      _db.execSQL("DELETE FROM `printer_runtime_status`");
      _db.execSQL("DELETE FROM `hold_order`");
      _db.execSQL("DELETE FROM `sync_outbox_event`");
      _db.execSQL("DELETE FROM `sync_inbox_event`");
      _db.execSQL("DELETE FROM `dining_queue_ticket`");
      _db.execSQL("DELETE FROM `dining_queue_counter`");
      super.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached because a delete threw, this rolls back every
      // delete together.
      super.endTransaction();
      // Runs after endTransaction so the emptied pages are copied from the write-ahead log into
      // the main file before vacuuming.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction; if the caller already held an outer one, endTransaction
      // leaves it open and the file is not shrunk.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
