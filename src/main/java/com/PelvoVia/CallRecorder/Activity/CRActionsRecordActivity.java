package com.PelvoVia.CallRecorder.Activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Fragments.CREditFragment;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.R;

import java.io.File;

/**
 * Shown after a call (or from the Comment button): the record EXT_RECORD_ID in the edit fragment,
 * to keep it with a name, comment and favourite mark, or to delete it.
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
            fragment.setUp(true);
            fragment.changeData(mIdRecord);
            getFragmentManager().beginTransaction().replace(R.id.cra_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cr_actions_record_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cra_Delete) {
            String path = CRCHelper.getPathFile(DBContentProviderManager.CallRecords.getOfId(this, mIdRecord), true, true);
            if (path != null) {
                new File(path).delete();
            }
            DBContentProviderManager.CallRecords.deleteRecord(this, mIdRecord);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
