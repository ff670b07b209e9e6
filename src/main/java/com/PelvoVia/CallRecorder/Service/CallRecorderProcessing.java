/*
 * Runs one call recording on top of the processing base class. It turns the recording settings
 * into recorder parameters, decides once per call whether the call may be recorded, and creates
 * the output file. It keeps a row for the recording in the call-records table in step with the
 * recording: the row is inserted in onPreStartRecord and updated in onStartRecord. In onDestroy
 * the row is either deleted (too short, or recording never started) or filled in with size and
 * duration and possibly queued for cloud sync. Name, date and file name are generated once and
 * shared by the database insert and makeOutputFile, so both describe the same recording. A
 * notification-update receiver, an optional shake sensor and a repeating warning beep are started
 * during the run and stopped on error, on recording stop or in onDestroy.
 */
package com.PelvoVia.CallRecorder.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.PelvoVia.CallRecorder.Activity.CRActionsRecordActivity;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Sensor.ShakeEventListener;
import com.PelvoVia.CallRecorder.notifications.CRNE;
import com.PelvoVia.CallRecorder.notifications.CRNOK;
import com.PelvoVia.CallRecorder.notifications.CRNPE;
import com.PelvoVia.CallRecorder.notifications.CRNW;
import com.PelvoVia.General.Core.ErrorReporter;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.DBUtils;
import com.PelvoVia.General.Utils.FileUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;
import com.PelvoVia.analitics.amplitude.AmplitudeHelper;
import com.PelvoVia.analitics.crashlytics.CrashlyticsHelper;
import com.PelvoVia.analitics.facebook.FacebookHelper;
import com.PelvoVia.utils.Beeper2;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;

import io.evsavia.notifications.INotification;
import io.evsavia.recorder.base.RecorderBase;
import io.evsavia.services.processing.ProcessingBase;
import io.evsavia.services.processing.ProcessingBaseNotification;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is its own shake listener, so onShake runs for accelerometer events that
 * registerReceiverSensor has subscribed it to.
 */
public class CallRecorderProcessing extends ProcessingBaseNotification implements ShakeEventListener.OnShakeListener {
    private Settings mSettings;
    /**
     * Set by generateData once name, date and file name exist, so later calls reuse them and the
     * database row and the file name keep the same timestamp.
     */
    private boolean initData = false;
    private Date dateRecord;
    /**
     * Cached answer of getCheckRulesRecord; null means the rules have not yet been checked for
     * this call.
     */
    private Boolean isCheckRulesRecord = null;
    private String nameSubscr;
    private String fileName;
    /**
     * Row id of this recording in the call-records table; 0 until onPreStartRecord inserts the
     * row, and reset to 0 at the end of onDestroy. It is narrowed to int wherever it is passed to
     * the provider.
     */
    private long idRecord;

    /**
     * A single instance is reused so that onStopRecord can remove exactly the callbacks that
     * startAudioWarning and the runnable itself posted.
     */
    private AudioWarningRunnable audioWarningRunnable = new AudioWarningRunnable();

    private Logger log;
    private AppEventsLogger logger;

    /**
     * Null until onCreate creates the list, so addServiceListener and removeServiceListener must
     * only be used after onCreate. onStartRecord notifies every entry, and onDestroy empties the
     * list.
     */
    private ArrayList<CallRecorderServiceListener> mListListener = null;

    /**
     * Non-null only while the notification-update receiver is registered.
     */
    private PelreLinServReceiver mPelreLinServReceiver;

    private SensorManager mSensorManager;
    private ShakeEventListener mShakeEventListener;
    /**
     * True only between a successful accelerometer registration and unregisterReceiverSensor;
     * onShake ignores events while it is false.
     */
    private boolean mFlagRegListener;

    /**
     * Read once from settings in onCreate and passed into every notification built here; the three
     * button flags below are handled the same way.
     */
    private boolean mTickerShow = false;

    public static enum NotifyButtonAction {
        StartRecord,
        StopRecord,
    }

    /**
     * Признак ожидания старта записи (показано уведомление ожидания)
     */
    private boolean mManualMode_endRunVal;

    private long mStartTimeRecord = -1;

    private boolean mBtnEditVisible = true;
    private boolean mBtnFavVisible = true;
    private boolean mBtnAddMarkVisible = true;

    public CallRecorderProcessing(Service service) {
        super(service);
        logger = AppEventsLogger.newLogger(getContext());
        log = LoggerFactory.getLogger("CallRecorderProcessing");
    }

    @NotNull
    @Override
    public INotification<?> getNotificationOk() {
        // Records that the running-recording notification was built last, so getNotificationUpdate
        // rebuilds this kind.
        mManualMode_endRunVal = false;

        /*
        СRNOk - Уведомление, что все нормально, работает запись.
         */
        return new CRNOK(this,
                NotifyButtonAction.StopRecord,
                "",
                -1,
                isValueFavThis(),
                mTickerShow,
                mBtnEditVisible,
                mBtnFavVisible,
                mBtnAddMarkVisible);
    }

    @NotNull
    @Override
    public INotification<?> getNotificationUpdate() {
        // Rebuilds whichever kind of notification was built most recently, based on the flag that
        // getNotificationOk clears and getNotificationWait sets.
        if(mManualMode_endRunVal){
            /*
            Если ждем запуск записи
             */
            return getNotificationWait();
        }else {
            /*
            Если процесс записи идет
             */
            return getNotificationOk();
        }
    }

    @NotNull
    @Override
    public INotification<?> getNotificationWait() {
        mManualMode_endRunVal = true;

        // The wait notification also carries the delay before recording for the current call type,
        // taken from getPauseBeforeRecord.
        return new CRNW(getContext(), getPhoneNumber(), getTypeCall(),
                isValueFavThis(),
                mTickerShow,
                getPauseBeforeRecord(),
                mBtnEditVisible,
                mBtnFavVisible,
                mBtnAddMarkVisible);
    }

    @NotNull
    @Override
    public INotification<?> getNotificationErr(Exception e) {
        // Both generic error overloads ignore the exception's details: they vibrate according to
        // settings and show the same plain error notification.
        handleVibrateError();
        return new CRNE(this);
    }

    @NotNull
    @Override
    public INotification<?> getNotificationErr(RecorderBase.RecorderException e) {
        handleVibrateError();
        return new CRNE(this);
    }

    @NotNull
    @Override
    public INotification<?> getNotificationErr(ProcessingBase.ProcessingException e) {
        /*
        Обработка ошибок библиотеки processing.
         */
        String errorText = "";
        String recommend = "";

        // Only the folder, file-creation, existing-file and empty-path codes get a message and
        // advice. For any other code both strings stay empty, but a report is still built and the
        // notification is still shown.
        if(e.getCode() == ProcessingBase.CodeError.INSTANCE.getERROR_CREATE_FILE() ||
                e.getCode() == ProcessingBase.CodeError.INSTANCE.getERROR_CREATE_FOLDER()){
            errorText = e.getMessage();
            recommend = String.format("1. %s.\n 2. %s.",
                    getContext().getString(R.string.txt_comment_ValidDir),
                    getContext().getString(R.string.txt_comment_CheckPermissionWrite));
        }else if(e.getCode() == ProcessingBase.CodeError.INSTANCE.getERROR_FILE_IS_EXIST()){
            errorText = e.getMessage();
            recommend = String.format("1. %s.",
                    getContext().getString(R.string.txt_comment_DublApp));
        }else if(e.getCode() == ProcessingBase.CodeError.INSTANCE.getERROR_PATH_IS_EMPTY()){
            errorText = e.getMessage();
            recommend = getContext().getString(R.string.txt_comment_SetDirInSettings);
        }

        ErrorReporter.Report report = ErrorReporter.generateReport(getContext(), e, 2);

        handleVibrateError();
        /*
        CRNPE - уведомление, что произошла ошибка в библиотеке processing.
        */
        return new CRNPE(this, errorText, recommend, report, mTickerShow);
    }

    /**
     * Обработка вибрации при возникновении ошибки для записи
     */
    private void handleVibrateError(){
        /*
        Вибрация при возникновении ошибки при записи разговора.
         */
        String frequencyNotify = mSettings.getCallRecord().getNotifyErrorRecord();

        // The vibrator is fetched before the setting is checked; it is used only by the two
        // vibrating options.
        Vibrator vibr = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The notify-only option returns without vibrating. A value that matches none of the three
        // keys also ends the method without vibrating.
        if(frequencyNotify.equals(getContext().getString(R.string.pref_Notify_onlyNotify_k))) {
            return;
        }

        if(frequencyNotify.equals(getContext().getString(R.string.pref_Notify_notifyAndVibro_k))) {
            // In a Vibrator pattern the entries alternate pause and vibration, starting with a
            // pause, and repeat index -1 plays the pattern once. These nine values give four 100
            // ms pulses separated by 100 ms pauses.
            long[] patternFirstDigit = {100,100,100,100,100,100,100,100,100};
            vibr.vibrate(patternFirstDigit, -1);
        }else if(frequencyNotify.equals(getContext().getString(R.string.pref_Notify_notifyAndLongVibro_k))) {
            // Eleven values: an initial 300 ms pause, then five 100 ms pulses separated by 300 ms
            // pauses, played once.
            long[] patternFirstDigit = {300,100,300,100,300,100,300,100,300, 100 , 300};
            vibr.vibrate(patternFirstDigit, -1);
        }
    }

    private boolean isValueFavThis(){
        // Looks up the current row by idRecord. The result is true only when the Favorite value
        // read from it equals 1.
        Cursor cursor = DBContentProviderManager.CallRecords.getOfId(getContext(), (int)idRecord);
        return CRCHelper.getFavorite(cursor, true, true) == 1;
    }

    @Override
    public boolean isServiceOn() {
        // Whether call recording is switched on comes straight from settings on every call.
        return mSettings.getCallRecord().getPower();
    }

    @Override
    public int getPauseBeforeRecord() {
        // Incoming and outgoing calls each have their own pause setting. Any other call type gets
        // 0, which means no pause.
        if(getTypeCall() == ProcessingBase.TypeCall.INSTANCE.getINC()){
            log.debug(String.format("Пауза для входящих: %s",
                    mSettings.getCallRecord().getPauseBeforeRecordInc()));
            return mSettings.getCallRecord().getPauseBeforeRecordInc();
        }else if(getTypeCall() == ProcessingBase.TypeCall.INSTANCE.getOUT()){
            log.debug(String.format("Пауза для исходящих: %s",
                    mSettings.getCallRecord().getPauseBeforeRecordOut()));
            return mSettings.getCallRecord().getPauseBeforeRecordOut();
        }
        return 0;
    }

    @Override
    public boolean getCheckRulesRecord() {
        // The rules are evaluated once per call. Later calls return the cached answer even if
        // settings or contacts change in the meantime.
        if(isCheckRulesRecord != null) {
            return isCheckRulesRecord;
        }else {
            boolean isContactHas = Utils.existContact(getContext(), getPhoneNumber());
            boolean isRecord = true;

            // Record-all is the starting value, so call types other than 1 and 2 are treated as
            // record-all.
            String recordAction = getContext().getString(R.string.pref_ActionPelreLinAll_k);

            // 1 - входящий, 2 - исходящий
            switch (getTypeCall()) {
                case 1:
                    recordAction = mSettings.getCallRecord().getActionInc();
                    break;

                case 2:
                    recordAction = mSettings.getCallRecord().getActionOut();
                    break;
            }

            // Checks run in order: record-all gives true, record-none gives false, then the
            // contact-based options. For example, an only-contacts action with an unknown number
            // gives false, and a not-contacts action with a saved contact also gives false. Any
            // other combination keeps true. The non-short-circuit & and | evaluate every
            // comparison, but give the same result as && and ||.
            if (recordAction.equals(getContext().getString(R.string.pref_ActionPelreLinAll_k))) {
                isRecord = true;

            } else if (recordAction.equals(getContext().getString(R.string.pref_ActionCallNoRecAll_k))) {
                isRecord = false;

            } else if ((recordAction.equals(getContext().getString(R.string.pref_ActionCallOnlyContact_k)) & !isContactHas) |
                    (isContactHas & recordAction.equals(getContext().getString(R.string.pref_ActionCallNoOnlyContact_k)))) {
                isRecord = false;
            }

            // A per-number exception overrides the action setting. A negative value leaves the
            // result alone, 1 forces recording and any other non-negative value forbids it. For
            // example, a record-none action with exception value 1 ends as true.
            int valueRecordFormExc = Utils.checkStateInExceptions(getContext(), getPhoneNumber());

            if (valueRecordFormExc > -1) {
                isRecord = valueRecordFormExc == 1;
            }

            isCheckRulesRecord = isRecord;
            log.debug(String.format("Проверка на запись данного (конкретного) разговора: %s.", isCheckRulesRecord));

            return isCheckRulesRecord;
        }
    }

    @Override
    public void prepareAudioPreferences() {
        String formatTypeRec = mSettings.getCallRecord().getFormatFile();

        // Serial and key for the recorder library are copied from settings before each recording,
        // together with the other audio parameters below.
        setSerial(mSettings.getCallRecord().getSerialLib());
        setKey(mSettings.getCallRecord().getKeyLib());

        // The audio source is set only for incoming and outgoing calls; other call types leave it
        // unset here.
        if(getTypeCall() == ProcessingBase.TypeCall.INSTANCE.getINC()){
            setAudioSource(mSettings.getCallRecord().getAudioSourceInc());
        }else if(getTypeCall() == ProcessingBase.TypeCall.INSTANCE.getOUT()){
            setAudioSource(mSettings.getCallRecord().getAudioSourceOut());
        }

        setOutputFormat(mSettings.getCallRecord().getOutputFormat());
        setEncoder(mSettings.getCallRecord().getAudioEncoder());
        setStereoChannel(mSettings.getCallRecord().getStereoChanel());
        setSamplingRate(mSettings.getCallRecord().getAudioSamplingRate());
        setAudioEncodingBitRate(mSettings.getCallRecord().getAudioEncodingBitRate());

        /*
        Настройки формата записи.
         */
        if(formatTypeRec.equals(getContext().getString(R.string.pref_TF_AMR_k))){
            // AMR maps to the AMR recorder, AAC to MP4, WAV to WAV2 and native WAV to NATIVE_WAV.
            // A format matching none of these keys leaves the recorder type unset here.
            setTypeRecorder(ProcessingBase.TypeRecorder.AMR);
        }else if(formatTypeRec.equals(getContext().getString(R.string.pref_TF_AAC_k))){
            setTypeRecorder(ProcessingBase.TypeRecorder.MP4);
        }else if(formatTypeRec.equals(getContext().getString(R.string.pref_TF_WAV_k))){
            setTypeRecorder(ProcessingBase.TypeRecorder.WAV2);
        } else if(formatTypeRec.equals(getContext().getString(R.string.pref_TF_WAV_NATIVE_k))) {
            setTypeRecorder(ProcessingBase.TypeRecorder.NATIVE_WAV);
        }
    }

    @Override
    public void stopThisService() {
        // Stops the owning service through an intent that names the service's own class.
        getService().stopService(new Intent(getContext(), getService().getClass()));
        log.debug("Остановили сервис записи.");
    }

    @NotNull
    @Override
    public String makeOutputFile() throws ProcessingBase.ProcessingException {
        // Call types other than incoming and outgoing leave typeDir empty, so their files go
        // directly into the output directory.
        String typeDir = "";
        String filePath;

        if(getTypeCall() == ProcessingBase.TypeCall.INSTANCE.getINC()){
            typeDir = "Incoming";
        }else if(getTypeCall() == ProcessingBase.TypeCall.INSTANCE.getOUT()){
            typeDir = "Outgoing";
        }

        String path =  mSettings.getOutputDir().trim();
        path = Utils.normalDir(path) + typeDir;

        /*
        Если дирректория не существует, то создаем ее.
         */
        File fileDirOutput = new File(path);

        // mkdirs runs only when the directory is missing. If it fails, the code
        // ERROR_CREATE_FOLDER makes getNotificationErr show the directory and write-permission
        // advice.
        if(!fileDirOutput.exists() && !fileDirOutput.mkdirs()){
            /*
            ERROR_CREATE_FOLDER - не удалось создать папку.
             */
            throw new ProcessingBase.ProcessingException(
                    getContext().getString(R.string.txt_ErrCreateDir, fileDirOutput.getAbsolutePath()),
                    ProcessingBase.CodeError.INSTANCE.getERROR_CREATE_FOLDER());
        }

        /*
        Формируем путь файла.
         */
        generateData();

        // generateData above must run before this line, because fileName is set only there. If
        // onPreStartRecord already generated the data, the call does nothing and the file reuses
        // the name and timestamp stored in the database row.
        filePath = Utils.normalDir(fileDirOutput.getAbsolutePath()) + fileName;

        if (filePath.equals("")) {
            /*
            ERROR_PATH_IS_EMPTY - путь пустой
             */
            throw new ProcessingBase.ProcessingException(getContext().getString(R.string.txt_ErrPathFileEmpty),
                    ProcessingBase.CodeError.INSTANCE.getERROR_PATH_IS_EMPTY());
        }
        else {
            try {
                File newfile = new File(filePath);

                // createNewFile returns false when the file already exists, which is reported as
                // ERROR_FILE_IS_EXIST. An IOException during creation is reported as
                // ERROR_CREATE_FILE.
                if (!newfile.createNewFile()) {
                    /*
                    ERROR_FILE_IS_EXIST - файл уже существует.
                     */
                    throw new ProcessingBase.ProcessingException(
                            getContext().getString(R.string.txt_FileIsExist, filePath),
                            ProcessingBase.CodeError.INSTANCE.getERROR_FILE_IS_EXIST());
                }
            } catch (IOException e) {
                e.printStackTrace();
                /*
                ERROR_CREATE_FILE - если при создании файла возникла ошибка.
                 */
                throw new ProcessingBase.ProcessingException(
                        getContext().getString(R.string.txt_ErrCreateFile, filePath),
                        ProcessingBase.CodeError.INSTANCE.getERROR_CREATE_FILE());
            }
        }

        // Drops the final four characters, which is a dot plus a three-character extension. The
        // base class gets the path without an extension, while the format was passed separately
        // through setFormatFile in generateFilename.
        setFilePathNoFormat(filePath.substring(0, filePath.length() - 4));

        return getFilePathNoFormat();
    }


    /**
     * Метод для формирования данных. Нужен, чтобы можно было произвести вызов в любом удобном месте
     */
    private void generateData(){
        // The guard makes the method safe to call from both onPreStartRecord and makeOutputFile.
        if(initData){
            /*
            Если уже данные сгенерированы, то повторно их не генерим.
             */
            return;
        }

        // Order matters: generateFilename reads nameSubscr and dateRecord, so those two must be
        // set first.
        generateNameSubscr();
        generateDate();
        generateFilename();

        initData = true;
    }

    /**
     * Формируем и инициализируем имя файла
     */
    private void generateFilename(){
        // A file name that is already set is kept, so the name never changes once chosen for this
        // instance.
        if(!TextUtils.isEmpty(fileName)){
            /*
            Если уже поле сгенерировано, то не перегенерируем.
             */
            return;
        }

        String nameSubRemoveIllChar = FileUtils.removeIllegalCVRChar(nameSubscr);
        String numberRemoveIllChar = FileUtils.removeIllegalCVRChar(getPhoneNumber());

        // The pattern uses the default locale. The resulting name looks like
        // [name]_[number]_[dd-MM-yyyy]_[HH-mm-ss].extension, with illegal characters removed from
        // the name and the number.
        SimpleDateFormat df = new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]");

        /*
        Если формат файла wav для собственной записи, то нам нужно при имени файла указывать
        расширение .wav.
         */
        String formatFile = "";

        // The native WAV option uses the WAV option's key as its extension and as its
        // setFormatFile value. Every other option uses its own key.
        if(!mSettings.getCallRecord().getFormatFile().equals(getContext().getString(R.string.pref_TF_WAV_NATIVE_k))) {
            formatFile = mSettings.getCallRecord().getFormatFile();
        } else {
            formatFile = getContext().getString(R.string.pref_TF_WAV_k);
        }
        setFormatFile(formatFile);

        fileName = String.format("[%s]_[%s]_%s.%s",
                nameSubRemoveIllChar, numberRemoveIllChar, df.format(dateRecord), formatFile);
    }

    /**
     * Время записи
     */
    private void generateDate(){
        // Captured once per recording. It is used both for the file-name timestamp and for the
        // date stored in the database row.
        dateRecord = Calendar.getInstance().getTime();
    }

    /**
     * Имя абонента.
     */
    private void generateNameSubscr(){
        if(!TextUtils.isEmpty(nameSubscr)){
            /*
            Если уже поле сгенерировано, то не перегенерируем.
             */
            return;
        }

        // When no contact name is found or the name is blank, the phone number is used instead.
        // prepareService has already replaced an empty number with the hidden-number text.
        nameSubscr = Utils.getNameSubscr(getContext(), getPhoneNumber());

        if(nameSubscr == null || nameSubscr.trim().equals("")){
            nameSubscr = getPhoneNumber();
        }
    }

    @Override
    public void onCreate() {
        log.debug("Выполнился конструктор.");
        super.onCreate();

        /*
        Инициализируем настройки
         */
        mSettings = new Settings(getContext());
        // Notification options are read only here, so changing these settings during a call does
        // not affect that call's notifications.
        mTickerShow = mSettings.getCallRecord().getTickerNotification();
        mBtnEditVisible = mSettings.getCallRecord().getEditNotifBtn();
        mBtnFavVisible = mSettings.getCallRecord().getFavNotifBtn();
        mBtnAddMarkVisible = mSettings.getCallRecord().getAddMarkNotifBtn();

        // Stops the voice-recorder service, if it is running, before a call recording starts.
        stopVoiceRecorder();

        /*
        Слушатель для сервиса
         */
        mListListener = new ArrayList<>();

        /*
        Добавляем обработчик для обновления уведомления
         */
        registerReceiver();

        log.debug("Выполнилась процедура onCreate.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("Начало выполнения процедуры onStartCommand.");
        log.debug(String.format("Старт ID: %s", startId));
        log.debug(String.format("Флаг запуска: %s", flags));

        // Logging wraps the base call; the base class's return value is passed on unchanged.
        int retVal = super.onStartCommand(intent, flags, startId);

        log.debug("Окончание выполнения процедуры onStartCommand.");

        return retVal;
    }

    @Override
    protected int handleFirstStart(Intent intent) {
        int retVal = super.handleFirstStart(intent);
        // Logs the number after the base class has read the start intent.
        log.debug(String.format("Номер абонента: %s", getPhoneNumber()));
        return retVal;
    }

    @Override
    protected void handleNoFirstStart(Intent intent) {
        super.handleNoFirstStart(intent);
    }

    private void stopVoiceRecorder(){
        Intent intent = new Intent(getContext(), VoiceRecorderService.class);
        getContext().stopService(intent);
    }

    @Override
    protected void prepareService(Intent intent) {
        super.prepareService(intent);

        // Call type 1 is incoming and 2 is outgoing; any other value is only logged here.
        switch (getTypeCall()){
            case 1:
                log.debug("Тип звонка: Входящий");
                break;

            case 2:
                log.debug("Тип звонка: Исходящий");
                break;

            default:
                log.debug(String.format("Тип звонка: %s (ОШИБКА!!! ни чего не пришло!!!)", getTypeCall()));
                break;
        }

        /*
        Регистрация сенсора.
         */
        if(mSettings.getCallRecord().getShakeAddMark() || mSettings.getCallRecord().getShakeStartRec()){
            // The accelerometer is registered only when shake-to-start or shake-to-mark is
            // enabled.
            registerReceiverSensor();
        }

        // An empty number is replaced with the hidden-number text before any name or file name is
        // generated. That text then appears in the file name and in the database row.
        if (TextUtils.isEmpty(getPhoneNumber())) {
            setPhoneNumber(getContext().getString(R.string.txt_HiddenNumber));
        }
    }

    @Override
    protected void onStartRecord() {
        super.onStartRecord();
        log.debug("Rnb. Стартовали запись.");

        // The file name and path are known only once the recorder has started, so they are written
        // now. The tenth argument is 0 here, while onPreStartRecord inserted 1; this log line
        // calls that clearing the hidden-record flag.
        ContentValues cv = CRCHelper.createContentValues(getRecorderFileName(), getRecorder().getFilePath(), 0L,
                null, null, -1, -1, null,
                -1, 0, -1, null);

        // Targets the row inserted in onPreStartRecord. If that insert failed, idRecord is still
        // 0.
        DBContentProviderManager.CallRecords.updateRecord(getContext(), cv, (int)idRecord);
        log.debug("Обновили информацию о записи в БД (Сняли флаг скрытой записи.)");

        /*
        Вибрация при старте записи
         */
        if(mSettings.getCallRecord().getVibrationStartRec()){
            // A single 70 ms pulse, skipped when no vibrator service is returned.
            Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                vibrator.vibrate(70);
            }
        }

        /*
        Стартуем вывов звукового предупреждения.
         */
        if(mSettings.getCallRecord().getAudioWarning()){
            // The beep is started only if the audio-warning setting is on. It keeps repeating
            // until onStopRecord removes it.
            startAudioWarning();
        }

        // Listeners are notified after the database row, vibration and beep have been handled.
        for(int i = 0; i < mListListener.size(); i++){
            mListListener.get(i).onStartRecord();
        }
    }

    /**
     * Запуск вывода в эфир звукового сигнала, что идет запись.
     */
    private void startAudioWarning(){
        // Posts the first beep immediately on the handler inherited from the base class; each run
        // schedules the next one.
        recHandler.post(audioWarningRunnable);
    }

    @Override
    protected void onStopRecord() {
        super.onStopRecord();
        // Removing the pending callbacks ends the 15-second beep loop together with the recording.
        recHandler.removeCallbacks(audioWarningRunnable);
    }

    /**
     * Each run beeps once and reposts itself 15000 ms later. A failed beep is reported to crash
     * logging and printed, but the loop keeps going.
     */
    private class AudioWarningRunnable implements Runnable {

        @Override
        public void run() {
            try {
                new Beeper2().generateMiddleBeep(CallRecorderProcessing.this.getContext());
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            recHandler.postDelayed(this, 15000);
        }
    }

    @Override
    protected void onRecorderError(RecorderBase.RecorderException e) {
        // All three onRecorderError overloads do the same steps: send an analytics error event,
        // attach the setting combination to the crash report, log, unregister the notification
        // receiver, and then hand the error to the base class.
        FacebookHelper.INSTANCE.logRecordError(logger, mSettings);
        AmplitudeHelper.INSTANCE.logRecordError(mSettings);

        CrashlyticsHelper.INSTANCE.setCombinationsSettings(mSettings);
        Crashlytics.logException(e);

        log.error("Rnb. Приозошла ошибка при старте записи.", e);

        // Unregistering again later in onDestroy does nothing, because onRegisterReceiver checks
        // mPelreLinServReceiver for null.
        unregisterReceiver();

        super.onRecorderError(e);
    }

    @Override
    protected void onRecorderError(ProcessingBase.ProcessingException e) {
        FacebookHelper.INSTANCE.logRecordError(logger, mSettings);
        AmplitudeHelper.INSTANCE.logRecordError(mSettings);

        CrashlyticsHelper.INSTANCE.setCombinationsSettings(mSettings);
        Crashlytics.logException(e);

        log.error("Rnb. Приозошла ошибка при старте записи.", e);

        unregisterReceiver();

        super.onRecorderError(e);
    }

    @Override
    protected void onRecorderError(Exception e) {
        FacebookHelper.INSTANCE.logRecordError(logger, mSettings);
        AmplitudeHelper.INSTANCE.logRecordError(mSettings);

        CrashlyticsHelper.INSTANCE.setCombinationsSettings(mSettings);
        Crashlytics.logException(e);

        log.error("Rnb. Приозошла ошибка при старте записи.", e);

        unregisterReceiver();

        super.onRecorderError(e);
    }

    @Override
    public void onDestroy() {
        log.debug("Начало выполняения процедуры onDestroy.");

        super.onDestroy();

        // isDelRecord records whether the short-recording cleanup removed the file and its row;
        // isAsyncCloudSpRs records whether the row was queued for cloud sync. Both later decide
        // the dialog and the sync worker.
        boolean isDelRecord = false;
        boolean isAsyncCloudSpRs = false;

        if(getRecordingStartedFlag()) {
            int durationRecord = Utils.calculateDuration(getRecorder().getFilePath());
            // toSeconds truncates, so 4200 ms becomes 4 seconds.
            long durationRecordSecond = TimeUnit.MILLISECONDS.toSeconds(durationRecord);
            int durationForDel = 0;

            // 1 - входящий, 2 - исходящий
            switch (getTypeCall()) {
                // The deletion threshold is chosen per call type; any other type keeps 0, which
                // disables deletion.
                case 1:
                    durationForDel = mSettings.getCallRecord().getDurationRecordForDelInc();
                    break;

                case 2:
                    durationForDel = mSettings.getCallRecord().getDurationRecordForDelOut();
                    break;

                default:
                    log.debug(String.format("Тип звонка: %s (ОШИБКА!!! ни чего не пришло!!!)", getTypeCall()));
                    break;
            }

            log.debug(String.format("Продолжительность записанного разговора: %s сек. (%s мс.)",
                    durationRecordSecond, durationRecord));
            log.debug(String.format("Продолжительность записи для удаления: %s сек.", durationForDel));

            // A threshold of 0 disables the cleanup. With a threshold of 5, recordings of 4 or 5
            // seconds qualify and a 6-second one does not.
            if (durationForDel > 0 && durationRecordSecond <= durationForDel) {
                /*
                Выборка и удаление записи, если время ее продолжительности не больше значения, нет
                заметки, запись не редактировалась и не отмечена избранной.
                 */
                Cursor cursor = null;

                try {

                    cursor = DBContentProviderManager.CallRecords.getOfId(getContext(), (int) idRecord);

                    if (cursor.moveToFirst()) {
                        boolean flagDel = true;

                        String commentVal = CRCHelper.getComment(cursor);

                        boolean flagFavoriteVal = CRCHelper.getFavorite(cursor) == 0;
                        boolean flagIsEdited = CRCHelper.getIsEdited(cursor) == 0;

                        // Only a record that is not favourite, not edited and has a blank comment
                        // is removed. The file is deleted first, and the database row is removed
                        // only if the file deletion succeeded.
                        flagDel = flagDel & flagFavoriteVal & flagIsEdited &
                                (TextUtils.isEmpty(commentVal) || commentVal.trim().length() == 0);

                        if (flagDel) {
                            if (new File(getRecorder().getFilePath()).delete()) {
                                int delRowCount = DBContentProviderManager.CallRecords.deleteRecord(
                                        getContext(), String.format("%s=?", "_id"),
                                        new String[]{String.valueOf(idRecord)});

                                log.debug(String.format("Удалили файл: %s", getRecorder().getFilePath()));
                                log.debug(String.format("Удалили записей из БД: %s", delRowCount));

                                /*
                                Если файл был удален, то не добавляем новую активность и т.п.
                                 */
                                isDelRecord = true;
                                isAsyncCloudSpRs = false;
                            }
                        }
                    }
                }finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }

            // The analytics events carry the duration in seconds and whether the recording was
            // just deleted.
            FacebookHelper.INSTANCE.logRecordCreated(logger, durationRecordSecond, isDelRecord,
                    getTypeCall(), getRecorderFileName(), mSettings);
            AmplitudeHelper.INSTANCE.logRecordCreated(durationRecordSecond, isDelRecord,
                    getTypeCall(), getRecorderFileName(), mSettings);

            if (!isDelRecord) {
                /*
                Обновляем в БД размер файла и продолжительность записи.
                 */
                long sizeFile = new File(getRecorder().getFilePath()).length();
                // Stores the file size and the duration in milliseconds; the tenth argument is
                // again 0.
                ContentValues cv = CRCHelper.createContentValues(null, null, sizeFile,
                        null, null, -1, durationRecord, null,
                        -1, 0, -1, null);

                DBContentProviderManager.CallRecords.updateRecord(getContext(), cv, (int)idRecord);
                log.debug("Обновили информацию о записи в БД (Продолжительность записи и сняли флаг скрытой записи.)");

                /*
                Узнаем активное облако. Если облако выбрано и включена автоматическая синхронизация,
                то выставляем записи действие по добавлению в облако.
                 */
                int idCurrentCloud = CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(
                        getContext(), 1), "_id", true, true);

                // Reads only the Favorite column of this row; the next line turns any positive
                // value into 1.
                int favoriteRec = CRCHelper.getFavorite(DBContentProviderManager.CallRecords.getOfId(getContext(),
                        new String[]{"Favorite"}, (int) idRecord), true, true);

                favoriteRec = favoriteRec > 0 ? 1 : 0;

                // An active cloud account id above 0 and automatic sync are both required before
                // the row can be queued for sync.
                if (idCurrentCloud > 0 &&
                        mSettings.getGeneral().getAutoSyncGoogleDrive()) {
                    boolean onlyFavorite = mSettings.getGeneral().getSyncGoogleDriveOnlyFavorite();

                    /*
                    Если отмечено синхронизировать только записи с пометкой "Избранное",
                    а запись не отмечена "Избранной", то данную запись не помещаем
                    на синхронизацию.
                     */
                    if (!onlyFavorite || favoriteRec != 0) {
                        // Reached when sync is not limited to favourites, or when this record is a
                        // favourite.
                        boolean isMaxLimitCountSyncCRecords = false;

                        // The count limit is checked only when the license has not been purchased.
                        // With a purchased license no limit applies.
                        if(!mSettings.getGeneral().getLicensePurchased()) {
                            ArrayList<Integer> idRecs = new ArrayList<>();
                            idRecs.add((int)idRecord);

                            isMaxLimitCountSyncCRecords = Utils
                                    .maxLimitCountSyncCRecords(getContext(), idRecs);
                        }

                        if(!isMaxLimitCountSyncCRecords) {
                            ContentValues cloudCV = new ContentValues();

                            // Also sets isAsyncCloudSpRs below, so the sync worker may be started
                            // near the end of this method.
                            ContentValuesHelper.setInt(
                                    cloudCV,
                                    "ActionSync",
                                    1);

                            DBContentProviderManager.CallRecordsDataCloud
                                    .update(getContext(), cloudCV, (int) idRecord,
                                            idCurrentCloud);

                            isAsyncCloudSpRs = true;
                            log.debug("Обновили информацию о синхронизации");
                        }
                    }
                }
            }
        }

        // If recording never started, the row inserted in onPreStartRecord is deleted, unless it
        // is marked favourite, is edited, or has a non-blank comment.
        if(!getRecordingStartedFlag()){
            int delRowCount = DBContentProviderManager.CallRecords.deleteRecord(getContext(), String.format(
                    "%s=? and %s=0 and %s=0 and trim(%s)=''", "_id",
                    "Favorite", "IsEdited",
                    "Comment"), new String[] {String.valueOf(idRecord)});

            log.debug(String.format("Удалили записей: %s", delRowCount));
        }

        /*
        В конце обновим все данные кто подписался на событие добавления активности.
         */
        sendBroadcastAddCallRecord();

        // Runs whether or not the row was deleted above, with the same id.
        DBUtils.INSTANCE.addIdsForSpRecordSync(getContext(), new int[]{(int)idRecord}, true);

        clearServiceListener();

        // Stops shake events before the save dialog can appear.
        unregisterReceiverSensor();

        /*
        Показ окна для редактирования записи.
         */
        boolean dialogIsShow = true;

        // The dialog requires a started recording that was not deleted and the show-dialog
        // setting. It is then shown only when the row's Favorite value is 0.
        dialogIsShow = dialogIsShow &
                getRecordingStartedFlag() &
                !isDelRecord &
                mSettings.getCallRecord().getShowDlgSaveRecord();

        if(dialogIsShow){
            Cursor cursor = null;

            /*
            Если запись успешно началась, не была удалена и не отмечена как "Избранная",
            то предлагаем сохранить или удалить записанную запись.
             */
            cursor = DBContentProviderManager.CallRecords.getOfId(getContext(), (int)idRecord);

            int valueFav =  CRCHelper.getFavorite(cursor, true, true);

            if(valueFav == 0){
                // These flags are needed to start an activity from the service's context;
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the prompt out of the back stack and
                // the recents list.
                Intent intent = new Intent(getContext(), CRActionsRecordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                intent.putExtra("EXT_RECORD_ID", (int)idRecord);
                getContext().startActivity(intent);
            }
        }

        // The sync worker starts here only when the row was queued for sync and no save dialog was
        // shown.
        boolean isStartWorkerGoogleDriveSync = true;

        isStartWorkerGoogleDriveSync = isStartWorkerGoogleDriveSync &
                getRecordingStartedFlag() & isAsyncCloudSpRs & !dialogIsShow;

        if(isStartWorkerGoogleDriveSync) {
            WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(getContext(), true);
        }

        // Unregistered last, so notification updates are still handled while onDestroy runs.
        unregisterReceiver();

        // Reset so that a later onPreStartRecord on this instance inserts a new row.
        idRecord = 0;
        log.debug("Окончание выполняения процедуры onDestroy.");
    }

    private String getRecorderFileName(){
        // Last element of the recorder's file path, i.e. the file name with its extension.
        return Utils.getNameLastElemOfPath(getRecorder().getFilePath());
    }

    public void addServiceListener(CallRecorderServiceListener listener){
        mListListener.add(listener);
    }

    public void removeServiceListener(CallRecorderServiceListener listener){
        mListListener.remove(listener);
    }

    private void clearServiceListener(){
        mListListener.clear();
    }

    public int getIdRecord(){
        return (int)idRecord;
    }

    /**
     * Returns 0 before a recorder exists; otherwise the recorder's own duration.
     */
    public Long getDurationRecord(){

        if(getRecorder() == null){
            return 0L;
        }

        return getRecorder().getDuration();
    }

    /**
     * Добавление звонка. Так сказать уведомление системе, что мы это сделали.
     */
    private void sendBroadcastAddCallRecord(){
        // Sent from onDestroy in every case, whether the recording was kept, deleted or never
        // started.
        Intent intent = new Intent("com.PelvoVia.Intent.Action.ACTION_ADD_CALL_RECORD_CALLING");
        getContext().sendBroadcast(intent);
    }

    @Override
    protected void onPreStartRecord(int sec) {
        // Runs the base pre-start step before the row is inserted.
        super.onPreStartRecord(sec);
        /*
        Сразу добавляем запись в таблицу записей, чтобы можно было работать с данными о записи
        (например, устанавливать пометки).
         */
        if(idRecord <= 0) {
            // Generates name, date and file name now; makeOutputFile later reuses these same
            // values.
            generateData();
            ContentValues cv = CRCHelper.createContentValues(null, null, 0L, nameSubscr,
                    getPhoneNumber(), getTypeCall(), -1, Utils.convertDateToDateDB(dateRecord),
                    -1, 1, -1, null);

            Uri uriInsertIdRecord = DBContentProviderManager.CallRecords.insertRecord(getContext(),
                    cv);

            if (uriInsertIdRecord != null) {
                // parseId takes the numeric last path segment of the returned URI as the row id.
                idRecord = ContentUris.parseId(uriInsertIdRecord);
                log.debug("Добавили информацию о записи в БД с первыми данными.");
            } else {
                // idRecord stays 0, so later updates and deletes in this instance target id 0.
                log.warn("Не удалось добавить информацию о записи в БД.");
            }
        }
    }

    @Override
    protected void onWaitStartRecord(int sec) {
        log.debug(String.format("Запустим отложеный старт записи с паузой: %s сек.", sec));
        super.onWaitStartRecord(sec);
    }

    //region Receiver
    /**
     * Регистрация широковещательного receiver для обработки события обновления уведомления.
     */
    private void registerReceiver(){
        // Called once from onCreate.
        onRegisterReceiver(true);
    }

    /**
     * Удаление широковещательного receiver для обработки события обновления уведомления.
     */
    private void unregisterReceiver(){
        onRegisterReceiver(false);
    }

    private void onRegisterReceiver(Boolean needRegister){
        if(needRegister){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.PelvoVia.Intent.action.ACTION_RECEIVER_UPDATE_NOTIFICATION");
            // Each registration creates a new receiver and keeps it in the field used for
            // unregistering.
            mPelreLinServReceiver = new PelreLinServReceiver();
            getContext().registerReceiver(mPelreLinServReceiver, intentFilter);
        }else{
            if (mPelreLinServReceiver != null){
                getContext().unregisterReceiver(mPelreLinServReceiver);
                mPelreLinServReceiver = null;
            }
        }
    }

    private class PelreLinServReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast rebuilds the notification through updateNotification, so the
            // Ok/Wait state flag decides which kind is shown.
            if(intent.getAction().equals("com.PelvoVia.Intent.action.ACTION_RECEIVER_UPDATE_NOTIFICATION")){
                updateNotification();
            }
        }
    }
    //endregion

    /**
     * Регистрация сенсора.
     */
    private void registerReceiverSensor(){
        // The manager and listener are created lazily. The listener reads sensitivity, movement
        // count and duration from settings only when it is first created.
        if(mSensorManager == null) {
            mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }

        if (mShakeEventListener == null) {
            mShakeEventListener = new ShakeEventListener(this,
                    mSettings.getGeneral().getShakeSensitivityValue(),
                    mSettings.getGeneral().getShakeNumberMovements(),
                    mSettings.getGeneral().getShakeDuration());
        }

        if(mSensorManager != null){
            Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if(s != null) {
                // Without an accelerometer nothing is registered and mFlagRegListener stays false,
                // so onShake ignores events.
                mSensorManager.registerListener(mShakeEventListener,
                        s, SensorManager.SENSOR_DELAY_UI);

                mFlagRegListener = true;
            }
        }
    }

    private void unregisterReceiverSensor(){
        if(mSensorManager != null){
            // The manager is cleared, so a later registerReceiverSensor fetches it again while
            // reusing the same listener instance.
            mSensorManager.unregisterListener(mShakeEventListener);
            mSensorManager = null;
            mFlagRegListener = false;
        }
    }

    @Override
    public void onShake() {
        // Events that arrive after unregistering, or without a successful registration, are
        // ignored.
        if(!mFlagRegListener){
            return;
        }

        Intent intent = new Intent(getContext(), CRNotifyIntService.class);

        boolean actionChosen = false;

        // Действия: 1 - старт записи, 5 - добавление пометки
        if(mSettings.getCallRecord().getShakeStartRec()) {
            // Start-record takes priority when enabled and the recorder is absent or not
            // recording. While recording, the add-mark action is used instead if it is enabled.
            if(getRecorder() == null || (getRecorder() != null && !getRecorder().isRecorded())){
                intent.putExtra("ACTION", 1);
                actionChosen = true;
            }
        }

        if(!actionChosen && mSettings.getCallRecord().getShakeAddMark()) {
            intent.putExtra("ACTION", 5);
            actionChosen = true;
        }

        if(actionChosen) {
            // The notify service receives the number, call type, a forced-start flag and a request
            // to vibrate when adding the mark; if neither action applies, nothing is started.
            intent.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), getPhoneNumber());
            intent.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), getTypeCall());
            intent.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), true);
            intent.putExtra("VIBRATION_ADD_MARK", true);

            Utils.startServiceFromSDK(getContext(), intent);
        }
    }

}
