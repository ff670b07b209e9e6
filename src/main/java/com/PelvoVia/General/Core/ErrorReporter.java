/*
 * Builds a plain-text error report for a throwable and appends it to a timestamped log file on
 * external storage. generateReport summarizes the throwable and its whole cause chain. It then
 * calls createAndSaveReport, which adds package, device and timestamp details and hands the text
 * to saveReport. saveReport picks the directory by report type. The static settings field is
 * assigned in createAndSaveReport and read in saveReport, so saveReport depends on that call
 * order. The returned Report pairs the text with the file path, which is empty when no file was
 * written.
 */
package com.PelvoVia.General.Core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorReporter {

    /**
     * Report type codes passed to generateReport; saveReport uses them to choose the output
     * directory and the file-name prefix.
     */
    public static final int TYPE_EXCEPTION_FATAL = 1;
    public static final int TYPE_EXCEPTION_ERROR_RECORD = 2;
    private static final String logTag = ErrorReporter.class.getName();
    /**
     * These static fields are overwritten on every createAndSaveReport call rather than cached
     * between reports.
     */
    private static Settings settings = null;
    private static PackageManager packManager = null;
    private static ApplicationInfo appInfo = null;
    private static PackageInfo packInfo = null;

    public static Report generateReport(Context context, Throwable excep, int typeException) {

        String brevityReport = ErrorReporter.getSummaryInfoForException(excep);

        return ErrorReporter.createAndSaveReport(context, brevityReport, typeException);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Report createAndSaveReport(Context context, String brevityReport, int typeException) {
        StringBuilder report = new StringBuilder();
        settings = new Settings(context);
        SimpleDateFormat dformat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");


        report.append(brevityReport);

        packManager = context.getPackageManager();
        try {
            // If either lookup throws NameNotFoundException, the application section is skipped
            // from that point on, but device info and the timestamp are still appended and the
            // report is saved.
            appInfo = packManager.getApplicationInfo(context.getPackageName(), 0);
            packInfo = packManager.getPackageInfo(context.getPackageName(), 0);

            report.append("\n/------Информация о приложении------//");

            report.append("\n  Название приложения: ").append(packManager.getApplicationLabel(appInfo));
            report.append("\n  Название пакета: ").append(packInfo.packageName);
            report.append("\n  Версия приложения: ").append(packInfo.versionName);
            report.append("\n  Код приложения: ").append(packInfo.versionCode);
            // Install and update times are added only on API level GINGERBREAD or higher, where
            // PackageInfo provides firstInstallTime and lastUpdateTime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                report.append("\n  Впервые установлено: ").append(dformat.format(new Date(packInfo.firstInstallTime)));
                report.append("\n  Последнее обновление: ").append(dformat.format(new Date(packInfo.lastUpdateTime)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Информация о пакете недоступна, пропускаем этот раздел
        }

        report.append(Utils.getDeviceInfo());

        report.append("\n \n Дата формирования отчета: " + dformat.format(new Date(System.currentTimeMillis())));

        String path = ErrorReporter.saveReport(report, typeException);

        return new Report(report.toString(), path);
    }

    private static String saveReport(StringBuilder report, int typeException) {
        String _fileState = Environment.getExternalStorageState();
        String dirLogs = "", fileName = "";
        Date curDate = new Date(System.currentTimeMillis());
        FileWriter fileWriter = null;
        String path = "";
        SimpleDateFormat formatDateFile = new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]");

        // When external storage is not mounted, the path stays empty and no file is written, but
        // the caller still receives the full report text.
        if (!Environment.MEDIA_MOUNTED.equals(_fileState)) {
            return path;
        }

        // Only the two TYPE_ constants are handled. A fatal report, for example, gets a name of
        // the form fatal_log-[dd-MM-yyyy]_[HH-mm-ss].log with the current date and time filled in.
        switch (typeException) {
            case TYPE_EXCEPTION_FATAL:
                dirLogs = settings.getOutputDirLogsFatal();
                fileName = String.format("fatal_log-%s.log", formatDateFile.format(curDate));
                break;
            case TYPE_EXCEPTION_ERROR_RECORD:
                dirLogs = settings.getOutputDirLogsErrorRecord();
                fileName = String.format("error_record_log-%s.log", formatDateFile.format(curDate));
                break;
        }

        File file = new File(dirLogs, fileName);
        File filePar = file.getParentFile();

        // Создадим каталог, если он не существует
        path = file.getPath();
        // The report is written only if the parent directory already exists or mkdirs manages to
        // create it.
        if (filePar.isDirectory() || filePar.mkdirs()) {
            // Создадим файл лога, если его нет
            try {
                // The file is opened in append mode, so two reports of the same type within the
                // same second end up one after another in one file.
                fileWriter = new FileWriter(file, true);
                fileWriter.write(report.toString());

                Log.e(logTag, "Отчет об ошибке сохранен в: " + path);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write returns an empty path; the finally block still closes the writer
                // first.
                return path = "";
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed close also clears the path, so the caller sees an empty path
                        // whenever the file may be incomplete.
                        path = "";
                    }
                }
            }
        }
        return path;
    }

    /**
     * The header block describes the top-level throwable; processThrowable then walks getCause
     * recursively and adds one CAUSE block per link in the chain.
     */
    private static String getSummaryInfoForException(Throwable excep) {
        StringBuilder report = new StringBuilder();

        report.append("\n\n//------Информация об ошибке------//");
        report.append("\n  Exception: " + excep.getClass().getName());
        report.append("\n  Сообщение: " + excep.getMessage());
        report.append("\n  Стэк: " + Log.getStackTraceString(excep));
        ErrorReporter.processThrowable(excep.getCause(), report);

        return report.toString();
    }

    private static void processThrowable(Throwable excep, StringBuilder report) {
        // The recursion ends at the first null cause.
        if (excep == null) return;
        report.append("\n\n  Exception CAUSE: ").append(excep.getClass().getName());
        report.append("\n  Сообщение: ").append(excep.getMessage());
        report.append("\n  Стэк: ").append(Log.getStackTraceString(excep));
        ErrorReporter.processThrowable(excep.getCause(), report);
    }

    /**
     * Result of generateReport: the full report text and the saved file path, which is empty when
     * nothing was written.
     */
    public static class Report {
        private String path = "";
        private String text = "";

        public Report(String text, String path) {
            this.text = text;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getText() {
            return text;
        }
    }
}
