package com.selvero.xyxpos.core.data.db

import android.content.Context
import android.os.Looper
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoreDatabaseManager {
    private const val DATABASE_NAME = "core_room.db"

    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    private var database: CoreRoomDatabase? = null

    @Volatile
    private var initialized = false

    private val openLock = Any()

    /** 仅记录应用上下文，不触发 Room 打开或迁移。 */
    fun prepare(context: Context) {
        applicationContext = context.applicationContext
    }

    /** Room 真正打开发生在后台线程，确保迁移和建库不会阻塞主线程。 */
    fun init(context: Context) {
        prepare(context)
        // Once opened, this returns before the main-thread check, so later calls are fine from any
        // thread.
        if (initialized) return
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "数据库打开和迁移必须在后台线程执行"
        }
        synchronized(openLock) {
            if (initialized) return
            // Reading writableDatabase forces Room to create or migrate now instead of on the
            // first query.
            getDatabase().openHelper.writableDatabase
            initialized = true
        }
    }

    /** suspend 启动入口仅在 IO 调度器触发初始化。 */
    suspend fun awaitInitialized() {
        withContext(Dispatchers.IO) {
            init(getApplicationContext())
        }
    }

    fun getDatabase(): CoreRoomDatabase {
        val existing = database
        if (existing != null) return existing
        // Checked again under the lock because another caller may have built the instance while
        // this one waited.
        return synchronized(this) {
            database ?: Room.databaseBuilder(
                getApplicationContext(),
                CoreRoomDatabase::class.java,
                DATABASE_NAME
            )
                .addMigrations(*CoreDatabaseMigrations.ALL)
                .build()
                .also { database = it }
        }
    }

    fun getApplicationContext(): Context {
        return checkNotNull(applicationContext) {
            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
        }
    }
}
