/*
 * Maps laundry service records from Gson JSON into Realm objects and reads them back by id.
 * fromJSONArray passes each array element to fromJSON marked active and collects the results.
 * fromJSON fills a new object field by field, builds the nested category through
 * Category.fromJSON, and upserts the service into the given Realm, so callers must hold a write
 * transaction there.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Service : RealmObject(){

    enum class Type(value : String){
        NULL("null"),
        KILOAN("Kiloan"),
        SATUAN("Satuan"),
        SETRIKA("Setrika"),
        CUKERLIP("Cukerlip"),
        CUCI("Cuci"),
        KERING("Kering");
    }

    /**
     * Primary key: copyToRealmOrUpdate replaces a stored service with the same id instead of
     * adding a duplicate.
     */
    @PrimaryKey
    var id = 0
    var name : String? = null
    var price : Double = 0.0
    var type = 0
    var kilogram = 0
    var category : Category? = null
    var pictureURL : String? = null
    var isVoucher : Boolean = false
    var isSmartscale : Boolean = false
    var needPcsDetails : Boolean = false
    /**
     * fromJSON always sets this: true when reached through fromJSONArray, false by default.
     */
    var isActive : Boolean? = null
    var multipleMachineValue : Int? = null
    var machineDuration: Int? = null
    var washTimeDuration: Int = 0
    var dryTimeDuration: Int = 0

    companion object {

        /**
         * Each element must be a JSON object, or asJsonObject throws; an empty array yields an
         * empty list.
         */
        fun fromJSONArray(realm: Realm, serviceJSONArray : JsonArray) : RealmList<Service>{
            val services = RealmList<Service>()
            for(i in serviceJSONArray){
                val serviceData = i.asJsonObject
                val service = fromJSON(realm, serviceData, true)
                services.add(service)
            }

            return services
        }

        /**
         * id, name, price and type are read unconditionally; optional keys holding JSON null are
         * skipped, so those fields keep their defaults (0, false or null). The unmanaged instance
         * built here is returned, not the managed copy Realm stores.
         */
        fun fromJSON(realm: Realm, serviceData: JsonObject, isActive : Boolean = false) : Service{
            val service = Service()
            service.id = serviceData["id"].asInt
            service.name = serviceData["name"].asString
            service.price = serviceData["price"].asDouble
            service.type = serviceData["type"].asInt
            service.isActive = isActive
            if(!serviceData["kilogram"].isJsonNull){
                service.kilogram = serviceData["kilogram"].asInt
            }
            if(!serviceData["category"].isJsonNull) {
                service.category =
                    Category.fromJSON(realm, serviceData["category"].asJsonObject)
            }
            if(!serviceData["photo"].isJsonNull) {
                service.pictureURL = serviceData["photo"].asString
            }
            if(!serviceData["is_voucher"].isJsonNull){
                service.isVoucher = serviceData["is_voucher"].asBoolean
            }
            if(!serviceData["smartscale"].isJsonNull){
                service.isSmartscale = serviceData["smartscale"].asBoolean
            }
            if(!serviceData["need_pcs_details"].isJsonNull){
                service.needPcsDetails = serviceData["need_pcs_details"].asBoolean
            }
            if(!serviceData["multiple_machine_value"].isJsonNull){
                service.multipleMachineValue = serviceData["multiple_machine_value"].asInt
            }
            if(!serviceData["machine_duration"].isJsonNull){
                service.machineDuration = serviceData["machine_duration"].asInt
            }
            if(!serviceData["wash_time_duration"].isJsonNull){
                service.washTimeDuration = serviceData["wash_time_duration"].asInt
            }
            if(!serviceData["dry_time_duration"].isJsonNull){
                service.dryTimeDuration = serviceData["dry_time_duration"].asInt
            }


            // Upsert by id; Realm throws unless a write transaction is open on realm.
            realm.copyToRealmOrUpdate(service)
            return service
        }

        /**
         * Uses the default Realm instance, not the one given to the parsers, so the result is
         * managed by that instance; null when no row has this id.
         */
        fun get(id : Int) : Service?{
            return Realm.getDefaultInstance().where(Service::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
