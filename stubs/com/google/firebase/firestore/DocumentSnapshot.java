// Stand-in for Cloud Firestore (not served here): a read copy of one document (null data: no such document).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        return data == null ? null : (String) data.get(field);
    }

    // Firestore keeps whole numbers as 64-bit, so an Integer that was set reads back as a Long.
    public Long getLong(String field) {
        Number value = data == null ? null : (Number) data.get(field);
        return value == null ? null : value.longValue();
    }
}
