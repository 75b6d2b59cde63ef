// Замена клиента Firebase Realtime Database (com.google.firebase:firebase-database нет в доступных реестрах):
// читает узел через REST-форму базы, GET <databaseUrl>/<path>.json.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONTokener

class FirebaseDatabase private constructor(private val databaseUrl: String) {

    fun getReference(path: String) = DatabaseReference("${databaseUrl.trimEnd('/')}/$path.json")

    companion object {
        /** URL базы берётся из настроек приложения Firebase по умолчанию (firebase_database_url). */
        @JvmStatic
        fun getInstance() = FirebaseDatabase(requireNotNull(FirebaseApp.getInstance().options.databaseUrl))
    }
}

class DatabaseReference internal constructor(private val url: String) {

    /** Читает узел в фоне и отдаёт результат слушателю в главном потоке. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        // Reads the node only once, while the real client calls the listener again on every later
        // change.
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    main.post { listener.onCancelled(DatabaseError("HTTP $code: $url")) }
                    return@thread
                }
                val json = JSONTokener(connection.inputStream.bufferedReader().use { it.readText() }).nextValue()
                main.post { listener.onDataChange(DataSnapshot(json)) }
            } catch (e: Exception) {
                main.post { listener.onCancelled(DatabaseError("$url: $e")) }
            }
        }
        return listener
    }
}
