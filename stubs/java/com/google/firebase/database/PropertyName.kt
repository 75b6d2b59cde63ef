// Замена клиента Firebase Realtime Database (com.google.firebase:firebase-database нет в доступных реестрах).
package com.google.firebase.database

/** Имя поля узла базы, под которым хранится свойство. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
