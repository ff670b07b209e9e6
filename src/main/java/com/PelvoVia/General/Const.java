package com.PelvoVia.General;

/**
 * Constants shared by the database and its readers.
 */
public class Const {

    /**
     * Date and time of a record in the database; SQLite's date functions read this form.
     */
    public static final String DateTimeFormatDB = "yyyy-MM-dd HH:mm:ss";
}
