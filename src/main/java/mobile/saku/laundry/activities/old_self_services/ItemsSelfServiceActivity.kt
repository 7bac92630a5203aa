/*
 * Shows the self-service items stored in Realm, grouped by item type 1 to 4, and lets the user
 * start a machine with one of them. onCreate loads every SelfServiceItem, then setupUI makes each
 * type's layout visible only when it has items, shows their count, and stores the first item's id
 * in the matching field. The button handlers pass that id and a machine type to
 * StartMachineV2Activity. A RESULT_OK return then opens StartMachineSuccessActivity.
 */
package mobile.saku.laundry.activities.old_self_services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_items_self_service.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.staff.orders.StartMachineV2Activity
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.SelfServiceItem

class ItemsSelfServiceActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupUI runs, because setupUI and setupLayout both read it.
     */
    lateinit var items: RealmResults<SelfServiceItem>
    /**
     * These ids stay 0 unless setupLayout finds at least one item of the matching type.
     */
    var washId: Int = 0
    var dryId: Int = 0
    var extraWashId: Int = 0
    var extraDryId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_items_self_service)

        items = Realm.getDefaultInstance().where(SelfServiceItem::class.java).findAll()
        setupUI()
    }

    private fun setupUI() {
        val preferences = Preferences(this)

        // The count here is the total across all four types, not per type.
        titleTextView.text = "Hi " + preferences.getString("name") + "\n" +
                "Anda memilik " + items.size + " (WASH/DRY)"

        setupLayout(1, washLayout, washRemaining)
        setupLayout(2, dryLayout, dryRemaining)
        setupLayout(3, extraWashLayout, extraWashRemaining)
        setupLayout(4, extraDryLayout, extraDryRemaining)
    }

    fun setupLayout(type: Int, layout: RelativeLayout, remaining: TextView) {
        // This filters the already loaded results by type. For example, three type-2 items show
        // "3" in dryRemaining and put the first one's id into dryId.
        val itemsData = items.where().equalTo("type", type).findAll()
        if (!itemsData.isEmpty()) {
            layout.visibility = View.VISIBLE
            remaining.text = itemsData.size.toString()

            val id = itemsData.first()!!.id
            when (type) {
                1 -> washId = id
                2 -> dryId = id
                3 -> extraWashId = id
                4 -> extraDryId = id
            }
        }
    }

    fun washButtonOnClick(view: View) {
        openStartMachine(washId, 1)
    }

    fun dryButtonOnClick(view: View) {
        openStartMachine(dryId, 2)
    }

    /**
     * The extra wash and extra dry buttons send machine type 1 and 2, like plain wash and dry.
     * Only the item id comes from types 3 and 4.
     */
    fun extraWashButtonOnClick(view: View) {
        openStartMachine(extraWashId, 1)
    }

    fun extraDryButtonOnClick(view: View) {
        openStartMachine(extraDryId, 2)
    }

    fun contactButtonOnClick(view: View) {
        val preferences = Preferences(this)
        Alert.dialog(this, "Silahkan menghubungi " + preferences.getString("technicianContact"))
    }

    fun openStartMachine(id: Int, type: Int) {
        val intent = Intent(this, StartMachineV2Activity::class.java).apply {
            putExtra("id", id)
            putExtra("type", type)
            putExtra("hideEmployee", true)
        }
        // onActivityResult does not check request code 0, so any RESULT_OK return leads to the
        // success screen.
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            startActivity(Intent(this, StartMachineSuccessActivity::class.java))
        }
    }

    fun orderButtonOnClick(view: View) {
        finish()
    }

}
