package com.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.ApiUrls;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

//forgot password page: a one-time code is sent to the recovery e-mail
public class ForgotEmailFragment extends Fragment {

    private String tag = ForgotEmailFragment.class.getSimpleName();
    private TextView emailText;
    private TextView sendCodeButton;
    private LinearLayout codeLayout;
    private EditText codeField;
    private TextView verifyCodeButton;
    private TextView messageText;

    // the one-time code sent last; a new send replaces it
    private String sentCode = null;

    View.OnClickListener sendCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendCode();
        }
    };

    View.OnClickListener verifyCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String code = codeField.getText().toString().trim();
            if (sentCode != null && code.equals(sentCode)) {
                ((ForgotPasswordActivity) getActivity()).openCreateScreen();
            } else {
                AppUtils.showToast(getActivity(), R.string.forgot_wrong_code);
            }
        }
    };

    private void initViews(View view) {
        emailText = (TextView) view.findViewById(R.id.txtemailid);
        sendCodeButton = (TextView) view.findViewById(R.id.txtsendcode);
        sendCodeButton.setOnClickListener(sendCodeClickListener);
        codeLayout = (LinearLayout) view.findViewById(R.id.lnrcode);
        codeLayout.setVisibility(View.GONE);
        codeField = (EditText) view.findViewById(R.id.edtcode);
        verifyCodeButton = (TextView) view.findViewById(R.id.txtverifycode);
        verifyCodeButton.setOnClickListener(verifyCodeClickListener);
        messageText = (TextView) view.findViewById(R.id.txtforgotmsg);

        String email = getSavedEmail();
        if (email.length() > 0) {
            emailText.setText(maskEmail(email));
            messageText.setVisibility(View.GONE);
            sendCodeButton.setEnabled(true);
        } else {
            emailText.setText("");
            messageText.setText(getString(R.string.forgot_no_email));
            messageText.setVisibility(View.VISIBLE);
            sendCodeButton.setEnabled(false);
        }
        applyTheme();
    }

    private void applyTheme() {
        if (sendCodeButton != null) {
            sendCodeButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (verifyCodeButton != null) {
            verifyCodeButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    private String getSavedEmail() {
        return AppUtils.getStringPref(getActivity(), PreferenceKeys.emailKey, "").trim();
    }

    // j***@mail.com
    private String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 0) {
            return email.substring(0, 1) + "***";
        }
        return email.substring(0, 1) + "***" + email.substring(at);
    }

    private String generateCode() {
        int number = new SecureRandom().nextInt(1000000);
        return String.format(Locale.US, "%06d", number);
    }

    private RequestParams buildRequestParams(Context context, String code) {
        String appVersion = AppUtils.getAppVersionName(context);
        String deviceId = AppUtils.getDeviceId(context);
        String versionRelease = AppUtils.getOsVersion(context);
        RequestParams params = new RequestParams();
        params.put("id", AppConfig.tokenValue);
        params.put("device_id", "" + deviceId);
        params.put("app_version", "" + appVersion);
        params.put("os_version", "" + versionRelease);
        params.put("app_store", "" + AppConfig.storeName);
        params.put("email_id", "" + getSavedEmail());
        params.put("code", code);
        if (AppUtils.getStringPref(context, PreferenceKeys.deviceTokenKey, "").length() > 0) {
            params.put("device_token", "" + AppUtils.getStringPref(context, PreferenceKeys.deviceTokenKey, ""));
        }
        return params;
    }

    private void sendCode() {
        if (!AppUtils.isNetworkConnected(getActivity())) {
            AppUtils.showToast(getActivity(), R.string.check_internet_connection);
            return;
        }
        try {
            sentCode = generateCode();
            RequestParams params = buildRequestParams(getActivity(), sentCode);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(DefaultValues.timeoutMillis);
            httpClient.setUserAgent(AppUtils.getStringPref(getActivity(), PreferenceKeys.backupDirectoryKey, ""));
            httpClient.post(getActivity(), ApiUrls.getForgotPasswordUrl(), params, new SendCodeHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class SendCodeHandler extends AsyncHttpResponseHandler {
        LoadingIndicator loader;

        @Override
        public void onStart() {
            super.onStart();
            if (getActivity() != null) {
                loader = new LoadingIndicator(getActivity(), true);
                loader.run();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (getActivity() == null) {
                return;
            }
            boolean sent = false;
            try {
                String response = new String(responseBody, "UTF-8");
                ErrorLogger.logError(tag, "response " + response);
                JSONObject jsonObject = new JSONObject(response);
                sent = jsonObject.optInt("statuscode", 0) == 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sent) {
                codeLayout.setVisibility(View.VISIBLE);
                messageText.setText(getString(R.string.forgot_code_sent));
                messageText.setVisibility(View.VISIBLE);
            } else {
                AppUtils.showToast(getActivity(), R.string.check_internet_connection);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            ErrorLogger.logError(tag, "error " + (error != null ? error.getMessage() : ""));
            if (getActivity() != null) {
                AppUtils.showToast(getActivity(), R.string.check_internet_connection);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (loader != null) {
                loader.dismissDialog();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_email_fragment, null);
        initViews(view);
        return view;
    }
}
