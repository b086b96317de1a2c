/*
 * Lets the logged-in user change the password. The submit button reads the three password fields
 * and runs local validation. Only when validation passes does it build a request URL from the
 * user's phone, the session id and both passwords Base64-encoded, then send it through
 * RemoteHelper.httpInvoke. showProgress swaps the form for a spinner before the request and swaps
 * it back in the callback's finally block, so the form returns whatever the outcome. The server's
 * message, the HTTP error text or a JSON parse message is shown as a toast.
 */
package com.taldetia.shishunlogistic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taldetia.core.App;
import com.taldetia.core.AppHelper;
import com.taldetia.core.HttpTaskService;
import com.taldetia.core.RemoteHelper;
import com.taldetia.models.HttpResult;
import com.taldetia.models.LoginUser;

import java.util.EventObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that lets the logged-in user change the password.
 */
public class ModifyPasswordActivity extends BaseActivity {

    final String TAG = "ModifyPasswordActivity";

    /**
     * The three input fields are looked up once in onCreate and read on every submit; attemptValid
     * also sets error text and focus on them.
     */
    EditText oldPasswordTxt;
    EditText newPasswordTxt;
    EditText confirmPasswordTxt;

    /**
     * progressView and scrollView are toggled as a pair by showProgress: one is shown while the
     * other is hidden.
     */
    View progressView;
    View scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        // Set up the form.
        progressView = findViewById(R.id.modify_password_progress);
        scrollView = findViewById(R.id.scroll_View);

        oldPasswordTxt = findViewById(R.id.old_password_txt);
        newPasswordTxt = findViewById(R.id.new_password);
        confirmPasswordTxt = findViewById(R.id.confirm_new_password);

        ActivityInfo[] activityInfos = new ActivityInfo[0];
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            activityInfos = info.activities;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < activityInfos.length; i++) {
            System.out.println("List of running activities" + activityInfos[i].name);
        }

        // The user is read once when the screen is created, so every submit uses the phone and
        // session id held at that moment.
        final LoginUser loginUser = App.Companion.getUser();
        Button btn = findViewById(R.id.button_submit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordTxt.getText().toString();
                String newPassword = newPasswordTxt.getText().toString();
                String confirmNewPassword = confirmPasswordTxt.getText().toString();
                // attemptValid returns true when any check failed; in that case nothing is sent
                // and the field errors it set stay visible.
                boolean isCancel = attemptValid(oldPassword, newPassword, confirmNewPassword);
                if (isCancel) return;

                // Both passwords are Base64-encoded before going into the URL; the confirmation is
                // not sent because it was only compared locally.
                String url = RemoteHelper.modifyPasswordApiUrl(
                        loginUser.getPhone(),
                        AppHelper.INSTANCE.base64Encode(oldPassword),
                        AppHelper.INSTANCE.base64Encode(newPassword),
                        loginUser.getSessionId());

                // The form is hidden before the request starts, which keeps the submit button out
                // of reach until the callback restores it.
                showProgress(true);
                RemoteHelper.httpInvoke(url, null, new HttpTaskService.PostExecuteListener() {
                    @Override
                    public void postExecuteAction(EventObject e, HttpResult httpResult) {
                        try {
                            // Three outcomes reach the user as a toast: the server's msg field
                            // whether resStatus is 1 or not, the response text when the HTTP call
                            // failed, or the exception message when the body lacks resStatus or
                            // msg. The screen stays open in every case.
                            if (httpResult.isOk()) {
                                JSONObject object = AppHelper.INSTANCE.parseJson(httpResult.getResponseMessage());
                                int resStatus = object.getInt("resStatus");
                                if (resStatus == 1) {
                                    String msg = object.getString("msg");
                                    Toast.makeText(ModifyPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    String msg = object.getString("msg");
                                    Toast.makeText(ModifyPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ModifyPasswordActivity.this, httpResult.getResponseMessage(), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException ex) {
                            Toast.makeText(ModifyPasswordActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            // Runs on every path, including a JSON error, so the form is not left
                            // hidden behind the spinner.
                            showProgress(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors are marked at
     * once. Focus ends on the last failing field because each check overwrites focusView. Example:
     * old empty, new "abc", confirm "abd" marks the old field as required and the confirmation as
     * not matching, and focus goes to the confirmation. When new and confirm are both empty they
     * are equal, so only the required errors appear. Returns true to mean the submit must be
     * cancelled.
     */
    private boolean attemptValid(String oldPassword, String newPassword, String confirmNewPassword) {
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordTxt.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = oldPasswordTxt;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordTxt.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = newPasswordTxt;
        }

        if (TextUtils.isEmpty(confirmNewPassword)){
            confirmPasswordTxt.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = confirmPasswordTxt;
        }

        // Runs after the empty check on the same field, so a mismatch message replaces the
        // required message on the confirmation field.
        if(!newPassword.equals(confirmNewPassword)){
            confirmPasswordTxt.setError(getString(R.string.msg_pwd_not_match));
            cancel = true;
            focusView = confirmPasswordTxt;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't submit and focus the last
            // form field with an error.
            focusView.requestFocus();
        }

        return cancel;
    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The system's short animation duration is used for both fades so the spinner and the
            // form change together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts and set again in onAnimationEnd, so the
            // view settles in the state matching show once the fade completes.
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            scrollView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // Mirror of the form's fade: the spinner fades in when show is true and fades out
            // otherwise.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
