// Замена клиента Firebase Realtime Database (com.google.firebase:firebase-database-ktx нет в доступных реестрах).
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
