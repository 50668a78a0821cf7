/*
 * Sign-in screen that, on each resume, starts the app core, checks whether stored credentials let
 * the user skip straight in, and otherwise offers Facebook and Google sign-in buttons. Both
 * providers end by storing the user's email and an access token in AppData and calling login().
 * login() either opens the menu from local data or hands off to a server date-time request. Before
 * the menu opens, updateVersionTest compares the app version with the newest row of tbl_appMessage
 * and may show an optional or compulsory update dialog. Google sign-in is a chain of callbacks
 * (connect, resolve failures through activity results, then fetch a token on a background task),
 * and one shared progress dialog spans the whole chain.
 */
package com.pridara.pra_vender.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.pridara.pra_vender.API.Login.LoginProccess;
import com.pridara.pra_vender.API.Login.ServerDateTime;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<People.LoadPeopleResult> {

    static {
        // Runs in the static initializer, so vector drawables from resources are enabled before
        // any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Created anew by setupView on every resume and used by onActivityResult to pass the Facebook
     * login result to the LoginButton callback.
     */
    CallbackManager callbackManager;
    /**
     * Holds this activity so anonymous listeners and dialogs can reach it without qualifying the
     * outer instance.
     */
    private Activity mActivity;
    //Google user login stuff
    private static final int RC_SIGN_IN = 0;

    /**
     * Request code for the Google recovery screen started from GoogleTokenAsynTask; its result
     * makes onActivityResult reconnect.
     */
    private static final int REQUEST_CODE_TOKEN_AUTH = 100;

    /**
     * Created lazily by showProgress and reused afterwards; it is shown and dismissed from several
     * callbacks and from the background task, always through runOnUiThread.
     */
    public ProgressDialog progress;

    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;

    /**
     * A flag indicating that a PendingIntent is in progress and prevents
     * us from starting further intents.
     */
    private boolean mIsResolving = false;

    /**
     * Track whether the sign-in button has been clicked so that we know to resolve
     * all issues preventing sign-in without waiting.
     */
    private boolean mShouldResolve = false;
    private static int loginTry = 0;

    /**
     * Facebook/// login stuff
     */
    private LoginButton facebookLoginButton;
    private TextView textoOu;
    private TextView textoInfoLogin;

    /**
     * Assigned in onCreate; setAnalytics reads it statically, so it must not be called before an
     * instance has been created.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        //GOOGLE ANALYTICS
        analytics = GoogleAnalytics.getInstance(this);
        // Analytics hits are batched and sent every 1800 seconds, that is every 30 minutes,
        // instead of at the default interval.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(getResources().getString(R.string.analytics_ID));
        tracker.enableExceptionReporting(false);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // The Facebook SDK must be initialized before setContentView, because the inflated layout
        // contains the Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The Google client built next is only configured here; it is connected later by
        // connectWithGoogle.
        setContentView(R.layout.activity_main_social);

        //GOOGLE STUFF
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(new Scope(Scopes.PROFILE))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();

    }

    private void showProgress() {
        // The dialog is built only once and is not cancelable while shown, so the user can't
        // dismiss it halfway through a login.
        if (progress == null) {
            progress = new ProgressDialog(mActivity);
            progress.setMessage("Só um pouquinho...");
            progress.setCancelable(false);
        }

        // The isShowing check keeps a second login path from calling show again on a dialog that
        // is already up.
        if (!progress.isShowing()) {
             // Shown through runOnUiThread, which runs it at once when already on the UI thread.
             mActivity.runOnUiThread(new Runnable() {
                 public void run() {
                     try {
                         progress.show();
                     } catch (Exception e) {
                         UtilCore.crashlyticsLogException(e);
                     }
                 }
             });
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            // Made cancelable again before dismissal, so if the dismissal fails, the user can
            // still close the dialog with back.
            progress.setCancelable(true);
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        UtilCore.crashlyticsLogException(e);
                    }
                }
            });
        }
    }

    /**
     * A dry run keeps hits from being sent. A null setting sends hits, and "1" sends hits. "false"
     * in any case blocks them, and so does any other value; for example, "true" sets dry run to
     * true and nothing is sent.
     */
    public static void setAnalytics() {
        String tempAnalyticsState = AppCore.dal().GetDBInfo("analytics_state");
        if (tempAnalyticsState == null) {
            analytics.setDryRun(false);
        } else {
            if (tempAnalyticsState.equalsIgnoreCase("false")) {
                analytics.setDryRun(true);
            } else if (tempAnalyticsState.equals("1")) {
                analytics.setDryRun(false);
            } else {
                analytics.setDryRun(true);
            }
        }
    }

    /**
     * Runs on every resume, so the login status is reset to parado each time the screen comes
     * back.
     */
    private void initApplication_PraVender() {
        AppCore.startUp(this.getApplicationContext());
        AppCore.setLoginProgress(LoginProccess.Status.parado);
    }

    /**
     * Counts as logged in only when a Facebook token exists and has not expired; an expired token
     * falls through to the Google branch of desconecta.
     */
    public boolean isLoggedInWithFacebook() {
        return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
    }

    public void desconecta() {
        if (isLoggedInWithFacebook()) {
            LoginManager.getInstance().logOut();
        } else {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * initApplication_PraVender runs before verifyIsLogged, which reads AppCore.dal() and may call
     * login(); setupView comes last and re-registers both sign-in buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        initApplication_PraVender();
        ApplicationPraVender.locked();
        verifyIsLogged();
        AppCore.bncProtect(getApplicationContext());

        setupView();
    }

    /**
     * Wipes the stored identifiers and the local database, then restarts the app. AppOldVersion is
     * set to the current version before saving, so the next launch sees no version change.
     */
    public void apagaMemoria() {
        Log.d(AppData.TAG_APP_NAME, "Teste01 Vai limpar a memoria");

        AppData.setIdStore(0);
        AppData.setIdUser(0);
        AppData.setDeviceKey(0);
        AppData.setIdDevice(0);
        AppData.setUserEmail("");
        AppCore.setLoginProgress(LoginProccess.Status.parado);
        AppData.setPvDeviceID(0);
        AppData.setAppOldVersion(AppData.getAppVersion());
        AppCore.SavePreferences();

        AppCore.dal().deletePVDB();

        Log.d(AppData.TAG_APP_NAME, "Teste01 Deletou tudo");

        // Schedule a relaunch of this activity, then kill the process
        Intent mStartActivity = new Intent(getApplication(), MainActivity.class);
        // Request code for the relaunch PendingIntent; FLAG_ONE_SHOT lets that intent be used only
        // once.
        int mPendingIntentId = 192837;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplication(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15000, mPendingIntent);
        Log.d(AppData.TAG_APP_NAME, "Teste01 Exit");
        // The process ends here, so nothing after apagaMemoria in the caller runs. The scheduled
        // alarm then starts MainActivity in a fresh process with no static state.
        System.exit(2);
    }

    /**
     * A non-null "born_now" entry triggers apagaMemoria, which exits the process. Otherwise a
     * stored email plus either a live Facebook token or a stored access token logs in without
     * showing the buttons. Any exception is swallowed, which leaves the user on the sign-in
     * screen.
     */
    public void verifyIsLogged() {
        String tempVersionRegister = AppCore.dal().GetDBInfo("born_now");
        if (tempVersionRegister != null) apagaMemoria();

        try {
            if (!AppData.getUserEmail().isEmpty()) {
                if (isLoggedInWithFacebook()) {
                    Log.i(AppData.TAG_APP_NAME, "User is logged in with Facebook");
                    login();
                } else if (!AppData.getAccessToken().isEmpty()) {
                    Log.i(AppData.TAG_APP_NAME, "User is logged in with Google");
                    login();
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    private void getDataFromFacebook(LoginResult loginResult) {
        // A null loginResult comes from the onCancel path, where a still-valid token already
        // exists, so the current token is used instead.
        AccessToken accessToken = loginResult != null ? loginResult.getAccessToken() : AccessToken.getCurrentAccessToken();
        AppData.setAccessToken(accessToken.getToken());

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The email is read with optString, so a response with no email field stores an
                // empty string, and login() then cannot take its offline shortcut.
                Log.v(AppData.TAG_APP_NAME, "FB Email: " + object.optString("email"));
                AppData.setUserEmail(object.optString("email"));
                AppCore.SavePreferences();
                Log.d(AppData.TAG_APP_NAME, "Login() 01");
                login();

            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender, birthday");
        request.setParameters(parameters);
        request.executeAsync();
        // Saves right after the request is queued, so the token is persisted before the Graph
        // response arrives; the callback saves again once the email is known.
        AppCore.SavePreferences();
    }

    /**
     * Called on every resume, so each call creates a new CallbackManager and registers fresh
     * listeners on both buttons.
     */
    private void setupView() {
        facebookLoginButton = (LoginButton) findViewById(R.id.facebookLoginButton);
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile, email"));

        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(AppData.TAG_APP_NAME, "Facebook onSuccess");
                getDataFromFacebook(loginResult);
            }

            @Override
            public void onCancel() {
                Log.d(AppData.TAG_APP_NAME, "Facebook onCancel");
                // Cancelling the dialog while already logged in still completes the login with the
                // existing token; otherwise only the progress dialog is closed.
                if (isLoggedInWithFacebook()) {
                    Log.d(AppData.TAG_APP_NAME, "Facebook isLogded");
                    getDataFromFacebook(null);
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                dismissProgress();
                Log.d(AppData.TAG_APP_NAME, "Facebook onError: " + exception);

                // Only errors whose text contains "net::" are treated as connectivity failures and
                // get the retry dialog; other errors are only logged.
                if (exception.toString().contains("net::")) {
                    displayAlertForStatusNetwork();
                }
            }
        });

        View btnSignIn = findViewById(R.id.sign_in_button);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google sign-in starts only when a network is available; without one the retry
                // dialog appears instead.
                if (UtilCore.isNetworkAvailable(mActivity)) {
                    onSignInClicked();
                } else {
                    dismissProgress();
                    Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 01");
                    displayAlertForStatusNetwork();
                }
            }

        });

    }

    /**
     * Retry calls login() when the network is back. If it is still down, Retry opens the same
     * dialog again, so the user loops here until the network returns or they press the negative
     * button.
     */
    public void displayAlertForStatusNetwork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        String title = mActivity.getResources().getString(R.string.network_title_no_connection);
        String content = mActivity.getResources().getString(R.string.network_description_no_connection);

        builder.setTitle(title);
        builder.setMessage(content)
                .setNegativeButton(mActivity.getResources().getString(R.string.network_negative_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(mActivity.getResources().getString(R.string.network_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UtilCore.isNetworkAvailable(mActivity)) {
                            Log.d(AppData.TAG_APP_NAME, "Login() 02");
                            login();
                        } else {
                            displayAlertForStatusNetwork();
                        }
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true when the caller may go straight on to the menu. It returns false when an update
     * dialog has been shown. With an empty table, an up-to-date app or any exception (for example
     * an unparsable stored count), it returns true.
     */
    public boolean updateVersionTest() {
        try {
            Cursor atualiza = AppCore.tableCursor("SELECT * FROM tbl_appMessage ORDER BY appVersion DESC");
            try {
                // An empty table means no update notice exists, so login proceeds.
                if (atualiza.getCount() <= 0) return true;
                atualiza.moveToFirst();

                int myCurrentVersion = AppData.getAppVersion();
                // The cursor is ordered by appVersion descending, so the first row holds the
                // newest version on record.
                int vComp = atualiza.getInt(atualiza.getColumnIndex("appVersion"));

                if (myCurrentVersion < vComp) {
                    String verAppAtualiza = AppCore.dal().GetDBInfo("appForUpdate");
                    // The countdown is reset only when a newer target version appears. For the
                    // same target, the stored remaining count is kept, so reminders carry across
                    // launches.
                    if (verAppAtualiza != null && Integer.parseInt(verAppAtualiza) == atualiza.getInt(atualiza.getColumnIndex("appVersion"))) {
                    } else {
                        AppCore.dal().SetDBInfo("appForUpdate", String.format("%d", atualiza.getInt(atualiza.getColumnIndex("appVersion"))));
                        AppCore.dal().SetDBInfo("appTimesFor", String.format("%d", atualiza.getInt(atualiza.getColumnIndex("times"))));
                    }

                    int timesUp = Integer.parseInt(AppCore.dal().GetDBInfo("appTimesFor"));

                    // Example: the row has version 30 with times 2 and the app is at 28. The first
                    // and second runs show a skippable dialog and leave 1 and then 0. The third
                    // and every later run shows the compulsory one.
                    if (timesUp > 0) {
                        displayAlertForAppUpdate(atualiza.getString(atualiza.getColumnIndex("message")), atualiza.getString(atualiza.getColumnIndex("urlUpdate")), false);
                        AppCore.dal().SetDBInfo("appTimesFor", Integer.toString(timesUp - 1));
                    } else {
                        displayAlertForAppUpdate(atualiza.getString(atualiza.getColumnIndex("message")), atualiza.getString(atualiza.getColumnIndex("urlUpdate")), true);
                    }

                } else {
                    return true;
                }
            } finally {
                if (atualiza != null) {
                    atualiza.close();
                }
            }
        } catch (Exception e) {
            Log.d(AppData.TAG_APP_NAME, "Erro tratando msg update: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * The dialog can't be cancelled with back. In compulsory mode its only button opens the update
     * URL, so there is no way on to the menu. In optional mode the negative button dismisses it
     * and continues through forceNextScreen.
     */
    public void displayAlertForAppUpdate(String mainMessage, final String url, boolean compulsory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        String title = mActivity.getResources().getString(R.string.update_title);

        builder.setCancelable(false);
        builder.setTitle(title);

        if (compulsory) {
            builder.setMessage(mainMessage)
                    .setPositiveButton(mActivity.getResources().getString(R.string.update_positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });
        } else {
            builder.setMessage(mainMessage)
                    .setNegativeButton(mActivity.getResources().getString(R.string.update_negative_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            forceNextScreen();
                        }
                    })
                    .setPositiveButton(mActivity.getResources().getString(R.string.update_positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });
        }

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * GOOGLE SIGN IN
     */

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only try to resolve the failure when the user asked to sign in
        if (!mIsResolving && mShouldResolve) {
            // The resolution screen reports back to onActivityResult with RC_SIGN_IN. mIsResolving
            // is set only after the start succeeds; if sending fails, it stays false and the
            // connection is retried.
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(this, RC_SIGN_IN);
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    mIsResolving = false;
                    connectWithGoogle();
                }
            } else {
                dismissProgress();
                Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 02");
                // A failure that can't be resolved is shown raw as a toast after the progress
                // dialog closes.
                Toast.makeText(this, result.toString(), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Failures reported while not resolving, such as after the user cancelled resolution,
            // only close the progress dialog.
            dismissProgress();
            Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 03");
        }

    }

    /* Indica uma nova conexão */
    private void onSignInClicked() {
        // On API 23 and later, GET_ACCOUNTS must be granted at runtime before the Google client
        // can read the account; older versions grant it at install.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            setupConnectWithGoogle();
        }
    }

    public void checkPermission() {
        // Only one Dexter request may run at a time, so a tap during an open permission prompt is
        // ignored.
        if (Dexter.isRequestOngoing()) {
            return;
        } else {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    setupConnectWithGoogle();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // After a denial, the positive button calls checkPermission again, so the user
                    // can retry the prompt as often as they like; the negative button just closes
                    // the dialog.
                    new android.support.v7.app.AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getResources().getString(R.string.permissao_google_title))
                            .setMessage(mActivity.getResources().getString(R.string.permissao_google_content))
                            .setCancelable(false)
                            .setNegativeButton(mActivity.getResources().getString(R.string.permissao_google_negative), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(mActivity.getResources().getString(R.string.permissao_google_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkPermission();
                                }
                            })
                            .show();

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // No explanation screen is shown; the system prompt is requested again
                    // straight away.
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.GET_ACCOUNTS);
        }
    }

    public void setupConnectWithGoogle() {
        // mShouldResolve is set before connecting, so a connection failure opens Google's
        // resolution screen instead of only closing the progress dialog.
        mShouldResolve = true;
        connectWithGoogle();
        showProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        Log.d(AppData.TAG_APP_NAME, "onActivityResult:" + requestCode + ":" + responseCode + ":" + intent);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled resolution clears mShouldResolve, so the reconnect below ends in a quiet
            // failure instead of reopening the resolution screen.
            if (responseCode != RESULT_OK) {
                mShouldResolve = false;
            }

            mIsResolving = false;
            connectWithGoogle();
        } else if (requestCode == 64206) {
            // Facebook login request code
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        } else if (requestCode == REQUEST_CODE_TOKEN_AUTH) {
            // After the token recovery screen, connectWithGoogle runs login() directly if the
            // client is still connected; otherwise it reconnects and reaches onConnected again.
            connectWithGoogle();
        }

    }

    /* Success Login */
    @Override
    public void onConnected(Bundle connectionHint) {
        // The sign-in has finished, so later connection failures no longer open the resolution
        // screen.
        mShouldResolve = false;
        Log.d("----> GOOGLE (email): ", Plus.AccountApi.getAccountName(mGoogleApiClient));
        AppData.setUserEmail(Plus.AccountApi.getAccountName(mGoogleApiClient));
        AppCore.SavePreferences();

        GoogleTokenAsynTask mGoogleTokenAsynTask = new GoogleTokenAsynTask();
        // The account name is passed as the task's only parameter; the token must be fetched off
        // the UI thread because GoogleAuthUtil.getToken blocks on network calls.
        mGoogleTokenAsynTask.execute(Plus.AccountApi.getAccountName(mGoogleApiClient));

        AppCore.SavePreferences();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResult(People.LoadPeopleResult loadPeopleResult) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Raw AsyncTask with untyped parameters; params[0] must be the account name given by
     * onConnected. Every failure path closes the progress dialog.
     */
    public class GoogleTokenAsynTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Only mScope is passed to getToken; the requested token covers the
                // userinfo.profile scope.
                String serverClientID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
                String serverAuthScope = "oauth2:server:client_id:" +
                        serverClientID + ":api_scope:" +
                        "https://www.googleapis.com/auth/plus.login";
                String mScope = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
                String token = GoogleAuthUtil.getToken(
                        getApplicationContext(),
                        params[0].toString(),
                        mScope);

                // The token is saved before login() runs, so verifyIsLogged can find it on the
                // next resume.
                AppData.setAccessToken(token);
                AppCore.SavePreferences();
                Log.d(AppData.TAG_APP_NAME, "Login() 03");
                // login() shows dialogs and toasts and may start the menu, so it runs on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        login();
                    }
                });
            } catch (IOException e) {

            /*
            * The error is not related to the credentials, but is caused by
            * an IOException, which is typically thrown if there was a
            * network error.
            */
                e.printStackTrace();
                Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 04");
                dismissProgress();
            } catch (UserRecoverableAuthException userAuthEx) {

            /*
             * The user has to act before a token can be issued;
             * launch the recovery screen supplied by Google.
             */
                Intent myIntent = userAuthEx.getIntent();
                // The recovery screen comes from Google; its result arrives in onActivityResult
                // under REQUEST_CODE_TOKEN_AUTH, which reconnects.
                startActivityForResult(myIntent, REQUEST_CODE_TOKEN_AUTH);
                Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 05");
                dismissProgress();
            } catch (GoogleAuthException fatalException) {

            /*
            * Some other type of unrecoverable exception has occurred.
            */
                fatalException.printStackTrace();
                Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 06");
                dismissProgress();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(AppData.TAG_APP_NAME, "progress.dismiss() 07");
                dismissProgress();
            }
            return null;
        }
    }

    /**
     * The local shortcut needs three things: a stored email, a positive device key and a true
     * result from testaTblBrands. It opens the menu without touching the network. Otherwise the
     * server date-time request takes over when a network is available.
     */
    private void login() {
        showProgress();
        Log.d(AppData.TAG_APP_NAME, "Login: getUserEmail(): " + AppData.getUserEmail() + " | getDeviceKey(): " + AppData.getDeviceKey());

        // Example: after apagaMemoria the device key is 0, so this shortcut fails and the server
        // request is needed even when an email is stored.
        if (!AppData.getUserEmail().isEmpty() && AppData.getDeviceKey() > 0 && AppCore.dal().testaTblBrands()) {
            Log.d(AppData.TAG_APP_NAME, "Login: nextScrem() 1");
            nextScreen();
        } else if (UtilCore.isNetworkAvailable(this)) {
            (new ServerDateTime()).executeWithLogin(false, this);
            Log.d(AppData.TAG_APP_NAME, "Login: (new ServerDateTime()).executeWithLogin(false, this);");
        } else {
            dismissProgress();
            Toast.makeText(this, "Verifique sua internet antes de continuar.", Toast.LENGTH_LONG).show();
        }
    }

    private void connectWithGoogle() {
        // An already connected client skips onConnected and logs in directly; otherwise the result
        // arrives in onConnected or onConnectionFailed.
        if (mGoogleApiClient.isConnected()) {
            login();
        } else {
            mGoogleApiClient.connect();
        }
    }

    public void nextScreen() {
        // A false result means an update dialog is on screen, and that dialog's buttons decide
        // whether the menu opens.
        if (updateVersionTest()) {
            forceNextScreen();
        }
    }

    private void forceNextScreen() {
        Log.d(AppData.TAG_APP_NAME, "forceNextScreen entrou: email: " + AppData.getUserEmail());
        (new updateDatabaseVersion()).execute();
        dismissProgress();

        Intent menuIntent = new Intent(this, MenuActivity.class);
        startActivity(menuIntent);
        finish();
    }
}
