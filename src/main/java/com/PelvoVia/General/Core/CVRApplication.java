package com.PelvoVia.General.Core;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.analitics.amplitude.AmplitudeHelper;
import com.PelvoVia.analitics.facebook.FacebookHelper;
import com.PelvoVia.license.LicenseService;
import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The application: installs the crash handler and prepares what the recorders need.
 */
public class CVRApplication extends Application {

    public enum TypeApplication {
        CallVoiceRecFull,
        CallVoiceRecFree
    }

    /** The licence state; LicenseHelper's answer is written here. */
    public static boolean licensePurchase = false;

    private static final TypeApplication TYPE_APPLICATION = TypeApplication.CallVoiceRecFree;
    private static final Typeface TYPE_FACE = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private static final Typeface TYPE_FACE_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CRExceptionHandler(this));
        // The analytics' SDK starts here (its library's manifest would start it through a provider)
        FacebookSdk.sdkInitialize(this);
        // Both analytics name this install by its Firebase instance id
        String customId = FirebaseInstanceId.getInstance().getToken();
        AmplitudeHelper.INSTANCE.initialize(this, this, customId);
        FacebookHelper.INSTANCE.initialize(customId);
        prepareApplication(this);
        LicenseService.Companion.startServiceRefreshSchedule(this);
    }

    public static TypeApplication getTypeApplication() {
        return TYPE_APPLICATION;
    }

    /** Applies the settings: called at start and after the settings are imported. */
    public static void prepareApplication(Context context) {
        Settings settings = new Settings(context);
        // one cleanup schedule at a time: each enabling call enqueues another copy
        WorkerUtils.INSTANCE.runCleanupWork(false);
        if (settings.getCallRecord().getStorageDayRecords() > 0 || settings.getVoiceRecord().getStorageDayRecords() > 0)
            WorkerUtils.INSTANCE.runCleanupWork(true);
        WorkerUtils.INSTANCE.runInitWork(context);
    }

    public static void setTypeFace(TextView textView) {
        if (textView != null)
            textView.setTypeface(TYPE_FACE);
    }

    public static void setTypeFaceRegular(TextView textView) {
        if (textView != null)
            textView.setTypeface(TYPE_FACE_REGULAR);
    }
}
