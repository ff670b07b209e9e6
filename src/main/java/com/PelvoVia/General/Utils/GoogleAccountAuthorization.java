package com.PelvoVia.General.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.ArrayList;

public class GoogleAccountAuthorization {

	/**
	 * GoogleAuthUtil.getToken expects the "oauth2:" prefix followed by the scope URL.
	 */
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";

	/***
	 * Открываем системную форму для выбора аккаунта
	 */
	public static void pickUserAccount(Activity activity, int reqCode)
	{
		//filters
		String[] accountTypes = new String[]{"com.google"};
		// This is true so the chooser appears even when only one Google account exists.
		Boolean alwaysPromptForAccount = true;
		String descriptionOverrideText = null;
		Account selectedAccount = null;
		ArrayList<Account> allowableAccounts = null;

		Intent intent = AccountPicker.newChooseAccountIntent(selectedAccount, allowableAccounts,
				accountTypes, alwaysPromptForAccount, descriptionOverrideText, null, null, null);

		// The chosen account comes back in onActivityResult under reqCode; read it with
		// getEMailForResultIntent.
		activity.startActivityForResult(intent, reqCode);
	}
	
	/***
	 * Из полученного intent делаем из него имя аккаунта
	 * @param intent
	 * @return имя аккаунта
	 */
	public static String getEMailForResultIntent(Intent intent)
	{
        // A null intent (for example a cancelled picker) gives "", but a missing extra still gives
        // null.
        if (intent!=null)
		    return intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        else
            return "";
	}
	
	/***
	 * Получаем токен для аккаунта
	 * @param activity
	 * @param reqCode
	 * @param accountName
	 * @param SCOPE
	 * @return токен или null при ошибке
	 * @throws IOException
	 */

	public static String fetchToken(Activity activity, int reqCode, String accountName, String SCOPE) throws IOException
	{
			try
			{
				// getToken does network I/O and must not run on the main thread; an IOException
				// reaches the caller, which may retry.
				return GoogleAuthUtil.getToken(activity, accountName, SCOPE);
			} catch (UserRecoverableAuthException userAuthException) {
				//сообщим пользователю
				handleException(activity, reqCode, userAuthException);
				// UserRecoverableAuthException is a subclass of GoogleAuthException, so this catch
				// has to come first.
				return null;
			} catch (GoogleAuthException fatalException) {
				Log.e("GoogleAccountAuthorization", "Произошла ошибка при получении токена от Google", fatalException);
				fatalException.printStackTrace();
				return null;
			}

	}
	
	/***
	 * Расшифроваем UserRecoverableAuthException и покажем правильно диалог об ошибке
	 * @param activity
	 * @param reqCode
	 * @param e
	 */
    public static void handleException(final Activity activity, final int reqCode, final Exception e)
	{
		// fetchToken runs off the main thread, but dialogs and activities must be started on the
		// UI thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so
				// it must be tested first. Other exception types are ignored.
				if (e instanceof GooglePlayServicesAvailabilityException)
				{
					//Google play Services не установлен или не в порядке
                    Dialog playServicesDlg=GooglePlayServicesUtil.getErrorDialog(((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode(), activity, reqCode);
					playServicesDlg.show();
				} else if (e instanceof UserRecoverableAuthException)
				{
					//попросить пользователя дать разрешение
                    Intent intent=((UserRecoverableAuthException) e).getIntent();
					// After the user grants access, the result arrives under reqCode and the
					// caller can call fetchToken again.
					activity.startActivityForResult(intent, reqCode);
				}
			}
		});
	}
}
