// Stand-in for Firebase Auth phone sign-in (com.google.firebase.auth): no SMS is sent; the code is TEST_CODE.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    /** The one code that verifies any number, as for a fictional test number in the real service. */
    public static final String TEST_CODE = "123456";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** A number in +country format gets onCodeSent with the number as verification id; any other fails. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        // This stub ignores timeout, unit and activity, and never calls onVerificationCompleted,
        // whereas Firebase may verify the number by itself through instant validation or SMS
        // auto-retrieval.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phoneNumber.matches("\\+[0-9]{8,15}")) {
                callbacks.onCodeSent(phoneNumber, new ForceResendingToken());
            } else {
                callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                        "The format of the phone number provided is incorrect."));
            }
        });
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        // This stub ignores the resend token and repeats a plain verification.
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
    }
}
