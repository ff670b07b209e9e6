package com.PelvoVia.General.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.PelvoVia.R;

import java.io.File;

/**
 * Shows a recording error (EXT_MESSAGE), what to do about it (EXT_COMMENT) and the error report
 * (EXT_TEXT_REPORT), and sends the report file (EXT_PATH_REPORT).
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.err_tvMessage)).setText(intent.getStringExtra("EXT_MESSAGE"));
        ((TextView) findViewById(R.id.err_tvComment)).setText(intent.getStringExtra("EXT_COMMENT"));
        ((TextView) findViewById(R.id.err_tvReport)).setText(intent.getStringExtra("EXT_TEXT_REPORT"));

        findViewById(R.id.err_btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport(intent.getStringExtra("EXT_MESSAGE"), intent.getStringExtra("EXT_TEXT_REPORT"),
                        intent.getStringExtra("EXT_PATH_REPORT"));
            }
        });
    }

    private void sendReport(String message, String text, String path) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, message);
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            send.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(send, getString(R.string.err_btn_Send)));
    }
}
