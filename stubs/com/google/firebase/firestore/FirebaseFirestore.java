// Stand-in for Cloud Firestore: documents kept in memory for the process. The "license"
// collection is a licence server's answer: it always refuses, and never holds a document.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null)
            instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    synchronized boolean write(String path, Map<String, Object> data) {
        if (path.startsWith("license/"))
            return false;
        documents.put(path, data);
        return true;
    }
}
