/*
 * Describes one branch record as stored in the database, with each Kotlin property bound to its
 * upper-case database key through getter and setter PropertyName annotations.
 */
package ru.miteno.wc_irkutsk

import com.google.firebase.database.PropertyName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which
 * Firebase needs to create and fill the object by reflection.
 */
data class Branch (
    @get:PropertyName("ID") @set:PropertyName("ID") var id: Int = 0,
    @get:PropertyName("ADDRESS") @set:PropertyName("ADDRESS") var address: String = "",
    @get:PropertyName("BARCOLOR") @set:PropertyName("BARCOLOR") var barColor: String = "",
    @get:PropertyName("ERRMSG") @set:PropertyName("ERRMSG") var errMsg: String = "",
    @get:PropertyName("NAME") @set:PropertyName("NAME") var name: String = "",
    @get:PropertyName("ONSERVICE") @set:PropertyName("ONSERVICE") var onService: Int = 0,
    @get:PropertyName("PINGURL") @set:PropertyName("PINGURL") var pingUrl: String = "",
    @get:PropertyName("SHOWJSERR") @set:PropertyName("SHOWJSERR") var showJsErr: Int = 0,
    @get:PropertyName("STATUS") @set:PropertyName("STATUS") var status: Int = 0,
    @get:PropertyName("TOPIC") @set:PropertyName("TOPIC") var topic: String = "",
    @get:PropertyName("URL") @set:PropertyName("URL") var url: String = ""
)
