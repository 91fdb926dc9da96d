/*
 * Lets the user pick a security question from a list dialog and type an answer. Both are stored in
 * preferences, and the activity finishes with RESULT_OK. The fields are pre-filled from the saved
 * values. Until a question is chosen, the question view shows the placeholder string, and
 * validation treats that text as "no question selected". Saving is refused until an email
 * preference exists.
 */
package com.ixnotix.applock;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;

public class SecurityQuestionActivity extends BaseActivity {
    private EditText answerInput;
    private TextView questionView, verifyButton;
    private FrameLayout titleBar;
    private ImageView backButton;


    /**
     * setContentView must run first, because every view here is found by id.
     */
    private void initViews()
    {
        updateBannerAd();
        verifyButton = (TextView) findViewById(R.id.txtverify);
        verifyButton.setOnClickListener(saveClickListener);
        answerInput = (EditText) findViewById(R.id.edt_answer);
        answerInput.clearFocus();
        questionView = (TextView) findViewById(R.id.edt_question);
        questionView.setOnClickListener(questionClickListener);
        backButton = (ImageView) findViewById(R.id.imgback);
        backButton.setOnClickListener(backClickListener);
        // With no saved question, the placeholder prompt is shown, and saveClickListener reads it
        // as unselected.
        questionView.setText(AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.securityQuestionKey, getString(R.string.select_security_question)));
        answerInput.setText(AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.securityAnswerKey, ""));
        titleBar=(FrameLayout)findViewById(R.id.frm_title_bar);
        applyThemeColors();
    }

    private void applyThemeColors()
    {
        if (verifyButton != null) {
            verifyButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }

        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.securityquestion);
        initViews();
    }

    View.OnClickListener questionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen item's text goes straight into the question view. Nothing is saved until
            // the verify button passes validation.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.select_security_question)
                    .items(R.array.security_items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            questionView.setText(text.toString());
                        }
                    })
                    .show();
        }
    };

    /**
     * Checks run in order: an email is saved, a question is chosen, the answer is non-empty. The
     * first check that fails shows its toast and stops.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.emailKey, "").length() == 0) {
                AppUtils.showToast(getApplicationContext(), R.string.set_email_first);
            } else {
                // The check compares display text, so any question equal to the placeholder string
                // would also be rejected.
                if (questionView.getText().toString().equals(getString(R.string.select_security_question))) {
                    AppUtils.showToast(getApplicationContext(), R.string.sec_que_error);
                } else if (answerInput.getText().toString().length() == 0) {
                    AppUtils.showToast(getActivity(), R.string.sec_ans_error);
                } else {
                    String question = questionView.getText().toString();
                    String answer = answerInput.getText().toString();
                    AppUtils.savePreference(getApplicationContext(), PreferenceKeys.securityQuestionKey, question);
                    AppUtils.savePreference(getApplicationContext(), PreferenceKeys.securityAnswerKey, answer);
                    // A result is set only after a successful save. Leaving through the back
                    // button keeps the activity's default RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


}
