/*
 * Parses SMS text from up to two alarm panels into status flags kept in shared preferences, then
 * alerts the user. onReceive joins the message parts and reads the saved panel numbers. It passes
 * the text to handleRalarmMessages when the sender ends in RALARM, and to handleMessage when the
 * sender's digits end with a saved number. handleMessage sorts the text into one of four layouts
 * and writes arm, home, disarm and alert flags into that panel's preferences file. Both handlers
 * end in showMessages, which refreshes the open home screen or posts a notification. The helpers
 * depend on fields onReceive sets first: preferences and isMsgForPanelTwo.
 */
package co.selroren.myvisonicsms.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.activities.HomeActivity;
import co.selroren.myvisonicsms.activities.SplashActivity;
import co.selroren.myvisonicsms.util.Constants;
import co.selroren.myvisonicsms.util.GlobalRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmSMSReceiver extends BroadcastReceiver {
    /**
     * preferences is the main file MyVisonicSMS, assigned in onReceive before any handler runs;
     * updatePartitionStatus and showNotification write to it and would throw NullPointerException
     * if reached before that. preferencesPanel is the per-panel file MyVisonicSMSP1 or
     * MyVisonicSMSP2, chosen at the start of handleMessage and used by every flag write in it.
     */
    private SharedPreferences preferences, preferencesPanel;
    /**
     * Fetched lazily the first time a notification is posted on this instance and reused
     * afterwards.
     */
    private NotificationManager notificationManager;
    /**
     * Saved numbers for the two panels as the user entered them; either may be null when not set.
     * They are compared by digits only, and strPhoneNumberPanelTwo is also compared verbatim in
     * handleMessage to pick the panel file.
     */
    private String strPhoneNumberPanelOne, strPhoneNumberPanelTwo;
    /**
     * Set by onReceive just before handleMessage is called. updatePartitionStatus, showMessages
     * and showNotification read it to choose the panel-two key, tell the home screen which panel
     * sent the text, and tag the notification intent.
     */
    private boolean isMsgForPanelTwo = false;

    /**
     * Ringtone played two seconds after a notification; it is null until showNotification assigns
     * it, which happens only when a sound was chosen.
     */
    Ringtone ringtone;
    /**
     * Sound picked from the user's alert settings in showNotification; while it is null no
     * ringtone is prepared.
     */
    Uri soundUri = null;

    /**
     * Starts false and is only ever set to true in this class, never cleared; the handlers pass it
     * to showMessages as the alarm flag.
     */
    private boolean isItAlarmMsg = false;

    /**
     * Entry point for each SMS broadcast. It rebuilds the message from the PDUs in the extras,
     * then, once the last part has been read, decides which handler or handlers see the text. An
     * intent without extras is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // get the SMS message passed in
        Bundle bundle = intent.getExtras();
        SmsMessage[] messages = null;

        if (bundle != null) {
            // retrieve the SMS message received
            Object[] pdus = (Object[]) bundle.get("pdus");
            // One SmsMessage per PDU; a text split into several parts delivers several PDUs in the
            // same intent.
            messages = new SmsMessage[pdus.length];
            // The parts of one long text arrive together; they are read as one message.
            String msgBody = "";

            for (int i = 0; i < messages.length; i++) {
                // From Android M on, the two-argument createFromPdu is given the format string
                // from the extras so each PDU is decoded by its declared format.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = bundle.getString("format");
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    // WARNING: Deprecated method
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                // Bodies are appended in PDU order; for a three-part text msgBody grows on each
                // pass and holds the whole text only on the third.
                msgBody += messages[i].getMessageBody().toString();
                // Every pass except the last stops here, so the matching below runs once per
                // broadcast, using the sender address of the final part and the complete body.
                if (i < messages.length - 1) {
                    continue;
                }

                // The saved numbers are read again on each broadcast, so a number changed in
                // settings applies to the next SMS. A missing key yields null.
                preferences = context.getSharedPreferences("MyVisonicSMS", Context.MODE_PRIVATE);
                strPhoneNumberPanelOne = preferences.getString("PANEL_ONE_PHONE_NUMBER", null);
                strPhoneNumberPanelTwo = preferences.getString("PANEL_TWO_PHONE_NUMBER", null);

                // Checked on its own, not as an alternative to the panel match, so a sender that
                // ends in RALARM and also matches a saved number reaches both handlers. This runs
                // before isMsgForPanelTwo is set below, so handleRalarmMessages reports with
                // whatever value the field already holds.
                if (messages[i].getOriginatingAddress().endsWith("RALARM")) {
                    handleRalarmMessages(context, msgBody);
                }

                // Panel one is tried first; panel two is considered only when panel one is unset
                // or does not match.
                if (strPhoneNumberPanelOne != null) {
                    // The match is a suffix test on digits. For example, a saved 555-0123 becomes
                    // 5550123 and a sender +1 555 0123 becomes 15550123, which ends with it, so a
                    // country code on the incoming number does not matter. The trim test keeps an
                    // empty saved number from matching: it reduces to an empty string, and every
                    // string ends with the empty string.
                    if (getDigitsOnly(messages[i].getOriginatingAddress()).endsWith(getDigitsOnly(strPhoneNumberPanelOne)) && strPhoneNumberPanelOne.trim().length() > 0) {
                        // Set before handleMessage because the partition-mode write and the final
                        // report inside it read this flag.
                        isMsgForPanelTwo = false;
                        handleMessage(context, strPhoneNumberPanelOne, msgBody);
                    } else if (strPhoneNumberPanelTwo != null && getDigitsOnly(messages[i].getOriginatingAddress()).endsWith(getDigitsOnly(strPhoneNumberPanelTwo)) && strPhoneNumberPanelTwo.trim().length() > 0) {
                        isMsgForPanelTwo = true;
                        handleMessage(context, strPhoneNumberPanelTwo, msgBody);
                    }
                } else {
                    // With no panel-one number saved, only panel two can match. The null check
                    // comes first because getDigitsOnly would throw on null.
                    if (strPhoneNumberPanelTwo != null && getDigitsOnly(messages[i].getOriginatingAddress()).endsWith(getDigitsOnly(strPhoneNumberPanelTwo)) && strPhoneNumberPanelTwo.trim().length() > 0) {
                        isMsgForPanelTwo = true;
                        handleMessage(context, strPhoneNumberPanelTwo, msgBody);
                    }
                }
            }
        }
    }

    /**
     * Handles texts from a RALARM sender. No status flags are written; the body is only scanned
     * for alarm words, and the result goes straight to showMessages.
     */
    public void handleRalarmMessages(Context context, String msgBody) {
        // Each entry of RECEIVE_CMD_ALARM is tried as a whole word against the uppercased body,
        // and any hit marks the message as an alarm.
        for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
            if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                // A body containing CANCEL-ALARM never raises the alarm flag, even when an entry
                // matches. The hyphen counts as a word boundary, so a word that follows it would
                // still match on its own.
                if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                    isItAlarmMsg = true;
                }
            }
        }

        showMessages(context, msgBody, isItAlarmMsg);
    }

    /**
     * Updates the stored status of one panel from a message body and reports it. The text is
     * uppercased for every test, so matching ignores case. The branches are tried in order and
     * only the first that fits runs: all three PARTITION n labels, all three Pn codes, any single
     * PARTITION n label, or a panel-wide status.
     */
    public void handleMessage(Context context, String panelPhoneNumber, String msgBody) {
        // The panel file is chosen by comparing the given number with panel two's saved number,
        // ignoring case; any other number selects the panel-one file.
        if (panelPhoneNumber.equalsIgnoreCase(strPhoneNumberPanelTwo)) {
            preferencesPanel = context.getSharedPreferences("MyVisonicSMSP2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = preferencesPanel.edit();
            // SAVED_STATUS is set to true for any message from this panel, whatever it says.
            // commit() writes synchronously, so the value is stored before the flag writes below
            // begin.
            editor1.putBoolean("SAVED_STATUS", true);
            editor1.commit();
        } else {
            preferencesPanel = context.getSharedPreferences("MyVisonicSMSP1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferencesPanel.edit();
            editor2.putBoolean("SAVED_STATUS", true);
            editor2.commit();
        }

        // Layout one: a body naming PARTITION 1, PARTITION 2 and PARTITION 3 carries one state for
        // all three, and the panel is recorded as reporting by partition.
        if (msgBody.toUpperCase().contains("PARTITION 1") && msgBody.toUpperCase().contains("PARTITION 2") && msgBody.toUpperCase().contains("PARTITION 3")) {
            updatePartitionStatus(true);

            // Keywords are tested in the order AWAY, HOME, DISARM and the first hit wins, so a
            // body containing both HOME and DISARM is stored as home. Each state also clears every
            // alert flag, so a status message resets an earlier alarm.
            if (msgBody.toUpperCase().contains("AWAY")) {
                SharedPreferences.Editor pref = preferencesPanel.edit();
                pref.putBoolean("IS_PARTITION_ONE_ARM", true);
                pref.putBoolean("IS_PARTITION_ONE_HOME", false);
                pref.putBoolean("IS_PARTITION_ONE_DISARM", false);
                pref.putBoolean("IS_PARTITION_TWO_ARM", true);
                pref.putBoolean("IS_PARTITION_TWO_HOME", false);
                pref.putBoolean("IS_PARTITION_TWO_DISARM", false);
                pref.putBoolean("IS_PARTITION_THREE_ARM", true);
                pref.putBoolean("IS_PARTITION_THREE_HOME", false);
                pref.putBoolean("IS_PARTITION_THREE_DISARM", false);
                pref.putBoolean("IS_PANEL_ALERT", false);
                pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                pref.commit();
            } else if (msgBody.toUpperCase().contains("HOME")) {
                SharedPreferences.Editor pref = preferencesPanel.edit();
                pref.putBoolean("IS_PARTITION_ONE_ARM", false);
                pref.putBoolean("IS_PARTITION_ONE_HOME", true);
                pref.putBoolean("IS_PARTITION_ONE_DISARM", false);
                pref.putBoolean("IS_PARTITION_TWO_ARM", false);
                pref.putBoolean("IS_PARTITION_TWO_HOME", true);
                pref.putBoolean("IS_PARTITION_TWO_DISARM", false);
                pref.putBoolean("IS_PARTITION_THREE_ARM", false);
                pref.putBoolean("IS_PARTITION_THREE_HOME", true);
                pref.putBoolean("IS_PARTITION_THREE_DISARM", false);
                pref.putBoolean("IS_PANEL_ALERT", false);
                pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                pref.commit();
            } else if (msgBody.toUpperCase().contains("DISARM")) {
                SharedPreferences.Editor pref = preferencesPanel.edit();
                pref.putBoolean("IS_PARTITION_ONE_ARM", false);
                pref.putBoolean("IS_PARTITION_ONE_HOME", false);
                pref.putBoolean("IS_PARTITION_ONE_DISARM", true);
                pref.putBoolean("IS_PARTITION_TWO_ARM", false);
                pref.putBoolean("IS_PARTITION_TWO_HOME", false);
                pref.putBoolean("IS_PARTITION_TWO_DISARM", true);
                pref.putBoolean("IS_PARTITION_THREE_ARM", false);
                pref.putBoolean("IS_PARTITION_THREE_HOME", false);
                pref.putBoolean("IS_PARTITION_THREE_DISARM", true);
                pref.putBoolean("IS_PANEL_ALERT", false);
                pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                pref.commit();
            }

            // Alarm scan after the state write: a matching word, without CANCEL-ALARM, turns on
            // the panel alert and all three partition alerts, overriding the clears just made.
            for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
                if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                    if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                        SharedPreferences.Editor pref = preferencesPanel.edit();
                        pref.putBoolean("IS_PANEL_ALERT", true);
                        pref.putBoolean("IS_PARTITION_ONE_ALERT", true);
                        pref.putBoolean("IS_PARTITION_TWO_ALERT", true);
                        pref.putBoolean("IS_PARTITION_THREE_ALERT", true);
                        pref.commit();
                        isItAlarmMsg = true;
                    }
                }
            }

        } else if (msgBody.toUpperCase().contains("P1") && msgBody.toUpperCase().contains("P2") && msgBody.toUpperCase().contains("P3")) {
            // Layout two: short codes P1, P2 and P3, each followed by a colon and a letter. Every
            // partition is read separately. For example, P1:A P2:H P3:N arms partition one, sets
            // partition two to home and disarms partition three. A partition whose letter is none
            // of A, E, H, N or R keeps its stored flags.
            updatePartitionStatus(true);

            if (msgBody.toUpperCase().contains("P1")) {
                // A or E maps to armed, H to home, and N or R to disarmed. Each state write also
                // clears the panel alert and this partition's alert.
                if (msgBody.toUpperCase().contains("P1:A") || msgBody.toUpperCase().contains("P1:E")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_ONE_ARM", true);
                    pref.putBoolean("IS_PARTITION_ONE_HOME", false);
                    pref.putBoolean("IS_PARTITION_ONE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("P1:H")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_ONE_ARM", false);
                    pref.putBoolean("IS_PARTITION_ONE_HOME", true);
                    pref.putBoolean("IS_PARTITION_ONE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("P1:N") || msgBody.toUpperCase().contains("P1:R")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_ONE_ARM", false);
                    pref.putBoolean("IS_PARTITION_ONE_HOME", false);
                    pref.putBoolean("IS_PARTITION_ONE_DISARM", true);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                    pref.commit();
                }
            }

            // Same mapping for partition two, written independently of partition one's result.
            if (msgBody.toUpperCase().contains("P2")) {
                if (msgBody.toUpperCase().contains("P2:A") || msgBody.toUpperCase().contains("P2:E")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_TWO_ARM", true);
                    pref.putBoolean("IS_PARTITION_TWO_HOME", false);
                    pref.putBoolean("IS_PARTITION_TWO_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("P2:H")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_TWO_ARM", false);
                    pref.putBoolean("IS_PARTITION_TWO_HOME", true);
                    pref.putBoolean("IS_PARTITION_TWO_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("P2:N") || msgBody.toUpperCase().contains("P2:R")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_TWO_ARM", false);
                    pref.putBoolean("IS_PARTITION_TWO_HOME", false);
                    pref.putBoolean("IS_PARTITION_TWO_DISARM", true);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                    pref.commit();
                }
            }

            // Same mapping for partition three.
            if (msgBody.toUpperCase().contains("P3")) {
                if (msgBody.toUpperCase().contains("P3:A") || msgBody.toUpperCase().contains("P3:E")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_THREE_ARM", true);
                    pref.putBoolean("IS_PARTITION_THREE_HOME", false);
                    pref.putBoolean("IS_PARTITION_THREE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("P3:H")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_THREE_ARM", false);
                    pref.putBoolean("IS_PARTITION_THREE_HOME", true);
                    pref.putBoolean("IS_PARTITION_THREE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("P3:N") || msgBody.toUpperCase().contains("P3:R")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_THREE_ARM", false);
                    pref.putBoolean("IS_PARTITION_THREE_HOME", false);
                    pref.putBoolean("IS_PARTITION_THREE_DISARM", true);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                    pref.commit();
                }
            }

            // As in layout one, an alarm word sets the panel alert and all partition alerts.
            // Because this runs after the three partition writes, it decides the final alert
            // flags.
            for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
                if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                    if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                        SharedPreferences.Editor pref = preferencesPanel.edit();
                        pref.putBoolean("IS_PANEL_ALERT", true);
                        pref.putBoolean("IS_PARTITION_ONE_ALERT", true);
                        pref.putBoolean("IS_PARTITION_TWO_ALERT", true);
                        pref.putBoolean("IS_PARTITION_THREE_ALERT", true);
                        pref.commit();
                        isItAlarmMsg = true;
                    }
                }
            }

        } else if (msgBody.toUpperCase().contains("PARTITION 1") || msgBody.toUpperCase().contains("PARTITION 2") || msgBody.toUpperCase().contains("PARTITION 3")) {
            // Layout three: one or more PARTITION n labels, each handled in turn. The state
            // keywords are searched in the whole body, so every named partition gets the same
            // state. For example, Partition 2 Away arms only partition two and leaves one and
            // three untouched.
            if (msgBody.toUpperCase().contains("PARTITION 1")) {
                updatePartitionStatus(true);

                // Same AWAY, HOME, DISARM order as layout one, limited to this partition's flags
                // plus clearing the panel alert.
                if (msgBody.toUpperCase().contains("AWAY")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_ONE_ARM", true);
                    pref.putBoolean("IS_PARTITION_ONE_HOME", false);
                    pref.putBoolean("IS_PARTITION_ONE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("HOME")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_ONE_ARM", false);
                    pref.putBoolean("IS_PARTITION_ONE_HOME", true);
                    pref.putBoolean("IS_PARTITION_ONE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("DISARM")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_ONE_ARM", false);
                    pref.putBoolean("IS_PARTITION_ONE_HOME", false);
                    pref.putBoolean("IS_PARTITION_ONE_DISARM", true);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_ONE_ALERT", false);
                    pref.commit();
                }

                // An alarm word here raises only partition one's alert. The panel alert stays as
                // the state write above left it.
                for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
                    if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                        if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                            SharedPreferences.Editor pref = preferencesPanel.edit();
                            pref.putBoolean("IS_PARTITION_ONE_ALERT", true);
                            pref.commit();
                            isItAlarmMsg = true;
                        }
                    }
                }
            }

            // Partition two gets the same treatment. When PARTITION 1 and PARTITION 2 are both
            // present both blocks run, and updatePartitionStatus(true) is written again.
            if (msgBody.toUpperCase().contains("PARTITION 2")) {
                updatePartitionStatus(true);

                if (msgBody.toUpperCase().contains("AWAY")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_TWO_ARM", true);
                    pref.putBoolean("IS_PARTITION_TWO_HOME", false);
                    pref.putBoolean("IS_PARTITION_TWO_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("HOME")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_TWO_ARM", false);
                    pref.putBoolean("IS_PARTITION_TWO_HOME", true);
                    pref.putBoolean("IS_PARTITION_TWO_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("DISARM")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_TWO_ARM", false);
                    pref.putBoolean("IS_PARTITION_TWO_HOME", false);
                    pref.putBoolean("IS_PARTITION_TWO_DISARM", true);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_TWO_ALERT", false);
                    pref.commit();
                }

                for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
                    if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                        if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                            SharedPreferences.Editor pref = preferencesPanel.edit();
                            pref.putBoolean("IS_PARTITION_TWO_ALERT", true);
                            pref.commit();
                            isItAlarmMsg = true;
                        }
                    }
                }
            }

            // Partition three follows the same steps as the two blocks above.
            if (msgBody.toUpperCase().contains("PARTITION 3")) {
                updatePartitionStatus(true);

                if (msgBody.toUpperCase().contains("AWAY")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_THREE_ARM", true);
                    pref.putBoolean("IS_PARTITION_THREE_HOME", false);
                    pref.putBoolean("IS_PARTITION_THREE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("HOME")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_THREE_ARM", false);
                    pref.putBoolean("IS_PARTITION_THREE_HOME", true);
                    pref.putBoolean("IS_PARTITION_THREE_DISARM", false);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                    pref.commit();
                } else if (msgBody.toUpperCase().contains("DISARM")) {
                    SharedPreferences.Editor pref = preferencesPanel.edit();
                    pref.putBoolean("IS_PARTITION_THREE_ARM", false);
                    pref.putBoolean("IS_PARTITION_THREE_HOME", false);
                    pref.putBoolean("IS_PARTITION_THREE_DISARM", true);
                    pref.putBoolean("IS_PANEL_ALERT", false);
                    pref.putBoolean("IS_PARTITION_THREE_ALERT", false);
                    pref.commit();
                }

                for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
                    if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                        if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                            SharedPreferences.Editor pref = preferencesPanel.edit();
                            pref.putBoolean("IS_PARTITION_THREE_ALERT", true);
                            pref.commit();
                            isItAlarmMsg = true;
                        }
                    }
                }
            }

        } else {
            // Layout four: no partition labels, so the state applies to the whole panel and
            // partition mode is switched off for it. updatePartitionStatus(false) is called only
            // when a state keyword is found; a body without one leaves the partition setting as it
            // was.
            if (msgBody.toUpperCase().contains("AWAY")) {
                updatePartitionStatus(false);
                SharedPreferences.Editor editor = preferencesPanel.edit();
                editor.putBoolean("IS_PANEL_ARM", true);
                editor.putBoolean("IS_PANEL_HOME", false);
                editor.putBoolean("IS_PANEL_DISARM", false);
                editor.putBoolean("IS_PANEL_ALERT", false);
                editor.commit();
            } else if (msgBody.toUpperCase().contains("HOME")) {
                updatePartitionStatus(false);
                SharedPreferences.Editor editor = preferencesPanel.edit();
                editor.putBoolean("IS_PANEL_ARM", false);
                editor.putBoolean("IS_PANEL_HOME", true);
                editor.putBoolean("IS_PANEL_DISARM", false);
                editor.putBoolean("IS_PANEL_ALERT", false);
                editor.commit();
            } else if (msgBody.toUpperCase().contains("DISARM")) {
                updatePartitionStatus(false);
                SharedPreferences.Editor editor = preferencesPanel.edit();
                editor.putBoolean("IS_PANEL_ARM", false);
                editor.putBoolean("IS_PANEL_HOME", false);
                editor.putBoolean("IS_PANEL_DISARM", true);
                editor.putBoolean("IS_PANEL_ALERT", false);
                editor.commit();
            } else {
                // The alarm scan runs only when no state keyword matched, and it sets just the
                // panel alert.
                for (int i = 0; i < Constants.RECEIVE_CMD_ALARM.length; i++) {
                    if (isContain(msgBody.toUpperCase(), Constants.RECEIVE_CMD_ALARM[i])) {
                        if (!msgBody.toUpperCase().contains("CANCEL-ALARM")) {
                            SharedPreferences.Editor pref = preferencesPanel.edit();
                            pref.putBoolean("IS_PANEL_ALERT", true);
                            pref.commit();
                            isItAlarmMsg = true;
                        }
                    }
                }
            }
        }

        // Reached for every panel message, whichever branch ran, with the alarm flag as it stands
        // in the field.
        showMessages(context, msgBody, isItAlarmMsg);
    }

    /**
     * Strips every non-digit character, so +44 (20) 1234 becomes 44201234 and numbers compare
     * equal regardless of spaces, brackets, dashes or a leading plus. A null argument throws
     * NullPointerException.
     */
    public String getDigitsOnly(String s) {
        return s.replaceAll("\\D+", "");
    }

    /**
     * Records in the main preferences file whether this panel reports by partition. The panel-one
     * or panel-two key is chosen by isMsgForPanelTwo, which onReceive must set first.
     */
    private void updatePartitionStatus(boolean isEnabledPartitionStatus) {
        if (isMsgForPanelTwo) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IS_ENABLED_PARTITION_PANEL_2", isEnabledPartitionStatus);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IS_ENABLED_PARTITION_PANEL_1", isEnabledPartitionStatus);
            editor.commit();
        }
    }

    /**
     * Whole-word test: the pattern wraps subItem in \b boundaries, so it matches only where the
     * text is not part of a longer run of letters, digits or underscores. subItem is compiled as a
     * regular expression rather than literal text, and matching is case-sensitive, which is why
     * callers pass an uppercased source.
     */
    private static boolean isContain(String source, String subItem) {
        String pattern = "\\b" + subItem + "\\b";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);
        return m.find();
    }

    /**
     * Delivers the result in one of two ways. When HomeActivity.getInstance() returns a screen,
     * the text, alarm flag and panel flag go to its refreshPage and no notification is posted;
     * otherwise showNotification runs.
     */
    public void showMessages(Context context, String msgs, boolean isAlarm) {
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().refreshPage(msgs, isAlarm, isMsgForPanelTwo);
        } else {
            showNotification(context, msgs, isAlarm);
        }
    }

    /**
     * Stores the text under SAVED_MESSAGE in the main file, replacing any earlier one. It then
     * posts a notification that opens SplashActivity, vibrates if enabled, and schedules a
     * ringtone when the sound settings choose one.
     */
    private void showNotification(Context context, String msgs, boolean isAlarm) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("SAVED_MESSAGE", msgs);
        edit.commit();

        Intent resultIntent = new Intent(context, SplashActivity.class);
        // IS_PANEL_TWO tells the opened screen which panel sent the message.
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing SplashActivity in the task
        // instead of stacking a new one.
        resultIntent.putExtra("IS_PANEL_TWO", isMsgForPanelTwo);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping the notification opens with the panel flag of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);

        Notification notification;

        // Vibration does not depend on the sound settings and lasts 800 ms.
        boolean isEnabledVibrate = preferences.getBoolean("IS_ENABLED_VIBRATE", false);
        if (isEnabledVibrate) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(800);
        }

        // An alarm uses the default ringtone when IS_ENABLED_ALERT_FOR_ALARM is on, and otherwise
        // the notification sound when IS_ENABLED_ALERT_FOR_ALL_MESSAGES is on. Any other message
        // uses the notification sound only under the latter setting. With both settings off,
        // soundUri is not assigned here.
        if (isAlarm) {
            boolean isEnableAlert = preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALARM", false);
            if (isEnableAlert) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else {
                boolean isEnableAlertForAllMessages = preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false);
                if (isEnableAlertForAllMessages)
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            boolean isEnableAlert = preferences.getBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", false);
            if (isEnableAlert) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }

        // Both builds produce the same notification with no sound attached; the sound is played
        // separately through the Ringtone below. The fixed id 45 makes each new notification
        // replace the one before it.
        if (soundUri == null) {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msgs)
                    .setSmallIcon(R.drawable.notification_icon).setLargeIcon(icon).setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(45, notification);
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msgs)
                    .setSmallIcon(R.drawable.notification_icon).setLargeIcon(icon).setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(45, notification);
        }

        // The ringtone kept in GlobalRepository is stopped before a new one is stored there, so a
        // second message does not play over the first, and later calls can find and stop this one.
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

        // new Handler() binds to the calling thread's looper, which is the main thread for
        // onReceive, and the ringtone starts 2000 ms after the notification is posted. The
        // Runnable reads the ringtone field when it runs, not when it is posted.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }, 2000);
    }

}
