/*
 * Robolectric tests for the app-metrics storage layer. They convert a JsMetric to its entity and
 * back, turn a stored log entry into a JsLogRecord with parsed attributes, and build the shared
 * MetricsDatabase under two concurrent first calls. The entity keeps params as a JSON string, so
 * the round trip checks that nulls, nested maps and lists survive MapSerializer and MapParser.
 */
package expo.modules.appmetrics.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.LogRecordEntity
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class AppMetricsStorageTest {
    @Test
    fun metricGoesToItsEntityAndBackUnchanged() {
        // A null value, a list holding null and a map, and an empty map are the shapes a JSON
        // round trip could drop or change.
        val params = mapOf(
            "route" to "home",
            "ratio" to 0.5,
            "cold" to true,
            "missing" to null,
            "nested" to mapOf("tags" to listOf("a", null, mapOf("depth" to 2)), "empty" to emptyMap<String, Any?>()),
        )
        val metric = JsMetric("session-1", "navigation", "ttr", 120.5, routeName = "Home", params = params)

        val entity = metric.toMetric()
        assertTrue(entity.params is String)
        // Equality holds because JSON reads 2 back as an Int and 0.5 as a Double, matching the
        // original values.
        assertEquals(metric, JsMetric.fromMetric(entity))
        // Null params stay null rather than becoming an empty map.
        assertNull(JsMetric.fromMetric(metric.copy(params = null).toMetric()).params)
        // The timestamp left out of the constructor is the current instant, checked to within a
        // minute either way.
        assertTrue(Duration.between(Instant.parse(metric.timestamp), Instant.now()).abs() < Duration.ofMinutes(1))
    }

    @Test
    fun logEntryBecomesARecordWithParsedAttributes() {
        // The attributes arrive as a JSON string holding a boolean and an int array.
        val entry = LogRecordEntity("2026-01-01T00:00:00Z", "startup", null, "info", """{"cold":true,"ids":[1,2]}""")

        assertEquals(
            JsLogRecord("2026-01-01T00:00:00Z", "startup", null, "info", mapOf("cold" to true, "ids" to listOf(1, 2))),
            JsLogRecord.fromEntry(entry),
        )
        assertNull(JsLogRecord.fromEntry(entry.copy(attributes = null)).attributes)
    }

    @Test
    fun getDatabaseBuildsOneSharedAppMetricsDatabase() {
        val context = RuntimeEnvironment.getApplication()
        // Clearing the private INSTANCE field makes this test build the database from scratch even
        // if another test built it first.
        MetricsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val built = arrayOfNulls<MetricsDatabase>(2)
        // Both callers find no instance and wait on the lock together before either builds.
        val callers = synchronized(MetricsDatabase) {
            (0..1).map { i -> Thread { built[i] = MetricsDatabase.getDatabase(context) }.apply { start() } }
                .onEach { while (it.state != Thread.State.BLOCKED) Thread.sleep(1) }
        }
        // Joining both threads ensures each result is stored before it is compared.
        callers.forEach { it.join() }
        val database = built[0]!!

        // Both threads got one object, so the second caller reused the first caller's build.
        assertSame(database, built[1])
        assertSame(database, MetricsDatabase.getDatabase(context))
        assertEquals("app_metrics", database.openHelper.databaseName)
        val tables = database.openHelper.readableDatabase
            .query("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('metrics', 'log_records')")
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toSet() }
        // Only tables with these two names are queried, so other tables do not affect the set.
        assertEquals(setOf("metrics", "log_records"), tables)
        listOf(database.getMetricDao(), database.getSessionDao(), database.getRecordDao(), database.getSummaryDao(), database.getTagDao())
            .forEach { assertNotNull(it) }
    }
}
