/*
 * Timestamps as stored by the metrics records: ISO-8601 instants in UTC.
 */
package unnamed

import java.time.Instant

object Timestamps {
    fun currentTimestamp(): String = Instant.now().toString()
}
