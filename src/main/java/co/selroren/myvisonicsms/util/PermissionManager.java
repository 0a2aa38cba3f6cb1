/*
 * Checks and requests the runtime permissions for sending and receiving SMS and for reading phone
 * state. Both methods skip every check below API 23, where these permissions are granted at
 * install. They also skip the checks once the GlobalRepository flag is true, and neither method
 * sets that flag.
 */
package co.selroren.myvisonicsms.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Makes Permissions Request As Per Requirement.
 */
public class PermissionManager {


    public static void requestAccessSendRecvSMSPermission(Activity mActivity){
        // LOLLIPOP_MR1 is API 22, so the checks run only on API 23 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ! GlobalRepository.getInstance().isSendRecvSMSPermissionGranted()) {
             int hasReadPhoneStatePermissions = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_PHONE_STATE);
            int hasSendSMSPermissions = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.SEND_SMS);
            int recvSMSPermissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECEIVE_SMS);


            // If any one of the three permissions is missing, all three are requested together.
            // The answer arrives later through the activity's result callback under code 102, so
            // this method returns before the user responds.
            if (hasSendSMSPermissions != PackageManager.PERMISSION_GRANTED
                    || recvSMSPermissionCheck != PackageManager.PERMISSION_GRANTED
                    || hasReadPhoneStatePermissions != PackageManager.PERMISSION_GRANTED){

                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
                        Constants.ACCESS_SEND_RECEIVE_SMS_PERMISSION_CODE);

            }

        }
    }

    public static boolean getAccessSendRecvSMSPermissionStatus(Activity mActivity){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ! GlobalRepository.getInstance().isSendRecvSMSPermissionGranted()) {
            int hasReadPhoneStatePermissions = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_PHONE_STATE);
            int hasSendSMSPermissions = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.SEND_SMS);
            int recvSMSPermissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECEIVE_SMS);


            if (hasSendSMSPermissions != PackageManager.PERMISSION_GRANTED
                    || recvSMSPermissionCheck != PackageManager.PERMISSION_GRANTED
                    || hasReadPhoneStatePermissions != PackageManager.PERMISSION_GRANTED){

                return false;
            }

        }

        // Reached when all three permissions are granted, when the API level is below 23, or when
        // the cached flag is already set.
        return true;
    }

}
