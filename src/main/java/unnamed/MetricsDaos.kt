/*
 * The data access objects that MetricsDatabase hands out, one per area of the metrics store.
 */
package unnamed

import androidx.room.Dao

@Dao
interface MetricDao

@Dao
interface SessionDao

@Dao
interface RecordDao

@Dao
interface SummaryDao

@Dao
interface TagDao
