/*
 * Shows the splash layout and stops any ringtone kept in GlobalRepository that is still playing,
 * then moves on after a fixed delay. If the SMS send and receive permission is granted, the stored
 * password flag chooses between DialogManager's password prompt and goSplashToHome. Otherwise the
 * permission is requested, and onRequestPermissionsResult makes the same choice. Settings come
 * from the "MyVisonicSMS" preferences that SettingsActivity writes, and IS_PANEL_TWO is passed
 * through from the incoming intent.
 */
package co.selroren.myvisonicsms.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import co.selroren.myvisonicsms.R;
import co.selroren.myvisonicsms.customviews.DialogManager;
import co.selroren.myvisonicsms.util.GlobalRepository;
import co.selroren.myvisonicsms.util.PermissionManager;

public class SplashActivity extends AppCompatActivity {

    private Context context;

    /**
     * Delay in milliseconds before the permission check, so 2000 gives two seconds of splash.
     */
    private static final int SPLASH_TIME_OUT = 2000;

    private SharedPreferences preferences;
    private boolean isPanelTwo = false;
    Ringtone ringtone;
    // Holds the delayed start, so leaving the splash early can cancel it.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = SplashActivity.this;
        ringtone = GlobalRepository.getInstance().getRingtone();

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        isPanelTwo = getIntent().getBooleanExtra("IS_PANEL_TWO", false);

        preferences = getSharedPreferences("MyVisonicSMS", MODE_PRIVATE);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (PermissionManager.getAccessSendRecvSMSPermissionStatus(SplashActivity.this)) {
                    if (preferences.getBoolean("IS_ENABLED_PASSWORD", false)) {
                        DialogManager dialogManager = new DialogManager(SplashActivity.this);
                        // The prompt receives the stored panel-one password and the panel flag
                        // from the intent.
                        dialogManager.showEnterPasswordDialog(preferences.getString("PANEL_ONE_PASSWORD", ""), isPanelTwo);
                    } else {
                        goSplashToHome();
                    }
                } else {
                    // The delayed task ends here, and the flow continues in
                    // onRequestPermissionsResult.
                    PermissionManager.requestAccessSendRecvSMSPermission(SplashActivity.this);
                }
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // One denied permission closes the screen. If the request was cancelled, the arrays are
        // empty and the loop does nothing. Either way the password is asked for, as after the delay.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Please allow all permissions.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        if (preferences.getBoolean("IS_ENABLED_PASSWORD", false)) {
            new DialogManager(SplashActivity.this).showEnterPasswordDialog(preferences.getString("PANEL_ONE_PASSWORD", ""), isPanelTwo);
        } else {
            goSplashToHome();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    public void goSplashToHome() {
        Intent i = new Intent(SplashActivity.this, HomeActivity.class);
        i.putExtra("IS_PANEL_TWO", isPanelTwo);
        // If a HomeActivity is already in the task, the activities above it are cleared instead of
        // another Home being stacked on top of them.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }
}
