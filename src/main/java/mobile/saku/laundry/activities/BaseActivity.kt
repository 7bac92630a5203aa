package mobile.saku.laundry.activities

import androidx.appcompat.app.AppCompatActivity

/* Base of the app's screens; customers.BaseActivity adds the settings icon handler */
open class BaseActivity : AppCompatActivity()
