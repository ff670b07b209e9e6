package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Xml;
import com.PelvoVia.General.Receiver.CloudReceiver;
import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.badoo.mobile.util.WeakHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.InputStreamContent;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SyncGoogleDriveIService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    /**
     * Static and volatile because the static nested listeners have no service instance, and they
     * read it from the transfer thread.
     */
    private static volatile boolean FLAG_INTERRUPTED = false;

    private WeakHandler mHandler;

    private NotificationCompat.Builder mBuilder;
    private Intent mIntent;

    private volatile int mCountItemSyncProcessing = 0;
    private volatile int mCountItemSyncProcessed = 0;

    private String mMsgUpload = "";
    private boolean mFlagAuthorizationError = false;

    private ArrayList<String> mItemsSync = new ArrayList<String>();

    /**
     * Only 401 is acted on. It sets the authorization-error flag and restarts the service with
     * mIntent, so mIntent must already be set. All other status codes are ignored here.
     */
    private void handleHttpResponseException(HttpResponseException e) {
        switch (e.getStatusCode()) {
            case HttpStatusCodes.STATUS_CODE_UNAUTHORIZED:
                // ошибка авторизации: запоминаем её и перезапускаем сервис
                mFlagAuthorizationError = true;
                Utils.startServiceFromSDK(getApplicationContext(), mIntent);
                break;
        }
    }

    /**
     * Keeps names unique and returns false for a name already queued. The contains check is linear
     * in the list size.
     */
    private boolean addSyncItem(String name) {
        // добавляем элемент, только если такого элемента еще нет
        if (!mItemsSync.contains(name)) {
            mItemsSync.add(name);

            return true;
        } else {
            return false;
        }
    }

    private static class FileUploadProgressListener implements MediaHttpUploaderProgressListener {
        private InputStreamContent mInputStream;

        public FileUploadProgressListener(InputStreamContent inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                case MEDIA_IN_PROGRESS:
                case MEDIA_COMPLETE:
                case INITIATION_COMPLETE:
                case NOT_STARTED:
                    // Every upload state is listed and the cases fall through, so the interrupt
                    // flag is checked on each progress callback. Closing the source stream means
                    // the uploader's next read of it fails, and the transfer stops.
                    if (FLAG_INTERRUPTED) {
                        mInputStream.getInputStream().close();
                    }
            }
        }
    }

    private static class FileDownloadProgressListener implements MediaHttpDownloaderProgressListener {
        private OutputStream mOutputStream;

        public FileDownloadProgressListener(OutputStream outputStream) {
            mOutputStream = outputStream;
        }

        @Override
        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                case MEDIA_COMPLETE:
                case NOT_STARTED:
                    // All three download states are listed, so the flag is checked on every
                    // callback. Closing the target stream makes the downloader's next write fail.
                    if (FLAG_INTERRUPTED) {
                        mOutputStream.close();
                    }
                    break;
            }
        }
    }

    /**
     * Creates a new builder on every call, replacing the one held in mBuilder. The title is taken
     * from mMsgUpload at build time.
     */
    public Notification generateNotification(boolean animate) {
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), NotificationUtils.INSTANCE.getChannelId(getApplicationContext()));

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent buttonIntent = new Intent(getApplicationContext(), CloudReceiver.class);
        buttonIntent.setAction("com.PelvoVia.General.Receiver.action.SYNC_SERVICE_INTERRUPTED");
        // FLAG_CANCEL_CURRENT cancels the stop PendingIntent of any earlier notification each time
        // one is built, so only the latest stop button sends the broadcast. The content intent
        // uses FLAG_UPDATE_CURRENT and keeps its token. Both use request code 0, but a broadcast
        // and an activity PendingIntent never replace each other.
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification action buttons are shown only from Jelly Bean on.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)) {
            mBuilder.addAction(R.drawable.ic_cloud_off_grey600_24dp, getString(R.string.notify_btn_label_StopSync), pendingIntentStop);
        }
        // From API 21 the small icon is drawn as a silhouette tinted with the accent color, so the
        // grey asset works there. Older versions get the white one.
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setColor(getApplicationContext().getResources().getColor(R.color.clr_primary));
            mBuilder.setSmallIcon(R.drawable.ic_cloud_sync_grey600_24dp);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_cloud_sync_white_24dp);
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_stat_notify_rec_ok_large))
                .setContentTitle(mMsgUpload)
                .setContentIntent(pendingIntent);

        // The maximum is 100, so progress is expected as a percentage. With animate true, the bar
        // is indeterminate. setContentText(null) clears any earlier text.
        mBuilder.setContentText(null)
                .setProgress(100, 0, animate);

        return mBuilder.build();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Called when we are disconnected from the Google API service.
    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    private void startSyncVR() {
    }

    private void handleActionDownload() {

    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {

    }

    private void startUpdateProgressScan() {
        // Removing first keeps at most one update pending. Calling this again just restarts the
        // 100 ms delay.
        mHandler.removeCallbacks(rnUpdateProgressScan);
        mHandler.postDelayed(rnUpdateProgressScan, 100);
    }

    private void stopUpdateProgressScan() {
        mHandler.removeCallbacks(rnUpdateProgressScan);
    }

    private int getPercentageProgressScan() {
        return Utils.getPercentageProgress(mCountItemSyncProcessing, mCountItemSyncProcessed);
    }

    private void sendBroadcastChangeCR() {
        sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"));
    }

    private void sendBroadcastChangeVR() {
        sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS"));
    }

    private void sendBroadcastChangeStateService() {
        Intent statusSyncIntent = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_STATE_SERVICE_SYNC");
        statusSyncIntent.putExtra("com.PelvoVia.General.Service.extra.RECEIVER_EXTRA_SYNC_STATUS", isServiceRun());

        // Sent through LocalBroadcastManager, so only receivers in this process get the state
        // change. The record-change broadcasts above use the system-wide sendBroadcast instead.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusSyncIntent);
    }

    private void startSyncDatabase() {

    }


    /**
     * Throws any Throwable, checked or not, without declaring it. T is erased, so the cast is
     * never checked at run time, and callers infer T as an unchecked type. The return type only
     * lets a caller write "throw rethrow$(e)"; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T)t;
    }


    /**
     * Record metadata (favorite flag, duration, comment and time marks) written to and read from
     * one XML layout.
     */
    private static class CRecordInfo {
        private static final String ATTR_FAVORITE = "favorite";
        private static final String ATTR_DURATION = "duration";
        private static final String ATTR_TIME = "time";

        private static final String TAG_RECORD = "record";
        private static final String TAG_COMMENT = "comment";
        private static final String TAG_MARKS = "marks";
        private static final String TAG_MARK = "mark";

        private String mComment = "";
        private Boolean mFavorite = false;
        private int mDuration = 0;
        private ArrayList<Mark> mMarks;

        public static class Mark {
            public String Time = "";
            public String Comment = "";

            public Mark() {

            }

            public Mark(String time, String comment) {
                this.Time = time;
                this.Comment = comment;
            }
        }

        public CRecordInfo() {
            mMarks = new ArrayList<>();
        }

        public String getComment() {
            return mComment;
        }

        public void setComment(String comment) {
            mComment = comment;
        }

        public Boolean getFavorite() {
            return mFavorite;
        }

        public void setFavorite(Boolean favorite) {
            mFavorite = favorite;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public ArrayList<Mark> getMarks() {
            return mMarks;
        }

        /**
         * contains uses equals, which Mark does not override, so only the very same instance is
         * rejected. Two marks with equal time and comment are both kept.
         */
        public void addMark(Mark item) {
            if (!mMarks.contains(item)) {
                mMarks.add(item);
            }
        }

        /**
         * Overwrites the file. flush and close run in finally, so the stream is released even if
         * serializing fails. If the FileOutputStream cannot be opened, there is nothing to close.
         */
        public void writeToFile(java.io.File file) throws IOException {
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                writeToStream(bufferedOutputStream);
            } finally {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        }

        /**
         * Writes, indented: <record favorite="true"
         * duration="42"><comment>...</comment><marks><mark
         * time="..."><comment>...</comment></mark></marks></record>. The record comment appears
         * only when non-empty, and <marks> only with at least one mark. Every mark always gets a
         * comment element, even an empty one, and parseMark depends on that.
         */
        public void writeToStream(OutputStream stream) throws IOException {
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(stream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startDocument("UTF-8", true);

            serializer.startTag("", TAG_RECORD);

            serializer.attribute("", ATTR_FAVORITE, String.valueOf(mFavorite));
            serializer.attribute("", ATTR_DURATION, String.valueOf(mDuration));

            if (!TextUtils.isEmpty(mComment)) {
                serializer.startTag("", TAG_COMMENT);
                serializer.text(mComment);
                serializer.endTag("", TAG_COMMENT);
            }

            if (mMarks.size() > 0) {
                serializer.startTag("", TAG_MARKS);

                for (int i = 0; i < mMarks.size(); i++) {
                    serializer.startTag("", TAG_MARK);

                    serializer.attribute("", ATTR_TIME, mMarks.get(i).Time);

                    serializer.startTag("", TAG_COMMENT);
                    serializer.text(mMarks.get(i).Comment);
                    serializer.endTag("", TAG_COMMENT);

                    serializer.endTag("", TAG_MARK);
                }

                serializer.endTag("", TAG_MARKS);
            }

            serializer.endTag("", TAG_RECORD);

            serializer.endDocument();
        }

        /**
         * The stream is closed here on success and on failure alike. nextTag skips the XML
         * declaration and whitespace to reach the root element.
         */
        public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, "UTF-8");
                parser.nextTag();
                parseRecord(parser);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        private void parseRecord(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_RECORD);
            // Boolean.valueOf gives true only for "true" in any letter case. A missing or other
            // value yields false.
            setFavorite(Boolean.valueOf(parser.getAttributeValue("", ATTR_FAVORITE)));

            String duration = parser.getAttributeValue("", ATTR_DURATION);

            // A missing or empty duration keeps the current value, which is 0 on a new instance. A
            // non-numeric one throws NumberFormatException.
            if (!TextUtils.isEmpty(duration)) {
                setDuration(Integer.valueOf(duration));
            }

            // Each child handler stops on its own end tag, so the first END_TAG this loop meets is
            // </record>. Text between children is passed over, and unknown elements are skipped
            // with their subtree. If several comment elements appear, the last one wins.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(TAG_COMMENT)) {
                    setComment(readComment(parser));
                } else if (name.equals(TAG_MARKS)) {
                    parseMarks(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_RECORD);
        }

        private String readComment(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_COMMENT);

            String comment = readText(parser);

            parser.require(XmlPullParser.END_TAG, "", TAG_COMMENT);

            return comment;
        }

        private void parseMarks(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARKS);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals(TAG_MARK)) {
                    parseMark(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_MARKS);
        }

        /**
         * A mark must hold exactly one comment element and nothing else. nextTag moves to
         * <comment>, readComment stops on </comment>, and the second nextTag must reach </mark>.
         * Any other layout throws XmlPullParserException. A missing time attribute leaves Time
         * null, not "".
         */
        private void parseMark(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARK);

            Mark item = new Mark();
            item.Time = parser.getAttributeValue("", ATTR_TIME);

            parser.nextTag();
            item.Comment = readComment(parser);

            addMark(item);

            parser.nextTag();

            parser.require(XmlPullParser.END_TAG, "", TAG_MARK);
        }

        /**
         * Advances past the start tag. If there is text, it is returned and the parser moves to
         * the end tag. For an empty element such as <comment/>, next() already lands on the end
         * tag and "" is returned. Either way the parser ends on the end tag that readComment
         * requires.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Consumes the whole subtree of the current start tag and stops on its matching end tag.
         * Example: at <a> in <a><b/></a>, depth goes to 2 at <b>, 1 at </b>, and 0 at </a>.
         * Calling it anywhere but on a START_TAG throws IllegalStateException.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }

            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                }
            }
        }
    }

    /**
     * Uses the same XML layout and tag names as CRecordInfo, so a file written by either parses
     * with the other. A format change made in one class and not the other breaks that.
     */
    private static class VRecordInfo {
        private static final String ATTR_FAVORITE = "favorite";
        private static final String ATTR_DURATION = "duration";
        private static final String ATTR_TIME = "time";

        private static final String TAG_RECORD = "record";
        private static final String TAG_COMMENT = "comment";
        private static final String TAG_MARKS = "marks";
        private static final String TAG_MARK = "mark";

        private String mComment = "";
        private Boolean mFavorite = false;
        private int mDuration = 0;
        private ArrayList<Mark> mMarks;

        public static class Mark {
            public String Time = "";
            public String Comment = "";

            public Mark() {

            }

            public Mark(String time, String comment) {
                this.Time = time;
                this.Comment = comment;
            }
        }

        public VRecordInfo() {
            mMarks = new ArrayList<>();
        }

        public String getComment() {
            return mComment;
        }

        public void setComment(String comment) {
            mComment = comment;
        }

        public Boolean getFavorite() {
            return mFavorite;
        }

        public void setFavorite(Boolean favorite) {
            mFavorite = favorite;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public ArrayList<Mark> getMarks() {
            return mMarks;
        }

        public void addMark(Mark item) {
            if (!mMarks.contains(item)) {
                mMarks.add(item);
            }
        }

        public void writeToFile(java.io.File file) throws IOException {
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                writeToStream(bufferedOutputStream);
            } finally {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        }

        public void writeToStream(OutputStream stream) throws IOException {
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(stream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startDocument("UTF-8", true);

            serializer.startTag("", TAG_RECORD);

            serializer.attribute("", ATTR_FAVORITE, String.valueOf(mFavorite));
            serializer.attribute("", ATTR_DURATION, String.valueOf(mDuration));

            if (!TextUtils.isEmpty(mComment)) {
                serializer.startTag("", TAG_COMMENT);
                serializer.text(mComment);
                serializer.endTag("", TAG_COMMENT);
            }

            if (mMarks.size() > 0) {
                serializer.startTag("", TAG_MARKS);

                for (int i = 0; i < mMarks.size(); i++) {
                    serializer.startTag("", TAG_MARK);

                    serializer.attribute("", ATTR_TIME, mMarks.get(i).Time);

                    serializer.startTag("", TAG_COMMENT);
                    serializer.text(mMarks.get(i).Comment);
                    serializer.endTag("", TAG_COMMENT);

                    serializer.endTag("", TAG_MARK);
                }

                serializer.endTag("", TAG_MARKS);
            }

            serializer.endTag("", TAG_RECORD);

            serializer.endDocument();
        }

        public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, "UTF-8");
                parser.nextTag();
                parseRecord(parser);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        private void parseRecord(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_RECORD);
            setFavorite(Boolean.valueOf(parser.getAttributeValue("", ATTR_FAVORITE)));

            String duration = parser.getAttributeValue("", ATTR_DURATION);

            if (!TextUtils.isEmpty(duration)) {
                setDuration(Integer.valueOf(duration));
            }

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(TAG_COMMENT)) {
                    setComment(readComment(parser));
                } else if (name.equals(TAG_MARKS)) {
                    parseMarks(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_RECORD);
        }

        private String readComment(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_COMMENT);

            String comment = readText(parser);

            parser.require(XmlPullParser.END_TAG, "", TAG_COMMENT);

            return comment;
        }

        private void parseMarks(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARKS);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals(TAG_MARK)) {
                    parseMark(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_MARKS);
        }

        private void parseMark(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARK);

            Mark item = new Mark();
            item.Time = parser.getAttributeValue("", ATTR_TIME);

            parser.nextTag();
            item.Comment = readComment(parser);

            addMark(item);

            parser.nextTag();

            parser.require(XmlPullParser.END_TAG, "", TAG_MARK);
        }

        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Consumes the current element with its whole subtree and stops on its matching end tag.
         * It must start on a START_TAG.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }

            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                }
            }
        }
    }
}
