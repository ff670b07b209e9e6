package com.PelvoVia.CallRecorder.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.PelvoVia.CallRecorder.Fragments.CREditFragment;
import com.PelvoVia.R;

/**
 * Shown after a call (or from the Comment button): the record EXT_RECORD_ID in the edit fragment,
 * to keep it with a name, comment and favourite mark.
 */
public class CRActionsRecordActivity extends AppCompatActivity implements CREditFragment.OnCREditFragmentListener {

    private int mIdRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cr_actions_record);
        setSupportActionBar((Toolbar) findViewById(R.id.cra_toolbar));

        mIdRecord = getIntent().getIntExtra("EXT_RECORD_ID", -1);
        if (savedInstanceState == null) {
            CREditFragment fragment = CREditFragment.newInstance(CREditFragment.MODE_EDIT, -1, true);
            fragment.setHasOptionsMenu(true);
            fragment.setUp(true);
            fragment.changeData(mIdRecord);
            getFragmentManager().beginTransaction().replace(R.id.cra_container, fragment).commit();
        }
    }

    @Override
    public void onSaveData(boolean isChange) {
        finish();
    }

    @Override
    public void onCancel(MenuItem item) {
        finish();
    }
}
