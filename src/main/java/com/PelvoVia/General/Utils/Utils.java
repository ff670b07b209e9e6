package com.PelvoVia.General.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Static helpers shared by the call recorder and the voice recorder.
 */
public class Utils {

    /**
     * How many records the free version may keep in, or queue for, the cloud.
     */
    public static final int MAX_COUNT_SYNC_RECORDS_FREE = 10;

    // ------- contacts

    private static Cursor queryPhoneLookup(Context context, String phoneNumber, String column) {
        if (TextUtils.isEmpty(phoneNumber)) return null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            return context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        } catch (RuntimeException e) {
            // no permission to read contacts or no contacts provider
            return null;
        }
    }

    public static boolean existContact(Context context, String phoneNumber) {
        return findContactId(context, phoneNumber) > 0;
    }

    /**
     * @return the id of the contact with this number, or 0 when there is none
     */
    public static int findContactId(Context context, String phoneNumber) {
        Cursor cursor = queryPhoneLookup(context, phoneNumber, ContactsContract.PhoneLookup._ID);
        try {
            if (cursor != null && cursor.moveToFirst()) return cursor.getInt(0);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * @return the name of the contact with this number, or null when there is none
     */
    public static String getNameSubscr(Context context, String phoneNumber) {
        Cursor cursor = queryPhoneLookup(context, phoneNumber, ContactsContract.PhoneLookup.DISPLAY_NAME);
        try {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static InputStream getContactPhoto(Context context, long contactId) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        try {
            return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the Action of the exception for this number (1 - record, 0 - do not record), or -1
     * when the number has no exception
     */
    public static int checkStateInExceptions(Context context, String phoneNumber) {
        Cursor cursor = DBContentProviderManager.Exceptions.getOfPhoneNumber(context, phoneNumber);
        try {
            // Exceptions store Action 2 for "record" and 1 for "do not record"
            if (cursor != null && cursor.moveToFirst()) return cursor.getInt(cursor.getColumnIndexOrThrow("Action")) == 2 ? 1 : 0;
            return -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // ------- files and paths

    /**
     * Adds the separator to the end of a directory that lacks it; an empty path stays empty.
     */
    public static String normalDir(String dir) {
        if (TextUtils.isEmpty(dir) || dir.endsWith(File.separator)) return dir == null ? "" : dir;
        return dir + File.separator;
    }

    public static String getDirOfPath(String path) {
        String parent = new File(path).getParent();
        return parent == null ? "" : parent;
    }

    public static String getNameLastElemOfPath(String path) {
        return new File(path).getName();
    }

    /**
     * @return the extension of the file name without the dot, or "" when it has none
     */
    public static String getFileFormat(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getFileSizeForView(Context context, long size, boolean showBytes) {
        String[] units = {context.getString(R.string.txt_size_b), context.getString(R.string.txt_size_Kb),
                context.getString(R.string.txt_size_Mb), context.getString(R.string.txt_size_Gb),
                context.getString(R.string.txt_size_Tb)};
        return getFileSizeForView(context, size, units, showBytes);
    }

    /**
     * @param units     names of B, KB, MB, GB, TB
     * @param showBytes false shows sizes under 1 KB in KB too
     */
    public static String getFileSizeForView(Context context, long size, String[] units, boolean showBytes) {
        int unit = 0;
        double value = Math.max(size, 0);
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (!showBytes && unit == 0) {
            value /= 1024;
            unit = 1;
        }
        return new DecimalFormat("#,##0.##").format(value) + " " + units[unit];
    }

    /**
     * @return the duration of the audio file in ms, 0 when it cannot be read
     */
    public static int calculateDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    // ------- time

    /**
     * @param ms duration in ms
     * @return "mm:ss", or "H:mm:ss" from one hour on
     */
    public static String convertTimeUnixToNormal(int ms) {
        long seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600)
            return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @param ms time left in ms
     * @return "HH:mm:ss", the hours not wrapping at a day
     */
    public static String convertTimeUnixToNormal2(int ms, Context context) {
        long seconds = Math.max(ms, 0) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * A time mark stored in the database as text in ms, shown as convertTimeUnixToNormal does.
     */
    public static String convertTimeDbMsToNormal(String ms) {
        try {
            return convertTimeUnixToNormal((int) Long.parseLong(ms.trim()));
        } catch (NumberFormatException e) {
            return ms;
        }
    }

    public static String convertDateToDateDB(Date date) {
        return new SimpleDateFormat(Const.DateTimeFormatDB).format(date);
    }

    public static boolean isYesterDay(long ms) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ms);
        return yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return whole days from dateFrom to dateTo, negative when dateTo is earlier
     */
    public static int getCountDayDateDiff(Date dateFrom, Date dateTo) {
        return (int) ((dateTo.getTime() - dateFrom.getTime()) / (24L * 60 * 60 * 1000));
    }

    public static int getPercentageProgress(int total, int done) {
        if (total <= 0) return 0;
        return (int) (done * 100L / total);
    }

    // ------- SQL

    /**
     * @return "col in (1,2,3)", or "col in ()", which matches nothing, for an empty list
     */
    public static String genSectionIn(String col, ArrayList<Integer> ids) {
        return String.format("%s in (%s)", col, ids == null ? "" : TextUtils.join(",", ids));
    }

    // ------- network and services

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isDeviceOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Starts the service; from Android 8 a start refused in the background is made as a
     * foreground start.
     */
    public static void startServiceFromSDK(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw e;
            context.startForegroundService(intent);
        }
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ------- sharing and playing

    private static Uri getUriForFile(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static Intent createAudioSharingIntent(ArrayList<String> paths, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) uris.add(getUriForFile(context, path));

        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Opens the record in a player of the device.
     */
    public static void playRecordIn(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(context, path), "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ------- free version

    public static boolean isPelreLinFree(CVRApplication.TypeApplication typeApplication) {
        return typeApplication != CVRApplication.TypeApplication.CallVoiceRecFull;
    }

    public static boolean isVoiceRecFree(CVRApplication.TypeApplication typeApplication) {
        return typeApplication != CVRApplication.TypeApplication.CallVoiceRecFull;
    }

    /**
     * Whether the records, with those already in or queued for the cloud, exceed the free limit.
     */
    public static boolean maxLimitCountSyncCRecords(Context context, ArrayList<Integer> ids) {
        return countSyncRecords(DBContentProviderManager.CallRecordsDataCloud.getData(context,
                new String[]{"Fk_id_record"}, whereSyncRecords(ids), DBContentProviderManager.args(ids.toArray()), null)) + ids.size() > MAX_COUNT_SYNC_RECORDS_FREE;
    }

    public static boolean maxLimitCountSyncVRecords(Context context, ArrayList<Integer> ids) {
        return countSyncRecords(DBContentProviderManager.VoiceRecordsDataCloud.getData(context,
                new String[]{"Fk_id_record"}, whereSyncRecords(ids), DBContentProviderManager.args(ids.toArray()), null)) + ids.size() > MAX_COUNT_SYNC_RECORDS_FREE;
    }

    private static String whereSyncRecords(ArrayList<Integer> ids) {
        String where = "(FileLocationReal != 0 or ActionSync = 1)";
        return ids.isEmpty() ? where : where + " and not " + DBContentProviderManager.inIds("Fk_id_record", ids);
    }

    private static int countSyncRecords(Cursor cursor) {
        if (cursor == null) return 0;
        try {
            ArrayList<Integer> records = new ArrayList<>();
            while (cursor.moveToNext()) {
                if (!records.contains(cursor.getInt(0))) records.add(cursor.getInt(0));
            }
            return records.size();
        } finally {
            cursor.close();
        }
    }

    public static void showDialogBuyFullVersion(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.btn_label_Buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openActivityFullVersion(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void openActivityFullVersion(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.PelvoVia.license.OfferActivity"));
    }

    /**
     * Opens the page of this application in the store, to rate it.
     */
    public static void openActivityThisVersion(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /**
     * Whether the current recording settings are one of the configurations known for this
     * device's maker (assets/ConfigurationsManual.json).
     */
    public static boolean checkThisSettingsIsExist(Context context, Settings settings) throws IOException {
        Settings.CallRecord callRecord = settings.getCallRecord();
        InputStreamReader reader = new InputStreamReader(context.getAssets().open("ConfigurationsManual.json"), "UTF-8");
        try {
            for (JsonElement element : new JsonParser().parse(reader).getAsJsonArray()) {
                JsonObject device = element.getAsJsonObject();
                if (device.get("manufacturer").getAsString().equalsIgnoreCase(Build.MANUFACTURER)
                        && device.has("formatFile") && !device.get("formatFile").isJsonNull()
                        && callRecord.getFormatFile().equals(device.get("formatFile").getAsString())
                        && callRecord.getAudioSourceInc() == device.get("audioSourceInc").getAsInt()
                        && callRecord.getAudioSourceOut() == device.get("audioSourceOut").getAsInt()
                        && callRecord.getPauseBeforeRecordInc() == device.get("pauseBeforeRecInc").getAsInt()
                        && callRecord.getPauseBeforeRecordOut() == device.get("pauseBeforeRecOut").getAsInt())
                    return true;
            }
            return false;
        } finally {
            reader.close();
        }
    }

    // ------- device

    public static String getDeviceInfo() {
        StringBuilder info = new StringBuilder();
        info.append("\n/------Device------//");
        info.append("\n  Manufacturer: ").append(Build.MANUFACTURER);
        info.append("\n  Model: ").append(Build.MODEL);
        info.append("\n  Device: ").append(Build.DEVICE);
        info.append("\n  Product: ").append(Build.PRODUCT);
        info.append("\n  Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        info.append("\n  Build: ").append(Build.DISPLAY);
        return info.toString();
    }

    public static int convertDpToPixel(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
