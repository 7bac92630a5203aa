/*
 * Realm list of ItemPcs entries keyed by UUID, with a lookup by UUID and a sum of their
 * quantities.
 */
package mobile.saku.laundry.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ListOfItemPcs : RealmObject() {
    @PrimaryKey
    var uuid: String? = null
    var itemPieces: RealmList<ItemPcs> = RealmList()

    companion object {
        fun get(uuid: String): ListOfItemPcs? {
            return Realm.getDefaultInstance().where(ListOfItemPcs::class.java)
                .equalTo("uuid", uuid)
                .findFirst()
        }
    }

    /**
     * Adds up every entry's quantity; for example, entries of 2 and 3 give 5, and an empty list
     * gives 0.
     */
    fun getTotalPcs(): Int {
        var result = 0
        itemPieces.forEach {
            result += it.quantity
        }
        return result
    }
}
