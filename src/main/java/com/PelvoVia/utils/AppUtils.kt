/*
 * Shows the in-app rating dialog and wires its callbacks. A rating change goes to onRatingChanged.
 * Submitting the feedback form hands its text to sendFeedback, which opens a mail app pre-filled
 * with a subject and that text. All user-visible text comes from the activity's string resources.
 */
package com.PelvoVia.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.PelvoVia.R
import com.codemybrainsout.ratingdialog.RatingDialog

object AppUtils {

    //Вывод диалога оценки приложения
    fun showRatingDialog(activity: Activity) {
        // The 4f threshold decides which path a rating takes; the form title, hint, cancel and
        // submit texts set here are only for the feedback form.
        RatingDialog.Builder(activity)
            .threshold(4f)
            .ratingBarColor(R.color.md_orange_400)
            .title(activity.resources.getString(R.string.msg_please_rate_app))
            .positiveButtonText(activity.resources.getString(R.string.btn_label_rate_later))
            .formTitle(activity.resources.getString(R.string.title_leave_feedback))
            .formHint(activity.resources.getString(R.string.msg_leave_feedback_hint))
            .formCancelText(activity.resources.getString(R.string.btn_label_cancel))
            .formSubmitText(activity.resources.getString(R.string.btn_label_send))
            .onRatingChanged { rating, _ -> onRatingChanged(activity, rating) }
            .onRatingBarFormSumbit { feedback -> sendFeedback(feedback, activity) }
            .build()
            .show()
    }

    private fun onRatingChanged(activity: Activity, rating: Float) {
    }

    //Передача данных на почту разработчика при оценке приложения ниже 4-х звёзд
    private fun sendFeedback(feedback: String?, activity: Activity) {
        val subject = activity.resources.getString(R.string.title_feedback_message_subject)

        // ACTION_SENDTO with a mailto URI targets only apps that handle mail addresses; the
        // subject and body travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:feedback@support.example")
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, feedback)

        // With no app able to handle the intent, startActivity throws ActivityNotFoundException,
        // which is caught below so the dialog flow does not crash.
        try {
            //Перейти к почтовому клиенту с введёнными данными пользователем
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            //Сообщение об отсутствии почтового клиента
            Toast.makeText(activity, R.string.msg_mail_client_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    //Переход на страницу приложения на Google Play
    private fun openGooglePlayPage(activity: Activity) {
        val uri = Uri.parse(activity.resources.getString(R.string.URI_MARKET_APP_THIS))
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

}
