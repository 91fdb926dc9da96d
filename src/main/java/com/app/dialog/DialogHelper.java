/*
 * Builds and shows MaterialDialog prompts for an activity and routes button presses to callback
 * interfaces kept in fields. It tracks one dialog at a time: each show method calls
 * dismissDialog() and then builds the new dialog into the shared field. Listeners are stored in
 * fields and only read when a button is pressed, so showing another dialog of the same kind
 * replaces the listener the earlier dialog would call. Every show method except
 * showBriefExitDialog catches and prints any exception, so a failure leaves no dialog instead of
 * crashing. Some dialogs also write preferences or the lock database directly.
 */
package com.app.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.fragment.GeneralFragment;
import com.app.managespaceactivity.ClearDataActivity;
import com.app.photovault.PhotoDetailAddVaultActivity;
import com.app.receiver.AppLockService;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class DialogHelper {
    /**
     * The one dialog this helper tracks. Each show method overwrites it, and dismissDialog()
     * closes it without clearing it.
     */
    MaterialDialog dialog;
    /**
     * Each listener field is set by the show method that uses it. vaultListener is shared by the
     * add and remove vault dialogs, and dashboardListener by the enable and disable dialogs.
     */
    private GeneralFragment.BriefExitPicker exitListener;
    private GeneralFragment.EmailListener emailListener;
    private ClearDataActivity.ClearDataCallback clearDataListener;
    private PreviewCallback previewListener;
    private PhotoDetailAddVaultActivity.MoveCallback vaultListener;
    private DashboardActivity.ServiceCallback dashboardListener;

    /**
     * Does nothing when no dialog has been shown yet. An exception from dismiss, such as the
     * window already being gone, is printed and ignored.
     */
    public void dismissDialog() {
        try {
            if ((dialog != null))
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to grant storage permission in system settings. The app name is formatted into
     * the message text.
     */
    public void showAllowPermissionDialog(final Activity activity) {
        try {
            dismissDialog();

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .content(String.format(activity.getString(R.string.allow_permission_read_write), activity.getString(R.string.app_name)))
                    .positiveText(R.string.btn_allow)
                    .negativeText(R.string.btn_deny)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                // Opens this app's details screen with startActivityForResult, so
                                // the return arrives in the activity's onActivityResult with
                                // DefaultValues.permissionRequestCode.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The details screen needs a "package:" URI holding this app's
                                // package name.
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, DefaultValues.permissionRequestCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build();

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a list built from the brief_items array resource. This method has no try/catch, so
     * build or show errors reach the caller, and it uses the raw activity instead of the theme
     * wrapper the other dialogs use.
     */
    public void showBriefExitDialog(Activity context, GeneralFragment.BriefExitPicker listener) {
        dismissDialog();
        exitListener = listener;
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.brief_exit_title)
                .items(R.array.brief_items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Passes the item's label text and its zero-based position in the list.
                        exitListener.onBriefExitSelected(text.toString(), position);
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Prompts for a security email, prefilled with the value stored under PreferenceKeys.emailKey,
     * which defaults to an empty string. Only the email input type limits what can be typed; the
     * callback gets the raw text.
     */
    public void showSecurityEmailDialog(final Activity activity,
                                        GeneralFragment.EmailListener callback) {
        try {
            emailListener = callback;
            dismissDialog();
            String previousEmail = AppUtils.getStringPref(activity,
                    PreferenceKeys.emailKey, "");
            String emailPlaceHolder = activity
                    .getString(R.string.security_email);

            // The two branches differ only in the button label: "update" when an email is already
            // stored, and "set" otherwise. For example, a stored empty string takes the "set"
            // branch.
            if ((previousEmail != null) && (previousEmail.length() > 0)) {
                dialog = new MaterialDialog.Builder(activity)
                        .title(R.string.security_email)
                        .content(R.string.set_email_desc)
                        .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .positiveText(R.string.update)
                        .input(emailPlaceHolder, previousEmail,
                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        emailListener
                                                .onEmailEntered(input.toString());
                                    }
                                }).build();
            } else {
                dialog = new MaterialDialog.Builder(activity)
                        .title(R.string.security_email)
                        .content(R.string.set_email_desc)
                        .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .positiveText(R.string.set)
                        .input(emailPlaceHolder, previousEmail,
                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        emailListener.onEmailEntered(input.toString());
                                    }
                                }).build();
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A confirmation step before clearing data: OK calls onClearConfirmed, and Cancel only closes.
     */
    public void showClearDataDialog(final Activity activity,
                                    ClearDataActivity.ClearDataCallback callback) {
        try {

            dismissDialog();
            clearDataListener = callback;

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .title((activity.getString(R.string.delete_app_data_title)))
                    .content(activity.getString(R.string.delete_app_data_desc))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                // Dismissing first means the dialog is already gone when the
                                // callback runs.
                                dialog.dismiss();
                                clearDataListener.onClearConfirmed();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * selectedPaths is captured when the dialog is built and handed unchanged to onMoveToVault on
     * OK.
     */
    public void showAddToVaultDialog(final Activity activity, PhotoDetailAddVaultActivity.MoveCallback listener, final ArrayList<String> selectedPaths) {
        try {
            vaultListener = listener;
            dismissDialog();

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .title((activity.getString(R.string.vault_title)))
                    .content(activity.getString(R.string.vault_desc))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                vaultListener.onMoveToVault(selectedPaths);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK calls the dashboard listener's onAccepted, and Cancel only closes.
     */
    public void showDisableAppLockDialog(Activity context,
                                         DashboardActivity.ServiceCallback listener) {
        try {
            dismissDialog();

            this.dashboardListener = listener;

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(context))
                    .title(context.getString(R.string.disable_applock_title))
                    .content(context.getString(R.string.disable_applock_msg))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                dashboardListener.onAccepted();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .build();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to lock a newly seen app. Its custom view shows a message and a "don't ask again"
     * checkbox, and both buttons clear isAlreadyOpenKey.
     */
    public void showAppAddedDialog(final Activity activity,
                                   final String display_name, final String package_name) {
        try {
            dismissDialog();
            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .title(activity.getString(R.string.app_name))
                    .customView(R.layout.dialog_customview, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                AppUtils.savePreference(activity, PreferenceKeys.isAlreadyOpenKey, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                // Opens a new LockDatabase just for this insert and closes it
                                // right after; the logged insert result is the row id, or -1 on
                                // failure.
                                LockDatabase lockDb = new LockDatabase(
                                        activity);
                                lockDb.open();
                                ContentValues values = new ContentValues();
                                // The empty-string concatenation turns a null package name into
                                // the text "null" instead of a null value.
                                values.put(DbColumns.packageNameColumn, ""
                                        + package_name);
                                ErrorLogger.logError("insert", "insert " + lockDb.insert("local_lock_app_list", values));
                                lockDb.close();

                                // Runs only after the row is written and the database closed; it
                                // tells AppLockService about the package with the flag false.
                                AppLockService.updateLockedList(package_name, false);
                                AppUtils.savePreference(activity, PreferenceKeys.isAlreadyOpenKey, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .build();

            // getCustomView() only works after build(). The "@replace" marker in app_added_desc is
            // swapped for the display name; for example, "Lock @replace?" with "Camera" becomes
            // "Lock Camera?".
            TextView txtcontent = (TextView) dialog.getCustomView()
                    .findViewById(R.id.txtcontent);
            String dialogContent = activity
                    .getString(R.string.app_added_desc).replace(
                            "@replace", display_name);
            txtcontent.setText(dialogContent);

            final CheckBox chk_dont_ask_again = (CheckBox) dialog.getCustomView()
                    .findViewById(R.id.chk_dont_ask_again);

            // Back press can cancel this dialog because it is cancelable. Cancelling also
            // dismisses, so the dismiss listener below runs too.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    activity.finish();
                }
            });

            // Every button dismisses the dialog, so this runs after OK, Cancel or back. It reads
            // the checkbox and finishes the activity whichever way the dialog closed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    boolean isChecked = chk_dont_ask_again.isChecked();
                    if (isChecked) {
                        ErrorLogger.logError("insert", "isChecked " + isChecked);
                        // Stores DefaultValues.stringZero under lockNewAppKey only when the box is
                        // ticked; an unticked box leaves the preference as it was.
                        AppUtils.savePreference(activity, PreferenceKeys.lockNewAppKey, DefaultValues.stringZero);
                    }
                    activity.finish();
                }
            });
            // Back can close the dialog, but a touch outside it cannot.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title and message come from the caller. The preview button dismisses the dialog and then
     * calls onPreview, and Cancel only closes.
     */
    public void showPreviewDialog(final Activity activity, String title, String message, PreviewCallback listener) {
        try {
            dismissDialog();
            previewListener = listener;

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .title((title))
                    .content(message)
                    .positiveText(R.string.fool_view_btn_preview)
                    .negativeText(R.string.cancel)
                    .negativeColorRes(R.color.txt_grey)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                previewListener.onPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build();

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening this dialog resets rateus_count to 0. The rate button stores -1, and "remind later"
     * stores 0 again unless the count is already -1.
     */
    public void showRateUsDialog(final Activity activity) {
        try {
            AppUtils.savePreference(activity, "rateus_count", 0);
            dismissDialog();

            String title = String.format(activity.getString(R.string.rate_us_title), "" + activity.getString(R.string.app_name));
            // The first format argument is the app name, and the second is AppConfig.storeName.
            String body = String.format(activity.getString(R.string.rate_us_desc), "" + activity.getString(R.string.app_name), AppConfig.storeName);

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .title(title)
                    .content(body)
                    .positiveText(R.string.btn_rate_us)
                    .negativeText(R.string.btn_remind_later)
                    .positiveColorRes(R.color.bg_theme)
                    .negativeColorRes(R.color.txt_grey)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                int count = AppUtils.getIntPref(activity, "rateus_count", 0);
                                // Checking for -1 keeps the rated marker from being overwritten by
                                // 0.
                                if (count != -1) AppUtils.savePreference(activity, "rateus_count", 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                // -1 is saved before the store is opened, so the marker stays even
                                // if launching the store fails.
                                AppUtils.savePreference(activity, "rateus_count", -1);
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .build();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors showAddToVaultDialog, but OK calls onRestoreFromVault with the captured paths.
     */
    public void showRemoveFromVaultDialog(Activity activity, PhotoDetailAddVaultActivity.MoveCallback listener, final ArrayList<String> selectedPaths) {
        try {
            vaultListener = listener;
            dismissDialog();

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(activity))
                    .title((activity.getString(R.string.remove_vault_title)))
                    .content(activity.getString(R.string.remove_vault_desc))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                vaultListener.onRestoreFromVault(selectedPaths);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The enable button calls onRejected on the dashboard listener, and Cancel only closes.
     */
    public void showEnableAppLockDialog(Activity context, DashboardActivity.ServiceCallback listener) {
        try {
            dismissDialog();

            this.dashboardListener = listener;

            dialog = new MaterialDialog.Builder(AppUtils.getThemeWrapper(context))
                    .title(context.getString(R.string.enable_applock_title))
                    .content(context.getString(R.string.enable_applock_msg))
                    .positiveText(R.string.enable_applock)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                                dashboardListener.onRejected();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    })
                    .build();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
