/*
 * Realm record of a logged request with an id, a timestamp set when created, and free-text detail.
 */
package mobile.saku.laundry.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class RequestLog : RealmObject() {
    @PrimaryKey
    var id: Int = 0

    var date: Date = Date()
    var detail: String? = null
}
