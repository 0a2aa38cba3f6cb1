/*
 * Home screen that sends SMS commands to one of two configured panels and shows that panel's arm,
 * home, disarm and PGM state. onCreate reads the Intent's IS_PANEL_TWO flag to pick the panel's
 * name, phone number and password from the MyVisonicSMS preferences and its per-panel state file.
 * It then wires each button to validateBeforeSendingSMS, which checks the number and password, may
 * ask for confirmation, and calls sendSMS. refreshPage, reachable through the static getInstance,
 * redraws the buttons with updateUI and then either shows the incoming message in a dialog or
 * passes it to showNotification, depending on isActivityVisible. showNotification saves the
 * message under SAVED_MESSAGE so that the next onCreate can show it and clear it, and any sound
 * plays 2000 ms later through a ringtone stored in GlobalRepository.
 */
package co.selroren.myvisonicsms.activities;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.customviews.DialogManager;
import co.selroren.myvisonicsms.util.GlobalRepository;
import co.selroren.myvisonicsms.util.SharedPreferencesManager;

/**
 * Two preference files are read: MyVisonicSMS holds names, phone numbers, passwords and feature
 * switches for both panels, and MyVisonicSMSP1 or MyVisonicSMSP2 holds the button state of the
 * panel shown.
 */
public class HomeActivity extends AppCompatActivity {

    private TextView tvPanelName;
    private ImageButton btnSettings, btnTogglePanel;
    private Context context;
    private ImageButton btnArm, btnHome, btnDisarm, btnStatus, btnAlert;
    private ImageButton btnArmP1, btnHomeP1, btnDisarmP1, btnStatusP1, btnAlertP1;
    private ImageButton btnArmP2, btnHomeP2, btnDisarmP2, btnStatusP2, btnAlertP2;
    private ImageButton btnArmP3, btnHomeP3, btnDisarmP3, btnStatusP3, btnAlertP3;

    private ImageButton ibHAPGMOn, ibHAPGMOff;

    /**
     * Holds whichever dialog was created last. Every click listener below reads this field when it
     * runs, not when the dialog was built, so creating a new dialog changes what those listeners
     * dismiss.
     */
    private Dialog customDialog = null;
    /**
     * Fixed in onCreate from the Intent. Switching panels starts a new HomeActivity with the
     * opposite flag instead of changing this value.
     */
    private boolean isPanelTwo = false;
    /**
     * Loaded once in onCreate for the chosen panel. validateBeforeSendingSMS checks both for
     * emptiness, and sendSMS sends to the number with the password appended.
     */
    private String strPhoneNumber,strPassword;
    /**
     * True from onCreate or onResume until onStop or onDestroy. refreshPage uses it to choose
     * between an in-app dialog and a system notification.
     */
    private boolean isActivityVisible = false;
    /**
     * preferences is the file shared by both panels; preferencesPanel is the state file of the
     * panel chosen in onCreate.
     */
    private SharedPreferences preferences,preferencesPanel;
    private LinearLayout layoutPartitionOne, layoutPartitionTwo, layoutPartitionThree;
    /**
     * Recomputed at the start of updateUI. updatePanelBasedOnPartition reads it, so it must be set
     * before that method runs.
     */
    private boolean isPartitionEnabled = false;
    SharedPreferencesManager sharedPreferencesManager;
    /**
     * Points to the ringtone last stored in GlobalRepository. The delayed play runnables read this
     * field when they fire, so they play whichever ringtone it points to at that moment.
     */
    Ringtone ringtone;
    /**
     * Set by the constructor and returned by getInstance, so code outside the activity can reach
     * refreshPage.
     */
    private static HomeActivity instance;
    private NotificationManager notificationManager;
    Uri notificationURI=null;

    /**
     * Each construction overwrites the static instance field, so getInstance returns the most
     * recently created HomeActivity. Nothing ever clears the field, so it can still refer to an
     * instance that has already finished.
     */
    public HomeActivity() {
        instance = this;
    }

    /**
     * Counts every SIM state except SIM_STATE_ABSENT as present, so an unknown or locked state
     * still returns true and sendSMS goes on to try sending.
     */
    public static boolean isSimSupport(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (!(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT));
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, including the
     * one with id 45 from showNotification. onCreate calls it once the screen is shown.
     */
    public static void clearAllNotification(Context ctx) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Returns null until the first HomeActivity has been constructed.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Defaults to false, so an Intent without the extra opens panel one.
        isPanelTwo = getIntent().getBooleanExtra("IS_PANEL_TWO", false);
        context = HomeActivity.this;
        sharedPreferencesManager = new SharedPreferencesManager(context);

        isActivityVisible = true;

        tvPanelName = findViewById(R.id.tv_panel_name);
        btnSettings = findViewById(R.id.btn_settings);
        btnTogglePanel = findViewById(R.id.btn_toggle_panel);
        layoutPartitionOne = findViewById(R.id.layout_partition1);
        layoutPartitionTwo = findViewById(R.id.layout_partition2);
        layoutPartitionThree = findViewById(R.id.layout_partition3);

        btnArm = findViewById(R.id.btn_send_sms_arm);
        btnHome = findViewById(R.id.btn_send_sms_home);
        btnDisarm = findViewById(R.id.btn_send_sms_disarm);
        btnStatus = findViewById(R.id.btn_send_sms_status);
        btnAlert = findViewById(R.id.btn_send_sms_alert);

        btnArmP1 = findViewById(R.id.btn_send_sms_arm_p1);
        btnHomeP1 = findViewById(R.id.btn_send_sms_home_p1);
        btnDisarmP1 = findViewById(R.id.btn_send_sms_disarm_p1);
        btnStatusP1 = findViewById(R.id.btn_send_sms_status_p1);
        btnAlertP1 = findViewById(R.id.btn_send_sms_alert_p1);

        btnArmP2 = findViewById(R.id.btn_send_sms_arm_p2);
        btnHomeP2 = findViewById(R.id.btn_send_sms_home_p2);
        btnDisarmP2 = findViewById(R.id.btn_send_sms_disarm_p2);
        btnStatusP2 = findViewById(R.id.btn_send_sms_status_p2);
        btnAlertP2 = findViewById(R.id.btn_send_sms_alert_p2);

        btnArmP3 = findViewById(R.id.btn_send_sms_arm_p3);
        btnHomeP3 = findViewById(R.id.btn_send_sms_home_p3);
        btnDisarmP3 = findViewById(R.id.btn_send_sms_disarm_p3);
        btnStatusP3 = findViewById(R.id.btn_send_sms_status_p3);
        btnAlertP3 = findViewById(R.id.btn_send_sms_alert_p3);

        ibHAPGMOn = findViewById(R.id.ibHAOn);
        ibHAPGMOff = findViewById(R.id.ibHAOff);


        // Both branches below read names, numbers and passwords from this shared file, but keep
        // button state in a separate file for each panel.
        preferences = getSharedPreferences("MyVisonicSMS", Context.MODE_PRIVATE);

        if (isPanelTwo) {
            preferencesPanel = getSharedPreferences("MyVisonicSMSP2", Context.MODE_PRIVATE);

            //Panel name
            String strPanelName = preferences.getString("PANEL_TWO_NAME", "");
            // A name that is empty or only whitespace falls back to the default label for the
            // panel.
            if (strPanelName.trim().length() > 0) {
                tvPanelName.setText(strPanelName);
            } else {
                tvPanelName.setText(getResources().getString(R.string.label_panel_two));
            }

            //Phone Number
            strPhoneNumber = preferences.getString("PANEL_TWO_PHONE_NUMBER", "");
            strPassword = preferences.getString("PANEL_TWO_PASSWORD", "");

        } else {
            preferencesPanel = getSharedPreferences("MyVisonicSMSP1", Context.MODE_PRIVATE);

            //Panel name
            String strPanelName = preferences.getString("PANEL_ONE_NAME", "");
            if (strPanelName.trim().length() > 0) {
                tvPanelName.setText(strPanelName);
            } else {
                tvPanelName.setText(getResources().getString(R.string.label_panel_one));
            }
            //Phone Number
            strPhoneNumber = preferences.getString("PANEL_ONE_PHONE_NUMBER", "");
            strPassword = preferences.getString("PANEL_ONE_PASSWORD", "");
        }

        // Passes the current panel to settings and finishes this screen. Any return to the home
        // screen therefore creates a new instance that reloads the number and password.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
                i.putExtra("IS_PANEL_TWO", isPanelTwo);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });

        // The toggle button is shown only when multiple accounts are enabled. Its listener is
        // attached either way.
        if (preferences.getBoolean("IS_ENABLED_MULTI_ACCOUNTS", false)) {
            btnTogglePanel.setVisibility(View.VISIBLE);
        } else {
            btnTogglePanel.setVisibility(View.GONE);
        }

        // Opens a fresh HomeActivity for the other panel and finishes this one. The slide
        // direction depends on which panel is being left.
        btnTogglePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeActivity.this, HomeActivity.class);
                if (isPanelTwo) {
                    i.putExtra("IS_PANEL_TWO", false);
                } else {
                    i.putExtra("IS_PANEL_TWO", true);
                }
                startActivity(i);

                if (isPanelTwo) {
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }

                finish();
            }
        });

        // Each command button passes its command text, the confirmation text for the dialog, and
        // "none", which keeps the PGM state unchanged. The four whole-panel buttons and the twelve
        // partition buttons below all follow this pattern.
        btnArm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_ARM(),getString(R.string.alert_message_confirm_send_arm),"none");
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_HOME(),getString(R.string.alert_message_confirm_send_home),"none");
            }
        });

        btnDisarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_DISARM(),getString(R.string.alert_message_confirm_send_disarm),"none");
            }
        });

        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_STATUS(),getString(R.string.alert_message_confirm_send_status),"none");
            }
        });

        // The P1, P2 and P3 buttons send partition-specific commands but reuse the same
        // confirmation texts as the whole-panel buttons.
        btnArmP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_ARM_P1(),getString(R.string.alert_message_confirm_send_arm),"none");
            }
        });

        btnHomeP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_HOME_P1(),getString(R.string.alert_message_confirm_send_home),"none");
            }
        });

        btnDisarmP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_DISARM_P1(),getString(R.string.alert_message_confirm_send_disarm),"none");
            }
        });

        btnStatusP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_STATUS_P1(),getString(R.string.alert_message_confirm_send_status),"none");
            }
        });

        btnArmP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_ARM_P2(),getString(R.string.alert_message_confirm_send_arm),"none");
            }
        });

        btnHomeP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_HOME_P2(),getString(R.string.alert_message_confirm_send_home),"none");
            }
        });

        btnDisarmP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_DISARM_P2(),getString(R.string.alert_message_confirm_send_disarm),"none");
            }
        });

        btnStatusP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_STATUS_P2(),getString(R.string.alert_message_confirm_send_status),"none");
            }
        });

        btnArmP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_ARM_P3(),getString(R.string.alert_message_confirm_send_arm),"none");
            }
        });

        btnHomeP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_HOME_P3(),getString(R.string.alert_message_confirm_send_home),"none");
            }
        });

        btnDisarmP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_DISARM_P3(),getString(R.string.alert_message_confirm_send_disarm),"none");
            }
        });

        btnStatusP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_STATUS_P3(),getString(R.string.alert_message_confirm_send_status),"none");
            }
        });

        // The PGM buttons pass "on" or "off". After the send, validateBeforeSendingSMS marks that
        // button checked and the other one unchecked.
        ibHAPGMOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_PGM_ON(),getString(R.string.alert_message_confirm_send_pgm_on),"on");
            }
        });


        ibHAPGMOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateBeforeSendingSMS(sharedPreferencesManager.getCMD_PGM_OFF(),getString(R.string.alert_message_confirm_send_pgm_off),"off");
            }
        });

        // When the panel file has no SAVED_STATUS, the panel and all three partitions default to
        // disarmed. This block does not set SAVED_STATUS, so the defaults are written again on
        // every creation while the flag reads false.
        if (!preferencesPanel.getBoolean("SAVED_STATUS", false)) {
            SharedPreferences.Editor editor = preferencesPanel.edit();
            editor.putBoolean("IS_PANEL_ARM", false);
            editor.putBoolean("IS_PANEL_HOME", false);
            editor.putBoolean("IS_PANEL_DISARM", true);

            editor.putBoolean("IS_PARTITION_ONE_ARM", false);
            editor.putBoolean("IS_PARTITION_ONE_HOME", false);
            editor.putBoolean("IS_PARTITION_ONE_DISARM", true);

            editor.putBoolean("IS_PARTITION_TWO_ARM", false);
            editor.putBoolean("IS_PARTITION_TWO_HOME", false);
            editor.putBoolean("IS_PARTITION_TWO_DISARM", true);

            editor.putBoolean("IS_PARTITION_THREE_ARM", false);
            editor.putBoolean("IS_PARTITION_THREE_HOME", false);
            editor.putBoolean("IS_PARTITION_THREE_DISARM", true);
            editor.commit();
        }

        // updateUI must run after the defaults above so the buttons reflect them. Notifications
        // are cleared because the screen is now showing.
        updateUI();
        HomeActivity.clearAllNotification(context);

        // A message saved by showNotification while the screen was hidden is shown here once. It
        // stays stored until OK is pressed.
        String strMsg=preferences.getString("SAVED_MESSAGE",null);
        if(strMsg!=null){
            customDialog = new DialogManager(context).getDialogBoxWithOneButton(getString(R.string.app_name),
                    strMsg,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismiss();

                            SharedPreferences.Editor editor = preferences.edit();
                            // Storing null for a key removes it, so the next onCreate reads null
                            // and shows no dialog.
                            editor.putString("SAVED_MESSAGE", null);
                            editor.commit();
                        }
                    }, context.getString(R.string.btn_ok));
            customDialog.show();
        }
    }
    /**
     * Checks run in a fixed order: phone number first, then password. If both are empty, only the
     * phone-number dialog appears. The PGM state changes only after sendSMS has been called, and
     * it changes even when sendSMS reports a failure in a toast.
     */
    public void validateBeforeSendingSMS(final String strMsg, String strToValidateConfirmMsg, final String selectedPgmButton) {
        if (strPhoneNumber.length() > 0) {

            if (strPassword.length() > 0) {

                // When the confirm setting is off, which is the default, the command is sent at
                // once without a dialog.
                boolean isConfirmMessageSentEnabled = preferences.getBoolean("IS_CONFIRM_MESSAGE_SENT", false);

                if (isConfirmMessageSentEnabled) {
                    customDialog = new DialogManager(context)
                            .getDialogBoxWithTwoButtons(getString(R.string.alert_title_confirm_message),
                                    strToValidateConfirmMsg,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only the positive button sends. Any other button
                                            // just closes the dialog, so nothing is sent and the
                                            // PGM state stays the same.
                                            if (v.getId() == R.id.btn_positive) {
                                                customDialog.dismiss();
                                                sendSMS(strMsg);
                                                // "on" and "off" update the saved PGM state and
                                                // redraw both PGM buttons. Any other value, such as
                                                // "none", leaves them alone.
                                                if(selectedPgmButton.equals("on")){
                                                    sharedPreferencesManager.setIS_PGM_ON_CHECKED("checked");
                                                    sharedPreferencesManager.setIS_PGM_OFF_CHECKED("unchecked");
                                                    setPGM_ON_Button_Status();
                                                    setPGM_OFF_Button_Status();
                                                }
                                                else if(selectedPgmButton.equals("off")){
                                                    sharedPreferencesManager.setIS_PGM_ON_CHECKED("unchecked");
                                                    sharedPreferencesManager.setIS_PGM_OFF_CHECKED("checked");
                                                    setPGM_ON_Button_Status();
                                                    setPGM_OFF_Button_Status();
                                                }

                                            } else {
                                                customDialog.dismiss();
                                            }
                                        }
                                    }, getString(R.string.btn_yes), getString(R.string.btn_no));
                    customDialog.show();
                } else {
                    // This path repeats the confirmed path above without a dialog. Changes to
                    // either branch need to be matched in the other.
                    sendSMS(strMsg);
                    if(selectedPgmButton.equals("on")){
                        sharedPreferencesManager.setIS_PGM_ON_CHECKED("checked");
                        sharedPreferencesManager.setIS_PGM_OFF_CHECKED("unchecked");
                        setPGM_ON_Button_Status();
                        setPGM_OFF_Button_Status();
                    }
                    else if(selectedPgmButton.equals("off")){
                        sharedPreferencesManager.setIS_PGM_ON_CHECKED("unchecked");
                        sharedPreferencesManager.setIS_PGM_OFF_CHECKED("checked");
                        setPGM_ON_Button_Status();
                        setPGM_OFF_Button_Status();
                    }
                }

            } else {
                showDialogToSetPassword();
            }

        } else {
            showDialogToSetPhoneNumber();
        }
    }

    /**
     * Sends a single text through the default SmsManager with no sent or delivery intents, so the
     * success toast only means the call did not throw.
     */
    public void sendSMS(String msg) {
        try {
            if (isSimSupport(context)) {
                SmsManager smsManager = SmsManager.getDefault();
                // The body is the command, a space, then the password. For example, command X with
                // password 1234 sends "X 1234".
                smsManager.sendTextMessage(strPhoneNumber, null, msg+" "+strPassword, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.message_sent_successfully), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sim_card_not_available), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any exception from the SIM check or the send is shown as a toast and printed, so the
            // caller never sees it.
            Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * A Yes answer opens settings for the current panel and finishes this screen. A No answer only
     * closes the dialog, and the command is not sent.
     */
    public void showDialogToSetPhoneNumber() {
        customDialog = new DialogManager(context)
                .getDialogBoxWithTwoButtons(getString(R.string.alert_title_phone_number),
                        getString(R.string.alert_message_no_phone_number_selected),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.btn_positive) {
                                    customDialog.dismiss();

                                    Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
                                    i.putExtra("IS_PANEL_TWO", isPanelTwo);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    finish();
                                } else {
                                    customDialog.dismiss();
                                }
                            }
                        }, getString(R.string.btn_yes), getString(R.string.btn_no));
        customDialog.show();
    }

    /**
     * This works the same way as showDialogToSetPhoneNumber, with different texts, and is reached
     * only when a phone number is already set.
     */
    public void showDialogToSetPassword() {
        customDialog = new DialogManager(context)
                .getDialogBoxWithTwoButtons(getString(R.string.alert_title_password),
                        getString(R.string.alert_message_no_password_selected),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.btn_positive) {
                                    customDialog.dismiss();

                                    Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
                                    i.putExtra("IS_PANEL_TWO", isPanelTwo);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    finish();
                                } else {
                                    customDialog.dismiss();
                                }
                            }
                        }, getString(R.string.btn_yes), getString(R.string.btn_no));
        customDialog.show();
    }


    /**
     * Posts all of its work to the UI thread, so it can be called from any thread through
     * getInstance. isItAlarm picks the sound rule, and isMsgForPanelTwo is used only in the
     * notification path, to choose which panel the notification opens.
     */
    public void refreshPage(final String message, final boolean isItAlarm, final boolean isMsgForPanelTwo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message does nothing: no redraw, no vibration, no sound and no dialog.
                if (message != null) {
                    updateUI();

                    // Vibrates for 800 ms whenever vibration is enabled, whether the screen is
                    // visible or not.
                    if (preferences.getBoolean("IS_ENABLED_VIBRATE", false)) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(800);
                    }

                    if (isActivityVisible) {
                        notificationURI = null;
                        if (isItAlarm) {
                            // An alarm uses the ringtone sound when alarm alerts are on, and falls
                            // back to the notification sound when alerts for all messages are on.
                            // Any other message uses only the all-messages setting.
                            if (preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALARM", false)) {
                                notificationURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            } else if (preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false)) {
                                notificationURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                        } else {
                            if (preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false)) {
                                notificationURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                        }

                        // Stops the ringtone already stored in GlobalRepository before storing a
                        // new one, so sounds from earlier messages do not overlap. If no sound was
                        // chosen, the old ringtone is neither stopped nor replaced.
                        if (notificationURI != null) {
                            ringtone = GlobalRepository.getInstance().getRingtone();
                            if (ringtone != null) {
                                ringtone.stop();
                                ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationURI);
                                GlobalRepository.getInstance().setRingtone(ringtone);
                            } else {
                                ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationURI);
                                GlobalRepository.getInstance().setRingtone(ringtone);
                            }
                        }

                        // Playback starts 2000 ms later, only if this message chose a sound.
                        final Uri chosenURI = notificationURI;
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (ringtone != null && chosenURI != null) {
                                    ringtone.play();
                                }
                            }
                        }, 2000);

                        // Only one message dialog is kept: a dialog still showing is closed before
                        // the new one takes its place.
                        if (customDialog != null) {
                            if (customDialog.isShowing()) {
                                customDialog.dismiss();
                            }
                        }
                        // Pressing OK closes the dialog, cancels the pending playback and stops
                        // the ringtone. Because it stops the ringtone field, it can also stop a
                        // sound from an earlier message.
                        customDialog = new DialogManager(context).getDialogBoxWithOneButton(getString(R.string.app_name),
                                message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        customDialog.dismiss();
                                        // A sound not started yet is dropped too.
                                        handler.removeCallbacksAndMessages(null);
                                        if (ringtone != null) {
                                            ringtone.stop();
                                        }
                                    }
                                }, context.getString(R.string.btn_ok));
                        // With cancel and outside touches blocked, OK is the only way to close the
                        // dialog and stop the sound.
                        customDialog.setCancelable(false);
                        customDialog.setCanceledOnTouchOutside(false);
                        customDialog.show();

                    } else {
                        showNotification(context, message, isItAlarm, isMsgForPanelTwo);
                    }
                }
            }
        });
    }

    /**
     * Redraws every button from the saved preferences. The partition rows come first because
     * updatePanelBasedOnPartition writes the panel flags that the whole-panel buttons read
     * afterwards.
     */
    public void updateUI() {
        if (isPanelTwo) {
            isPartitionEnabled = preferences.getBoolean("IS_ENABLED_PARTITION_PANEL_2", false);
        } else {
            isPartitionEnabled = preferences.getBoolean("IS_ENABLED_PARTITION_PANEL_1", false);
        }

        // Shows or hides all three partition rows together, based on the switch for this panel.
        if (isPartitionEnabled) {
            layoutPartitionOne.setVisibility(View.VISIBLE);
            layoutPartitionTwo.setVisibility(View.VISIBLE);
            layoutPartitionThree.setVisibility(View.VISIBLE);
        } else {
            layoutPartitionOne.setVisibility(View.GONE);
            layoutPartitionTwo.setVisibility(View.GONE);
            layoutPartitionThree.setVisibility(View.GONE);
        }

        // The arm, home and disarm checks are separate ifs, so when several flags are true the
        // last match wins. For example, ARM and DISARM both true ends with disarm selected. When
        // none is true, the backgrounds stay as they were.
        if (preferencesPanel.getBoolean("IS_PARTITION_ONE_ARM", false)) {
            btnArmP1.setBackgroundResource(R.drawable.btn_arm_selected);
            btnHomeP1.setBackgroundResource(R.drawable.btn_home);
            btnDisarmP1.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_ONE_HOME", false)) {
            btnArmP1.setBackgroundResource(R.drawable.btn_arm);
            btnHomeP1.setBackgroundResource(R.drawable.btn_home_selected);
            btnDisarmP1.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_ONE_DISARM", false)) {
            btnArmP1.setBackgroundResource(R.drawable.btn_arm);
            btnHomeP1.setBackgroundResource(R.drawable.btn_home);
            btnDisarmP1.setBackgroundResource(R.drawable.btn_disarm_selected);
        }
        // Unlike arm, home and disarm, the alert button is always set, either selected or plain.
        if (preferencesPanel.getBoolean("IS_PARTITION_ONE_ALERT", false)) {
            btnAlertP1.setBackgroundResource(R.drawable.btn_alert_selected);
        } else {
            btnAlertP1.setBackgroundResource(R.drawable.btn_alert);
        }


        if (preferencesPanel.getBoolean("IS_PARTITION_TWO_ARM", false)) {
            btnArmP2.setBackgroundResource(R.drawable.btn_arm_selected);
            btnHomeP2.setBackgroundResource(R.drawable.btn_home);
            btnDisarmP2.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_TWO_HOME", false)) {
            btnArmP2.setBackgroundResource(R.drawable.btn_arm);
            btnHomeP2.setBackgroundResource(R.drawable.btn_home_selected);
            btnDisarmP2.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_TWO_DISARM", false)) {
            btnArmP2.setBackgroundResource(R.drawable.btn_arm);
            btnHomeP2.setBackgroundResource(R.drawable.btn_home);
            btnDisarmP2.setBackgroundResource(R.drawable.btn_disarm_selected);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_TWO_ALERT", false)) {
            btnAlertP2.setBackgroundResource(R.drawable.btn_alert_selected);
        } else {
            btnAlertP2.setBackgroundResource(R.drawable.btn_alert);
        }


        if (preferencesPanel.getBoolean("IS_PARTITION_THREE_ARM", false)) {
            btnArmP3.setBackgroundResource(R.drawable.btn_arm_selected);
            btnHomeP3.setBackgroundResource(R.drawable.btn_home);
            btnDisarmP3.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_THREE_HOME", false)) {
            btnArmP3.setBackgroundResource(R.drawable.btn_arm);
            btnHomeP3.setBackgroundResource(R.drawable.btn_home_selected);
            btnDisarmP3.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_THREE_DISARM", false)) {
            btnArmP3.setBackgroundResource(R.drawable.btn_arm);
            btnHomeP3.setBackgroundResource(R.drawable.btn_home);
            btnDisarmP3.setBackgroundResource(R.drawable.btn_disarm_selected);
        }
        if (preferencesPanel.getBoolean("IS_PARTITION_THREE_ALERT", false)) {
            btnAlertP3.setBackgroundResource(R.drawable.btn_alert_selected);
        } else {
            btnAlertP3.setBackgroundResource(R.drawable.btn_alert);
        }

        // Must run after isPartitionEnabled is set above and before the IS_PANEL_* flags are read
        // below.
        updatePanelBasedOnPartition();

        // The same last-match-wins rule applies to the whole-panel buttons.
        if (preferencesPanel.getBoolean("IS_PANEL_ARM", false)) {
            btnArm.setBackgroundResource(R.drawable.btn_arm_selected);
            btnHome.setBackgroundResource(R.drawable.btn_home);
            btnDisarm.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PANEL_HOME", false)) {
            btnArm.setBackgroundResource(R.drawable.btn_arm);
            btnHome.setBackgroundResource(R.drawable.btn_home_selected);
            btnDisarm.setBackgroundResource(R.drawable.btn_disarm);
        }
        if (preferencesPanel.getBoolean("IS_PANEL_DISARM", false)) {
            btnArm.setBackgroundResource(R.drawable.btn_arm);
            btnHome.setBackgroundResource(R.drawable.btn_home);
            btnDisarm.setBackgroundResource(R.drawable.btn_disarm_selected);
        }
        if (preferencesPanel.getBoolean("IS_PANEL_ALERT", false)) {
            btnAlert.setBackgroundResource(R.drawable.btn_alert_selected);
        } else {
            btnAlert.setBackgroundResource(R.drawable.btn_alert);
        }

        // Both PGM buttons are redrawn from the saved "checked", "unchecked" or "none" values.
        setPGM_ON_Button_Status();
        setPGM_OFF_Button_Status();
    }

    /**
     * "none" and "unchecked" draw the same unselected image. A value matching none of the three
     * cases leaves the background unchanged.
     */
    private void setPGM_OFF_Button_Status(){
        switch(sharedPreferencesManager.getIS_PGM_OFF_CHECKED())
        {
            case "none":
                ibHAPGMOff.setBackgroundResource(R.drawable.pgm_off_un_selected);
                break;

            case "checked":
                ibHAPGMOff.setBackgroundResource(R.drawable.pgm_off_selected);
                break;

            case "unchecked":
                ibHAPGMOff.setBackgroundResource(R.drawable.pgm_off_un_selected);
                break;

        }
    }

    /**
     * This mirrors setPGM_OFF_Button_Status for the PGM-on button.
     */
    private void setPGM_ON_Button_Status(){
        switch(sharedPreferencesManager.getIS_PGM_ON_CHECKED())
        {
            case "none":
                ibHAPGMOn.setBackgroundResource(R.drawable.pgm_on_un_selected);
                break;

            case "checked":
                ibHAPGMOn.setBackgroundResource(R.drawable.pgm_on_selected);
                break;

            case "unchecked":
                ibHAPGMOn.setBackgroundResource(R.drawable.pgm_on_un_selected);
                break;

        }
    }


    /**
     * Visibility turns true again when the screen returns, so refreshPage goes back to using
     * dialogs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
    }

    /**
     * From onStop onwards, refreshPage sends incoming messages to showNotification instead of a
     * dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityVisible = false;
    }

    /**
     * Saves the message for onCreate, posts a notification that opens SplashActivity for the given
     * panel, and plays the chosen sound after a delay.
     */
    private void showNotification(Context context, String message, boolean isItAlarm, boolean isMsgForPanelTwo) {

        // commit writes the message synchronously, so it is stored before the notification can be
        // tapped. A later message overwrites an earlier one.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SAVED_MESSAGE", message);
        editor.commit();

        // CLEAR_TOP closes any activities above an existing SplashActivity in the task, and the
        // extra tells it which panel the message is for.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("IS_PANEL_TWO", isMsgForPanelTwo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. The notification therefore always opens the panel named by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Uri soundUri = null;

        // Uses the same sound rule as refreshPage: ringtone for an alarm when alarm alerts are on,
        // otherwise the notification sound when alerts for all messages are on.
        if (isItAlarm) {
            if (preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALARM", false)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else if (preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            if (preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }


        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        // No sound is set on the notification. Any audible alert comes from the ringtone handled
        // below.
        if (soundUri == null) {
            Notification notify = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            // The fixed id 45 replaces any earlier notification from this method, so only the
            // latest message stays in the shade.
            notificationManager.notify(45, notify);
        } else {
            Notification notify = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(45, notify);
        }

        // Replaces the shared ringtone the same way as refreshPage, stopping the stored one first.
        if (soundUri != null) {
            ringtone = GlobalRepository.getInstance().getRingtone();
            if (ringtone != null) {
                ringtone.stop();
                ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                GlobalRepository.getInstance().setRingtone(ringtone);
            } else {
                ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                GlobalRepository.getInstance().setRingtone(ringtone);
            }
        }

        // Plays after 2000 ms, with the same rule as refreshPage: only if soundUri was chosen.
        final Uri chosenURI = soundUri;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (ringtone != null && chosenURI != null) {
                    ringtone.play();
                }
            }
        }, 2000);

    }

    /**
     * Derives the whole-panel flags from the three partitions, and only while partitions are
     * enabled. Otherwise the IS_PANEL_* flags are left as stored. All three partitions in the same
     * state give the panel that state, and any mix counts as disarmed. For example, arm, arm, home
     * falls to the last branch and sets disarm.
     */
    public void updatePanelBasedOnPartition() {
        if (isPartitionEnabled) {
            if (preferencesPanel.getBoolean("IS_PARTITION_ONE_ARM", false) &&
                    preferencesPanel.getBoolean("IS_PARTITION_TWO_ARM", false) &&
                    preferencesPanel.getBoolean("IS_PARTITION_THREE_ARM", false)) {

                SharedPreferences.Editor editor = preferencesPanel.edit();

                editor.putBoolean("IS_PANEL_ARM", true);
                editor.putBoolean("IS_PANEL_HOME", false);
                editor.putBoolean("IS_PANEL_DISARM", false);
                editor.commit();

            } else if (preferencesPanel.getBoolean("IS_PARTITION_ONE_HOME", false) &&
                    preferencesPanel.getBoolean("IS_PARTITION_TWO_HOME", false) &&
                    preferencesPanel.getBoolean("IS_PARTITION_THREE_HOME", false)) {
                SharedPreferences.Editor editor = preferencesPanel.edit();

                editor.putBoolean("IS_PANEL_ARM", false);
                editor.putBoolean("IS_PANEL_HOME", true);
                editor.putBoolean("IS_PANEL_DISARM", false);
                editor.commit();

            } else if (preferencesPanel.getBoolean("IS_PARTITION_ONE_DISARM", false) &&
                    preferencesPanel.getBoolean("IS_PARTITION_TWO_DISARM", false) &&
                    preferencesPanel.getBoolean("IS_PARTITION_THREE_DISARM", false)) {

                SharedPreferences.Editor editor = preferencesPanel.edit();

                editor.putBoolean("IS_PANEL_ARM", false);
                editor.putBoolean("IS_PANEL_HOME", false);
                editor.putBoolean("IS_PANEL_DISARM", true);
                editor.commit();

            } else {
                SharedPreferences.Editor editor = preferencesPanel.edit();

                editor.putBoolean("IS_PANEL_ARM", false);
                editor.putBoolean("IS_PANEL_HOME", false);
                editor.putBoolean("IS_PANEL_DISARM", true);
                editor.commit();

            }
        }
    }

    /**
     * Back stops the ringtone stored in GlobalRepository, after the normal back handling, so a
     * message sound does not keep playing once the screen is left.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        ringtone = GlobalRepository.getInstance().getRingtone();
        if (ringtone != null) {
            ringtone.stop();
        }
    }
}
