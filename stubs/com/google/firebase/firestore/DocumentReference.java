// Stand-in for Cloud Firestore's document reference: reads and writes the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * A missing document answers with a snapshot whose exists() is false; the licence server
     * ("license/...") always refuses.
     */
    public Task<DocumentSnapshot> get() {
        if (path.startsWith("license/"))
            return Task.forException(new IllegalStateException("PERMISSION_DENIED: " + path));
        Map<String, Object> data = firestore.read(path);
        return Task.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
    }

    /** Stores a map as it is, or an object as the values of its getters. */
    public Task<Void> set(Object data) {
        Map<String, Object> fields = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet())
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
        } else {
            try {
                for (Method method : data.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
                            || Modifier.isStatic(method.getModifiers()) || name.equals("getClass"))
                        continue;
                    fields.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(data));
                }
            } catch (ReflectiveOperationException e) {
                return Task.forException(e);
            }
        }
        if (!firestore.write(path, fields))
            return Task.forException(new IllegalStateException("PERMISSION_DENIED: " + path));
        return Task.forResult(null);
    }
}
