// Stand-in for Cloud Firestore (not served here): an in-memory document store shared by the whole process.
// Whoever starts the app (a test, the start command) writes the documents the app reads with
// DocumentReference.set(Map), e.g. vezcoreAPI/<flavour> {base_url, requestKey} and configurations/*.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
