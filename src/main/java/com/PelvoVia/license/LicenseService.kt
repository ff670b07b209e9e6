/*
 * A started service that waits for the billing library to initialize, checks whether a license is
 * owned, then either schedules an alarm for a sale notification or posts that notification, and
 * then stops itself. startServiceRefreshSchedule sends ACTION_REFRESH_SCHEDULE, and onStartCommand
 * records the action and any discount extra. Once onBillingInitialized sets readyToPurchase,
 * onLicenseResult runs the recorded action. refreshSchedule asks getDateNotification for the
 * current or next sale period, which also sets flagDiscount, and arms an alarm that restarts this
 * service with ACTION_SHOW_NOTIFICATION and that discount. showNotification posts the offer and
 * clears the matching settings flag, so that period is not scheduled again.
 */
package com.PelvoVia.license

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.PelvoVia.General.Core.CVRApplication
import com.PelvoVia.General.Settings
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.R
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

import java.util.Calendar
import java.util.Date

import org.jetbrains.anko.notificationManager

class LicenseService : Service() {

    /**
     * Created in onCreate and released in onDestroy, so it lives exactly as long as the service.
     */
    private lateinit var billingProcessor: BillingProcessor
    lateinit var settings: Settings

    /**
     * Overwritten by each start intent. onLicenseResult dispatches on it, and an empty value
     * matches neither branch.
     */
    var action: String = ""
    /**
     * The discount named by the incoming intent, read only by showNotification. It is assigned
     * only when onStartCommand receives a non-null intent.
     */
    private lateinit var flagDiscountOfIntent: String
    /**
     * Written by getDateNotification and copied into the alarm intent as EXTRA_DISCOUNT, where it
     * becomes flagDiscountOfIntent on the next start.
     */
    private var flagDiscount: String = ""
    /**
     * False until billing initializes. Commands that arrive earlier are run by
     * onBillingInitialized instead of onStartCommand.
     */
    private var readyToPurchase: Boolean = false

    override fun onCreate() {
        super.onCreate()

        settings = Settings(applicationContext)

        billingProcessor = LicenseHelper.initializeBilling(applicationContext, BillingHandler())
    }

    override fun onDestroy() {
        super.onDestroy()
        LicenseHelper.releaseBilling(billingProcessor)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val superResult = super.onStartCommand(intent, flags, startId)

        intent?.let {
            action = it.action
            flagDiscountOfIntent = it.getStringExtra(EXTRA_DISCOUNT) ?: ""

            // If billing is not ready yet, the action is only stored here. onBillingInitialized
            // later calls onLicenseResult with it.
            if (readyToPurchase) {
                onLicenseResult()
            }
        }

        return superResult
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Every callback ends in onLicenseResult, so a purchase, a restore or a billing error each run
     * the pending action and stop the service.
     */
    private inner class BillingHandler : BillingProcessor.IBillingHandler {

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            onLicenseResult()
        }

        override fun onPurchaseHistoryRestored() {
            onLicenseResult()
        }

        override fun onBillingError(errorCode: Int, error: Throwable?) {
            onLicenseResult()
        }

        override fun onBillingInitialized() {
            readyToPurchase = true
            // Refreshes owned purchases before onLicenseResult reads the license state.
            billingProcessor.loadOwnedPurchasesFromGoogle()
            onLicenseResult()
        }

    }

    fun onLicenseResult() {

        // On a billing error before initialization, readyToPurchase is still false when it is
        // passed here.
        val license: Boolean = LicenseHelper.checkLicense(applicationContext, billingProcessor, readyToPurchase)

        if (action == ACTION_REFRESH_SCHEDULE) {
            refreshSchedule(license)
        }

        if (action == ACTION_SHOW_NOTIFICATION) {
            showNotification()
        }

        // The service stops after one pass. onDestroy then releases the billing processor.
        stopService(Intent(applicationContext, javaClass))
    }

    private fun showNotification() {
        // The fixed id 10 makes a repeat post replace the earlier notification. Afterwards, the
        // show flag of the discount carried by the intent is turned off, which makes
        // refreshSchedule skip that period from then on. An unknown or empty discount clears
        // nothing.
        notificationManager.notify(10, buildNotification())

        //==========----------  NOTIFY DISCOUNT
        if (flagDiscountOfIntent == DISCOUNT_ONE) {
            settings.general.showDiscountOne = false
        } else if (flagDiscountOfIntent == DISCOUNT_TWO) {
            settings.general.showDiscountTwo = false
        } else if (flagDiscountOfIntent == DISCOUNT_THREE) {
            settings.general.showDiscountThree = false
        } else if (flagDiscountOfIntent == DISCOUNT_FOUR) {
            settings.general.showDiscountFour = false
        } else if (flagDiscountOfIntent == DISCOUNT_FIVE) {
            settings.general.showDiscountFive = false
        }
    }

    private fun buildNotification(): Notification {

        val channelId =
            NotificationUtils.getChannelId(applicationContext)

        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setAutoCancel(true)

        val intent     = Intent(applicationContext, OfferActivity::class.java)
        // SINGLE_TOP reuses an OfferActivity already on top instead of stacking another one.
        intent.flags   = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pIntent    = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_rec_ok_small_5)
            .setContentTitle(getString(R.string.title_sale))
            .setContentText(getString(R.string.txt_Sale))
            .setContentIntent(pIntent)

        return notificationBuilder.build()
    }

    private fun refreshSchedule(licensePurchased: Boolean) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val licenseService = Intent(applicationContext, LicenseService::class.java)
        // Alarm intents always use this action, component and request code 0. Because extras do
        // not take part in PendingIntent matching, the cancel below removes any earlier alarm,
        // whatever discount it carried.
        licenseService.action = ACTION_SHOW_NOTIFICATION

        // This must run before putExtra, because it is what sets flagDiscount.
        val startOnDate = getDateNotification()
        licenseService.putExtra(EXTRA_DISCOUNT, this.flagDiscount)
        val notificationPending = PendingIntent.getService(applicationContext, 0, licenseService, PendingIntent.FLAG_CANCEL_CURRENT)
        alarmManager.cancel(notificationPending)

        // The cancel comes first, so an owned license leaves no pending alarm.
        if (licensePurchased) {
            return
        }

        // A period whose notification was already shown is not scheduled again.
        if (flagDiscount == DISCOUNT_ONE && !settings.general.showDiscountOne) {
            return
        }

        if (flagDiscount == DISCOUNT_TWO && !settings.general.showDiscountTwo) {
            return
        }

        if (flagDiscount == DISCOUNT_THREE && !settings.general.showDiscountThree) {
            return
        }

        if (flagDiscount == DISCOUNT_FOUR && !settings.general.showDiscountFour) {
            return
        }

        if (flagDiscount == DISCOUNT_FIVE && !settings.general.showDiscountFive) {
            return
        }

        // A null date means no sale period is active or upcoming, so the alarm stays cancelled.
        if (startOnDate != null) {

            // KitKat and later get a one-shot exact alarm, and older releases repeat daily. When a
            // period is active, startOnDate is the current time, so the alarm fires at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    startOnDate.time,
                    notificationPending
                )
            } else {
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    startOnDate.time,
                    AlarmManager.INTERVAL_DAY,
                    notificationPending
                )
            }

        }

    }

    /**
     * The first pass returns the current time for the first active period, checked in order one to
     * five. Failing that, it returns the start of the first period, in the same order, whose start
     * is later than now. That is not necessarily the earliest one: if period two starts in a week
     * and period three tomorrow, period two wins.
     */
    private fun getDateNotification(): Date? {
        if (LicenseHelper.salePeriodOneActive(applicationContext)) {
            flagDiscount = DISCOUNT_ONE
            return Calendar.getInstance().time
        }

        if (LicenseHelper.salePeriodTwoActive(applicationContext)) {
            flagDiscount = DISCOUNT_TWO
            return Calendar.getInstance().time
        }

        if (LicenseHelper.salePeriodThreeActive(applicationContext)) {
            flagDiscount = DISCOUNT_THREE
            return Calendar.getInstance().time
        }

        if (LicenseHelper.salePeriodFourActive(applicationContext)) {
            flagDiscount = DISCOUNT_FOUR
            return Calendar.getInstance().time
        }

        if (LicenseHelper.salePeriodFiveActive(applicationContext)) {
            flagDiscount = DISCOUNT_FIVE
            return Calendar.getInstance().time
        }

        // No sale period is active: schedule for the next one that starts in the future
        val startPeriodOne = LicenseHelper.calcStartPeriodOneActive(applicationContext)
        if (startPeriodOne > Calendar.getInstance().timeInMillis) {
            flagDiscount = DISCOUNT_ONE
            return Date(startPeriodOne)
        }

        val startPeriodTwo = LicenseHelper.calcStartPeriodTwoActive(applicationContext)
        if (startPeriodTwo > Calendar.getInstance().timeInMillis) {
            flagDiscount = DISCOUNT_TWO
            return Date(startPeriodTwo)
        }

        val startPeriodThree = LicenseHelper.calcStartPeriodThreeActive(applicationContext)
        if (startPeriodThree > Calendar.getInstance().timeInMillis) {
            flagDiscount = DISCOUNT_THREE
            return Date(startPeriodThree)
        }

        val startPeriodFour = LicenseHelper.calcStartPeriodFourActive(applicationContext)
        if (startPeriodFour > Calendar.getInstance().timeInMillis) {
            flagDiscount = DISCOUNT_FOUR
            return Date(startPeriodFour)
        }

        val startPeriodFive = LicenseHelper.calcStartPeriodFiveActive(applicationContext)
        if (startPeriodFive > Calendar.getInstance().timeInMillis) {
            flagDiscount = DISCOUNT_FIVE
            return Date(startPeriodFive)
        }

        return null
    }

    companion object {

        private val ACTION_REFRESH_SCHEDULE = "ACTION_REFRESH_SCHEDULE"
        private val ACTION_SHOW_NOTIFICATION = "ACTION_SHOW_NOTIFICATION"
        private val EXTRA_DISCOUNT = "EXTRA_DISCOUNT"

        private val DISCOUNT_ONE = "DISCOUNT_ONE"
        private val DISCOUNT_TWO = "DISCOUNT_TWO"
        private val DISCOUNT_THREE = "DISCOUNT_THREE"
        private val DISCOUNT_FOUR = "DISCOUNT_FOUR"
        private val DISCOUNT_FIVE = "DISCOUNT_FIVE"

        fun startServiceRefreshSchedule(context: Context) {
            // The full application type never schedules sale notifications.
            if (CVRApplication.getTypeApplication() == CVRApplication.TypeApplication.CallVoiceRecFull)
                return

            val licenseService = Intent(context, LicenseService::class.java)
            licenseService.action = ACTION_REFRESH_SCHEDULE
            context.startService(licenseService)
        }
    }

}
