/*
 * Signs the user in to the backend in one of three ways: username and password posted to
 * auth/login/, or Google or Facebook sign-in that first produces a Firebase user whose uid is then
 * posted to auth/firebase-login/. The Google result comes back through onActivityResult under
 * GOOGLE_SIGNIN, goes to firebaseAuthWithGoogle, and ends in firebaseLogin. Every other activity
 * result is forwarded to the Facebook CallbackManager, whose registered callback passes the token
 * to handleFacebookAccessToken and then to firebaseLogin. A successful reply is handed to
 * Session.bootstrap, and the shared loading dialog is dismissed in each request's completion or
 * failure branch. A tap on tempText opens a dialog that stores a replacement base URL and restarts
 * the app.
 */
package mobile.saku.laundry.activities.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import java.util.Arrays

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseValidationMobileNumberActivity
import mobile.saku.laundry.activities.SplashScreenActivity
import mobile.saku.laundry.activities.offlines.OfflineIntroductionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString

class LoginActivity : BaseValidationMobileNumberActivity() {

    val activity: Activity = this
    /**
     * Request code that marks the Google sign-in result in onActivityResult; any result with a
     * different code is passed to the Facebook callback manager instead.
     */
    val GOOGLE_SIGNIN = 1

    /**
     * All three are set in onCreate, so using them before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAuth: FirebaseAuth
    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var mCallbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Must exist before any click handler or sign-in callback runs, since all of them show or
        // dismiss it.
        loadingDialog = LoadingDialog(activity)
        mAuth = FirebaseAuth.getInstance()

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.request_id_token))
            .requestEmail()
            .build()
        // The ID token requested above is what firebaseAuthWithGoogle later turns into a Firebase
        // credential, so dropping requestIdToken breaks the Google path.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Configure Facebook Sign In
        mCallbackManager = CallbackManager.Factory.create()
        // This callback only fires when onActivityResult forwards the Facebook login result to
        // mCallbackManager.
        LoginManager.getInstance()
            .registerCallback(
                mCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        handleFacebookAccessToken(loginResult.accessToken)
                    }

                    // A cancelled Facebook login leaves the screen unchanged and shows no message.
                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                        Alert.dialog(
                            activity,
                            getResourcesString(
                                this@LoginActivity,
                                R.string.login_page_login_facebook_failed_message
                            )
                        )
                    }
                })


        // Tapping this text is the only way to reach the base URL dialog.
        val tempText = findViewById<TextView>(R.id.tempText)
        tempText.setOnClickListener{ openSetBaseUrl() }

        val sakuIcon: ImageView = findViewById(R.id.sakuIcon)
        sakuIcon.setOnClickListener {
            val intent = Intent(this, OfflineIntroductionActivity::class.java)
            startActivity(intent)
        }
    }

    fun openSetBaseUrl() {
        val builder = AlertDialog.Builder(this)
        val view: View = this.layoutInflater.inflate(
            R.layout.input_dialog,
            null)
        builder.setView(view)
        val et = view.findViewById<View>(R.id.input) as EditText
        builder.setTitle("Masukan perubahan BASE URL")

        // On submit the session is cleared, the raw text is saved under TEST_BASE_URL, and
        // SplashScreenActivity is started while this activity finishes. Nothing checks the text,
        // so an empty entry is saved as it stands.
        builder.setPositiveButton(
            "Submit"
        ) { _, _ ->
            Session.clear(this)
            val url = et.text.toString()
            val preferences = Preferences(this)
            preferences.set("TEST_BASE_URL", url)
            Toast.makeText(
                this,
                "Perubahan BASE URL berhasil dilakukan",
                Toast.LENGTH_LONG
            ).show()
            startActivity(Intent(this, SplashScreenActivity::class.java))
            finish()
        }
        val alert = builder.create()
        alert.show()
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        loadingDialog.show()
        // The Firebase credential is built from the Google ID token alone, with null passed for
        // the access token.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this
            ) { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    // Sign in success, log in to the backend with the Firebase user
                    val user: FirebaseUser = mAuth.getCurrentUser()!!
                    // The non-null assertion relies on Firebase having a current user once
                    // signInWithCredential succeeds. The loading dialog stays open until
                    // firebaseLogin's request completes.
                    firebaseLogin(user)
                } else {
                    // If sign in fails, display a message to the user.
                    Alert.dialog(
                        activity,
                        getResourcesString(
                            this@LoginActivity,
                            R.string.login_page_login_google_failed_message
                        )
                    )
                    // On failure firebaseLogin is never called, so the dialog has to be closed
                    // here.
                    loadingDialog.dismissIfNeeded()
                }
            }
    }

    /**
     * Follows the same path as the Google flow, but exchanges the Facebook access token string for
     * the Firebase credential.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(
                this
            ) { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    // Sign in success, log in to the backend with the Firebase user
                    val user: FirebaseUser = mAuth.getCurrentUser()!!
                    firebaseLogin(user)
                } else {
                    // If sign in fails, display a message to the user.
                    Alert.dialog(
                        activity,
                        getResourcesString(
                            this@LoginActivity,
                            R.string.login_page_login_facebook_failed_message
                        )
                    )
                    loadingDialog.dismissIfNeeded()
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GOOGLE_SIGNIN) { // result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
            // getResult with ApiException::class.java throws that exception when Google sign-in
            // did not succeed, which sends control to the catch block below.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(
                    ApiException::class.java
                )
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                e.printStackTrace()
                Alert.dialog(
                    activity,
                    getResourcesString(this, R.string.login_page_login_google_failed_message)
                )
            }
        } else {
            // Without this forwarding the FacebookCallback registered in onCreate would never
            // receive a success, cancel or error.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds the Firebase uid to the common parameters from API.getJSONParams and posts them.
     * Registered users get a session, and others are sent to CheckAccountActivity to register.
     */
    fun firebaseLogin(user: FirebaseUser) {
        val json = API.getJSONParams(this)
        json.addProperty("firebase_auth_uid", user.uid)
        val ionFuture = API.createPostRequest(this, "auth/firebase-login/", json)
        ionFuture!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The dialog is dismissed as soon as the request completes, whether or not e is
                // set, before the response is examined.
                Utils.dismissDialog(loadingDialog)
                val activity = this@LoginActivity
                // Only onSuccess is supplied here, so error replies and a null result are handled
                // entirely inside API.handleIonResponse.
                API.handleIonResponse(activity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // A session_key in the reply marks an already registered account. Its
                        // absence is the only signal used to send the user to registration.
                        if (response.has("session_key")) {
                            Session.bootstrap(this@LoginActivity.activity, response)
                        } else { // Due for register (not registered)
                            val intent =
                                Intent(this@LoginActivity, CheckAccountActivity::class.java)
                            startActivity(intent)
                        }
                    }

                })
            }
        })
    }

    /**
     * Both checks compare with an exact empty string, so input of only spaces passes and is sent
     * to the server.
     */
    fun buttonLoginOnClick(view: View) {
        var username = findViewById<EditText>(R.id.username)
        if (username.text.toString() == "") {
            Alert.dialog(
                this,
                getResourcesString(this, R.string.login_page_username_required_message))
            return
        }

        var password: EditText = findViewById(R.id.password)
        if (password.getText().toString() == "") {
            Alert.dialog(
                this,
                getResourcesString(this, R.string.login_page_password_required_message))
            return
        }

        // The username and password are read again from their views, and the FCM token stored
        // under fcmToken is attached as push_notification_key.
        val json = API.getJSONParams(this)
        json.addProperty(
            "username",
            (findViewById<View>(R.id.username) as EditText).text.toString()
        )
        json.addProperty("password", (findViewById<View>(R.id.password) as EditText).text.toString())
        json.addProperty(
            "push_notification_key", Preferences(this).getString("fcmToken"))
        // The dialog is shown only after both fields pass, so the early returns above never leave
        // it open.
        loadingDialog.show()
        val ionFuture = API.createPostRequest(this, "auth/login/", json)

        ionFuture!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(loadingDialog)
                API.handleIonResponse(this@LoginActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // An employeePermissions array that is present but empty blocks the login
                        // with a toast. Examples: [] gives the toast and no session, while ["x"]
                        // or a reply with no employeePermissions key goes on to Session.bootstrap.
                        if (
                            response.has("employeePermissions") &&
                            response.getAsJsonArray("employeePermissions").size() == 0
                        ) {
                            Toast.makeText(
                                this@LoginActivity,
                                getResourcesString(
                                    this@LoginActivity,
                                    R.string.login_page_not_permissions_message),
                                Toast.LENGTH_LONG
                            ).show()
                        } else Session.bootstrap(this@LoginActivity, response)
                    }
                })
            }
        })
    }

    fun resetPasswordOnClick(view: View) {
        startActivity(Intent(this, ResetPasswordActivity::class.java))
    }

    fun registerButtonOnClick(view: View) {
        startActivity(Intent(this, CheckAccountActivity::class.java))
    }

    fun offlineModeOnClick(view: View) {
        startActivity(Intent(this, OfflineIntroductionActivity::class.java))
    }

    /**
     * Starts Google's sign-in screen. Its result comes back to onActivityResult tagged with
     * GOOGLE_SIGNIN.
     */
    fun loginWithGoogleOnClick(view: View) {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_SIGNIN)
    }

    fun loginWithFacebookOnClick(view: View) {
        // Asks for the email and public_profile permissions. The outcome arrives through
        // onActivityResult and reaches the callback registered in onCreate.
        LoginManager.getInstance()
            .logInWithReadPermissions(this, Arrays.asList("email", "public_profile"))
    }
}
