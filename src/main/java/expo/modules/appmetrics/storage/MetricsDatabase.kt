/*
 * Declares the app-metrics database, with one abstract accessor per DAO, and hands out a shared
 * instance of it. On first use, getDatabase builds the database through Room's builder and caches
 * it in INSTANCE for later callers.
 */
package expo.modules.appmetrics.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import unnamed.LogRecordEntity
import unnamed.MetricDao
import unnamed.MetricEntity
import unnamed.RecordDao
import unnamed.SessionDao
import unnamed.SummaryDao
import unnamed.TagDao

@Database(entities = [MetricEntity::class, LogRecordEntity::class], version = 1)
internal abstract class MetricsDatabase : RoomDatabase() {

    abstract fun getMetricDao(): MetricDao
    abstract fun getSessionDao(): SessionDao
    abstract fun getRecordDao(): RecordDao
    abstract fun getSummaryDao(): SummaryDao
    abstract fun getTagDao(): TagDao

    companion object {
        @Volatile
        private var INSTANCE: MetricsDatabase? = null

        /**
         * The fast path returns the cached instance without locking; a caller takes the lock and
         * builds only when INSTANCE is still null under it. Building from applicationContext keeps
         * the long-lived cached instance from holding an Activity or other short-lived context.
         */
        fun getDatabase(context: Context): MetricsDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                MetricsDatabase::class.java,
                "app_metrics"
            ).fallbackToDestructiveMigration(false).build().also { INSTANCE = it }
        }
    }
}
