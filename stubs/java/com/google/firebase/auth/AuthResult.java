// Stand-in for Firebase Auth's AuthResult: a sign-in's result; the user is FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {
}
