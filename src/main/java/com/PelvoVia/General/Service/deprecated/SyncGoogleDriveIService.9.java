package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.util.Xml;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SyncGoogleDriveIService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MediaHttpUploaderProgressListener {


    /**
     * Holds the names of the folder structure on the drive.
     */
    private static class CloudStructFolder {

        public static final String NAME_ROOT_FOLDER = "CVRecorder";

        //#region static methods

        /**
         * A node that names the settings folder on the drive
         */
        public static class Settings {

            //#region static methods

            public static String NAME_FOLDER() {
                return "Settings";
            }

            //#endregion static methods

        } // class Settings

        /**
         * A node that names the voice records folder and its subfolder on the drive
         */
        public static class VoiceRecords {

            //#region static methods

            public static String ALL() {
                // The same name "All" is returned by three nodes, so these subfolders differ only
                // by their parent folder.
                return "All";
            }

            public static String NAME_FOLDER() {
                return "Voice records";
            }

            //#endregion static methods

        } // class VoiceRecords

        /**
         * A node that contains the folders of outgoing and incoming call records on the drive
         */
        public static class CallRecords {

            //#region static methods

            public static String NAME_FOLDER() {
                return "Call records";
            }

            /**
             * A node that names the outgoing call records folder and its subfolder on the drive
             */
            public static class Outgoing {

                //#region static methods

                public static String ALL() {
                    return "All";
                }

                public static String NAME_FOLDER() {
                    return "Outgoing";
                }

                //#endregion static methods

            } // class Outgoing

            /**
             * A node that names the incoming call records folder and its subfolder on the drive
             */
            public static class Incoming {

                //#region static methods

                public static String ALL() {
                    return "All";
                }

                public static String NAME_FOLDER() {
                    return "Incoming";
                }

                //#endregion static methods

            } // class Incoming

            //#endregion static methods

        } // class CallRecords

        //#endregion static methods

    } // class CloudStructFolder

    /**
     * A class designed to store the settings application
     */
    private class Settings {

        //#region fields

        private static final String TAG_BOOL = "boolean";
        private static final String TAG_STR  = "string";
        private static final String TAG_INT  = "int";
        private static final String TAG_LONG = "long";
        /**
         * Root element of every settings document, both written by start and required by
         * parseForMap.
         */
        private static final String TAG_MAP  = "map"; //root

        private static final String ATTR_NAME  = "name";
        private static final String ATTR_VALUE = "value";

        /**
         * Every value, whatever its tag, is kept as the raw string from the document and converted
         * only in getValue. So a key can be read with any getter, and the tag type is not
         * enforced.
         */
        private HashMap<String, Object> mMap = new HashMap<>();

        private OutputStream mOutputStream;
        private XmlSerializer mSerializer;

        //#endregion fields

        //#region instance methods

        /**
         * Constructs an empty instance
         */
        public Settings() { }

        /**
         * Populates map from the stream
         */
        public void parseForMap(final InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, "UTF-8");
                parser.nextTag();
                // Namespace processing is off, so the root must be a plain map element with an
                // empty namespace, or this throws.
                parser.require(XmlPullParser.START_TAG, "", TAG_MAP);

                // Each child parser leaves the cursor on its own end tag, so the first END_TAG
                // seen here is the closing map tag. Whitespace text between elements falls through
                // to the continue.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String name = parser.getName();

                    if (name.equals(TAG_STR)) {
                        parseStr(parser);
                    } else if (name.equals(TAG_BOOL)) {
                        parseBool(parser);
                    } else if (name.equals(TAG_INT)) {
                        parseInt(parser);
                    } else if (name.equals(TAG_LONG)) {
                        parseLong(parser);
                    } else {
                        // Unknown element types are skipped together with their children, so newer
                        // files still load.
                        skip(parser);
                    }
                }
                parser.require(XmlPullParser.END_TAG, "", TAG_MAP);
            } finally {
                // The stream is closed even when parsing throws, so the caller must not reuse it
                // after this call.
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        //#region read - utility

        /** Puts a string element into the map */
        private void parseStr(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_STR);

            String key = parser.getAttributeValue("", ATTR_NAME);
            // An element with no text stores "" rather than null, so getValue returns "" and not
            // the default.
            String value = readText(parser);
            mMap.put(key, value);

            // an empty element has no text, so the end tag is already current
            if (parser.getEventType() != XmlPullParser.END_TAG) {
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, "", TAG_STR);
        }
        /** Puts a boolean element into the map */
        private void parseBool(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_BOOL);
            String key = parser.getAttributeValue("", ATTR_NAME);
            // A missing value attribute stores null under the key, and every getter then returns
            // its default.
            String value = parser.getAttributeValue("", ATTR_VALUE);
            mMap.put(key, value);
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, "", TAG_BOOL);
        }

        /** Puts an int element into the map */
        private void parseInt(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_INT);
            String key = parser.getAttributeValue("", ATTR_NAME);
            String value = parser.getAttributeValue("", ATTR_VALUE);
            mMap.put(key, value);
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, "", TAG_INT);
        }

        /** Puts a long element into the map */
        private void parseLong(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_LONG);
            String key = parser.getAttributeValue("", ATTR_NAME);
            String value = parser.getAttributeValue("", ATTR_VALUE);
            mMap.put(key, value);
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, "", TAG_LONG);
        }

        /** Reads the text of the current element, or an empty string if it has none */
        private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
            }
            return result;
        }

        //#endregion read - utility

        //#region read - skip

        /**
         * Skips the current tag with all its children
         */
        private void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
            // depth counts open elements below the start tag. For <x><y/></x> it goes 1, 2, 1, 0
            // and stops on x's end tag, leaving the cursor where the map loop expects it.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        //#endregion read - skip

        //#region read - get value

        /**
         * Gets a string
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public String getValue(final String key, final String defValue) {
            Object object = mMap.get(key);
            return object == null ? defValue : String.valueOf(object);
        }

        /**
         * Gets a boolean
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public boolean getValue(final String key, final boolean defValue) {
            Object object = mMap.get(key);
            // Any stored text other than "true" (case ignored) yields false, not the default.
            return object == null ? defValue : Boolean.parseBoolean(String.valueOf(object));
        }

        /**
         * Gets an int
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public int getValue(final String key, final int defValue) {
            Object object = mMap.get(key);
            // A stored text that is not a decimal int, for example "true", throws
            // NumberFormatException instead of returning the default.
            return object == null ? defValue : Integer.parseInt(String.valueOf(object));
        }

        /**
         * Gets a long
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public long getValue(final String key, final long defValue) {
            Object object = mMap.get(key);
            return object == null ? defValue : Long.parseLong(String.valueOf(object));
        }

        //#endregion read - get value

        //#region write - start stop

        /**
         * Starts serialization. stop() must be called afterwards to finish the document
         * @throws IOException if an I/O error occurs
         */
        public void start(final OutputStream outputStream) throws IOException {
            // Writing goes only to the serializer. mMap is filled only by parseForMap, so values
            // written here are not visible through getValue on this instance.
            mSerializer = Xml.newSerializer();
            mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            mOutputStream = outputStream;
            mSerializer.setOutput(mOutputStream, "UTF-8");

            // Every setValue call must come between start and stop, because the elements are
            // nested inside the map tag opened here.
            mSerializer.startDocument("UTF-8", true);
            mSerializer.startTag("", TAG_MAP);
        }

        /**
         * Stops serialization
         * @throws IOException if an I/O error occurs
         */
        public void stop() throws IOException {
            // This closes the map tag and ends the document, but it does not close mOutputStream;
            // the caller still owns it.
            mSerializer.endTag("", TAG_MAP);
            mSerializer.endDocument();
        }

        //#endregion write - start stop

        //#region write - set value

        /**
         * Sets a string
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final String value) throws IOException {
            // Strings go out as element text, not as a value attribute, which matches what
            // parseStr reads back through readText.
            mSerializer.startTag("", TAG_STR);
            mSerializer.attribute("", ATTR_NAME, key);
            mSerializer.text(value);
            mSerializer.endTag("", TAG_STR);
        }

        /**
         * Sets a boolean
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final boolean value) throws IOException {
            mSerializer.startTag("", TAG_BOOL);
            mSerializer.attribute("", ATTR_NAME, key);
            // String.valueOf writes "true" or "false", which Boolean.parseBoolean reads back
            // unchanged.
            mSerializer.attribute("", ATTR_VALUE, String.valueOf(value));
            mSerializer.endTag("", TAG_BOOL);
        }

        /**
         * Sets an int
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final int value) throws IOException {
            mSerializer.startTag("", TAG_INT);
            mSerializer.attribute("", ATTR_NAME, key);
            mSerializer.attribute("", ATTR_VALUE, String.valueOf(value));
            mSerializer.endTag("", TAG_INT);
        }

        /**
         * Sets a long
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final long value) throws IOException {
            mSerializer.startTag("", TAG_LONG);
            mSerializer.attribute("", ATTR_NAME, key);
            // The decimal form written here is what Long.parseLong expects in getValue.
            mSerializer.attribute("", ATTR_VALUE, String.valueOf(value));
            mSerializer.endTag("", TAG_LONG);
        }

        //#endregion write - set value

        //#endregion instance methods

    } // class Settings

}
