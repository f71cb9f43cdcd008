package io.legado.app.data

/** The program's database, registered once at start (AppDatabase.create) and read with [get]. */
object AppDbProviders {
    @Volatile private var db: AppDatabase? = null

    fun register(database: AppDatabase) { db = database }
    fun get(): AppDatabase = db ?: error("AppDatabase not registered")
}

/** The same database for callers that reach it as `AppDatabaseProviders.get().appDb`. */
object AppDatabaseProviders {
    fun get(): AppDatabaseProviders = this
    val appDb: AppDatabase get() = AppDbProviders.get()
}
