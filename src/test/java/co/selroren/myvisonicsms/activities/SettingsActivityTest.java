/*
 * Robolectric tests for SettingsActivity, opened the way a person opens it: Home is started, its
 * settings button is pressed, and the intent Home started is built into the screen, so it carries
 * whatever extras Home passes. Each test starts from savePanelOne, so panel one's fields are
 * prefilled. The tests cover saving through a confirmation dialog and a success dialog that lead
 * back to Home, the info row, and the paths that store nothing: an empty command field, answering
 * no, and back.
 */
package co.selroren.myvisonicsms.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.util.SharedPreferencesManager;

import static co.selroren.myvisonicsms.activities.HomeActivityTest.dialogMessage;
import static co.selroren.myvisonicsms.activities.HomeActivityTest.savePanelOne;
import static co.selroren.myvisonicsms.activities.HomeActivityTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = savePanelOne();
    }

    /** Opens Settings the way Home does, from its settings button. */
    private SettingsActivity openSettings(boolean isPanelTwo) {
        HomeActivity home = startHome(isPanelTwo);
        home.findViewById(R.id.btn_settings).performClick();
        // Building the activity from the intent Home actually started keeps the panel choice Home
        // passed on.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * setText stands in for typing; nothing is stored until a save is confirmed.
     */
    private static void type(SettingsActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void savingStoresBothPanelsAndTheTrimmedCommandsThenReturnsHome() {
        // Opened from panel two's Home, so the intent back to Home at the end must carry
        // IS_PANEL_TWO true.
        SettingsActivity screen = openSettings(true);
        // Fields start from the stored settings; with no command stored, the command fields show
        // AW and PGM OFF.
        assertEquals("Villa", text(screen, R.id.et_panel_one_name));
        assertEquals("AW", text(screen, R.id.et_away_command));
        assertEquals("PGM OFF", text(screen, R.id.et_pgm_off_command));
        View multiAccount = screen.findViewById(R.id.layout_multi_account_detail);
        assertEquals(View.GONE, multiAccount.getVisibility());

        // performClick toggles the checkbox and runs its listener, which shows the panel-two
        // fields; the other two checkboxes only need to end up checked.
        screen.findViewById(R.id.cb_enable_multi_accounts).performClick();
        assertEquals(View.VISIBLE, multiAccount.getVisibility());
        type(screen, R.id.et_panel_two_name, "Shop");
        type(screen, R.id.et_panel_two_phone_number, "0555 9876");
        type(screen, R.id.et_panel_two_password, "9999");
        ((CheckBox) screen.findViewById(R.id.cb_enable_partition_panel_two)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cb_enable_vibrate)).setChecked(true);
        // Spaces before and after the command check that it is trimmed on save.
        type(screen, R.id.et_away_command, " AR ");
        screen.findViewById(R.id.btn_save).performClick();

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_save_setting), dialogMessage(confirm));
        // Yes saves: panel two's number keeps its space as typed, panel one's untouched password
        // stays 1234, the unchecked password lock is stored as false, and " AR " is stored as AR.
        confirm.findViewById(R.id.btn_positive).performClick();
        assertEquals("Shop", settings.getString("PANEL_TWO_NAME", null));
        assertEquals("0555 9876", settings.getString("PANEL_TWO_PHONE_NUMBER", null));
        assertEquals("1234", settings.getString("PANEL_ONE_PASSWORD", null));
        assertTrue(settings.getBoolean("IS_ENABLED_MULTI_ACCOUNTS", false));
        assertTrue(settings.getBoolean("IS_ENABLED_PARTITION_PANEL_2", false));
        assertTrue(settings.getBoolean("IS_ENABLED_VIBRATE", false));
        assertFalse(settings.getBoolean("IS_ENABLED_PASSWORD", true));
        assertEquals("AR", new SharedPreferencesManager(app).getCMD_ARM());

        // A second dialog reports success; its OK starts Home for the panel Settings was opened
        // from and finishes Settings.
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_settings_saved_successfully), dialogMessage(saved));
        saved.findViewById(R.id.btn_positive).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("IS_PANEL_TWO", false));
        assertTrue(screen.isFinishing());

        // The Home built from that intent sends arm to panel two's saved number with its password,
        // using the saved AR command.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        home.findViewById(R.id.btn_send_sms_arm).performClick();
        assertEquals("0555 9876", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("AR 9999", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void theInfoRowShowsTheInfoDialog() {
        SettingsActivity screen = openSettings(false);

        // The info row opens a dialog with the info title and description.
        screen.findViewById(R.id.layout_info).performClick();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_title), ((TextView) info.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(app.getString(R.string.info_description), dialogMessage(info));
    }

    @Test
    public void anEmptyCommandOrNoOrBackSavesNothing() {
        SettingsActivity screen = openSettings(false);
        // The name is edited while the status command is cleared; save then flags the empty field
        // and opens no dialog, so nothing is stored.
        type(screen, R.id.et_panel_one_name, "Office");
        type(screen, R.id.et_status_command, "");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("Can't be empty!", ((EditText) screen.findViewById(R.id.et_status_command)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        type(screen, R.id.et_status_command, "ST");
        screen.findViewById(R.id.btn_save).performClick();
        // Answering no to the confirmation keeps the old name Villa and starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertEquals("Villa", settings.getString("PANEL_ONE_NAME", null));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Back returns to Home and finishes Settings without storing the edited name.
        screen.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("Villa", settings.getString("PANEL_ONE_NAME", null));
    }
}
