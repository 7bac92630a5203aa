/*
 * Keeps laundry machine records in Realm and builds them from Gson JSON payloads. fromJSONArray
 * first clears isActive on every stored machine, then fromJSON upserts each payload entry with
 * isActive set to true. After a sync, only machines in the latest payload are active. Both writers
 * call copyToRealmOrUpdate, so they must run inside an open Realm write transaction, and records
 * match on the id primary key.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Machine : RealmObject() {
    @PrimaryKey
    var id = 0
    var name: String? = null
    var duration = 0
    var washDuration = 0
    var dryDuration = 0
    var type = 0
    var isActive = false
    var staId = 0
    var extraWashDuration = 0
    var extraDryDuration = 0
    var countdown = 0
    var integrationType = 1
    var ipAddress: String? = null
    var port: String? = null
    var kilogram = 0
    var price = 0.0
    /**
     * With extra false, the base duration is returned for any type. With extra true, type 1 gives
     * extraWashDuration and every other type gives extraDryDuration, so type 2 with extra true
     * returns extraDryDuration.
     */
    fun getDuration(extra: Boolean = false): Int {
        return if (!extra) duration else if (type == 1) extraWashDuration else extraDryDuration
    }

    // Getter-call forms used by OfflineMachineSelectionActivity
    @JvmName("ipAddressOf") fun getIpAddress() = ipAddress
    @JvmName("portOf") fun getPort() = port
    @JvmName("staIdOf") fun getStaId() = staId
    @JvmName("nameOf") fun getName() = name
    @JvmName("typeOf") fun getType() = type

    companion object {
        fun fromJSONArray(realm: Realm, machineJSONArray: JsonArray): RealmList<Machine> {
            // Mark every stored machine inactive; the ones in the payload are reactivated by fromJSON
            val deactivatedMachineList = realm.where(Machine::class.java).findAll()
            // Deactivation has to run before the payload loop, or the machines in the payload
            // would be switched back off.
            for (deactivatedMachine in deactivatedMachineList) {
                deactivatedMachine.isActive = false
                realm.copyToRealmOrUpdate(deactivatedMachine)
            }
            val machineList = RealmList<Machine>()
            for (machineData in machineJSONArray) {
                machineList.add(fromJSON(realm, machineData.asJsonObject))
            }
            return machineList
        }

        fun fromJSON(realm: Realm, machineData: JsonObject): Machine {
            val machine = Machine()
            // Each key read here without a null check is required: an absent key yields null and
            // the conversion throws, so one malformed entry aborts the whole array.
            machine.id = machineData["id"].asInt
            machine.name = machineData["name"].asString
            machine.type = machineData["type"].asInt
            machine.duration = machineData["duration"].asInt
            machine.washDuration = machineData["washDuration"].asInt
            machine.dryDuration = machineData["dryDuration"].asInt
            machine.extraWashDuration = machineData["extraWash"].asInt
            machine.extraDryDuration = machineData["extraDry"].asInt
            machine.staId = machineData["staId"].asInt
            machine.countdown = machineData["countdown"].asInt
            machine.integrationType = machineData["integrationType"].asInt
            machine.price = machineData["price"].asDouble
            machine.isActive = true
            // kilogram, ipAddress and port may be JSON null, which leaves 0 or null, but the keys
            // themselves must still be present.
            if (!machineData["kilogram"].isJsonNull) machine.kilogram = machineData["kilogram"].asInt
            if (!machineData["ipAddress"].isJsonNull) {
                machine.ipAddress = machineData["ipAddress"].asString
            }
            if (!machineData["port"].isJsonNull) {
                machine.port = machineData["port"].asString
            }
            // The upsert by id overwrites every field of a stored machine, and the object returned
            // is the one built here, not the managed copy.
            realm.copyToRealmOrUpdate(machine)
            return machine
        }

        operator fun get(id: Int): Machine? {
            // Returns null when no stored machine has this id.
            val realm = Realm.getDefaultInstance()
            return realm.where(Machine::class.java).equalTo("id", id).findFirst()
        }
    }
}
