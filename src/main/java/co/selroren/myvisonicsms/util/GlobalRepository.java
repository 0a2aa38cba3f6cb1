/*
 * Eagerly created, process-wide singleton that holds a cached SMS permission flag and a shared
 * Ringtone. PermissionManager reads the flag and skips its checks once it is true. Both fields
 * start as false and null until a setter runs.
 */
package co.selroren.myvisonicsms.util;

import android.media.Ringtone;

public class GlobalRepository {

    private static final GlobalRepository globalRepo = new GlobalRepository();

    private boolean isSendRecvSMSPermissionGranted;
    private Ringtone ringtone;

    private GlobalRepository(){
        super();
    }

    public static GlobalRepository getInstance(){
        return globalRepo;
    }

    public boolean isSendRecvSMSPermissionGranted() {
        return isSendRecvSMSPermissionGranted;
    }

    public void setSendRecvSMSPermissionGranted(boolean sendRecvSMSPermissionGranted) {
        isSendRecvSMSPermissionGranted = sendRecvSMSPermissionGranted;
    }

    public Ringtone getRingtone() {
        return ringtone;
    }

    public void setRingtone(Ringtone ringtone) {
        this.ringtone = ringtone;
    }
}
