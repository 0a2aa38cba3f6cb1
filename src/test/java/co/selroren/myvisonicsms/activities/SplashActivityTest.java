/*
 * Robolectric tests for SplashActivity, which after a two-second delay needs three phone
 * permissions and, when the password lock is on, the right password before it starts HomeActivity
 * for the panel in its IS_PANEL_TWO extra and finishes. startSplash builds the activity and
 * advances the main looper past that delay; lockWithPassword stores a lock and grants the
 * permissions so the dialog appears at once; typePassword enters text and presses OK. Tests cover
 * the permission request and a denial, leaving during the delay, and each answer to the password
 * dialog.
 */
package co.selroren.myvisonicsms.activities;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import co.selroren.myvisonicsms.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Order matters: the request is compared element by element with assertArrayEquals.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the splash as the launcher does and lets its 2 s delay pass. */
    private SplashActivity startSplash(boolean isPanelTwo) {
        Intent intent = new Intent(app, SplashActivity.class).putExtra("IS_PANEL_TWO", isPanelTwo);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Robolectric runs delayed work only when the looper is advanced; idling for two seconds
        // runs the splash's delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private void lockWithPassword(String password) {
        app.getSharedPreferences("MyVisonicSMS", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_ENABLED_PASSWORD", true).putString("PANEL_ONE_PASSWORD", password).commit();
        // With the permissions already held, the splash goes straight to the password dialog
        // without a request.
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    private void typePassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    private static void assertOpenedHomeForPanelTwo(SplashActivity splash) {
        // Expects Home as the next started activity, with IS_PANEL_TWO true, and a finishing
        // splash; every caller starts the splash for panel two.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_PANEL_TWO", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startOpensHomeForTheChosenPanelOnceThePermissionsAreHeld() {
        shadowOf(app).grantPermissions(PERMISSIONS);

        SplashActivity splash = startSplash(true);

        assertOpenedHomeForPanelTwo(splash);
    }

    @Test
    public void withoutPermissionsTheSplashAsksForAllThreeAndADenialCloses() {
        SplashActivity splash = startSplash(false);
        ShadowActivity shadow = shadowOf(splash);

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Robolectric records a permission request as the request itself and as a started activity
        // with the system's request-permissions action; reading that intent here also takes it off
        // the queue.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());

        // With the second of the three results denied, the splash shows a toast and finishes; the
        // null after it shows that nothing was started beyond the request intent already taken.
        splash.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals("Please allow all permissions.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void permissionsGrantedAtThePromptStillAskForThePassword() {
        app.getSharedPreferences("MyVisonicSMS", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_ENABLED_PASSWORD", true).putString("PANEL_ONE_PASSWORD", "4321").commit();
        SplashActivity splash = startSplash(true);
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Takes the request intent off the queue so the later peek sees only what the result
        // starts.
        shadow.getNextStartedActivity();

        // The permissions are granted to the app as well, so they are actually held and not only
        // reported in the result array.
        shadowOf(app).grantPermissions(PERMISSIONS);
        splash.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Even with everything granted, the password lock holds Home back until the password is
        // typed.
        assertNull(shadow.peekNextStartedActivity());
        typePassword(ShadowDialog.getLatestDialog(), "4321");
        assertOpenedHomeForPanelTwo(splash);
    }

    @Test
    public void leavingTheSplashBeforeItsDelayEndsOpensNothing() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Built without an extra, since this test only checks that nothing starts.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // Finishing and destroying the splash before advancing the clock, then letting two seconds
        // pass, shows the delayed step starts nothing once the splash is gone.
        splash.get().finish();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void passwordLockKeepsTheDialogOnEmptyOrWrongInput() {
        lockWithPassword("4321");
        SplashActivity splash = startSplash(false);
        // With the lock on, the password dialog is up after the delay and Home has not started.
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // An empty password opens a separate alert; closing it leaves the password dialog showing
        // for another try.
        typePassword(passwordDialog, "");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_validate_password_required),
                ((TextView) alert.findViewById(R.id.tv_dialog_msg)).getText().toString());
        alert.findViewById(R.id.btn_positive).performClick();
        assertTrue(passwordDialog.isShowing());

        // A wrong password opens a different alert; the splash stays open and still starts
        // nothing.
        typePassword(passwordDialog, "1234");
        alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_carrect_password_required),
                ((TextView) alert.findViewById(R.id.tv_dialog_msg)).getText().toString());
        assertTrue(passwordDialog.isShowing());
        assertTrue(!splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void theRightPasswordOpensHomeForTheChosenPanel() {
        lockWithPassword("4321");
        SplashActivity splash = startSplash(true);

        typePassword(ShadowDialog.getLatestDialog(), "4321");

        assertOpenedHomeForPanelTwo(splash);
    }

    @Test
    public void cancelOnThePasswordDialogClosesTheApp() {
        lockWithPassword("4321");
        SplashActivity splash = startSplash(false);

        // Cancel finishes the splash without starting Home.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
