// Stand-in for afollestad material-dialogs MaterialDialog (not served): built on android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

public class MaterialDialog extends AlertDialog {

    public abstract static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private View customView;
    private EditText inputEditText;
    private ProgressBar progressBar;
    private ListView listView;

    private MaterialDialog(final Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        if (builder.items != null) {
            listView = new ListView(context);
            final boolean single = builder.singleChoiceCallback != null;
            listView.setAdapter(new ArrayAdapter<CharSequence>(context,
                    single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1,
                    builder.items));
            if (single) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (builder.selectedIndex >= 0 && builder.selectedIndex < builder.items.length) {
                    listView.setItemChecked(builder.selectedIndex, true);
                }
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemSelected(view, position);
                }
            });
            body.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            if (builder.inputType != -1) {
                inputEditText.setInputType(builder.inputType);
            }
            inputEditText.setHint(builder.inputHint);
            if (builder.inputPrefill != null) {
                inputEditText.setText(builder.inputPrefill);
                inputEditText.setSelection(inputEditText.length());
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, 0);
            body.addView(inputEditText, lp);
        }

        if (builder.customViewRes != 0) {
            if (builder.wrapInScroll) {
                ScrollView scroll = new ScrollView(context);
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, scroll, false);
                scroll.addView(customView);
                body.addView(scroll);
            } else {
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, body, false);
                body.addView(customView);
            }
        }

        if (builder.showProgress) {
            if (builder.progressIndeterminate) {
                progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
            } else {
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(false);
                progressBar.setMax(builder.progressMax);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, pad / 2, pad, pad / 2);
            body.addView(progressBar, lp);
        }

        if (body.getChildCount() > 0) {
            setView(body);
        }

        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.inputCallback != null && inputEditText != null) {
                        builder.inputCallback.onInput(MaterialDialog.this, inputEditText.getText());
                    }
                    if (builder.callback != null) {
                        builder.callback.onPositive(MaterialDialog.this);
                    }
                }
            });
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.callback != null) {
                        builder.callback.onNegative(MaterialDialog.this);
                    }
                }
            });
        }
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable && builder.canceledOnTouchOutside);
    }

    private void onItemSelected(View view, int position) {
        CharSequence text = builder.items[position];
        if (builder.singleChoiceCallback != null) {
            boolean accept = builder.singleChoiceCallback.onSelection(this, view, position, text);
            if (accept) {
                builder.selectedIndex = position;
                dismiss();
            } else if (builder.selectedIndex >= 0) {
                listView.setItemChecked(builder.selectedIndex, true);
            } else {
                listView.clearChoices();
            }
        } else {
            if (builder.listCallback != null) {
                builder.listCallback.onSelection(this, view, position, text);
            }
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyColor(getButton(BUTTON_POSITIVE), builder.positiveColorRes);
        applyColor(getButton(BUTTON_NEGATIVE), builder.negativeColorRes);
    }

    private void applyColor(Button button, int colorRes) {
        if (button == null || colorRes == 0) {
            return;
        }
        try {
            ColorStateList colors = getContext().getResources().getColorStateList(colorRes);
            button.setTextColor(colors);
        } catch (RuntimeException ignored) {
            // unknown colour: keep the theme's colour
        }
    }

    public View getCustomView() {
        return customView;
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public ListView getListView() {
        return listView;
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public static class Builder {
        private final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence[] items;
        ListCallback listCallback;
        ListCallbackSingleChoice singleChoiceCallback;
        int selectedIndex = -1;
        CharSequence positiveText;
        CharSequence negativeText;
        int positiveColorRes;
        int negativeColorRes;
        ButtonCallback callback;
        CharSequence inputHint;
        CharSequence inputPrefill;
        InputCallback inputCallback;
        int inputType = -1;
        int customViewRes;
        boolean wrapInScroll;
        boolean showProgress;
        boolean progressIndeterminate;
        int progressMax;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder items(int itemsRes) {
            this.items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            this.singleChoiceCallback = null;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            this.listCallback = null;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        private Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        private Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            this.negativeColorRes = colorRes;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScroll = wrapInScrollView;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
