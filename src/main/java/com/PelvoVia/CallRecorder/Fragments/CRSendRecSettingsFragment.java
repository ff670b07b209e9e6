/*
 * Builds a plain-text feedback report about call-recording settings and hands it to an ACTION_SEND
 * chooser. onCreateView binds four quality radio groups, a comment field and a send button, and
 * the fragment itself handles the button's clicks. onClick gathers the checked radio labels,
 * package details, values from the Settings object created in onCreate, and device build fields,
 * then formats them into a string resource. The host activity must implement
 * OnFragmentInteractionListener; the listener is held only between onAttach and onDetach.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CRSendRecSettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CRSendRecSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CRSendRecSettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Four rating groups cover own voice and companion voice on incoming and outgoing calls;
     * onClick reads only the text of the checked button in each.
     */
    private RadioGroup mRgMyQualityInc;
    private RadioGroup mRgMyQualityOut;
    private RadioGroup mRgCompanionQualityInc;
    private RadioGroup mRgCompanionQualityOut;
    private EditText mComment;
    private Button mBtnSend;
    /**
     * Created in onCreate and read in onClick for the call-record values placed in the report.
     */
    private Settings settings;

    /**
     * Non-null only between onAttach and onDetach, so any use is guarded by a null check.
     */
    private OnFragmentInteractionListener mListener;

    public CRSendRecSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CRSendRecSettingsFragment.
     */
    public static CRSendRecSettingsFragment newInstance() {
        return new CRSendRecSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onClick so the same Settings instance serves every send while
        // the fragment lives.
        settings = new Settings(getActivity());
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_send_settings_record, container, false);

        mRgMyQualityInc = (RadioGroup) v.findViewById(R.id.fssr_rg_my_quality_inc);
        mRgMyQualityOut = (RadioGroup) v.findViewById(R.id.fssr_rg_my_quality_out);
        mRgCompanionQualityInc = (RadioGroup) v.findViewById(R.id.fssr_rg_companion_quality_inc);
        mRgCompanionQualityOut = (RadioGroup) v.findViewById(R.id.fssr_rg_companion_quality_out);
        mComment = (EditText) v.findViewById(R.id.fssr_comment);
        mBtnSend = (Button) v.findViewById(R.id.fssr_btn_send);
        // The fragment is the click handler, so onClick must filter by view id.
        mBtnSend.setOnClickListener(this);

        return v;
    }

    /**
     * Forwards the uri to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails at attach time, with a message naming
        // the activity, instead of later at first use.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the send button triggers the report; any other view passed in is ignored.
        if (v.getId() == mBtnSend.getId()) {
            RadioButton rb;
            String sub = "";
            boolean exist = false;
            // If the existence check throws, exist stays false and sub becomes " (Error)", so the
            // body shows "NEW (Error)" while the subject still ends in " NEW".
            try {
                exist = Utils.checkThisSettingsIsExist(getActivity(), settings);
            } catch (Exception e) {
                e.printStackTrace();
                sub = " (Error)";
            }

            String message = "";
            try {
                PackageManager pckMan = getActivity().getPackageManager();
                ApplicationInfo appInfo = pckMan.getApplicationInfo(getActivity().getPackageName(), 0);
                PackageInfo packageInfo = pckMan.getPackageInfo(getActivity().getPackageName(), 0);
                // Used for both the first-install and last-update timestamps; the pattern uses the
                // default locale for month names.
                SimpleDateFormat sdfDateLong = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");

                // Each group's checked id is resolved against the fragment's root view to reach
                // the RadioButton and its label; the incoming pair then forms one sentence, as
                // does the outgoing pair.
                rb = (RadioButton) getView().findViewById(mRgMyQualityInc.getCheckedRadioButtonId());
                String qMyInc = rb.getText().toString();
                rb = (RadioButton) getView().findViewById(mRgCompanionQualityInc.getCheckedRadioButtonId());
                String qCMInc = rb.getText().toString();
                String qInc = String.format("Себя слышно '%s'. Собеседника слышно '%s'", qMyInc, qCMInc);

                rb = (RadioButton) getView().findViewById(mRgMyQualityOut.getCheckedRadioButtonId());
                String qMyOut = rb.getText().toString();
                rb = (RadioButton) getView().findViewById(mRgCompanionQualityOut.getCheckedRadioButtonId());
                String qCMOut = rb.getText().toString();
                String qOut = String.format("Себя слышно '%s'. Собеседника слышно '%s'", qMyOut, qCMOut);

                // Argument order must match the placeholders in the string resource: app label,
                // package name, version name and code, two timestamps, the exist marker, seven
                // call-record settings, both quality sentences, the user comment, then OS and
                // device fields.
                message = getString(R.string.txt_MessageRecSettingsEMail,
                        pckMan.getApplicationLabel(appInfo),
                        packageInfo.packageName, packageInfo.versionName,
                        packageInfo.versionCode,
                        sdfDateLong.format(new Date(packageInfo.firstInstallTime)),
                        sdfDateLong.format(new Date(packageInfo.lastUpdateTime)),
                        exist ? "exist" : "NEW" + sub,
                        settings.getCallRecord().getFormatFile(),
                        settings.getCallRecord().getQualityAAC(),
                        settings.getCallRecord().getQualityWAV(),
                        settings.getCallRecord().getAudioSourceInc(),
                        settings.getCallRecord().getPauseBeforeRecordInc(),
                        settings.getCallRecord().getAudioSourceOut(),
                        settings.getCallRecord().getPauseBeforeRecordOut(),
                        qInc, qOut,
                        mComment.getText().toString(),
                        System.getProperty("os.version"), Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, Build.DEVICE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, message stays empty and the intent below is still
                // sent with an empty body.
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            // setTypeAndNormalize exists only from API 16; older devices use setType with the same
            // MIME type.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                intent.setTypeAndNormalize("text/plain");
            else {
                intent.setType("text/plain");
            }

            // The recipient list is a single fixed address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-vendor.example"});
            String subjectSuffix = "";
            // The subject carries the same exist/NEW marker as the body but never the error
            // suffix.
            if (exist) {
                subjectSuffix = " exist";
            } else {
                subjectSuffix = " NEW";
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_SubjectEMailRecSettings) + subjectSuffix);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // A chooser is shown so the user picks the sending app each time, under a title from
            // resources.
            startActivity(Intent.createChooser(intent, getString(R.string.dialog_title_Chooser)));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
