// Stand-in for Firebase Auth (not served here): anonymous sign-in only. There is no current user until
// signInAnonymously() succeeds; every sign-in of the process gives the same user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID = UUID.randomUUID().toString().replace("-", "");
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(UID);
        return Tasks.forResult(new AuthResult());
    }
}
