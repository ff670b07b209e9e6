package com.PelvoVia.CallRecorder.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.PelvoVia.CallRecorder.Fragments.ExceptionEditFragment;
import com.PelvoVia.R;

/**
 * Hosts ExceptionEditFragment: a new exception (name, phone and type given) or the one of an id.
 */
public class ExceptionEditActivity extends AppCompatActivity implements ExceptionEditFragment.OnExpEditFragmentListener {

    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    public static void startActivityNewException(Context context, String name, String phone, int type) {
        Intent intent = new Intent(context, ExceptionEditActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PHONE, phone);
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivity(intent);
    }

    public static void startActivityEditException(Context context, int id) {
        context.startActivity(new Intent(context, ExceptionEditActivity.class).putExtra(EXTRA_ID, id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_edit);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ExceptionEditFragment fragment = (ExceptionEditFragment) getFragmentManager().findFragmentById(R.id.exe_container);
        if (fragment == null) {
            fragment = ExceptionEditFragment.newInstance(false);
            fragment.setUp(true);
            getFragmentManager().beginTransaction().add(R.id.exe_container, fragment).commit();
        }
        fragment.setHasOptionsMenu(true);

        Intent intent = getIntent();
        int id = intent.getIntExtra(EXTRA_ID, 0);
        if (id > 0) fragment.changeData(this, id);
        else fragment.changeData(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_PHONE),
                intent.getIntExtra(EXTRA_TYPE, 1), -1);
    }

    @Override
    public void onSaveData(boolean b) {
        if (b) finish();
    }

    @Override
    public void onCancel(MenuItem item) {
        finish();
    }
}
