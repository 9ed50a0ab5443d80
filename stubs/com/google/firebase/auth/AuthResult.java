// Stand-in for Firebase Auth (not served here): the result of a sign-in; callers read the user from FirebaseAuth.
package com.google.firebase.auth;

public class AuthResult {
}
