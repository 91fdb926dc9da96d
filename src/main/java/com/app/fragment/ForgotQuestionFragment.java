package com.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;

//forgot password page: answer the security question
public class ForgotQuestionFragment extends Fragment {

    private TextView questionText;
    private EditText answerField;
    private TextView verifyButton;
    private TextView messageText;

    View.OnClickListener verifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String answer = answerField.getText().toString().trim();
            String savedAnswer = AppUtils.getStringPref(getActivity(), PreferenceKeys.securityAnswerKey, "").trim();
            if (savedAnswer.length() > 0 && answer.equalsIgnoreCase(savedAnswer)) {
                ((ForgotPasswordActivity) getActivity()).openCreateScreen();
            } else {
                AppUtils.showToast(getActivity(), R.string.forgot_wrong_answer);
            }
        }
    };

    private void initViews(View view) {
        questionText = (TextView) view.findViewById(R.id.txtquestion);
        answerField = (EditText) view.findViewById(R.id.edt_answer);
        verifyButton = (TextView) view.findViewById(R.id.txtverify);
        verifyButton.setOnClickListener(verifyClickListener);
        messageText = (TextView) view.findViewById(R.id.txtforgotmsg);

        String question = AppUtils.getStringPref(getActivity(), PreferenceKeys.securityQuestionKey, "").trim();
        if (question.length() == 0 || question.equals(getString(R.string.select_security_question))) {
            questionText.setText("");
            messageText.setText(getString(R.string.forgot_no_question));
            messageText.setVisibility(View.VISIBLE);
            answerField.setEnabled(false);
            verifyButton.setEnabled(false);
        } else {
            questionText.setText(question);
            messageText.setVisibility(View.GONE);
            answerField.setEnabled(true);
            verifyButton.setEnabled(true);
        }
        applyTheme();
    }

    private void applyTheme() {
        if (verifyButton != null) {
            verifyButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_question_fragment, null);
        initViews(view);
        return view;
    }
}
