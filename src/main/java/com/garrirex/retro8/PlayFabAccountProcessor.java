/*
 * Signs the player in to PlayFab for each e-mail in a list, one at a time, or with the Android
 * device ID when the list is empty. ProcessAccounts stores the list and starts the chain. Each
 * login attempt then does one of four things: it skips to the next e-mail, registers the e-mail,
 * reports a found account, or ends the run through the complete or cancel callback. A found
 * account is counted and, until one link succeeds, linked to this device's Android ID before the
 * account callback fires. Success never advances the list, so the account callback has to call
 * gotoNextAccount to continue.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.v7.app.AlertDialog;

import com.playfab.ClientAPI;
import com.playfab.LinkAndroidDeviceIDRequest;
import com.playfab.LinkAndroidDeviceIDResult;
import com.playfab.LoginResult;
import com.playfab.LoginWithAndroidDeviceIDRequest;
import com.playfab.LoginWithPlayFabRequest;
import com.playfab.PlayFabError;
import com.playfab.RegisterPlayFabUserRequest;
import com.playfab.RegisterPlayFabUserResult;

// logs in to (or registers) a PlayFab account per e-mail, or logs in with the Android device id when there are none
class PlayFabAccountProcessor {
    Activity context;
	private Settings settings;
    AccountFoundCallback accountCallback;
    CompleteCallback completeCallback;
    CancelCallback cancelCallback;
    /**
     * Chooses between a retry/cancel dialog and an immediate onComplete when a request fails with
     * an error not handled by a specific code.
     */
    boolean retryOnError = false;
    /**
     * When false, a login failing with code 1001 skips to the next e-mail instead of registering
     * it.
     */
    boolean createIfNonExistant = true;
    /**
     * Incremented once per successful login or registration, before device linking, so it also
     * counts accounts whose link failed; passed to onComplete.
     */
    int accountsFound = 0;
    /**
     * Once true, AccountFound skips linking; set by the device-ID login path and by the first
     * successful link.
     */
    boolean deviceIdRegistered = false;
    String[] emails = new String[0];
	/**
	 * Position of the next e-mail to try; advanced only by gotoNextAccount.
	 */
	private int email_index =0;

    public PlayFabAccountProcessor(Activity context) {
        this.context = context;
        this.settings = Settings.getInstance(context);
    }

    public void setOnAccountFoundListener (AccountFoundCallback callback)
    {
        this.accountCallback = callback;
    }

    public void setOnCompleteListener (CompleteCallback callback)
    {
        this.completeCallback = callback;
    }

    public void setOnCancelListener (CancelCallback callback)
    {
        this.cancelCallback = callback;
    }

    public void setRetryOnError (boolean retry)
    {
        this.retryOnError = retry;
    }

    public void createIfNonExistant (boolean create)
    {
        this.createIfNonExistant = create;
    }

	public void ProcessAccounts(String[] emails)
    {
        this.registerAccounts(emails);
    }

	/**
	 * An empty array switches to device-ID login, which never walks the e-mail list and never
	 * increments accountsFound.
	 */
	private void registerAccounts(String[] emails) {
        this.emails = emails;
		if (this.emails.length == 0) {
            loginWithAndroidAccount();
        } else {
            gotoNextAccount();
        }
	}

	/**
	 * With emails ["a","b"]: the first call logs in "a" and the index becomes 1, the second logs
	 * in "b" and it becomes 2, and the third finds 2 equal to the length and fires onComplete.
	 */
	public void gotoNextAccount() {
		if (email_index < emails.length) {
			tryLoginToAccount(emails[email_index]);
			// The index moves past this e-mail right after the asynchronous request is issued, so
			// the next call tries the following entry.
			email_index++;
		} else if (completeCallback != null) {
			// Reached only once the list is exhausted; the whole e-mail array is passed back
			// whatever happened to each entry.
			completeCallback.onComplete(accountsFound, emails);
        }
	}

    /**
     * Logs in with the e-mail as both user name and password source; the error code or success
     * decides whether to skip, register, retry, stop or report the account.
     */
    final void tryLoginToAccount(final String email) {
        LoginWithPlayFabRequest request = new LoginWithPlayFabRequest();
        request.Username = email;
        // Password derived from the e-mail by Settings.dataDigest; registerUserAccount uses the
        // same derivation, so an account registered there can later log in here.
        request.Password = Settings.dataDigest(email);
        settings.playfab.LoginWithPlayFab(request, new ClientAPI.LoginWithPlayFab() {

            @Override
            public void OnError(PlayFabError error) {
                if (error.PlayFabError == 1003) {
                    // login rejected, move to the next account
                    gotoNextAccount();
                } else if (error.PlayFabError == 1001) {
                    // Code 1001 leads to registration under the same credentials only when
                    // createIfNonExistant is set.
                    if (createIfNonExistant) {
                        registerUserAccount(email);
                    } else {
                        // ignore missing accounts
                        gotoNextAccount();
                    }
                } else {
                    // Any other error: with retry enabled, the dialog reissues this login for the
                    // same e-mail or, on cancel, ends the run; without retry the run ends at once
                    // with the counts so far.
                    if (retryOnError) {
                        retryRegisterUserDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tryLoginToAccount (email);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel prefers the cancel callback and falls back to onComplete,
                                // so at most one of them fires.
                                if (cancelCallback != null) {
                                    cancelCallback.onCancel();
                                } else if (completeCallback != null) {
                                    completeCallback.onComplete(accountsFound, emails);
                                }
                            }
                        });
                    } else {
                        if (completeCallback != null) {
                            completeCallback.onComplete(accountsFound, emails);
                        }
                    }
                }
            }

            @Override
            public void OnResult(LoginResult result) {
                // Login success counts as an existing account, so newAccount is false; the list is
                // not advanced here.
                AccountFound(false, email);
            }
        });
    }

    final void loginWithAndroidAccount() {
        // Set before the request so that no later AccountFound tries to link the device, even if
        // this login fails.
        deviceIdRegistered = true;

        LoginWithAndroidDeviceIDRequest request = new LoginWithAndroidDeviceIDRequest();
        request.AndroidDevice = Build.MANUFACTURER + " " + Build.MODEL;
        request.AndroidDeviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        request.OS = Build.VERSION.RELEASE;
        // The result's NewlyCreated flag is forwarded to the account callback as newAccount.
        request.CreateAccount = true;
        settings.playfab.LoginWithAndroidDeviceID(request, new ClientAPI.LoginWithAndroidDeviceID() {

            @Override
            public void OnResult(LoginResult result) {
                if (accountCallback != null) {
                    // The account callback gets a null e-mail here, and on success neither
                    // accountsFound nor the complete callback is touched.
                    accountCallback.onAccountFound(result.NewlyCreated, null);
                }
            }

            @Override
            public void OnError(PlayFabError error) {
                if (retryOnError) {
                    retryRegisterUserDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginWithAndroidAccount ();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelCallback != null) {
                                cancelCallback.onCancel();
                            } else if (completeCallback != null) {
                                completeCallback.onComplete(accountsFound, emails);
                            }
                        }
                    });
                } else {
                    if (completeCallback != null) {
                        completeCallback.onComplete(accountsFound, emails);
                    }
                }
            }
        });
    }

    /**
     * Registers the e-mail with the same user name and derived password that the login used.
     */
    final void registerUserAccount(final String email) {
        RegisterPlayFabUserRequest request = new RegisterPlayFabUserRequest();
        request.Email = email;
        request.Origination = "Android";
        request.Username = email;
        request.Password = Settings.dataDigest(email);
        settings.playfab.RegisterPlayFabUser(request, new ClientAPI.RegisterPlayFabUser() {

            @Override
            public void OnError(PlayFabError error) {
                if (error.PlayFabError == 1009) {
                    // just ignore this one, and move to the next account
                    gotoNextAccount();
                } else {
                    // Retry reissues the registration for this e-mail, not the login; cancel
                    // behaves as in the login path.
                    if (retryOnError) {
                        retryRegisterUserDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                registerUserAccount (email);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelCallback != null) {
                                    cancelCallback.onCancel();
                                } else if (completeCallback != null) {
                                    completeCallback.onComplete(accountsFound, emails);
                                }
                            }
                        });
                    } else {
                        if (completeCallback != null) {
                            completeCallback.onComplete(accountsFound, emails);
                        }
                    }
                }
            }

            @Override
            public void OnResult(RegisterPlayFabUserResult result) {
                // A successful registration is reported with newAccount true.
                AccountFound(true, email);
            }
        });
    }

    /**
     * Counts the account, then links the device ID until one link succeeds; the account callback
     * fires only after the link attempt finishes, whether or not it succeeded.
     */
    final void AccountFound(final boolean newAccount, final String email) {
        accountsFound ++;
        if (!deviceIdRegistered) {
            LinkAndroidDeviceIDRequest linkRequest = new LinkAndroidDeviceIDRequest();
            linkRequest.AndroidDevice = Build.MANUFACTURER + " " + Build.MODEL;
            linkRequest.AndroidDeviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            linkRequest.OS = Build.VERSION.RELEASE;
            settings.playfab.LinkAndroidDeviceID(linkRequest, new ClientAPI.LinkAndroidDeviceID() {

                @Override
                public void OnError(PlayFabError error) {
                    // A link failure does not stop the run; deviceIdRegistered stays false, so the
                    // next found account tries linking again.
                    completeAccountFound (newAccount, email);
                }

                @Override
                public void OnResult(LinkAndroidDeviceIDResult result) {
                    deviceIdRegistered = true;
                    completeAccountFound (newAccount, email);
                }
            });
        } else {
            completeAccountFound (newAccount, email);
        }
    }

    final void completeAccountFound(boolean newAccount, String email) {
        if (this.accountCallback != null) {
            this.accountCallback.onAccountFound(newAccount, email);
        }
    }

    /**
     * Shows a network-error dialog whose positive button runs retry and whose negative button or
     * dismissal runs cancel.
     */
    static void retryRegisterUserDialog(final Activity activity, final DialogInterface.OnClickListener retry, final DialogInterface.OnClickListener cancel) {
        // On a finishing activity no dialog is shown, so neither listener runs and the caller's
        // chain stops without any callback.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity,R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getString(R.string.multiplayer_sync))
                .setMessage(activity.getString(R.string.dropbox_network))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						// Dismissing with back or a touch outside goes to the cancel listener as
						// if the negative button were pressed, so every way out of the dialog
						// continues the flow.
						cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .setPositiveButton(activity.getString(R.string.retry), retry)
                .setNegativeButton(activity.getString(android.R.string.cancel), cancel)
                .show();
    }

    /**
     * Receives the number of accounts found and the e-mail array processed; called at list end, on
     * a failure without retry, or on cancel when no cancel callback is set.
     */
    interface CompleteCallback {
        void onComplete(int accountsFound, String[] availableAccounts);
    }

    interface CancelCallback {
        void onCancel();
    }

    /**
     * Called per found account; email is null for the device-ID login.
     */
    interface AccountFoundCallback {
        void onAccountFound (boolean newAccount, String email);
    }
}
