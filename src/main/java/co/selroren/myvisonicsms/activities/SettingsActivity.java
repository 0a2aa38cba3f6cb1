/*
 * Lets the user edit stored settings for up to two alarm panels, the feature check boxes and six
 * command texts, then returns to HomeActivity. onCreate fills each widget from the private
 * "MyVisonicSMS" preferences, which SplashActivity also reads, and fills the command fields from
 * SharedPreferencesManager. Saving runs through two dialogs: a yes/no confirmation that writes
 * everything, then a notice whose OK button opens HomeActivity. Both that path and the back key
 * pass on the IS_PANEL_TWO extra received at start only while the stored partition-two flag is
 * set; otherwise they send false.
 */
package co.selroren.myvisonicsms.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.customviews.DialogManager;
import co.selroren.myvisonicsms.util.SharedPreferencesManager;
import co.selroren.myvisonicsms.util.Utils;

public class SettingsActivity extends AppCompatActivity {

    private Context context;
    private LinearLayout layoutInfo;
    private LinearLayout layoutMultiAccDetail;
    private CheckBox cbEnablePartitionPanelOne, cbEnablePartitionPanelTwo, cbConfirmMessageSent, cbEnablePassword;
    private CheckBox cbEnableMultiAccounts, cbEnableAlertForAllMsgs, cbEnableAlertForAlarm, cbEnableVibrate;
    private EditText etPanelOneName, etPanelOnePhoneNumber, etPanelOnePassword;
    private EditText etPanelTwoName, etPanelTwoPhoneNumber, etPanelTwoPassword;
    private Button btnSave;

    /**
     * Holds whichever dialog is on screen. Listeners read this field when clicked, not when
     * created, so reassigning it changes which dialog a later dismiss() closes.
     */
    private Dialog customDialog;
    private String strPanelOneName, strPanelOnePhoneNumber, strPanelOnePassword;
    private String strPanelTwoName, strPanelTwoPhoneNumber, strPanelTwoPassword;

    private EditText etAwayCommand, etHomeCommand, etDisarmCommand, etStatusCommand;
    private EditText etPgmOnCommand, etPgmOffCommand;
    SharedPreferencesManager sharedPreferencesManager;
    /**
     * Taken from the launching intent and only handed back to HomeActivity; nothing on this screen
     * changes it.
     */
    private boolean isPanelTwo = false;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = SettingsActivity.this;
        sharedPreferencesManager = new SharedPreferencesManager(context);

        isPanelTwo = getIntent().getBooleanExtra("IS_PANEL_TWO", false);

        preferences = getSharedPreferences("MyVisonicSMS", MODE_PRIVATE);

        etPanelOneName = findViewById(R.id.et_panel_one_name);
        etPanelOnePhoneNumber = findViewById(R.id.et_panel_one_phone_number);
        etPanelOnePassword = findViewById(R.id.et_panel_one_password);
        etPanelTwoName = findViewById(R.id.et_panel_two_name);
        etPanelTwoPhoneNumber = findViewById(R.id.et_panel_two_phone_number);
        etPanelTwoPassword = findViewById(R.id.et_panel_two_password);
        layoutMultiAccDetail = findViewById(R.id.layout_multi_account_detail);
        cbEnablePartitionPanelOne = findViewById(R.id.cb_enable_partition_panel_one);
        cbEnablePartitionPanelTwo = findViewById(R.id.cb_enable_partition_panel_two);
        cbConfirmMessageSent = findViewById(R.id.cb_confirm_message_sent);
        cbEnablePassword = findViewById(R.id.cb_enable_password);
        cbEnableMultiAccounts = findViewById(R.id.cb_enable_multi_accounts);
        cbEnableAlertForAllMsgs = findViewById(R.id.cb_enable_alert_for_all_messages);
        cbEnableAlertForAlarm = findViewById(R.id.cb_enable_alert_for_alarm);
        cbEnableVibrate = findViewById(R.id.cb_enable_vibrate);
        etAwayCommand = findViewById(R.id.et_away_command);
        etHomeCommand = findViewById(R.id.et_home_command);
        etDisarmCommand = findViewById(R.id.et_disarm_command);
        etStatusCommand = findViewById(R.id.et_status_command);
        etPgmOnCommand = findViewById(R.id.et_pgm_on_command);
        etPgmOffCommand = findViewById(R.id.et_pgm_off_command);
        layoutInfo = findViewById(R.id.layout_info);
        btnSave = findViewById(R.id.btn_save);

        // getString returns null for a key that was never saved, and the checks below then leave
        // that field with its layout text.
        strPanelOneName = preferences.getString("PANEL_ONE_NAME", null);
        strPanelOnePhoneNumber = preferences.getString("PANEL_ONE_PHONE_NUMBER", null);
        strPanelOnePassword = preferences.getString("PANEL_ONE_PASSWORD", null);
        strPanelTwoName = preferences.getString("PANEL_TWO_NAME", null);
        strPanelTwoPhoneNumber = preferences.getString("PANEL_TWO_PHONE_NUMBER", null);
        strPanelTwoPassword = preferences.getString("PANEL_TWO_PASSWORD", null);

        if (strPanelOneName != null) {
            etPanelOneName.setText(strPanelOneName);
        }
        if (strPanelOnePhoneNumber != null) {
            etPanelOnePhoneNumber.setText(strPanelOnePhoneNumber);
        }
        if (strPanelOnePassword != null) {
            etPanelOnePassword.setText(strPanelOnePassword);
        }
        if (strPanelTwoName != null) {
            etPanelTwoName.setText(strPanelTwoName);
        }
        if (strPanelTwoPhoneNumber != null) {
            etPanelTwoPhoneNumber.setText(strPanelTwoPhoneNumber);
        }
        if (strPanelTwoPassword != null) {
            etPanelTwoPassword.setText(strPanelTwoPassword);
        }

        // Every flag defaults to false until the first save. These setChecked calls run before the
        // multi-account listener is registered, so they trigger no listener.
        cbEnablePartitionPanelOne.setChecked(preferences.getBoolean("IS_ENABLED_PARTITION_PANEL_1", false));
        cbEnablePartitionPanelTwo.setChecked(preferences.getBoolean("IS_ENABLED_PARTITION_PANEL_2", false));
        cbConfirmMessageSent.setChecked(preferences.getBoolean("IS_CONFIRM_MESSAGE_SENT", false));
        cbEnablePassword.setChecked(preferences.getBoolean("IS_ENABLED_PASSWORD", false));
        cbEnableMultiAccounts.setChecked(preferences.getBoolean("IS_ENABLED_MULTI_ACCOUNTS", false));
        cbEnableAlertForAllMsgs.setChecked(preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false));
        cbEnableAlertForAlarm.setChecked(preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALARM", false));
        cbEnableVibrate.setChecked(preferences.getBoolean("IS_ENABLED_VIBRATE", false));

        // Command fields are filled from the manager without a null check, unlike the panel fields
        // above.
        etAwayCommand.setText(sharedPreferencesManager.getCMD_ARM());
        etHomeCommand.setText(sharedPreferencesManager.getCMD_HOME());
        etDisarmCommand.setText(sharedPreferencesManager.getCMD_DISARM());
        etStatusCommand.setText(sharedPreferencesManager.getCMD_STATUS());
        etPgmOnCommand.setText(sharedPreferencesManager.getCMD_PGM_ON());
        etPgmOffCommand.setText(sharedPreferencesManager.getCMD_PGM_OFF());

        // Restoring the check box fired no listener, so the detail layout's starting visibility is
        // set here by hand; the listener below only handles later taps.
        if (cbEnableMultiAccounts.isChecked()) {
            layoutMultiAccDetail.setVisibility(View.VISIBLE);
        } else {
            layoutMultiAccDetail.setVisibility(View.GONE);
        }

        cbEnableMultiAccounts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutMultiAccDetail.setVisibility(View.VISIBLE);
                } else {
                    layoutMultiAccDetail.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the info area only shows a fixed title and description; nothing is read or
        // saved.
        layoutInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogManager dialogManager = new DialogManager(context);
                dialogManager.showCustomAlertDialog(getString(R.string.info_title), getString(R.string.info_description));
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation opens only when Utils.cantBeEmptyET returns false for all six
                // command fields. Because && stops at the first true result, the fields after it
                // are not checked on that press.
                if (!Utils.cantBeEmptyET(etAwayCommand) && !Utils.cantBeEmptyET(etHomeCommand) && !Utils.cantBeEmptyET(etDisarmCommand)
                        && !Utils.cantBeEmptyET(etStatusCommand) && !Utils.cantBeEmptyET(etPgmOnCommand)
                        && !Utils.cantBeEmptyET(etPgmOffCommand)) {

                    // One listener serves both buttons and tells them apart by view id; the yes
                    // and no labels are the last two arguments.
                    customDialog = new DialogManager(context).getDialogBoxWithTwoButtons(getString(R.string.alert_title_alert), getString(R.string.alert_message_save_setting), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.btn_positive) {
                                // Dismissed before customDialog is reassigned to the success
                                // notice, since afterwards no reference to the confirmation would
                                // remain to close it.
                                customDialog.dismiss();

                                SharedPreferences.Editor editor = preferences.edit();
                                // Panel fields are stored as typed, not trimmed and empty or not,
                                // so a cleared field overwrites a saved value with an empty
                                // string.
                                editor.putString("PANEL_ONE_NAME", etPanelOneName.getText().toString());
                                editor.putString("PANEL_ONE_PHONE_NUMBER", etPanelOnePhoneNumber.getText().toString());
                                editor.putString("PANEL_ONE_PASSWORD", etPanelOnePassword.getText().toString());
                                editor.putString("PANEL_TWO_NAME", etPanelTwoName.getText().toString());
                                editor.putString("PANEL_TWO_PHONE_NUMBER", etPanelTwoPhoneNumber.getText().toString());
                                editor.putString("PANEL_TWO_PASSWORD", etPanelTwoPassword.getText().toString());
                                editor.putBoolean("IS_ENABLED_PARTITION_PANEL_1", cbEnablePartitionPanelOne.isChecked());
                                editor.putBoolean("IS_ENABLED_PARTITION_PANEL_2", cbEnablePartitionPanelTwo.isChecked());
                                editor.putBoolean("IS_CONFIRM_MESSAGE_SENT", cbConfirmMessageSent.isChecked());
                                editor.putBoolean("IS_ENABLED_PASSWORD", cbEnablePassword.isChecked());
                                editor.putBoolean("IS_ENABLED_MULTI_ACCOUNTS", cbEnableMultiAccounts.isChecked());
                                editor.putBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", cbEnableAlertForAllMsgs.isChecked());
                                editor.putBoolean("IS_ENABLED_ALERT_FOR_ALARM", cbEnableAlertForAlarm.isChecked());
                                editor.putBoolean("IS_ENABLED_VIBRATE", cbEnableVibrate.isChecked());
                                // commit() writes synchronously before the success notice is
                                // built, so reading the partition-two flag when OK is pressed sees
                                // the value just saved.
                                editor.commit();

                                // Command texts are trimmed and stored through
                                // SharedPreferencesManager, so " ARM " is saved as "ARM".
                                sharedPreferencesManager.setCMD_ARM(etAwayCommand.getText().toString().trim());
                                sharedPreferencesManager.setCMD_HOME(etHomeCommand.getText().toString().trim());
                                sharedPreferencesManager.setCMD_DISARM(etDisarmCommand.getText().toString().trim());
                                sharedPreferencesManager.setCMD_STATUS(etStatusCommand.getText().toString().trim());
                                sharedPreferencesManager.setCMD_PGM_ON(etPgmOnCommand.getText().toString().trim());
                                sharedPreferencesManager.setCMD_PGM_OFF(etPgmOffCommand.getText().toString().trim());

                                customDialog = new DialogManager(context).getDialogBoxWithOneButton(getString(R.string.alert_title_alert), getString(R.string.alert_message_settings_saved_successfully), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        customDialog.dismiss();
                                        // Example: opened with IS_PANEL_TWO true, then partition
                                        // two unchecked and saved; the stored flag is now false,
                                        // so HomeActivity receives false.
                                        Intent i = new Intent(SettingsActivity.this, HomeActivity.class);
                                        if (preferences.getBoolean("IS_ENABLED_PARTITION_PANEL_2", false)) {
                                            i.putExtra("IS_PANEL_TWO", isPanelTwo);
                                        } else {
                                            i.putExtra("IS_PANEL_TWO", false);
                                        }
                                        startActivity(i);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        // Closing this screen keeps the back key on HomeActivity
                                        // from returning to it.
                                        finish();
                                    }
                                }, context.getString(R.string.btn_ok));
                                customDialog.show();
                            } else {
                                // Any button other than btn_positive, that is the no button, just
                                // closes the confirmation and leaves every stored value unchanged.
                                customDialog.dismiss();
                            }
                        }
                    }, getString(R.string.btn_yes), getString(R.string.btn_no));

                    customDialog.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reads the stored flag, not the check box, so unsaved edits on this screen do not change
        // the extra sent to HomeActivity.
        Intent i = new Intent(SettingsActivity.this, HomeActivity.class);
        if (preferences.getBoolean("IS_ENABLED_PARTITION_PANEL_2", false)) {
            i.putExtra("IS_PANEL_TWO", isPanelTwo);
        } else {
            i.putExtra("IS_PANEL_TWO", false);
        }
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }
}
