/*
 * Builds one of several AlertDialogs for the host MainActivity, chosen by the DialogType code in
 * the ARG_DIALOG_TYPE argument. ARG_EXTRA_VALUE carries an extra int that only the
 * buy-full-version offer reads. onCreateDialog dispatches to a builder method that sets the title,
 * message and buttons. The button listeners either store the user's choice in MainActivity's
 * general settings or start another activity. Every builder casts getActivity() to MainActivity,
 * so the fragment must be hosted there. For the rules dialog, onCancel and onDismiss finish the
 * activity whenever the rules have not been accepted.
 */
package com.PelvoVia.General.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.Device.DeviceList;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.license.OfferActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Кастомный диалог
 */
public class MainDialogFragment extends DialogFragment {
    // Константы с именами аргументов
    public static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
    /**
     * Argument keys; callers put the DialogType code and the optional extra int into the
     * fragment's argument bundle before showing it.
     */
    public static final String ARG_EXTRA_VALUE = "ARG_EXTRA_VALUE";
    private Logger log = LoggerFactory.getLogger(MainDialogFragment.class.getSimpleName());
    /**
     * Selected device index for the settings-record dialog; it stays -1 until that dialog is
     * built.
     */
    int mIndxSettings = -1;
    /**
     * Kept in a field so that onCancel and onDismiss can tell whether this fragment is showing the
     * rules dialog.
     */
    int mDialogType = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must not be null. A missing key reads as 0, which matches no DialogType,
        // so the switch sets nothing and an empty dialog is returned.
        mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        int extraInfo = getArguments().getInt(ARG_EXTRA_VALUE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (mDialogType) {
            case DialogType.RULES:
                buildDialogRules(builder);
                break;
            case DialogType.INFO_UPDATING:
                buildDialogInfoUpdating(builder);
                break;
            case DialogType.RATING:
                buildDialogRating(builder);
                break;
            case DialogType.ERR_WRITE_DIR:
                buildDialogErrWriteDir(builder);
                break;
            case DialogType.OFFER_BUY_FULL_VERSION:
                buildDialogOfferBuyFullVersion(builder, extraInfo);
                break;
            case DialogType.SETTINGS_RECORD:
                buildDialogSettingsRecord(builder);
                break;
            case DialogType.REMOVAL_RESTRICTIONS:
                buildDialogRemovalRestrictions(builder);
                break;
            case DialogType.PREMIUM_OR_ADS:
                buildDialogPremiumOrAds(builder);
                break;
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Информация об последних изменениях
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogInfoUpdating(AlertDialog.Builder builder) {
        String dlgTitle = getString(R.string.dialog_title_Changes_this_version);
        final MainActivity mActivity = (MainActivity) getActivity();

        try {
            // Appends the version name in parentheses to the title; if the package lookup throws,
            // the stack trace is printed and the title is used without the version.
            dlgTitle += " (" + mActivity.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(mActivity.getApplicationContext()
                            .getPackageName(), 0).versionName + ")";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        builder.setIcon(R.drawable.ic_app)
                .setTitle(dlgTitle);
        builder.setMessage(Html.fromHtml(getString(R.string.dialog_msg_Changes_this_version)));

        // Cancelling also fires onCancel, which reacts only to the rules dialog, so here it just
        // closes.
        builder.setPositiveButton(R.string.btn_label_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
    }

    /**
     * Диалог "Полный доступ ко всему функционалу" для перехода к покупке
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogRemovalRestrictions(final AlertDialog.Builder builder) {
        // Заголовок в диалоге
        String dlgTitle = getString(R.string.dialog_title_FullAccessToFunctionality);
        final MainActivity mActivity = (MainActivity) getActivity();

        builder.setIcon(R.drawable.ic_app)
                .setTitle(dlgTitle);

        builder.setMessage(Html.fromHtml(getString(R.string.dialog_msg_FullAccessToFunctionality)));

        // Opens OfferActivity on the host activity and then closes the dialog.
        builder.setPositiveButton(R.string.btn_label_Buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(mActivity, OfferActivity.class);
                mActivity.startActivity(intent);
                dialogInterface.cancel();
            }
        });
    }

    /**
     * Диалог "премиум или реклама" для перехода к покупке или просмотру рекламы
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogPremiumOrAds(final AlertDialog.Builder builder) {
        final MainActivity mActivity = (MainActivity) getActivity();

        // No title or icon is set, so this dialog shows only the HTML message and its two buttons.
        builder.setMessage(Html.fromHtml(getString(R.string.dialog_msg_premium_or_ads)));

        builder.setPositiveButton(R.string.btn_label_Buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(mActivity, OfferActivity.class);
                mActivity.startActivity(intent);
                dialogInterface.cancel();
            }
        });

        // Calls showAd through a fresh getActivity() cast; the dialog then closes through the
        // button's default dismissal, since there is no explicit cancel.
        builder.setNeutralButton(R.string.btn_label_watch_ads, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((MainActivity) getActivity()).showAd();
            }
        });
    }

    /**
     * Диалог для оценки приложения
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogRating(AlertDialog.Builder builder) {
        final MainActivity mActivity = (MainActivity) getActivity();
        final LayoutInflater inflater = mActivity.getLayoutInflater();
        // True for either of the two free application types; it decides whether the neutral button
        // offers a purchase or postpones the rating.
        boolean isCallVoiceRecFree = Utils.isPelreLinFree(CVRApplication.getTypeApplication())
                || Utils.isVoiceRecFree(CVRApplication.getTypeApplication());

        builder.setTitle(getString(R.string.dialog_title_Rating));

        // The custom layout is inflated without a parent because the dialog owns the view; its
        // message text is HTML from resources.
        View dialogView = inflater.inflate(R.layout.layout_rating, null);

        builder.setView(dialogView);

        TextView tvMessage = (TextView) dialogView.findViewById(R.id.rv_tvMessage);
        String msg = getString(R.string.dialog_msg_Rating);

        tvMessage.setText(Html.fromHtml(msg));

        // Accept and Close both store true for rating accepted; only Accept also opens the app's
        // page through openActivityThisVersion.
        builder.setPositiveButton(R.string.btn_label_Accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.openActivityThisVersion(mActivity);

                mActivity.getSettings().getGeneral().setRatingAccept(true);

                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.btn_label_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.getSettings().getGeneral().setRatingAccept(true);
                dialog.cancel();
            }
        });
        // Buy and Later store the same state: accepted set to false and the current time saved as
        // the later date. Buy additionally opens the full-version screen.
        if (isCallVoiceRecFree) {
            builder.setNeutralButton(R.string.btn_label_Buy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.openActivityFullVersion(mActivity);
                    mActivity.getSettings().getGeneral().setRatingAccept(false);
                    mActivity.getSettings().getGeneral().setRatingDateLater(System.currentTimeMillis());
                    dialog.cancel();
                }
            });
        } else {
            builder.setNeutralButton(R.string.btn_label_Later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.getSettings().getGeneral().setRatingAccept(false);
                    mActivity.getSettings().getGeneral().setRatingDateLater(System.currentTimeMillis());
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Диалог при попытке записать на недоступное внешнее хранилище и
     * единственное хранилище установленно не вне SD карты
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogErrWriteDir(AlertDialog.Builder builder) {
        String dlgTitle = getString(R.string.dialog_title_ErrWriteDir);
        String dlgMessage = getString(R.string.dialog_msg_ErrWriteDir);

        builder.setIcon(R.drawable.ic_app)
                .setTitle(dlgTitle);

        builder.setMessage(dlgMessage);

        // The listener is empty; the dialog closes through the button's default dismissal.
        builder.setPositiveButton(R.string.btn_label_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
    }

    /**
     * Предложение для покупки полной версии
     *
     * @param builder   AlertDialog.Builder
     * @param typePromo int
     */
    private void buildDialogOfferBuyFullVersion(AlertDialog.Builder builder, int typePromo) {
        final MainActivity mActivity = (MainActivity) getActivity();
        String msg = "";

        builder.setTitle(getString(R.string.dialog_title_Offer));
        // typePromo 1 fills the offer text with the weeks word. The value 2, and any other value,
        // including 0 from a missing argument, uses the months word.
        switch (typePromo) {
            case 1:
                msg = getString(R.string.dialog_msg_Offer, getString(R.string.txt_weeks));
                break;
            case 2:
                msg = getString(R.string.dialog_msg_Offer, getString(R.string.txt_months));
                break;
            default:
                msg = getString(R.string.dialog_msg_Offer, getString(R.string.txt_months));
                break;
        }

        // Дата распродажи
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date saleDate = null;
        Date currentDate = Calendar.getInstance().getTime();
        try {
            // The sale text is added when the day difference between now and the fixed sale
            // timestamp is zero or more. A parse failure only skips the sale text.
            saleDate = sdf.parse("2015-11-05 00:00:01");

            int diffDay = Utils.getCountDayDateDiff(currentDate, saleDate);

            if (diffDay >= 0) {
                msg += getString(R.string.dialog_msg_Sale);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The message reads offer, then the optional sale notice, then the buy prompt, all
        // rendered from HTML.
        msg += getString(R.string.dialog_msg_BuyFullVersion);
        builder.setMessage(Html.fromHtml(msg));

        // Close stores false in the show-offer setting. Later only records the current time. Buy
        // opens the full-version screen and also stores false.
        builder.setNegativeButton(R.string.btn_label_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mActivity.getSettings().getGeneral().setShowOfferDlgBuyFullVersion(false);
                dialogInterface.cancel();
            }
        });

        builder.setNeutralButton(R.string.btn_label_Later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mActivity.getSettings().getGeneral().setLaterDateShowDlgBuyFullVersion(System.currentTimeMillis());
                dialogInterface.cancel();
            }
        });

        builder.setPositiveButton(R.string.btn_label_Buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Utils.openActivityFullVersion(mActivity);
                mActivity.getSettings().getGeneral().setShowOfferDlgBuyFullVersion(false);
                dialogInterface.cancel();
            }
        });
    }

    /**
     * Диалог для выбора устройства с возможностью предустановленных настроек
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogSettingsRecord(AlertDialog.Builder builder) {
        final MainActivity mActivity = (MainActivity) getActivity();
        builder.setTitle(getString(R.string.dialog_title_SettingsRecord));

        final DeviceList deviceList = new DeviceList(mActivity);
        // generateDevices must run before findDeviceOfKey, getTitle or getDevices are used.
        deviceList.generateDevices();

        // Preselects the entry that matches this phone's manufacturer and model, falling back to
        // the first entry when findDeviceOfKey returns -1.
        mIndxSettings = deviceList.findDeviceOfKey(Build.MANUFACTURER, Build.MODEL);
        if (mIndxSettings == -1) {
            mIndxSettings = 0;
        }
        builder.setSingleChoiceItems(deviceList.getTitle(), mIndxSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only records the radio choice; selecting an item does not close the dialog.
                mIndxSettings = i;
            }
        });

        builder.setNegativeButton(R.string.btn_label_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.setPositiveButton(R.string.btn_label_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The index is at least 0 once the dialog is built, so the chosen device is looked
                // up and its DISPLAY value is logged at trace level.
                if (mIndxSettings > -1) {
                    DeviceList.Device device = deviceList.getDevices().get(mIndxSettings);

                    log.trace(String.format("Установили настройки для устройства: " + device.DISPLAY));
                }

                // The show-settings-record flag is set to false whichever device was chosen.
                mActivity.getSettings().getGeneral().setShowDlgSettingsRecord(false);
                dialogInterface.cancel();
            }
        });
    }

    /**
     * Диалог правил использования приложения
     *
     * @param builder AlertDialog.Builder
     */
    private void buildDialogRules(AlertDialog.Builder builder) {
        final MainActivity mActivity = (MainActivity) getActivity();

        builder.setTitle(getString(R.string.dialog_title_Rules));
        // A padded TextView is used instead of setMessage so that LinkMovementMethod can make the
        // HTML links in the rules clickable.
        TextView txt = new TextView(mActivity);
        // The padding is 24, 20, 24 and 24 dp for left, top, right and bottom, converted to pixels
        // for the screen density.
        txt.setPadding(
                Utils.convertDpToPixel(24, mActivity),
                Utils.convertDpToPixel(20, mActivity),
                Utils.convertDpToPixel(24, mActivity),
                Utils.convertDpToPixel(24, mActivity)
        );
        txt.setText(Html.fromHtml(getString(R.string.dialog_msg_Rule)));
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(txt);
        builder.setPositiveButton(R.string.btn_label_AcceptRules, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Requests permissions first. If no folder scan is running yet, both fragment
                // groups are told that their data changed.
                mActivity.requestPermissions();
                // Если сканирование папок не запущено, то запускаем
                if (!mActivity.isDataScanning()) {
                    mActivity.notifyCRFragmentsDataChanged(true);
                    mActivity.notifyVRFragmentsDataChanged(true);
                }
                // The accepted flag is stored before cancel because cancel triggers onCancel and
                // onDismiss, which finish the activity whenever this flag is false.
                mActivity.getSettings().getGeneral().setRulesAccept(true);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.btn_label_CancelRules, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining stores false and finishes the activity here; onCancel and onDismiss
                // then see isFinishing and do not call finish again.
                mActivity.getSettings().getGeneral().setRulesAccept(false);

                dialog.cancel();

                mActivity.finish();
            }
        });
    }

    /**
     * Runs on a back press or an outside touch as well as on an explicit cancel(); for the rules
     * dialog it finishes the activity unless the rules were accepted.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        if (mDialogType == DialogType.RULES) {
            MainActivity mActivity = (MainActivity) getActivity();

            if (!mActivity.isFinishing()) {
                if (!mActivity.getSettings().getGeneral().getRulesAccept()) {
                    try {
                        // Any exception thrown by finish is ignored.
                        mActivity.finish();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs after every close, so a rules dialog that is dismissed without being cancelled
        // still finishes an activity whose rules are not accepted. The activity may be null once
        // the fragment is detached.
        super.onDismiss(dialogInterface);

        if (mDialogType == DialogType.RULES) {
            MainActivity mActivity = (MainActivity) getActivity();

            if (mActivity != null) {
                if (!mActivity.isFinishing()) {
                    if (!mActivity.getSettings().getGeneral().getRulesAccept()) {
                        try {
                            mActivity.finish();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Values for ARG_DIALOG_TYPE; each code maps to one builder in onCreateDialog, and 0 or any
     * unlisted value maps to none.
     */
    public class DialogType {
        public static final int RULES = 1;
        public static final int INFO_UPDATING = 2;
        public static final int RATING = 3;
        public static final int ERR_WRITE_DIR = 4;
        public static final int OFFER_BUY_FULL_VERSION = 5;
        public static final int SETTINGS_RECORD = 6;
        public static final int REMOVAL_RESTRICTIONS = 7;
        public static final int PREMIUM_OR_ADS = 8;
    }
}
