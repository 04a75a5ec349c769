/*
 * Holds one breadcrumb entry (message, category, level, optional logger field groups and a
 * timestamp) and turns it into JSON. All field groups are merged into one nested object, and the
 * date is formatted through the passed EventData.
 */
package io.belriza

import io.belriza.model.EventData
import org.json.JSONObject
import java.util.Date

internal class BreadCrumb(
    private val message: String,
    private val category: String,
    private val level: BreadCrumbLevel,
    private val fields: List<LoggerFields>?,
    private val timeStamp: Date
) : JsonSerializer {
    private fun JSONObject.putFields(fields: LoggerFields) {
        fields.getFields().forEach {
            put(it.key, it.value)
        }
    }
    override fun toJson(formatter: EventData) = JSONObject().apply {
        put("message", message)
        put("category", category)
        put("level", level)
        // Groups are merged in list order, so a key in a later group overwrites the same key from
        // an earlier one. A null fields list still writes an empty fields object.
        put("fields", JSONObject().also { json ->
            fields?.forEach {
                json.putFields(it)
            }
        })
        put("timestamp", formatter.formatDate(timeStamp))
    }

    override fun toString(): String {
        return "BreadCrumb{" +
                "message='" + message + '\'' +
                ", category='" + category + '\'' +
                ", level=" + level +
                ", fields=" + fields +
                ", timeStamp=" + timeStamp +
                '}'
    }
}
