package com.PelvoVia.General.Utils;

/**
 * File name helpers.
 */
public class FileUtils {

    /**
     * Removes the characters that a file name may not hold, and the brackets that delimit the
     * parts of a record's file name.
     */
    public static String removeIllegalCVRChar(String name) {
        if (name == null) return "";
        return name.replaceAll("[\\\\/:*?\"<>|\\[\\]\\p{Cntrl}]", "");
    }
}
