/*
 * Carries one metric sample between JavaScript and storage in both directions. toMetric builds the
 * entity to persist, and fromMetric rebuilds the record from a stored entity. The params map is
 * the only field reshaped on the way: MapSerializer writes it and MapParser reads it back, so the
 * two must agree on a format for a round trip to return the same map.
 */
package expo.modules.appmetrics.storage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import unnamed.Introspection
import unnamed.MapParser
import unnamed.MapSerializer
import unnamed.MetricEntity
import unnamed.Timestamps

@Introspection
data class JsMetric(
    @Field var sessionId: String,
    @Field var category: String,
    @Field var name: String,
    @Field var value: Double,
    @Field var timestamp: String = Timestamps.currentTimestamp(),
    @Field var routeName: String? = null,
    @Field var updateId: String? = null,
    @Field var params: Map<String, Any?>? = null
) : Record {

    fun toMetric(): MetricEntity = MetricEntity(
        sessionId = sessionId,
        timestamp = timestamp,
        category = category,
        name = name,
        value = value,
        routeName = routeName,
        updateId = updateId,
        params = params?.let { params -> MapSerializer.serialize(params) }
    )

    companion object {
        // Inverse of toMetric: every column is copied back one to one, and params is handed to
        // MapParser.parse.
        fun fromMetric(metric: MetricEntity): JsMetric = JsMetric(
            sessionId = metric.sessionId,
            timestamp = metric.timestamp,
            category = metric.category,
            name = metric.name,
            value = metric.value,
            routeName = metric.routeName,
            updateId = metric.updateId,
            params = MapParser.parse(metric.params)
        )
    }
}
