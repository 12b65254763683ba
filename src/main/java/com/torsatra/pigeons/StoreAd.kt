/*
 * Holds a store ad as stored in Firestore: the public no-argument constructor and mutable
 * properties let Firestore map documents to objects, and @Keep stops shrinking from renaming the
 * fields that must match document keys.
 */
package com.torsatra.pigeons

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

@Keep
class StoreAd {

    var id = ""

    //store owner id
    var userUid: String = ""
    var country: String = ""
    var city: String = ""

    /**
     * Defaults to a list holding one empty string, not an empty list.
     */
    var images: List<String> = listOf(String())
    var title: String = ""
    var description: String = ""
    var currency: String = ""

    /**
     * When left null on write, Firestore fills this in with the server's time.
     */
    @ServerTimestamp
    var addedDate: Timestamp? = null
    var phoneNumber: String = ""

    var adType: Int = 0
    var price: Int = 0
    var whatsApp: Boolean = false

    constructor()

    constructor(
        id: String,
        userUid: String,
        country: String,
        city: String,
        images: List<String>,
        title: String,
        description: String,
        adType: Int,
        price: Int,
        currency: String,
        addedDate: Timestamp,
        phoneNumber: String,
        whatsApp: Boolean
    ) {
        this.id = id
        this.userUid = userUid
        this.country = country
        this.city = city
        this.images = images
        this.title = title
        this.description = description
        this.adType = adType
        this.price = price
        this.currency = currency
        this.addedDate = addedDate
        this.phoneNumber = phoneNumber
        this.whatsApp = whatsApp
    }
}
