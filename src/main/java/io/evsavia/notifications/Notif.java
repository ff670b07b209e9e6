package io.evsavia.notifications;

public class Notif {
    static {
       // Runs once at class initialization, before any native method here is called.
       NativeLoader.init();
    }

    public static native int stp();

    public static native int load();

    public static native int stt(int test);

}
