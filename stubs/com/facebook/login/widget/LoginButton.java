// Stand-in for the Facebook SDK's LoginButton: the Facebook service can't be reached here. A plain
// Button (usable from XML); a click takes the Facebook account ("com.facebook.auth.login") from
// Android's AccountManager: with one, the current AccessToken is made for it and the registered
// FacebookCallback gets onSuccess; with none, onCancel. Reports are posted on the main Looper.
package com.facebook.login.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    public static final String FACEBOOK_ACCOUNT_TYPE = "com.facebook.auth.login";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText("Facebook");
        }
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public List<String> getReadPermissions() {
        return readPermissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        handler.post(new Runnable() {
            @Override
            public void run() {
                logIn();
            }
        });
        return true;
    }

    private void logIn() {
        FacebookCallback<LoginResult> cb = callback;
        if (cb == null) {
            return;
        }
        Account[] accounts = AccountManager.get(getContext()).getAccountsByType(FACEBOOK_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            AccessToken token = new AccessToken("token-" + accounts[0].name, accounts[0].name);
            AccessToken.setCurrentAccessToken(token);
            cb.onSuccess(new LoginResult(token));
        } else {
            cb.onCancel();
        }
    }
}
