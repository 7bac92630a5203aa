/*
 * Realm record pairing a master piece with a count, keyed by UUID.
 */
package mobile.saku.laundry.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ItemPcs : RealmObject() {
    @PrimaryKey
    var uuid: String? = null
    var pcs: MasterPieces? = null
    var quantity: Int = 0
}
