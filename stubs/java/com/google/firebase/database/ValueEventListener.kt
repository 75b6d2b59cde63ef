// Замена клиента Firebase Realtime Database (com.google.firebase:firebase-database нет в доступных реестрах).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}

/**
 * Holds only a message, unlike the real class, which also has an error code.
 */
class DatabaseError(val message: String) {
    fun toException(): Exception = Exception(message)
}
