/*
 * Keeps the signed-in state in two places: key/value Preferences and the default Realm database.
 * bootstrap takes a login response and saves the session key, the user, the employee store
 * settings when present, and the cached employees, machines, stores, banners and services. It then
 * opens the home screen that matches the user or employee type. clear reverses this at logout: it
 * wipes Preferences except two keys, deletes cached Realm tables, signs out of Firebase, cancels
 * the AlarmReceiver alarm and returns to LoginActivity. isAuthenticated and isIotMerchant only
 * read the keys that bootstrap and saveUserData write.
 */
package mobile.saku.laundry.core

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.activities.auth.LoginActivity
import mobile.saku.laundry.activities.menu.MainCourierActivity
import mobile.saku.laundry.activities.menu.MainCustomerActivity
import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.activities.menu.MainStaffIotMerchantActivity
import mobile.saku.laundry.activities.menu.MainWorkshopActivity
import mobile.saku.laundry.activities.self_services.MainSelfServiceActivity
import mobile.saku.laundry.models.Banner
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.BaseService
import mobile.saku.laundry.models.Category
import mobile.saku.laundry.models.Cost
import mobile.saku.laundry.models.CostType
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Employee
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Machine
import mobile.saku.laundry.models.MasterPieces
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.OrderLog
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Service
import mobile.saku.laundry.models.ServiceTag
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User
import mobile.saku.laundry.models.Workshop
import mobile.saku.laundry.models.WorkshopItem
import mobile.saku.laundry.models.WorkshopTransaction
import mobile.saku.laundry.receivers.AlarmReceiver

object Session {

        /**
         * True only while a non-empty "sessionKey" is stored; bootstrap writes it, and clear drops
         * it because it is not one of the two keys clear restores.
         */
        fun isAuthenticated(context: Context): Boolean {
                val preferences = Preferences(context)
                return preferences.getString("sessionKey").isNotEmpty()
        }

        /**
         * Reads the "type" key that saveUserData copies from the user JSON and compares it with
         * 12, the same value bootstrap uses to send a user to MainStaffIotMerchantActivity.
         */
        fun isIotMerchant(context: Context): Boolean {
                var preferences: Preferences = Preferences(context)
                return preferences.getInt("type") == 12
        }

        /**
         * The response must contain session_key, user, stores, banners and services; Gson returns
         * null for an absent key, so the following asString/asJsonArray call throws. With
         * withRedirect false, everything is still saved and the FCM token refreshed, but no
         * activity is started or finished.
         */
        fun bootstrap(activity: Activity, response: JsonObject, withRedirect: Boolean = true) {
                val preferences = Preferences(activity)

                preferences.set("sessionKey", response["session_key"].asString)

                // reset employee data
                val realmInstance = Realm.getDefaultInstance()
                // This delete runs before and outside the employeeStoreID check, so a response
                // without store data leaves these three tables empty. clear keeps them at logout,
                // which makes this the only place they are replaced.
                realmInstance.beginTransaction()
                realmInstance.where(Employee::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(BaseEmployee::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Machine::class.java).findAll().deleteAllFromRealm()
                realmInstance.commitTransaction()

                // save user
                saveUserData(activity, response["user"].asJsonObject)

                // Only the presence of employeeStoreID is tested; every other key in this block is
                // read unconditionally and must exist with a non-null value of the expected type.
                if (response.has("employeeStoreID")) {
                        preferences.set("employeeStoreNotes", response["employeeStoreNotes"].asString)
                        preferences.set("employeeStoreShareDecription", response["employeeStoreShareDecription"].asString)
                        preferences.set("employeeStoreID", response["employeeStoreID"].asInt)
                        preferences.set("employeeStorePrinterType", response["employeeStorePrinterType"].asInt)
                        preferences.set("employeeStoreBillFontType", response["employeeStoreBillFontType"].asInt)
                        preferences.set("employeeStoreWithDeliveryType", response["employeeStoreWithDeliveryType"].asBoolean)
                        preferences.set("employeeStoreTrackLogRequest", response["employeeStoreTrackLogRequest"].asBoolean)
                        preferences.set("employeeStoreHybridToWorkshop", response["employeeStoreHybridToWorkshop"].asBoolean)
                        preferences.set("employeeStoreSelfCleanIsActive", response["employeeStoreSelfCleanIsActive"].asBoolean)
                        preferences.set("employeeStore2StepMachineIsActive", response["employeeStore2StepMachineIsActive"].asBoolean)
                        preferences.set("employeeStoreSmartscaleIp", response["employeeStoreSmartscaleIp"].asString)
                        preferences.set("employeeStoreAppDisplaySelfService", response["employeeStoreAppDisplaySelfService"].asInt)
                        preferences.set("employeeType", response["employeeType"].asInt)
                        preferences.set("employeeID", response["employeeID"].asInt)
                        preferences.set("isWorkshop", response["isWorkshop"].asBoolean)
                        preferences.set("employeeChooseWorker", response["employeeChooseWorker"].asBoolean)
                        preferences.set("employeeChooseDriver", response["employeeChooseDriver"].asBoolean)

                        val employeePermissions = response.getAsJsonArray("employeePermissions")
                        // Permissions are stored as the array's JSON text, so readers must parse
                        // the string back into an array.
                        preferences.set("employeePermissions",  employeePermissions.toString())

                        // executeTransaction wraps the block in one write transaction on
                        // realmInstance and cancels it if the block throws. A failure parsing
                        // employees or machines therefore writes neither, and the sync time is
                        // only set after both have been parsed.
                        realmInstance.executeTransaction {
                                // save employee
                                BaseEmployee.fromJSONArray(realmInstance, response["employees"].asJsonArray)

                                // save machine
                                Machine.fromJSONArray(realmInstance, response["machines"].asJsonArray)

                                // set sync time
                                Sync.setSyncTime(activity, "stores")
                        }
                }

                // Stores, banners and services are saved for every user type, in their own
                // transaction, separate from the employee block above.
                realmInstance.executeTransaction {
                        // save stores
                        Store.fromJSONArray(realmInstance, response["stores"].asJsonArray)

                        // save banners
                        Banner.fromJSONArray(realmInstance, response["banners"].asJsonArray)

                        // save services
                        BaseService.fromJSONArray(realmInstance, response["services"].asJsonArray)
                }

                // refresh fcm token
                App.refreshFcmToken(activity.applicationContext)

                // The FCM refresh runs before this check, so it also happens for callers that only
                // want the data persisted.
                if (!withRedirect) {
                        return
                }

                // The type is read from the raw response, not from Preferences. It is compared in
                // turn with the ordinals of User.Type CUSTOMER, EMPLOYEE and WORKSHOP, then with
                // 12; any other value falls through to MainCourierActivity. For example, a type
                // equal to EMPLOYEE.ordinal gives MainStaffActivity.
                val userType = response["user"].asJsonObject["type"].asInt

                // redirect based on user type
                val intent = if (userType == User.Type.CUSTOMER.ordinal) {
                        Intent(activity, MainCustomerActivity::class.java)
                } else {
                        if (userType == User.Type.EMPLOYEE.ordinal) {
                                Intent(activity, MainStaffActivity::class.java)
                        } else {
                                if (userType == User.Type.WORKSHOP.ordinal) {
                                        Intent(activity, MainWorkshopActivity::class.java)
                                } else {
                                        if (userType == 12) {
                                                Intent(activity, MainStaffIotMerchantActivity::class.java)
                                        } else
                                                Intent(activity, MainCourierActivity::class.java)
                                }
                        }
                }
                // An employeeType of 4 overrides the screen chosen above, whatever the user type,
                // and sets selfServiceMode. employeeType is only written in the employeeStoreID
                // block, so this reads that value or whatever an earlier write left stored.
                if (preferences.getInt("employeeType") == 4) {
                        preferences.set("selfServiceMode", true)

                        // technicianContact may be JSON null, but the key itself must be present,
                        // because calling isJsonNull on a missing key throws.
                        if (!response["technicianContact"].isJsonNull)
                                preferences.set("technicianContact", response["technicianContact"].asString)

                        // CLEAR_TASK together with NEW_TASK makes the self-service screen the root
                        // of a fresh task, so Back cannot return to the login screen; finish()
                        // then ends the calling activity.
                        activity.startActivity(Intent(activity, MainSelfServiceActivity::class.java).apply {
                                flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                        activity.finish()
                } else {
                        // Same task reset as the self-service branch, applied to the screen chosen
                        // from the user type.
                        activity.startActivity(intent.apply {
                                flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                        activity.finish()
                }
        }

        /**
         * Overwrites the single stored payment under fixed keys, so only one payment is kept at a
         * time. All six fields must be present and non-null; amount is stored as a Float and
         * expiredTime as a Long.
         */
        fun savePaymentActive(context: Context, paymentJSON: JsonObject) {
                val preferences = Preferences(context)
                preferences.set("paymentID", paymentJSON["id"].asInt)
                preferences.set("paymentQRCode", paymentJSON["qrCode"].asString)
                preferences.set("paymentQrisAccountCode", paymentJSON["qrisAccountCode"].asString)
                preferences.set("paymentAmount", paymentJSON["amount"].asFloat)
                preferences.set("paymentStatus", paymentJSON["status"].asInt)
                preferences.set("paymentExpiredTime", paymentJSON["expiredTime"].asLong)
        }

        /**
         * Unlike saveUserData, mobile_number is read without a null check here, so a JSON null
         * mobile number throws.
         */
        fun saveDefaultCustomer(context: Context, json: JsonObject){
                val preferences = Preferences(context)
                preferences.set("defaultCustomerId", json["id"].asInt)
                preferences.set("defaultCustomerName", json["name"].asString)
                preferences.set("defaultCustomerMobileNumber", json["mobile_number"].asString)
        }

        /**
         * All three fields must be present, non-null strings; they replace any earlier trainer
         * support values.
         */
        fun saveTrainerSupport(context: Context, json: JsonObject){
                val preferences = Preferences(context)
                preferences.set("trainerSupportName", json["name"].asString)
                preferences.set("trainerSupportPhone", json["phone"].asString)
                preferences.set("trainerSupportPhotoUrl", json["photoUrl"].asString)
        }

        /**
         * id, name, type and is_superuser are required. The optional fields are written only when
         * non-null, so a null in a new response leaves any earlier stored value under that key in
         * place. Each optional key must still exist, because isJsonNull is called on it.
         */
        fun saveUserData(activity: Activity, response: JsonObject) {
                val preferences = Preferences(activity)

                preferences.set("id", response["id"].asInt)
                preferences.set("name", response["name"].asString)
                preferences.set("type", response["type"].asInt)
                preferences.set("isSuperuser", response["is_superuser"].asBoolean)

                if (!response["email"].isJsonNull) {
                        preferences.set("email", response["email"].asString)
                }

                if (!response["address"].isJsonNull) {
                        preferences.set("address", response["address"].asString)
                }

                if (!response["mobile_number"].isJsonNull) {
                        preferences.set("mobileNumber", response["mobile_number"].asString)
                }

                // The `!!` throws if DateUtils.fromDateString cannot parse the string; otherwise
                // its time value is stored as the birthday.
                if (!response["birthday"].isJsonNull) {
                        val birthday = DateUtils.fromDateString(response["birthday"].asString)
                        preferences.set("birthday", birthday!!.time)
                }
                if (!response["gender"].isJsonNull) {
                        preferences.set("gender", response["gender"].asInt)
                }
                // Only the id of the nested store_preference object is kept.
                if (!response["store_preference"].isJsonNull) {
                        preferences.set(
                                "storePreferenceID",
                                response["store_preference"].asJsonObject["id"].asInt
                        )
                }
        }

        fun clear(context: Context) {
                val preferences = Preferences(context)

                // These two values are read before the wipe and written back after it, so they
                // survive logout. Every other key, including sessionKey, is gone, and
                // isAuthenticated then returns false.
                val fcmToken = preferences.getString("fcmToken")
                val lastSyncData = preferences.getLong("lastSyncData")

                preferences.clear()

                preferences.set("fcmToken", fcmToken)
                preferences.set("lastSyncData", lastSyncData)

                // clear data on local db
                val realmInstance = Realm.getDefaultInstance()
                // All deletes share one transaction, so they commit together. Any model not listed
                // here keeps its rows after logout.
                realmInstance.beginTransaction()
                realmInstance.where(Banner::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Category::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Item::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Order::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(OrderLog::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(User::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Service::class.java).findAll().deleteAllFromRealm()
                // Employees (and machines) stay: offline mode logs in with them after a logout
                realmInstance.where(BaseService::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Workshop::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(WorkshopTransaction::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(WorkshopItem::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(CostType::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(Cost::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(PaymentMethod::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(MasterPieces::class.java).findAll().deleteAllFromRealm()
                realmInstance.where(ServiceTag::class.java).findAll().deleteAllFromRealm()
                realmInstance.commitTransaction()

                // Also signs out the Firebase user, independently of the app's own session key.
                FirebaseAuth.getInstance().signOut()

                // cancel only matches an alarm whose PendingIntent has the same request code (0)
                // and an equal Intent, so the alarm must have been scheduled with an AlarmReceiver
                // intent built the same way.
                val alarmIntent = Intent(context, AlarmReceiver::class.java)
                val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, 0))

                // NEW_TASK is required because the context passed in may not be an Activity, and
                // starting an activity from a non-activity context needs it; CLEAR_TASK removes
                // the signed-in screens from the back stack.
                val intent = Intent(context, LoginActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }

                context.startActivity(intent)

                // Only an Activity can be finished; for any other context, the new task started
                // above is the only visible change.
                if (context is Activity)
                        context.finish()
        }
}
