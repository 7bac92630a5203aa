/*
 * Stores payment methods from Gson JSON in Realm and builds name lists for pickers, each list
 * being a different filter over the active methods. fromJSONArray sends each object to fromJSON,
 * which upserts by id and so needs an open write transaction. The list getters and the
 * voucher-position getters query the default Realm instance afresh on every read. Each position
 * getter runs the same filter as one list getter, so its index points into that list.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.ArrayList

open class PaymentMethod : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var code: String? = null
    var name: String? = null
    var isActive: Boolean = false



    /**
     * Returns true for the codes cash and credit, and false for any other code, including null.
     */
    fun isCash(): Boolean {
        return code in arrayOf("cash", "credit")
    }


    companion object {
        fun fromJSONArray(realm: Realm, dataJSONArray: JsonArray): RealmList<PaymentMethod> {
            val paymentMethods = RealmList<PaymentMethod>()

            for (item in dataJSONArray) {
                val jsonObject: JsonObject = item.asJsonObject;

                val paymentMethod: PaymentMethod = this.fromJSON(realm, jsonObject)
                paymentMethods.add(paymentMethod)

            }

            return paymentMethods
        }

        fun fromJSON(realm: Realm, paymentMethodData: JsonObject): PaymentMethod {
            val paymentMethod: PaymentMethod = PaymentMethod().apply {
                // All four keys are required. The active flag comes from the snake_case key
                // is_active.
                id = paymentMethodData.get("id").asInt
                name = paymentMethodData.get("name").asString
                code = paymentMethodData.get("code").asString
                isActive = paymentMethodData.get("is_active").asBoolean
            }

            realm.copyToRealmOrUpdate(paymentMethod)
            return paymentMethod
        }

        /**
         * Looks up by display name, not id. If several share a name, only the first match is
         * returned, and null if none exists.
         */
        operator fun get(name: String): PaymentMethod? {
            return Realm.getDefaultInstance().where(PaymentMethod::class.java).equalTo("name", name).findFirst()
        }

        /**
         * Gives the names of active methods in query result order. The index from
         * voucherPositionInAllPaymentMethods refers to positions in this list.
         */
        val allPaymentMethods: ArrayList<String>
            get() {
                val paymentMethods: ArrayList<String> = ArrayList()
                val realmResults = Realm.getDefaultInstance().where(PaymentMethod::class.java).equalTo("isActive", true).findAll()

                for (paymentMethod in realmResults) {
                    // name!! throws if a stored active method has a null name. fromJSON always
                    // sets name from asString.
                    paymentMethods.add(paymentMethod.name!!)
                }

                return paymentMethods
            }

        // index of the voucher method among active methods, or -1
        val voucherPositionInAllPaymentMethods: Int
            get() {

                val realmResults = Realm.getDefaultInstance().where(PaymentMethod::class.java).equalTo("isActive", true).findAll()

                // The loop counts positions until the voucher code appears. For active methods
                // cash, voucher, transfer it returns 1.
                var index = 0
                for (paymentMethod in realmResults) {
                    if (paymentMethod.code == "voucher") {
                        return index
                    }
                    index++
                }
                return -1
            }

        /**
         * Same as the full active list but without multipayment itself.
         * voucherPositionInAllPaymentMethodWithoutMultipayments indexes into this list.
         */
        val allPaymentMethodWithoutMultipayments: ArrayList<String>
            get() {
                val paymentMethods: ArrayList<String> = ArrayList()
                val realmResults = Realm.getDefaultInstance().where(PaymentMethod::class.java)
                        .equalTo("isActive", true)
                        .notEqualTo("code", "multipayment")
                        .findAll()

                for (paymentMethod in realmResults) {
                    paymentMethods.add(paymentMethod.name!!)
                }

                return paymentMethods
            }


        /**
         * Keeps only methods for direct payment by leaving out multipayment, voucher, balance,
         * cashback and credit.
         */
        val allPaymentMethodForRegularPayment: ArrayList<String>
            get() {
                val paymentMethods: ArrayList<String> = ArrayList()
                val realmResults = Realm.getDefaultInstance().where(PaymentMethod::class.java)
                        .equalTo("isActive", true)
                        .notEqualTo("code", "multipayment")
                        .notEqualTo("code", "voucher")
                        .notEqualTo("code", "balance")
                        .notEqualTo("code", "cashback")
                        .notEqualTo("code", "credit")
                        .findAll()

                for (paymentMethod in realmResults) {
                    paymentMethods.add(paymentMethod.name!!)
                }

                return paymentMethods
            }

        // index of the voucher method among active non-multipayment methods, or -1
        val voucherPositionInAllPaymentMethodWithoutMultipayments: Int
            get() {
                // This filter matches allPaymentMethodWithoutMultipayments, so the index matches
                // positions in that list.
                val realmResults = Realm.getDefaultInstance().where(PaymentMethod::class.java)
                        .equalTo("isActive", true)
                        .notEqualTo("code", "multipayment")
                        .findAll()

                var index = 0
                for (paymentMethod in realmResults) {
                    if (paymentMethod.code == "voucher") {
                        return index
                    }

                    index++
                }

                return -1
            }

        /**
         * Lists the methods that can be combined in a multipayment. It leaves out multipayment,
         * cashback and credit but keeps voucher and balance.
         */
        val allPaymentMethodForMultipayments: ArrayList<String>
            get() {
                val paymentMethods: ArrayList<String> = ArrayList()
                val realmResults = Realm.getDefaultInstance().where(PaymentMethod::class.java)
                        .equalTo("isActive", true)
                        .notEqualTo("code", "multipayment")
                        .notEqualTo("code", "cashback")
                        .notEqualTo("code", "credit")
                        .findAll()

                for (paymentMethod in realmResults) {
                    paymentMethods.add(paymentMethod.name!!)
                }

                return paymentMethods
            }
    }
}
