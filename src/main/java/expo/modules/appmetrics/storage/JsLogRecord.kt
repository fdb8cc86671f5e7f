/*
 * Copies a stored log entry into a record whose @Field properties the Expo module layer passes to
 * JavaScript. Every column is copied unchanged except attributes, which MapParser.parse turns into
 * a map.
 */
package expo.modules.appmetrics.storage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import unnamed.Introspection
import unnamed.LogRecordEntity
import unnamed.MapParser

@Introspection
data class JsLogRecord(
    @Field var timestamp: String,
    @Field var name: String,
    @Field var body: String?,
    @Field var severity: String,
    @Field var attributes: Map<String, Any?>?
) : Record {

    companion object {
        /**
         * This class converts only from storage outward; it has no method that builds a
         * LogRecordEntity back from a JsLogRecord.
         */
        fun fromEntry(entry: LogRecordEntity): JsLogRecord = JsLogRecord(
            timestamp = entry.timestamp,
            name = entry.name,
            body = entry.body,
            severity = entry.severity,
            attributes = MapParser.parse(entry.attributes)
        )
    }
}
