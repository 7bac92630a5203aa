/*
 * Models a laundry service as a Realm object and builds it from Gson JSON. fromJSONArray passes
 * each array element to fromJSON, which fills the fields, parses the nested category through
 * Category.fromJSON and writes both into the given Realm. The companion get operator later reads a
 * stored service back by id from the default Realm. Since parsing writes to Realm, callers must
 * hold a write transaction on the realm they pass.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BaseService: RealmObject() {
    // 75% of the price, less 200
    val workshopPrice: Double
        get() = price * 0.75 - 200

    /**
     * As the primary key, a later fromJSON with the same id overwrites the stored row instead of
     * adding one.
     */
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var price:Double = 0.0
    /**
     * Kept as the raw integer from JSON; nothing here maps it to the Type enum.
     */
    var type: Int = 0
    var isActive: Boolean? = null
    var category: Category? = null
    enum class Type(value: String) {
        NULL("null"),

        KILOAN("Kiloan"),

        SATUAN("Satuan"),

        SETRIKA("Setrika"),

        CUKERLIP("Cukerlip");
    }
    var pictureURL: String? = null
    var isVoucher: Boolean = false
    var multipleMachineValue: Int? = null
    var maxKilogram: Int? = null
    var machineDuration: Int? = null
    var isSelfService: Boolean? = null
    /**
     * Nullable fields stay null when their JSON value is null, while non-null ones keep their
     * default of 0 or false.
     */
    var isSmartscale: Boolean = false
    var needPcsDetails: Boolean = false
    var washTimeDuration: Int = 0
    var dryTimeDuration: Int = 0

    companion object {
        /**
         * An empty array gives an empty list; a non-object element makes asJsonObject throw.
         */
        fun fromJSONArray(realm: Realm, serviceJSONArray: JsonArray): RealmList<BaseService> {
            val serviceList: RealmList<BaseService> = RealmList<BaseService>()

            for (_serviceData in serviceJSONArray) {
                val serviceData: JsonObject = _serviceData.asJsonObject
                val service: BaseService = fromJSON(realm, serviceData)
                serviceList.add(service)
            }

            return serviceList
        }

        fun fromJSON(realm: Realm, serviceData: JsonObject): BaseService {
            val service: BaseService = BaseService()
            // These four keys must be present and non-null, otherwise the Gson accessors throw.
            service.id = serviceData.get("id").asInt
            service.name = serviceData.get("name").asString
            service.price = serviceData.get("price").asDouble
            service.type = serviceData.get("type").asInt
            // Always marked active, whatever the JSON says.
            service.isActive = true

            // Each optional key must still exist, since get returns null for an absent key and
            // isJsonNull would then fail.
            if (!serviceData.get("category").isJsonNull)
                service.category = Category.fromJSON(realm, serviceData.get("category").asJsonObject)

            if (!serviceData.get("photo").isJsonNull)
                service.pictureURL = serviceData.get("photo").asString

            if (!serviceData.get("is_voucher").isJsonNull)
                service.isVoucher = serviceData.get("is_voucher").asBoolean

            if (!serviceData.get("is_self_service").isJsonNull)
                service.isSelfService = serviceData.get("is_self_service").asBoolean

            if (!serviceData.get("smartscale").isJsonNull)
                service.isSmartscale = serviceData.get("smartscale").asBoolean

            if (!serviceData.get("need_pcs_details").isJsonNull)
                service.needPcsDetails = serviceData.get("need_pcs_details").asBoolean

            if (!serviceData.get("multiple_machine_value").isJsonNull)
                service.multipleMachineValue = serviceData.get("multiple_machine_value").asInt

            if (!serviceData.get("max_kilogram").isJsonNull)
                service.maxKilogram = serviceData.get("max_kilogram").asInt

            if (!serviceData.get("machine_duration").isJsonNull)
                service.machineDuration = serviceData.get("machine_duration").asInt

            if (!serviceData.get("wash_time_duration").isJsonNull)
                service.washTimeDuration = serviceData.get("wash_time_duration").asInt

            if (!serviceData.get("dry_time_duration").isJsonNull)
                service.dryTimeDuration = serviceData.get("dry_time_duration").asInt

            // The returned object is the unmanaged instance built here, not the managed copy from
            // copyToRealmOrUpdate.
            realm.copyToRealmOrUpdate(service)
            return service
        }

        /**
         * Enables BaseService[id] and returns null when no stored service has that id.
         */
        operator fun get(id: Int): BaseService? {
            val realm = Realm.getDefaultInstance()
            return realm.where(BaseService::class.java).equalTo("id", id).findFirst()
        }
    }
}
