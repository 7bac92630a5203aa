/*
 * Fills the profile form from saved preferences, loads every Realm store into a picker, and on
 * submit validates the fields, posts them to users/edit-profile/, saves the returned user and
 * finishes with RESULT_OK. The store choice is held by two fields: currentStoreID keeps the saved
 * preference until the user picks a store, after which it is 0 and storeSelected holds the picked
 * position. submitOnClick reads both fields to decide which store ID to send.
 */
package mobile.saku.laundry.activities.customers

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.gson.JsonObject

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_edit_profile.*

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User

class EditProfileActivity : BaseActivity() {

    lateinit var preferences: Preferences
    /**
     * Holds store IDs in the same order as the picker's names, so a spinner position indexes both
     * lists.
     */
    lateinit var storeIds: ArrayList<Int>
    /**
     * A nonzero value means the saved preference is still in effect, and 0 means the user has
     * picked a store by position.
     */
    var currentStoreID = 0
    var storeSelected = 0
    val genders = arrayOf("Male", "Female")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        preferences = Preferences(this)

        setupViews()

        // Only customers may change their preferred store
        if (preferences.getInt("type") != User.Type.CUSTOMER.ordinal)
            storeLayout.visibility = View.GONE
    }

    fun setupViews() {
        name.setText(preferences.getString("name"))
        mobile_number.setText(preferences.getString("mobileNumber"))
        email.setText(preferences.getString("email"))
        address.setText(preferences.getString("address"))

        val genderAdapter = ArrayAdapter(this, R.layout.simple_spinner, genders)
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.adapter = genderAdapter
        // Gender is stored 1-based (1 Male, 2 Female), so subtracting 1 gives the spinner
        // position; submit adds 1 back.
        genderSpinner.setSelection(preferences.getInt("gender") - 1)

        val db = Realm.getDefaultInstance()
        val stores = db.where(Store::class.java).findAll()
        val storeNames = ArrayList<String>()
        storeIds = ArrayList()
        for (store in stores) {
            storeNames.add(store.name!!)
            storeIds.add(store.id)
        }
        currentStoreID = preferences.getInt("storePreferenceID")
        val store = Store.get(currentStoreID)
        // Throws if the saved preference ID has no matching store in Realm.
        storeTextView.text = store!!.name

        storeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
                storeSelected = position
                // Zeroing the ID makes submitOnClick send storeIds[storeSelected] instead of the
                // old preference.
                currentStoreID = 0
                storeTextView.text = storeNames[storeSelected]
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {

            }
        }

        // The adapter is attached only when the row is tapped, and performClick then opens the
        // otherwise hidden spinner's dropdown.
        storeLayout.setOnClickListener {
            val storeAdapter = ArrayAdapter(this, R.layout.simple_spinner, storeNames)
            storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            storeSpinner.adapter = storeAdapter
            // Attaching the adapter reports a selection; start it on the store already in effect.
            storeSpinner.setSelection(if (currentStoreID != 0) storeIds.indexOf(currentStoreID) else storeSelected)
            storeSpinner.performClick()
        }
    }

    fun submitOnClick(view: View) {
        if (!Validator.validateMinLength(name, 3)) {
            Alert.dialog(this, "Mohon masukan nama sesuai KTP")
            return
        }

        if (!Validator.validateEmail(email)) {
            Alert.dialog(this, "Mohon masukan email yang valid")
            return
        }

        // Only emptiness is checked here; the number's format is not validated.
        if (mobile_number.text.toString() == "") {
            Alert.dialog(this, "Mohon masukan nomor HP Anda")
            return
        }

        if (address.text.toString() == "") {
            Alert.dialog(this, "Mohon masukan Alamat Anda")
            return
        }

        val context = this
        val jsonParams = API.getJSONParams(context)
        jsonParams.addProperty("name", name.text.toString())
        jsonParams.addProperty("email", email.text.toString())
        jsonParams.addProperty("mobile_number", mobile_number.text.toString())
        jsonParams.addProperty("address", address.text.toString())
        // ArrayAdapter uses the position as the item ID, so Male sends 1 and Female sends 2.
        jsonParams.addProperty("gender", genderSpinner.selectedItemId + 1)

        // For example, an untouched preference of 5 sends 5, while picking position 2 sends
        // storeIds[2].
        var storePreference = currentStoreID
        if (storePreference == 0)
            storePreference = storeIds[storeSelected]

        jsonParams.addProperty("store_preference", storePreference)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        val request = API.createPostRequest(this, "users/edit-profile/", jsonParams)
        request!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    // The returned user is saved before the result is set and the screen closes.
                    Session.saveUserData(this@EditProfileActivity, response.getAsJsonObject("user"))

                    Toast.makeText(this@EditProfileActivity, "Profil berhasil diupdate", Toast.LENGTH_LONG).show()
                    setResult(android.app.Activity.RESULT_OK)
                    finish()
                }
            })
        }
    }
}
