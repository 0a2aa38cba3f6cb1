/*
 * Robolectric tests that deliver SMS messages the way the network does, as 7-bit SMS-DELIVER PDUs
 * in an SMS_RECEIVED broadcast sent to the receiver the manifest declares, and then check what
 * that receiver stores, shows and sounds. setUp saves a number for each panel and resets the
 * static HomeActivity instance and the ringtone held by GlobalRepository. receive builds the PDUs
 * with deliverPdu and pack, calls onReceive and idles the main looper. Each panel's state is read
 * back from its own "MyVisonicSMSP" file through panel, the notification through posted, and the
 * delayed ring through ringtoneAfterTwoSeconds.
 */
package co.selroren.myvisonicsms.receiver;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.activities.HomeActivity;
import co.selroren.myvisonicsms.activities.SplashActivity;
import co.selroren.myvisonicsms.util.GlobalRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmSMSReceiverTest {

    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("MyVisonicSMS", Context.MODE_PRIVATE);
        // The stored numbers contain a space and a dash while the senders in the tests are plain
        // digits, so the tests that match a panel expect these to count as the same number.
        settings.edit().putString("PANEL_ONE_PHONE_NUMBER", "+1 555-1234").putString("PANEL_TWO_PHONE_NUMBER", "0555 9876").commit();
        // Each test starts as a fresh process, where no HomeActivity has been made yet.
        Field home = HomeActivity.class.getDeclaredField("instance");
        home.setAccessible(true);
        home.set(null, null);
        // The ringtone is shared through a singleton that outlives a test; clearing it means a
        // ringtone read later was made in this test.
        GlobalRepository.getInstance().setRingtone(null);
        // The phone's default ringtone and notification sound, and the ring volume that both play at.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
            // Registers each default sound with Robolectric's media player as 1000 ms long with no
            // preparation delay; the four-second wait in one test relies on that length to let a
            // sound finish.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** 7-bit GSM packing; the default alphabet matches ASCII for the letters, digits and marks used here. */
    private static byte[] pack(String text) {
        // The output holds ceil(7n/8) bytes, e.g. 5 for "Alarm" (35 bits). Character i starts at
        // bit 7i; its low bits go into byte 7i/8, shifted by 7i%8, and when that offset is above 1
        // its seven bits cross into the next byte, which takes the rest shifted right by 8 minus
        // the offset. For i=2, at bit 14, byte 1 takes two bits at positions 6 and 7 and byte 2
        // takes the other five.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            out[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        return out;
    }

    /** An SMS-DELIVER PDU as the network hands it to the phone: part of parts of one text (reference 7). */
    private static byte[] deliverPdu(String sender, String body, int part, int parts) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER, no more messages, with a user data header when split
        // A sender of digits with an optional plus is written as a phone number: its digit count,
        // a type byte chosen by the plus, then the digits in pairs.
        if (sender.matches("\\+?\\d+")) {
            String digits = sender.replace("+", "");
            pdu.write(digits.length());
            pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
            // Each pair of digits is written swapped, and an odd count is padded with F;
            // "05559876" gives bytes 0x50, 0x55, 0x89 and 0x67.
            String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
            for (int i = 0; i < padded.length(); i += 2) {
                pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
            }
        } else {
            // Any other sender, such as PANELRALARM, is packed as 7-bit text, with its length
            // given in half-bytes as ceil(7n/4), so 11 letters give 20.
            pdu.write((sender.length() * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.writeBytes(pack(sender));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // 7-bit default alphabet
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}); // 2026-12-17 12:00:00
        if (parts > 1) {
            // The 6-byte concatenation header and one fill bit take the first 7 septets.
            byte[] packed = pack("\0\0\0\0\0\0\0" + body);
            // The last two header bytes carry the number of parts and this part's 1-based number,
            // overwriting the packed zeros.
            System.arraycopy(new byte[]{0x05, 0x00, 0x03, 0x07, (byte) parts, (byte) part}, 0, packed, 0, 6);
            // The length counts septets, including the seven taken by the header, so the 4-letter
            // part "P3:A" gives 11.
            pdu.write(body.length() + 7);
            pdu.writeBytes(packed);
        } else {
            // Unsplit text has no header, and its length is its character count.
            pdu.write(body.length());
            pdu.writeBytes(pack(body));
        }
        return pdu.toByteArray();
    }

    /** Delivers an SMS, all its parts in one broadcast, as Android does: to a new instance of the receiver that the manifest names for it. */
    private void receive(String sender, String... parts) {
        // Parts are numbered from 1, and a single part is sent without a header.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = deliverPdu(sender, parts[i], i + 1, parts.length);
        }
        // The pdus array and the format extra are the ones Android puts on an SMS_RECEIVED
        // broadcast.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        // The receiver is found through the manifest rather than named, which also checks that
        // exactly one receiver is registered for SMS_RECEIVED.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(sms, 0);
        assertEquals(1, receivers.size());
        // A new instance per delivery, as the platform makes, so nothing kept in instance fields
        // carries over between messages.
        try {
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, sms);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Idling runs what the receiver posted to the main thread for now, such as dialogs and
        // redraws, but not work delayed into the future such as the ring.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences panel(int n) {
        return app.getSharedPreferences("MyVisonicSMSP" + n, Context.MODE_PRIVATE);
    }

    private Notification posted() {
        // The notification the receiver posts under id 45, or null when none was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(45);
    }

    /**
     * The ring is scheduled, not started at once: it is not playing right after delivery and is
     * playing once two seconds of main-looper time have passed.
     */
    private Ringtone ringtoneAfterTwoSeconds() {
        Ringtone ringtone = GlobalRepository.getInstance().getRingtone();
        assertFalse(ringtone.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ringtone.isPlaying());
        return ringtone;
    }

    @Test
    public void panelOneSmsSetsTheWholePanelStateAndTurnsPartitionsOff() {
        // Partitions were on for panel one, and a whole-panel message turns them off; only panel
        // one's file is written, with arm cleared as disarm is set.
        settings.edit().putBoolean("IS_ENABLED_PARTITION_PANEL_1", true).commit();

        receive("+15551234", "Disarm");

        assertTrue(panel(1).getBoolean("IS_PANEL_DISARM", false));
        assertFalse(panel(1).getBoolean("IS_PANEL_ARM", true));
        assertTrue(panel(1).getBoolean("SAVED_STATUS", false));
        assertFalse(settings.getBoolean("IS_ENABLED_PARTITION_PANEL_1", true));
        assertFalse(panel(2).contains("SAVED_STATUS"));
    }

    @Test
    public void panelTwoPartitionFormsSetItsPartitionsAndTurnPartitionsOn() {
        // In the short form, A, H and N set arm, home and disarm for each partition; coming from
        // panel two's number, it turns partitions on for panel two alone.
        receive("05559876", "P1:A P2:H P3:N");
        SharedPreferences two = panel(2);
        assertTrue(two.getBoolean("IS_PARTITION_ONE_ARM", false));
        assertTrue(two.getBoolean("IS_PARTITION_TWO_HOME", false));
        assertTrue(two.getBoolean("IS_PARTITION_THREE_DISARM", false));
        assertTrue(settings.getBoolean("IS_ENABLED_PARTITION_PANEL_2", false));
        assertFalse(settings.contains("IS_ENABLED_PARTITION_PANEL_1"));

        // A message naming a single partition changes only that partition: partition two moves
        // from home to away while one and three keep their states.
        receive("05559876", "Partition 2 Away");
        assertTrue(two.getBoolean("IS_PARTITION_TWO_ARM", false));
        assertFalse(two.getBoolean("IS_PARTITION_TWO_HOME", true));
        assertTrue(two.getBoolean("IS_PARTITION_ONE_ARM", false));
        assertTrue(two.getBoolean("IS_PARTITION_THREE_DISARM", false));

        // The long form can name several partitions, separated by commas.
        receive("05559876", "Partition 1 Home, Partition 2 Home, Partition 3 Home");
        assertTrue(two.getBoolean("IS_PARTITION_ONE_HOME", false));
        assertTrue(two.getBoolean("IS_PARTITION_TWO_HOME", false));
        assertTrue(two.getBoolean("IS_PARTITION_THREE_HOME", false));
        assertFalse(panel(1).contains("SAVED_STATUS"));
    }

    @Test
    public void aStatusSplitOverSeveralPartsIsReadAndShownWhole() {
        // Both parts arrive in one broadcast and are joined before parsing; the trailing space in
        // the first part makes the whole text "P1:A P2:H P3:A", which is also saved and notified.
        receive("+15551234", "P1:A P2:H ", "P3:A");

        assertTrue(panel(1).getBoolean("IS_PARTITION_ONE_ARM", false));
        assertTrue(panel(1).getBoolean("IS_PARTITION_TWO_HOME", false));
        assertTrue(panel(1).getBoolean("IS_PARTITION_THREE_ARM", false));
        assertTrue(settings.getBoolean("IS_ENABLED_PARTITION_PANEL_1", false));
        assertEquals("P1:A P2:H P3:A", settings.getString("SAVED_MESSAGE", null));
        assertEquals("P1:A P2:H P3:A", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmWordsSetTheAlertButCancelAlarmDoesNot() {
        receive("+15551234", "Fire");
        assertTrue(panel(1).getBoolean("IS_PANEL_ALERT", false));

        // Disarm clears the alert that Fire set, so a false alert after CANCEL-ALARM shows that
        // its word ALARM did not set it again.
        receive("+15551234", "Disarm");
        receive("+15551234", "CANCEL-ALARM");
        assertFalse(panel(1).getBoolean("IS_PANEL_ALERT", true));

        // A partition alarm sets the alert of that partition only.
        receive("05559876", "Partition 3 Alarm");
        assertTrue(panel(2).getBoolean("IS_PARTITION_THREE_ALERT", false));
        assertFalse(panel(2).getBoolean("IS_PARTITION_ONE_ALERT", false));
    }

    @Test
    public void smsFromAnotherNumberChangesNothing() {
        // An unknown number is ignored: no state, saved message or notification.
        receive("+15550000", "Disarm");

        assertFalse(panel(1).contains("SAVED_STATUS"));
        assertFalse(panel(2).contains("SAVED_STATUS"));
        assertNull(settings.getString("SAVED_MESSAGE", null));
        assertNull(posted());
    }

    @Test
    public void aMessageWhileHomeIsOpenIsShownRedrawnVibratedAndRung() {
        settings.edit().putBoolean("IS_ENABLED_VIBRATE", true).putBoolean("IS_ENABLED_ALERT_FOR_ALARM", true).commit();
        // With Home open and resumed, the message is shown in Home's dialog and redraws the alert
        // button, and no notification is posted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        receive("+15551234", "Alarm");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alarm", ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString());
        assertEquals(R.drawable.btn_alert_selected, shadowOf(home.findViewById(R.id.btn_send_sms_alert).getBackground()).getCreatedFromResId());
        // Vibration lasts 800 ms, and the ring uses the default ringtone sound.
        assertEquals(800, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), GlobalRepository.getInstance().getRingtone().getUri());
        Ringtone ringtone = ringtoneAfterTwoSeconds();

        // OK on the dialog stops the ring.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(ringtone.isPlaying());
        assertNull(posted());
    }

    @Test
    public void okBeforeTheSoundStartsAndSoundsTurnedOffKeepHomeSilent() {
        settings.edit().putBoolean("IS_ENABLED_ALERT_FOR_ALARM", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        receive("+15551234", "Alarm");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Clearing the log leaves only what happens during the two-second wait.
        ShadowLog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // OK stopped the sound before its start was due. A late play() finds no player here and
        // only logs that; a phone hands it to the system's ringtone player, which sounds.
        assertTrue(ShadowLog.getLogsForTag("Ringtone").isEmpty());

        // With the alarm alert off, a new alarm leaves the ringtone silent; the earlier ring was
        // stopped by OK, so the false here comes from the setting.
        settings.edit().putBoolean("IS_ENABLED_ALERT_FOR_ALARM", false).commit();
        receive("+15551234", "Alarm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(GlobalRepository.getInstance().getRingtone().isPlaying());

        // Home is stopped and the alert is back on; the four-second wait lets any ring from this
        // alarm play its 1-second sound to the end, so the final false reflects only the disabled
        // setting.
        home.pause().stop();
        settings.edit().putBoolean("IS_ENABLED_ALERT_FOR_ALARM", true).commit();
        receive("+15551234", "Alarm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // its 1 s sound plays to the end
        settings.edit().putBoolean("IS_ENABLED_ALERT_FOR_ALARM", false).commit();
        receive("+15551234", "Alarm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(GlobalRepository.getInstance().getRingtone().isPlaying());
    }

    @Test
    public void aMessageWhileTheAppIsClosedIsNotifiedAndHomeShowsItOnce() {
        // All-message alerts are on and no Home exists, so even a message that is not an alarm is
        // notified and rings with the default notification sound.
        settings.edit().putBoolean("IS_ENABLED_ALERT_FOR_ALL_MESSAGES", true).commit();

        receive("05559876", "Partition 1 Home");

        Notification notification = posted();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Partition 1 Home", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Partition 1 Home", settings.getString("SAVED_MESSAGE", null));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), GlobalRepository.getInstance().getRingtone().getUri());
        ringtoneAfterTwoSeconds();

        // Tapping the notification opens SplashActivity for panel two, the panel whose number sent
        // the message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("IS_PANEL_TWO", false));

        // Opening Home for panel two clears the notification and shows the saved message once; OK
        // then removes it.
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("IS_PANEL_TWO", true)).setup();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals("Partition 1 Home", ((TextView) saved.findViewById(R.id.tv_dialog_msg)).getText().toString());
        saved.findViewById(R.id.btn_positive).performClick();
        assertNull(settings.getString("SAVED_MESSAGE", null));
    }

    @Test
    public void aMessageAfterHomeWasLeftIsNotifiedThroughHome() {
        // Home was created and then stopped: the message is notified and saved and the panel state
        // set, but no dialog is shown.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop();

        receive("+15551234", "Away");

        assertEquals("Away", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Away", settings.getString("SAVED_MESSAGE", null));
        assertTrue(panel(1).getBoolean("IS_PANEL_ARM", false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRalarmSenderIsShownAndRingsOnlyWhenItNamesAnAlarm() {
        // A sender name containing RALARM is handled even though it matches no panel number; text
        // that names an alarm is notified and rings the default ringtone.
        settings.edit().putBoolean("IS_ENABLED_ALERT_FOR_ALARM", true).commit();

        receive("PANELRALARM", "Tamper-alarm zone 4");
        assertEquals("Tamper-alarm zone 4", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringtoneAfterTwoSeconds().getUri());

        // Clearing the ringtone first makes the null prove that a cancel-alarm text, though
        // notified, creates no ringtone.
        GlobalRepository.getInstance().setRingtone(null);
        receive("PANELRALARM", "Cancel-alarm zone 4");
        assertEquals("Cancel-alarm zone 4", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(GlobalRepository.getInstance().getRingtone());
    }
}
