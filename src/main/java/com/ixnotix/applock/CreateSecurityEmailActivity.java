package com.ixnotix.applock;

import cz.msebera.android.httpclient.Header;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.ApiUrls;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.views.LoadingIndicator;

import java.util.regex.Pattern;

/**
 * Collects a recovery email and an optional security question and answer, stores them in
 * preferences, then posts the email to the server when online before moving on to the dashboard.
 */
public class CreateSecurityEmailActivity extends BaseActivity {

    private EditText emailField;
    private TextView saveButton;
    private EditText answerField;
    private TextView questionView;
    private TextView securityEmailLabel;
    private TextView securityQuestionLabel;
    private FrameLayout titleBar;

    /**
     * The endpoint for saving the email is the shared update-data base URL with this path suffix
     * appended.
     */
    public static String getSaveEmailUrl() {
        return ApiUrls.getUpdateDataUrl() + "awsaveemail";
    }

    /**
     * Opens a list dialog of security questions. The chosen item's text replaces the placeholder
     * shown in questionView.
     */
    View.OnClickListener questionClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            new MaterialDialog.Builder(getActivity()).
                    title(R.string.select_security_question)
                    .items(R.array.security_items).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    /**
                     * If user clicks on any item, text is being set on the text view.
                     */
                    questionView.setText(text.toString());
                }
            }).show();
        }
    };
    private void applyTheme() {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (saveButton != null) {
            saveButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (emailField != null) {
            emailField.setHintTextColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (answerField != null) {
            answerField.setHintTextColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (securityEmailLabel != null) {
            securityEmailLabel.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        if (securityQuestionLabel != null) {
            securityQuestionLabel.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
    }
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The checks run in this order. An empty email and a malformed email get the same
            // message. The question checks compare questionView's text with the placeholder
            // string, so an unchanged placeholder means no question was chosen. A question without
            // an answer, or an answer without a question, is rejected; leaving out both is
            // accepted.
            if (emailField.getText().toString().trim().length() == 0) {
                /**
                 * If the email field is left empty, corresponding message is being shown.
                 */
                AppUtils.showToast(getApplicationContext(), R.string.enter_valid_email);
            } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                /**
                 * If the entered email is not a valid address, corresponding message is shown.
                 */
                AppUtils.showToast(getApplicationContext(), R.string.enter_valid_email);
            } else if (!questionView.getText().toString().equals(getString(R.string.select_security_question)) && answerField.getText().toString().trim().length() == 0) {
                /**
                 * If security question is selected but answer for the security question is not being provided, corresponding
                 * message is being shown.
                 */
                AppUtils.showToast(getActivity(), R.string.sec_ans_error);
            } else if (questionView.getText().toString().equals(getString(R.string.select_security_question)) && answerField.getText().toString().trim().length() != 0) {
                /**
                 * In case security question is not been selected, corresponding message is being shown.
                 */
                AppUtils.showToast(getApplicationContext(), R.string.sec_que_error);
            } else {

                String question = questionView.getText().toString();

                /**
                 * Taking both security question and answer for security question to the string variables.
                 */
                String answer = answerField.getText().toString();

                /**
                 * Passing these values to corresponding variables into shared preference.
                 */
                AppUtils.savePreference(getApplicationContext(), PreferenceKeys.securityQuestionKey, question);
                AppUtils.savePreference(getApplicationContext(), PreferenceKeys.securityAnswerKey, answer);
                // patternSetKey is set true together with the recovery data, so the step counts as
                // done even when the network save below does not run.
                AppUtils.savePreference(getApplicationContext(), PreferenceKeys.patternSetKey, true);
                AppUtils.savePreference(getApplicationContext(), PreferenceKeys.emailKey, emailField.getText().toString().trim());


                // Offline, the email is kept only locally and the screen goes straight to the
                // dashboard. Online, the handler's onFinish does the same navigation once the
                // request ends, whether it succeeded or failed.
                if (AppUtils.isNetworkConnected(getActivity())) {
                    saveEmail();
                } else {
                    Intent i = new Intent(CreateSecurityEmailActivity.this, DashboardActivity.class);
                    startActivity(i);
                    CreateSecurityEmailActivity.this.finish();
                    overridePendingTransition(0, 0);
                }
            }
        }

    };

    /**
     * Builds the POST body. A failed lookup leaves its field as an empty string instead of
     * aborting. The "" + prefix turns a null into the text "null". email_id and device_token are
     * sent only when their stored preference is non-empty.
     */
    public RequestParams buildRequestParams(Context context) {
        String appVersion = "";
        String deviceId = "";
        String versionRelease = "";
        try {
            appVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            deviceId = "" + AppUtils.getDeviceId(context);
            versionRelease = "" + Build.VERSION.RELEASE;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("id", AppConfig.tokenValue);
        params.put("device_id", "" + deviceId);
        params.put("app_version", "" + appVersion);
        params.put("os_version", "" + versionRelease);
        params.put("app_store", "" + AppConfig.storeName);

        // Reads the email the save listener has just stored, so this must run after those
        // savePreference calls.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.emailKey, "").length() > 0) {
            params.put("email_id", "" + AppUtils.getStringPref(getActivity(), PreferenceKeys.emailKey, ""));
        }
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.deviceTokenKey, "").length() > 0) {
            params.put("device_token", "" + AppUtils.getStringPref(getActivity(), PreferenceKeys.deviceTokenKey, ""));
        }

        return params;
    }

    /**
     * Shows a loading indicator while the request runs. onFinish follows both success and failure,
     * so it is the one place that navigates away.
     */
    private class SaveEmailHandler extends AsyncHttpResponseHandler {
        LoadingIndicator loader;


        @Override
        public void onStart() {
            super.onStart();

            loader = new LoadingIndicator(getActivity(), true);
            loader.run();


        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // The response is only logged; its content does not change the flow.
                String responseBodyString = new String(responseBody, "UTF-8");
                if (responseBodyString != null && responseBodyString.length() > 0) {
                    ErrorLogger.logError("UpdateAppData", "UpdateAppData response:" + responseBodyString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


            ErrorLogger.logError("UpdateAppData", "error:" + error.getMessage());
        }


        @Override
        public void onFinish() {
            super.onFinish();

            loader.dismissDialog();
            Intent i = new Intent(CreateSecurityEmailActivity.this, DashboardActivity.class);
            startActivity(i);
            CreateSecurityEmailActivity.this.finish();
            overridePendingTransition(0, 0);
        }
    }

    public void saveEmail() {
        // Connectivity is checked again here. When offline, nothing is sent and nothing navigates,
        // so callers must handle that path themselves.
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            try {
                RequestParams params = buildRequestParams(getApplicationContext());
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(DefaultValues.timeoutMillis);
                // The user agent header comes from the stored backupDirectoryKey preference and is
                // empty when that is unset.
                client.setUserAgent(AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.backupDirectoryKey, ""));
                client.post(getApplicationContext(), getSaveEmailUrl(), params, new SaveEmailHandler());


            } catch (Exception e) {
                // An exception here is only printed. No request starts, so the handler never
                // navigates away.
                e.printStackTrace();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createsecurityemail);
        titleBar =  (FrameLayout) findViewById(R.id.frm_title_bar);
        emailField = (EditText) findViewById(R.id.edt_email);
        securityEmailLabel = (TextView) findViewById(R.id.txt_security_email);
        securityQuestionLabel = (TextView) findViewById(R.id.txt_security_question);
        saveButton = (TextView) findViewById(R.id.txtsaveemail);
        // saveButton and questionView get their listeners only if the layout contains them.
        if (saveButton != null) {
            saveButton.setOnClickListener(saveClickListener);
        }


        answerField = (EditText) findViewById(R.id.edt_answer);
        questionView = (TextView) findViewById(R.id.edt_question);
        if (questionView != null) {
            questionView.setOnClickListener(questionClickListener);
        }


        // Prefill the email field with the first device account that looks like an email address
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        for (Account account : accounts) {
            // Account names that are not email addresses are skipped. With no match, the field
            // keeps its layout default.
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;


                emailField.setText(possibleEmail);
                break;
            }
        }

        // Runs after every view lookup, because applyTheme skips any view that is still null.
        applyTheme();
    }

}
