// Stand-in for Firebase Auth (com.google.firebase.auth).
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super(verificationId);
        this.smsCode = smsCode;
    }
}
