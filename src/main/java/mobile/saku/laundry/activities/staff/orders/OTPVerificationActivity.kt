/*
 * Verifies a phone number by SMS code through Firebase phone authentication, then fetches a fresh
 * ID token and returns RESULT_OK to the caller. onCreate rewrites the number, starts verification
 * and a 60-second resend countdown. The one callbacks object then does one of three things: it
 * signs in directly when Firebase completes verification itself, it stores verificationId and
 * resendToken when a code is sent, or it ends the screen through a forced dialog on failure.
 * Submitting needs the verificationId from onCodeSent, and resending is allowed only once
 * countDown reaches 0.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.core.showDialogMessage

class OTPVerificationActivity : BaseActivity() {
    /**
     * The first verification and every resend use this same object, so their results update the
     * same fields.
     */
    lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    lateinit var firebaseAuth: FirebaseAuth
    lateinit var loadingDialog: LoadingDialog
    /**
     * Stays null until onCodeSent runs, and the resend call passes whatever value it holds.
     */
    var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    var verificationId: String? = null
    lateinit var mobileNumber: String
    /**
     * Seconds left before a resend is allowed. It starts at 60 so resend is blocked even before
     * the first tick, and 0 unlocks it.
     */
    var countDown = 60
    var userToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)

        loadingDialog = LoadingDialog(this)
        firebaseAuth = FirebaseAuth.getInstance()
        // A missing extra becomes an empty string rather than null.
        mobileNumber = intent.getStringExtra("mobileNumber").orEmpty()
        findViewById<TextView>(R.id.subtitleTextView).text = resources.getString(
            R.string.otp_verification_subtitle,mobileNumber
        )

        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Firebase can finish verification without the typed code, and this credential is
            // signed in directly.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Utils.dismissDialog(loadingDialog)
                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                Utils.dismissDialog(loadingDialog)

                // Invalid credentials show Firebase's own message, and other failures show the
                // generic error. Every branch uses showForceDialog, so the screen closes when the
                // user taps OK.
                when (e) {
                    is FirebaseAuthInvalidCredentialsException -> {
                        showForceDialog(e.message!!)
                    }
                    is FirebaseTooManyRequestsException -> {
                        showForceDialog(getResourcesString(
                            this@OTPVerificationActivity,
                            R.string.otp_verification_error
                        ))
                    }
                    else -> {
                        showForceDialog(getResourcesString(
                            this@OTPVerificationActivity,
                            R.string.otp_verification_error
                        ))
                    }
                }
            }

            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken,
            ) {
                Utils.dismissDialog(loadingDialog)
                // The qualified this is needed because the parameter has the same name as the
                // property.
                this@OTPVerificationActivity.verificationId = verificationId
                this@OTPVerificationActivity.resendToken = token
            }
        }

        // Local numbers starting with "08" are converted to the +62 international format
        if(mobileNumber.startsWith("08")){
            // Drops only the leading 0, for example 08123456 becomes +628123456.
            mobileNumber = "+62" + mobileNumber.substring(1)
        }
        loadingDialog.show()
        // The 60-second timeout matches the resend countdown started next.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60, TimeUnit.SECONDS, this, callbacks)
        startCountDown()
    }

    fun startCountDown(){
        val resendText = getResourcesString(
            this,
            R.string.otp_verification_resend
        )
        val countdownTimer = object: CountDownTimer(60000, 1000){
            override fun onTick(millisUntilFinished: Long) {
                // Truncating division, so 59400 ms left shows 59.
                countDown = (millisUntilFinished / 1000).toInt()
                findViewById<TextView>(R.id.resendTextView).text = resendText + " : $countDown"
            }

            // Setting 0 here is what lets resendButtonOnClick proceed.
            override fun onFinish() {
                countDown = 0
                findViewById<TextView>(R.id.resendTextView).text = resendText
            }
        }
        countdownTimer.start()
    }

    fun resendButtonOnClick(view: View){
        if(countDown != 0){
            showDialogMessage(this, R.string.otp_verification_countdown_error)
            return
        }
        loadingDialog.show()
        // Passing resendToken asks Firebase to send a new code for the same number.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60,
            TimeUnit.SECONDS, this, callbacks, resendToken)
        startCountDown()
    }

    /**
     * On success it goes on to getToken. A wrong code shows a message and keeps the screen open
     * for another try, and any other error closes the screen.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        loadingDialog.show()
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    getToken()
                } else {
                    Utils.dismissDialog(loadingDialog)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        showDialogMessage(this, R.string.otp_verification_incorrect)
                    }else{
                        showForceDialog(getResourcesString(
                            this@OTPVerificationActivity,
                            R.string.otp_verification_error))
                    }
                }
            }
    }

    fun getToken(){
        // currentUser is set by the successful sign-in that leads here, and true forces a fresh
        // token instead of a cached one.
        firebaseAuth.currentUser!!.getIdToken(true)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    userToken = task.result!!.token
                    // The result carries no extras, and the token stays only in userToken.
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    showForceDialog(getResourcesString(
                        this@OTPVerificationActivity,
                        R.string.otp_verification_error))
                }
            }
    }

    fun submitButtonOnClick(view: View){
        try{
            // Until onCodeSent sets verificationId, the !! throws, and the catch shows that
            // exception's message.
            val credential = PhoneAuthProvider.getCredential(verificationId!!,findViewById<EditText>(R.id.otpEditText).text.toString())
            signInWithPhoneAuthCredential(credential)
        }catch(exception: Exception){
            Alert.dialog(this, exception.message.toString())
        }
    }

    /**
     * Tapping OK finishes the screen without calling setResult, so the caller gets
     * RESULT_CANCELED.
     */
    fun showForceDialog(message: String){
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getResourcesString(this, R.string.ok)) { dialog, id ->
                finish()
            }
            .show()
    }

}
