/*
 * Holds fixed values shared across the app: a permission request code, preference file names and
 * keys, the default SMS command texts, reply tokens and alarm words to look for in received text,
 * and the string states of the PGM buttons. SharedPreferencesManager falls back to the SEND_CMD
 * base commands and to the PGM "none" state when nothing is stored. Changing those values
 * therefore changes what an install with no saved settings sends or shows.
 */
package co.selroren.myvisonicsms.util;

public class Constants {

    /**
     * Request code passed to requestPermissions for the SMS and phone-state request. Android hands
     * it back in the result callback so that result can be told apart from others.
     */
    public static final int ACCESS_SEND_RECEIVE_SMS_PERMISSION_CODE = 102;

    public static final String SHARED_PREFERENCE_NAME = "MyVisonicSMS";
    public static final String SHARED_PREFERENCE_PANEL_ONE_NAME = "MyVisonicSMSP1";
    public static final String SHARED_PREFERENCE_PANEL_TWO_NAME = "MyVisonicSMSP2";

    public static final String KEY_RALARM = "RALARM";

    /**
     * Preference key strings. Once data is saved under a key, renaming the key makes the saved
     * value read as absent, so it falls back to its default.
     */
    public static final String KEY_PANEL_ONE_NAME = "PANEL_ONE_NAME";
    public static final String KEY_PANEL_TWO_NAME = "PANEL_TWO_NAME";

    public static final String KEY_IS_ENABLED_PARTITION_PANEL_ONE = "IS_ENABLED_PARTITION_PANEL_1";
    public static final String KEY_IS_ENABLED_PARTITION_PANEL_TWO = "IS_ENABLED_PARTITION_PANEL_2";

    public static final String KEY_IS_PANEL_TWO = "IS_PANEL_TWO";

    public static final String KEY_IS_ENABLED_PASSWORD = "IS_ENABLED_PASSWORD";

    public static final String KEY_PANEL_ONE_PASSWORD = "PANEL_ONE_PASSWORD";
    public static final String KEY_PANEL_TWO_PASSWORD = "PANEL_TWO_PASSWORD";

    public static final String KEY_PANEL_ONE_PHONE_NUMBER = "PANEL_ONE_PHONE_NUMBER";
    public static final String KEY_PANEL_TWO_PHONE_NUMBER = "PANEL_TWO_PHONE_NUMBER";

    public static final String KEY_IS_ENABLED_MULTI_ACCOUNTS = "IS_ENABLED_MULTI_ACCOUNTS";

    public static final String KEY_IS_ENABLED_VIBRATE = "IS_ENABLED_VIBRATE";

    public static final String KEY_IS_ENABLED_ALERT_FOR_ALL_MESSAGES = "IS_ENABLED_ALERT_FOR_ALL_MESSAGES";
    public static final String KEY_IS_ENABLED_ALERT_FOR_ALARM = "IS_ENABLED_ALERT_FOR_ALARM";

    public static final String KEY_IS_PARTITION_ONE_ARM = "IS_PARTITION_ONE_ARM";
    public static final String KEY_IS_PARTITION_ONE_HOME = "IS_PARTITION_ONE_HOME";
    public static final String KEY_IS_PARTITION_ONE_DISARM = "IS_PARTITION_ONE_DISARM";
    public static final String KEY_IS_PARTITION_ONE_ALERT = "IS_PARTITION_ONE_ALERT";

    public static final String KEY_IS_PARTITION_TWO_ARM = "IS_PARTITION_TWO_ARM";
    public static final String KEY_IS_PARTITION_TWO_HOME = "IS_PARTITION_TWO_HOME";
    public static final String KEY_IS_PARTITION_TWO_DISARM = "IS_PARTITION_TWO_DISARM";
    public static final String KEY_IS_PARTITION_TWO_ALERT = "IS_PARTITION_TWO_ALERT";

    public static final String KEY_IS_PARTITION_THREE_ARM = "IS_PARTITION_THREE_ARM";
    public static final String KEY_IS_PARTITION_THREE_HOME = "IS_PARTITION_THREE_HOME";
    public static final String KEY_IS_PARTITION_THREE_DISARM = "IS_PARTITION_THREE_DISARM";
    public static final String KEY_IS_PARTITION_THREE_ALERT = "IS_PARTITION_THREE_ALERT";

    public static final String KEY_IS_PANEL_ARM = "IS_PANEL_ARM";
    public static final String KEY_IS_PANEL_HOME = "IS_PANEL_HOME";
    public static final String KEY_IS_PANEL_DISARM = "IS_PANEL_DISARM";
    public static final String KEY_IS_PANEL_ALERT = "IS_PANEL_ALERT";

    public static final String KEY_SAVED_MESSAGE = "SAVED_MESSAGE";
    public static final String KEY_IS_CONFIRM_MESSAGE_SENT = "IS_CONFIRM_MESSAGE_SENT";
    public static final String KEY_IS_SAVED_STATUS = "SAVED_STATUS";

    /**
     * SharedPreferencesManager returns these base commands when the user has stored no override.
     */
    public static final String SEND_CMD_ARM = "AW";
    public static final String SEND_CMD_HOME = "HM";
    public static final String SEND_CMD_DISARM = "DA";

    /**
     * Each partition form is the base command after "P1 ", "P2 " or "P3 ".
     * SharedPreferencesManager builds its partition defaults the same way but from the stored base
     * command. With an arm override of "XX" it returns "P1 XX", not this constant.
     */
    public static final String SEND_CMD_ARM_P1 = "P1 AW";
    public static final String SEND_CMD_HOME_P1 = "P1 HM";
    public static final String SEND_CMD_DISARM_P1 = "P1 DA";

    public static final String SEND_CMD_ARM_P2 = "P2 AW";
    public static final String SEND_CMD_HOME_P2 = "P2 HM";
    public static final String SEND_CMD_DISARM_P2 = "P2 DA";

    public static final String SEND_CMD_ARM_P3 = "P3 AW";
    public static final String SEND_CMD_HOME_P3 = "P3 HM";
    public static final String SEND_CMD_DISARM_P3 = "P3 DA";

    /**
     * The status command carries no partition prefix, so all four values are the same "ST". The
     * preference defaults for each partition also fall back to the plain status command.
     */
    public static final String SEND_CMD_STATUS = "ST";
    public static final String SEND_CMD_STATUS_P1 = "ST";
    public static final String SEND_CMD_STATUS_P2 = "ST";
    public static final String SEND_CMD_STATUS_P3 = "ST";

    public static final String SEND_CMD_PGM_ON = "PGM ON";
    public static final String SEND_CMD_PGM_OFF = "PGM OFF";

    public static final String RECEIVE_CMD_ARM = "AWAY";
    public static final String RECEIVE_CMD_HOME = "HOME";
    public static final String RECEIVE_CMD_DISARM = "DISARM";

    public static final String RECEIVE_CMD_ARM_A = ":A";
    public static final String RECEIVE_CMD_HOME_H = ":H";
    public static final String RECEIVE_CMD_DISARM_N = ":N";

    public static final String RECEIVE_CMD_ARM_E = ":E";
    public static final String RECEIVE_CMD_DISARM_R = ":R";

    public static final String RECEIVE_CMD_P1 = "P1";
    public static final String RECEIVE_CMD_P2 = "P2";
    public static final String RECEIVE_CMD_P3 = "P3";

    public static final String RECEIVE_CMD_PARTITION_1 = "PARTITION 1";
    public static final String RECEIVE_CMD_PARTITION_2 = "PARTITION 2";
    public static final String RECEIVE_CMD_PARTITION_3 = "PARTITION 3";

    /**
     * "ALARM" is a substring of "ALARMED", of "TAMPER-ALARM" and of the excluded "CANCEL-ALARM". A
     * plain contains test with the first entry alone therefore matches all of those texts.
     */
    public static final String RECEIVE_CMD_ALARM_EXCLUDE = "CANCEL-ALARM";
    public static final String RECEIVE_CMD_ALARM[] = {"ALARM", "ALARMED", "TAMPER-ALARM", "FIRE", "PANIC", "LOW BATTERY",

        "BATT. DISCONNECT", "INACTIVITY", "INACTIVE", "EMERGENCY", "GAS ALERT", "AC_FAILURE", "SYS. TAMPER" };

    /**
     * These are the string states stored for the PGM buttons. SharedPreferencesManager returns
     * "none" for a button state that has never been saved.
     */
    public static final String PGM_BUTTON_CHECKED = "checked";
    public static final String PGM_BUTTON_UN_CHECKED = "unchecked";
    public static final String PGM_BUTTON_NONE_CHECKED = "none";

    public static final String PGM_BUTTON_ON_SELECTED = "on";
    public static final String PGM_BUTTON_OFF_SELECTED = "off";

}
