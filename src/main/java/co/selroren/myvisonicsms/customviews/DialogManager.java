/*
 * Builds custom-layout Android dialogs with no title bar, and runs a password prompt shown over
 * the splash screen. The two getDialogBox methods only build and wire a dialog and leave showing
 * it to the caller. showCustomAlertDialog and showEnterPasswordDialog show theirs at once. The
 * password prompt reuses getDialogBoxWithOneButton for its error alerts and keeps the latest alert
 * in a field so that alert's button can dismiss it.
 */
package co.selroren.myvisonicsms.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.activities.HomeActivity;
import co.selroren.myvisonicsms.activities.SplashActivity;
import co.selroren.myvisonicsms.util.Constants;

/**
 * Creates Different Type of Dialog Boxes As Per Requirement.
 */
public class DialogManager {

    /**
     * Every dialog is created on this context. The password flow also reads strings, starts
     * activities and finishes the screen through it.
     */
    private Context mContext = null;

    /**
     * Holds the latest error alert from the password prompt. Its OK listener reads this field when
     * clicked, so it dismisses whichever alert was stored last.
     */
    private Dialog customDialog = null;

    public DialogManager(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Generates and returns a dialog box object with two buttons.
     *
     * @param title                     Dialog box title
     * @param message                   Dialog box message
     * @param listener                  Click Listener
     * @param positiveButtonTitle       Positive button title
     * @param negativeButtonTitle       Negative button title
     * @return                          Dialog box object
     */
    public Dialog getDialogBoxWithTwoButtons(String title, String message, OnClickListener listener, @Nullable String positiveButtonTitle, @Nullable String negativeButtonTitle) {

        Dialog dialog = new Dialog(mContext);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.two_button_dialog_layout);

        // Taps outside do not close the dialog, but the back key still can, because cancelable
        // keeps its default.
        dialog.setCanceledOnTouchOutside(false);

        TextView tvDialogBoxTitle = dialog.findViewById(R.id.tv_dialog_title);
        TextView tvDialogBoxMsg = dialog.findViewById(R.id.tv_dialog_msg);

        Button btnPositive = dialog.findViewById(R.id.btn_positive);
        Button btnNegative = dialog.findViewById(R.id.btn_negative);

        tvDialogBoxTitle.setText(title);
        tvDialogBoxMsg.setText(message);

        // A null or empty title leaves the button text from the layout in place.
        if (positiveButtonTitle != null && !positiveButtonTitle.isEmpty()){
            btnPositive.setText(positiveButtonTitle);
        }

        if (negativeButtonTitle != null && !negativeButtonTitle.isEmpty()){
            btnNegative.setText(negativeButtonTitle);
        }

        // Both buttons share one listener, so it must tell them apart by view id, btn_positive or
        // btn_negative. The dialog is returned unshown, and the caller must call show().
        btnPositive.setOnClickListener(listener);
        btnNegative.setOnClickListener(listener);

        return dialog;
    }

    /**
     * Generates and returns a dialog box object with one button.
     *
     * @param title             Dialog box title
     * @param message           Dialog box message
     * @param listener          Click Listener
     * @param buttonTitle       Button title
     * @return              Dialog box object
     */
    public Dialog getDialogBoxWithOneButton(String title, String message, OnClickListener listener, @Nullable String buttonTitle){

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.one_button_dialog_layout);

        dialog.setCanceledOnTouchOutside(false);

        TextView tvDialogBoxTitle = dialog.findViewById(R.id.tv_dialog_title);
        TextView tvDialogBoxMsg = dialog.findViewById(R.id.tv_dialog_msg);

        Button btnPositive = dialog.findViewById(R.id.btn_positive);

        tvDialogBoxTitle.setText(title);
        tvDialogBoxMsg.setText(message);

        if (buttonTitle != null && !buttonTitle.isEmpty()){
            btnPositive.setText(buttonTitle);
        }

        btnPositive.setOnClickListener(listener);

        return dialog;
    }


    public void showCustomAlertDialog(String title, String message) {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.one_button_dialog_layout);

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        TextView tvDialogBoxTitle = dialog.findViewById(R.id.tv_dialog_title);
        TextView tvDialogBoxMsg = dialog.findViewById(R.id.tv_dialog_msg);

        Button btnPositive = dialog.findViewById(R.id.btn_positive);

        tvDialogBoxTitle.setText(title);
        tvDialogBoxMsg.setText(message);

        // The button only dismisses the alert, and the caller gets no callback when it closes.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }


    /**
     * On a password match this opens HomeActivity and finishes the current screen. The context
     * must be a SplashActivity, because both exits cast it to one.
     */
    public void showEnterPasswordDialog(String strPassword, boolean isPanelTwo) {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_password);

        dialog.setCanceledOnTouchOutside(false);
        // With cancelable false the back key cannot close the prompt either. The only ways out are
        // OK with a matching password, or Cancel.
        dialog.setCancelable(false);

        final EditText etPassword = dialog.findViewById(R.id.et_password);

        dialog.show();

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field shows the empty-password alert. Any other text is compared with
                // equals, which is exact and case-sensitive, so "Abc" does not match "abc".
                if (etPassword.getText().length() > 0) {
                    if (etPassword.getText().toString().equals(strPassword)) {

                        // The prompt is dismissed before HomeActivity starts, and the panel choice
                        // travels as a boolean extra under KEY_IS_PANEL_TWO. Finishing the splash
                        // screen keeps it out of the back stack.
                        dialog.dismiss();

                        Intent i = new Intent(mContext, HomeActivity.class);
                        i.putExtra(Constants.KEY_IS_PANEL_TWO, isPanelTwo);

                        mContext.startActivity(i);
                        ((SplashActivity)mContext).finish();

                    } else {

                        // A second manager on the same context builds the alert, but the result is
                        // stored in this instance's customDialog field, which the alert's listener
                        // reads.
                        DialogManager dialogManager = new DialogManager(mContext);

                        customDialog = dialogManager.getDialogBoxWithOneButton(mContext.getString(R.string.label_alert), mContext.getString(R.string.alert_message_carrect_password_required), new OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                customDialog.dismiss();

                            }
                        }, mContext.getString(R.string.btn_ok));

                        customDialog.show();


                    }
                } else {

                    DialogManager dialogManager = new DialogManager(mContext);

                    customDialog = dialogManager.getDialogBoxWithOneButton(mContext.getString(R.string.label_alert), mContext.getString(R.string.alert_message_validate_password_required), new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            customDialog.dismiss();

                        }
                    }, mContext.getString(R.string.btn_ok));

                    customDialog.show();

                }

            }
        });

        // Cancel closes the prompt and finishes the splash screen.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                ((SplashActivity)mContext).finish();

            }
        });


    }
}
