package com.PelvoVia.General.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.PelvoVia.General.Settings;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CRExceptionHandlerTest {

    @Test
    public void uncaughtExceptionLeavesAFatalReportAndGoesOn() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CRExceptionHandler handler = (CRExceptionHandler) Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        handler.oldHandler = (thread, e) -> handedOn[0] = e;

        RuntimeException crash = new IllegalStateException("recorder gone");
        handler.uncaughtException(Thread.currentThread(), crash);

        File[] reports = new File(new Settings(app).getOutputDirLogsFatal()).listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().startsWith("fatal_log-"));
        assertTrue(FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8).contains("recorder gone"));
        assertSame(crash, handedOn[0]);
    }
}
