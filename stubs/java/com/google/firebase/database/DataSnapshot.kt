// Замена клиента Firebase Realtime Database (com.google.firebase:firebase-database нет в доступных реестрах).
package com.google.firebase.database

import org.json.JSONArray
import org.json.JSONObject

/** Снимок узла, прочитанного из JSON базы. Целые числа отдаются как Long, как в настоящем клиенте. */
class DataSnapshot(private val json: Any?) {
    val children: Iterable<DataSnapshot>
        get() = when (json) {
            is JSONObject -> json.keys().asSequence().map { DataSnapshot(json.opt(it)) }.toList()
            is JSONArray -> (0 until json.length()).map { DataSnapshot(json.opt(it)) }
            else -> emptyList()
        }

    /**
     * Unlike the real client, a slash-separated path is not followed here; only a direct key is.
     */
    fun child(path: String): DataSnapshot = DataSnapshot((json as? JSONObject)?.opt(path))

    /** Значение поля узла */
    val value: Any?
        get() = when (json) {
            is Number -> if (json.toDouble() % 1.0 == 0.0) json.toLong() else json.toDouble()
            JSONObject.NULL -> null
            else -> json
        }
}
