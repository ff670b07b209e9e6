/*
 * Reads and rewrites file names made of four bracketed fields joined by underscores, such as
 * "[A]_[B]_[C]_[D]"; each method splits on "_", so a field that holds an underscore shifts the
 * fields after it.
 */
package com.PelvoVia.CallRecorder.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CRFileNameUtils {

    public static String replaceNameSubscr(String _fileName, String _newSubscr) {
        int fcIndex = _fileName.indexOf("_");
        return String.format("[%s]%s", _newSubscr, _fileName.substring(fcIndex));
    }

    public static String getNameSubscr(String _fileName) {
        int fcIndex = _fileName.indexOf("_");
        // These bounds drop the "[" and the "]" before the first underscore; with no "_", indexOf
        // gives -1 and substring throws.
        return _fileName.substring(1, fcIndex - 1);
    }

    public static String replacePhoneSubscr(String _fileName, String _newPhone) {
        String[] pts = _fileName.split("_");
        // Only the first four parts are kept, and fewer than four throws
        // ArrayIndexOutOfBoundsException.
        return String.format("%s_[%s]_%s_%s", pts[0], _newPhone, pts[2], pts[3]);
    }

    public static String getPhoneSubscr(String _fileName) {
        String phonePart = _fileName.split("_")[1];
        return phonePart.substring(1, phonePart.length() - 1);
    }

    public static String getDate(String _fileName) {
        String datePart = _fileName.split("_")[2];
        return datePart.substring(1, datePart.length() - 1);
    }

    public static String getTime(String _fileName) {
        String timePart = _fileName.split("_")[3];
        return timePart.substring(1, timePart.length() - 1);
    }

    public static Date getDateTime(String _fileName) throws ParseException {
        String[] fn = _fileName.split("_");
        String date = fn[2];
        String time = fn[3];
        // The brackets are kept and rejoined with "_", so the pattern matches them as literals;
        // parsing uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]");
        return sdf.parse(date + "_" + time);
    }
}
