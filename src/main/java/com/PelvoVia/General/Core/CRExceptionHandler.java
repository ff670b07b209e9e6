/*
 * Logs an uncaught throwable, writes a fatal report through ErrorReporter, and then passes the
 * same throwable to the default handler that was installed when this instance was built. That last
 * step lets the platform's usual crash handling still run.
 */
package com.PelvoVia.General.Core;

import android.content.Context;
import android.util.Log;

public class CRExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String logTag = CRExceptionHandler.class.getName();
    private Context context;
    Thread.UncaughtExceptionHandler oldHandler;

    /**
     * Конструктор с указанием контекста
     *
     * @param context Context
     */
    public CRExceptionHandler(Context context) {
        this.context = context;
        // The previous default is captured at construction, before this instance can be
        // registered. This lets uncaughtException chain to the earlier handler rather than to
        // itself.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Получение необработанного исключения
     * @param thread Thread
     * @param e Throwable
     */
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(logTag, "Произошло необработанное исключение: " + Log.getStackTraceString(e));
        ErrorReporter.generateReport(context, e, ErrorReporter.TYPE_EXCEPTION_FATAL);
        if (oldHandler != null) {
            oldHandler.uncaughtException(thread, e);
        }
    }
}
