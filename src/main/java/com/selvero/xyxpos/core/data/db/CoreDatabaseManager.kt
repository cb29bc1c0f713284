/*
 * Keeps a single lazily built Room database for the core tables, plus the application context it
 * needs. prepare must run first to store that context. getDatabase builds the database with every
 * migration in CoreDatabaseMigrations.ALL. init forces the real open, which runs any migration,
 * off the main thread, and does so once. awaitInitialized lets coroutines run init on the IO
 * dispatcher.
 */
package com.selvero.xyxpos.core.data.db

import android.content.Context
import android.os.Looper
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoreDatabaseManager {
    private const val DATABASE_NAME = "core_room.db"

    @Volatile
    private var preparedContext: Context? = null

    @Volatile
    private var openedDatabase: CoreRoomDatabase? = null

    /** The application context given to prepare; throws when prepare has not run. */
    val applicationContext: Context
        @JvmName("applicationContextProperty") get() = getApplicationContext()

    /** The database, built on first use (see getDatabase). */
    val database: CoreRoomDatabase
        @JvmName("databaseProperty") get() = getDatabase()

    @Volatile
    private var initialized = false

    private val openLock = Any()

    /** 仅记录应用上下文，不触发 Room 打开或迁移。 */
    fun prepare(context: Context) {
        preparedContext = context.applicationContext
    }

    /** Room 真正打开发生在后台线程，确保迁移和建库不会阻塞主线程。 */
    fun init(context: Context) {
        prepare(context)
        if (initialized) return
        // The main-thread check runs only until initialized is set; after that, init returns early
        // on any thread.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "数据库打开和迁移必须在后台线程执行"
        }
        synchronized(openLock) {
            if (initialized) return
            // Building with Room does not open the file. Asking for the writable database does, so
            // migrations run here.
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
        val existing = openedDatabase
        if (existing != null) return existing
        // This lock is on the object itself, not openLock. The second null check stops two racing
        // callers from building two instances.
        return synchronized(this) {
            openedDatabase ?: Room.databaseBuilder(
                getApplicationContext(),
                CoreRoomDatabase::class.java,
                DATABASE_NAME
            )
                .addMigrations(*CoreDatabaseMigrations.ALL)
                .build()
                .also { openedDatabase = it }
        }
    }

    /** Same as getDatabase; named for callers that need the database to exist. */
    fun requireDatabase(): CoreRoomDatabase = getDatabase()

    fun getApplicationContext(): Context {
        return checkNotNull(preparedContext) {
            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
        }
    }
}
