/*
 * Robolectric tests that start HomeActivity for panel one or two and check what it draws, which
 * SMS each button sends and where its dialogs lead. Before every test, setUp saves panel one's
 * name, number and password and clears the shadow SMS manager's last message, so any SMS seen
 * later came from that test. Tests put state into the shared preferences before startHome, press
 * views through click, and compare button images with drawn. savePanelOne, startHome, drawn and
 * dialogMessage are static and package-visible so that SettingsActivityTest can reuse them.
 */
package co.selroren.myvisonicsms.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.util.SharedPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;
    /**
     * The "MyVisonicSMS" settings that savePanelOne filled; tests edit them before startHome so
     * the new activity starts from the changed values.
     */
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = savePanelOne();
    }

    /** Panel one as a person sets it up; returns the settings. */
    static SharedPreferences savePanelOne() {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("MyVisonicSMS", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are already stored before any activity is
        // built.
        settings.edit().putString("PANEL_ONE_NAME", "Villa").putString("PANEL_ONE_PHONE_NUMBER", "+15551234")
                .putString("PANEL_ONE_PASSWORD", "1234").commit();
        // The SMS manager outlives a test, and with it what it last sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        return settings;
    }

    static HomeActivity startHome(boolean isPanelTwo) {
        // Home takes the panel to show from the IS_PANEL_TWO extra; false gives panel one, named
        // Villa here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("IS_PANEL_TWO", isPanelTwo);
        // setup runs create, start, post-create, resume and visible, so the views and any start-up
        // dialog exist when this returns.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static int drawn(HomeActivity home, int viewId) {
        // Robolectric records the drawable resource each Drawable was inflated from; comparing
        // that id with R.drawable values shows whether a button carries its selected or unselected
        // image.
        return shadowOf(home.findViewById(viewId).getBackground()).getCreatedFromResId();
    }

    static String dialogMessage(Dialog dialog) {
        // Reads the message text of the app's dialog layout.
        return ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString();
    }

    /**
     * Returns the last SMS the shadow manager recorded, as "number: text", or null. Only setUp
     * clears it, so null means nothing was sent so far in the whole test, while a click that sends
     * nothing after an earlier send would still return the earlier message.
     */
    private String click(HomeActivity home, int viewId) {
        home.findViewById(viewId).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
    }

    @Test
    public void homeShowsTheSavedPanelWithItsStoredStateAndSavedMessageOnce() {
        // Panel one's stored state lives in its own "MyVisonicSMSP1" file, apart from the
        // settings; SAVED_STATUS marks that a state was stored, and both home and alert are set
        // here.
        app.getSharedPreferences("MyVisonicSMSP1", Context.MODE_PRIVATE).edit()
                .putBoolean("SAVED_STATUS", true).putBoolean("IS_PANEL_HOME", true).putBoolean("IS_PANEL_ALERT", true).commit();
        // The PGM on/off choice is kept through SharedPreferencesManager, not in the panel file.
        new SharedPreferencesManager(app).setIS_PGM_ON_CHECKED("checked");
        settings.edit().putString("SAVED_MESSAGE", "Fire zone 3").commit();

        HomeActivity home = startHome(false);

        assertEquals("Villa", ((TextView) home.findViewById(R.id.tv_panel_name)).getText().toString());
        assertEquals(R.drawable.btn_arm, drawn(home, R.id.btn_send_sms_arm));
        assertEquals(R.drawable.btn_home_selected, drawn(home, R.id.btn_send_sms_home));
        assertEquals(R.drawable.btn_disarm, drawn(home, R.id.btn_send_sms_disarm));
        assertEquals(R.drawable.btn_alert_selected, drawn(home, R.id.btn_send_sms_alert));
        assertEquals(R.drawable.pgm_on_selected, drawn(home, R.id.ibHAOn));
        assertEquals(R.drawable.pgm_off_un_selected, drawn(home, R.id.ibHAOff));
        // Partitions are not enabled for panel one here, so its partition rows stay hidden.
        assertEquals(View.GONE, home.findViewById(R.id.layout_partition1).getVisibility());

        // A stored SAVED_MESSAGE is shown in a dialog at start; its OK removes the key, so the
        // message is shown only once.
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals("Fire zone 3", dialogMessage(saved));
        saved.findViewById(R.id.btn_positive).performClick();
        assertNull(settings.getString("SAVED_MESSAGE", null));
    }

    @Test
    public void aFirstStartShowsTheDefaultLabelAllDisarmedAndPartitionsWhenOn() {
        // Partitions are enabled for panel two only, and panel two is opened with no stored name,
        // state or saved message.
        settings.edit().putBoolean("IS_ENABLED_PARTITION_PANEL_2", true).commit();

        HomeActivity home = startHome(true);

        // With no PANEL_TWO_NAME saved, the label falls back to the panel-two string resource.
        assertEquals(app.getString(R.string.label_panel_two), ((TextView) home.findViewById(R.id.tv_panel_name)).getText().toString());
        // Without a stored state, disarm is the selected image both for the whole panel and for
        // partition three's row.
        assertEquals(R.drawable.btn_disarm_selected, drawn(home, R.id.btn_send_sms_disarm));
        assertEquals(R.drawable.btn_disarm_selected, drawn(home, R.id.btn_send_sms_disarm_p3));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_partition3).getVisibility());
        // The toggle to the other panel stays hidden while multiple accounts are off.
        assertEquals(View.GONE, home.findViewById(R.id.btn_toggle_panel).getVisibility());
        // No saved message means no start-up dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void panelButtonsSendTheCommandWithThePassword() {
        HomeActivity home = startHome(false);

        // Each SMS is the command word, a space and the panel password, sent to panel one's
        // number; the first send also shows a success toast.
        assertEquals("+15551234: AW 1234", click(home, R.id.btn_send_sms_arm));
        assertEquals(app.getString(R.string.message_sent_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("+15551234: HM 1234", click(home, R.id.btn_send_sms_home));
        assertEquals("+15551234: DA 1234", click(home, R.id.btn_send_sms_disarm));
        assertEquals("+15551234: ST 1234", click(home, R.id.btn_send_sms_status));

        // Commands come from SharedPreferencesManager: after arm is changed to AR, a newly started
        // Home sends "AR 1234".
        new SharedPreferencesManager(app).setCMD_ARM("AR");
        assertEquals("+15551234: AR 1234", click(startHome(false), R.id.btn_send_sms_arm));
    }

    @Test
    public void partitionButtonsSendThePartitionCommands() {
        settings.edit().putBoolean("IS_ENABLED_PARTITION_PANEL_1", true).commit();
        HomeActivity home = startHome(false);

        // Partition buttons put P and the partition number before the command, so arm on partition
        // 1 gives "P1 AW 1234"; the status button in a partition row sends the plain status
        // command.
        assertEquals("+15551234: P1 AW 1234", click(home, R.id.btn_send_sms_arm_p1));
        assertEquals("+15551234: P2 HM 1234", click(home, R.id.btn_send_sms_home_p2));
        assertEquals("+15551234: P3 DA 1234", click(home, R.id.btn_send_sms_disarm_p3));
        assertEquals("+15551234: ST 1234", click(home, R.id.btn_send_sms_status_p2));
    }

    @Test
    public void pgmButtonsSendTheirCommandAndMarkOnlyThemselvesChecked() {
        HomeActivity home = startHome(false);
        SharedPreferencesManager commands = new SharedPreferencesManager(app);

        // PGM ON stores on as checked and off as unchecked and swaps the two images; PGM OFF then
        // does the reverse.
        assertEquals("+15551234: PGM ON 1234", click(home, R.id.ibHAOn));
        assertEquals("checked", commands.getIS_PGM_ON_CHECKED());
        assertEquals("unchecked", commands.getIS_PGM_OFF_CHECKED());
        assertEquals(R.drawable.pgm_on_selected, drawn(home, R.id.ibHAOn));
        assertEquals(R.drawable.pgm_off_un_selected, drawn(home, R.id.ibHAOff));

        assertEquals("+15551234: PGM OFF 1234", click(home, R.id.ibHAOff));
        assertEquals("unchecked", commands.getIS_PGM_ON_CHECKED());
        assertEquals(R.drawable.pgm_on_un_selected, drawn(home, R.id.ibHAOn));
        assertEquals(R.drawable.pgm_off_selected, drawn(home, R.id.ibHAOff));
    }

    @Test
    public void theToggleOpensTheOtherPanelWithItsOwnNumberAndPassword() {
        // Multiple accounts are on and panel two is complete; its number is sent exactly as
        // stored.
        settings.edit().putBoolean("IS_ENABLED_MULTI_ACCOUNTS", true).putString("PANEL_TWO_NAME", "Shop")
                .putString("PANEL_TWO_PHONE_NUMBER", "05559876").putString("PANEL_TWO_PASSWORD", "9999").commit();
        HomeActivity home = startHome(false);

        home.findViewById(R.id.btn_toggle_panel).performClick();

        // The toggle starts a new Home and finishes this one; building the started intent shows it
        // opens panel two, with panel two's own name, number and password.
        Intent other = shadowOf(home).getNextStartedActivity();
        assertTrue(home.isFinishing());
        HomeActivity panelTwo = Robolectric.buildActivity(HomeActivity.class, other).setup().get();
        assertEquals("Shop", ((TextView) panelTwo.findViewById(R.id.tv_panel_name)).getText().toString());
        assertEquals("05559876: AW 9999", click(panelTwo, R.id.btn_send_sms_arm));
    }

    @Test
    public void aMissingNumberOrPasswordOffersSettingsAndSendsNothing() {
        // An empty number blocks sending; the dialog's positive button starts SettingsActivity.
        settings.edit().putString("PANEL_ONE_PHONE_NUMBER", "").commit();
        HomeActivity home = startHome(false);
        assertNull(click(home, R.id.btn_send_sms_arm));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_no_phone_number_selected), dialogMessage(dialog));
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // With the number restored but the password empty, the password message is shown instead.
        settings.edit().putString("PANEL_ONE_PHONE_NUMBER", "+15551234").putString("PANEL_ONE_PASSWORD", "").commit();
        // A fresh Home has recorded no started activity, so the final null shows that the negative
        // button only closed the dialog.
        home = startHome(false);
        assertNull(click(home, R.id.btn_send_sms_home));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_no_password_selected), dialogMessage(dialog));
        dialog.findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withConfirmOnNothingIsSentUntilYes() {
        // With confirmation on, a click only opens a dialog: no discards the send, yes sends the
        // text and then updates the PGM image.
        settings.edit().putBoolean("IS_CONFIRM_MESSAGE_SENT", true).commit();
        HomeActivity home = startHome(false);

        assertNull(click(home, R.id.btn_send_sms_disarm));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // The null still means nothing was sent, because the disarm above was declined.
        assertNull(click(home, R.id.ibHAOn));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals("PGM ON 1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(R.drawable.pgm_on_selected, drawn(home, R.id.ibHAOn));
    }

    @Test
    public void withoutASimNothingIsSent() {
        // Robolectric's TelephonyManager reports no SIM; the click then shows a toast and sends
        // nothing.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        HomeActivity home = startHome(false);

        assertNull(click(home, R.id.btn_send_sms_arm));
        assertEquals(app.getString(R.string.sim_card_not_available), ShadowToast.getTextOfLatestToast());
    }
}
