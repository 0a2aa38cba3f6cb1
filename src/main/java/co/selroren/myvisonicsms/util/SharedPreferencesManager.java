/*
 * Stores user-editable SMS command texts and PGM button states in a private preference file, and
 * returns defaults from Constants for anything never saved. Base commands have both getters and
 * setters. Each partition command has only a getter, whose default is derived at read time from
 * the current base command. Every setter writes one key and commits synchronously.
 */
package co.selroren.myvisonicsms.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class SharedPreferencesManager {

    /**
     * Each setter replaces the editor with a fresh edit(), so no edits stay pending between calls.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    Context context;

    /**
     * Every instance opens the same file name, so separate instances see each other's committed
     * values.
     */
    public SharedPreferencesManager(Context context) {

        this.context = context;

        // The file name is the package name, a dot, then the full class name, e.g. package "a.b"
        // gives "a.b.co.selroren.myvisonicsms.util.SharedPreferencesManager". Renaming or
        // moving this class switches to a new, empty file.
        sharedPreferences = this.context.getSharedPreferences(context.getPackageName() + "." + this.getClass().getName(), Context.MODE_PRIVATE);

    }

    public String getCMD_ARM() {
        return sharedPreferences.getString("CMD_ARM", Constants.SEND_CMD_ARM);
    }

    public void setCMD_ARM(String CMD_ARM) {
        editor = sharedPreferences.edit();
        editor.putString("CMD_ARM", CMD_ARM);
        // commit writes to disk on the calling thread before it returns, and its boolean result is
        // not checked.
        editor.commit();
    }

    public String getCMD_HOME() {
        return sharedPreferences.getString("CMD_HOME", Constants.SEND_CMD_HOME);
    }

    public void setCMD_HOME(String CMD_HOME) {
        editor = sharedPreferences.edit();
        editor.putString("CMD_HOME", CMD_HOME);
        editor.commit();
    }

    public String getCMD_DISARM() {
        return sharedPreferences.getString("CMD_DISARM", Constants.SEND_CMD_DISARM);
    }

    public void setCMD_DISARM(String CMD_DISARM) {
        editor = sharedPreferences.edit();
        editor.putString("CMD_DISARM", CMD_DISARM);
        editor.commit();
    }

    public String getCMD_STATUS() {
        return sharedPreferences.getString("CMD_STATUS", Constants.SEND_CMD_STATUS);
    }

    public void setCMD_STATUS(String CMD_STATUS) {
        editor = sharedPreferences.edit();
        editor.putString("CMD_STATUS", CMD_STATUS);
        editor.commit();
    }

    public String getCMD_PGM_ON() {
        return sharedPreferences.getString("CMD_PGM_ON", Constants.SEND_CMD_PGM_ON);
    }

    public void setCMD_PGM_ON(String CMD_PGM_ON) {
        editor = sharedPreferences.edit();
        editor.putString("CMD_PGM_ON", CMD_PGM_ON);
        editor.commit();
    }

    public String getCMD_PGM_OFF() {
        return sharedPreferences.getString("CMD_PGM_OFF", Constants.SEND_CMD_PGM_OFF);
    }

    public void setCMD_PGM_OFF(String CMD_PGM_OFF) {
        editor = sharedPreferences.edit();
        editor.putString("CMD_PGM_OFF", CMD_PGM_OFF);
        editor.commit();
    }

    /**
     * The partition default is rebuilt on each read. With CMD_ARM stored as "XX" and no CMD_ARM_P1
     * key, this returns "P1 XX". This class has no setter for the partition keys.
     */
    public String getCMD_ARM_P1() {
        return sharedPreferences.getString("CMD_ARM_P1", "P1 " + getCMD_ARM());
    }

    public String getCMD_HOME_P1() {
        return sharedPreferences.getString("CMD_HOME_P1", "P1 " + getCMD_HOME());
    }

    public String getCMD_DISARM_P1() {
        return sharedPreferences.getString("CMD_DISARM_P1", "P1 " + getCMD_DISARM());
    }

    /**
     * Unlike arm, home and disarm, status gets no "P1 " prefix. Its default is the base status
     * command as it stands, which is "ST" unless overridden.
     */
    public String getCMD_STATUS_P1() {
        return sharedPreferences.getString("CMD_STATUS_P1", getCMD_STATUS());
    }

    public String getCMD_ARM_P2() {
        return sharedPreferences.getString("CMD_ARM_P2", "P2 " + getCMD_ARM());
    }

    public String getCMD_HOME_P2() {
        return sharedPreferences.getString("CMD_HOME_P2", "P2 " + getCMD_HOME());
    }

    public String getCMD_DISARM_P2() {
        return sharedPreferences.getString("CMD_DISARM_P2", "P2 " + getCMD_DISARM());
    }

    public String getCMD_STATUS_P2() {
        return sharedPreferences.getString("CMD_STATUS_P2", getCMD_STATUS());
    }

    public String getCMD_ARM_P3() {
        return sharedPreferences.getString("CMD_ARM_P3", "P3 " + getCMD_ARM());
    }

    public String getCMD_HOME_P3() {
        return sharedPreferences.getString("CMD_HOME_P3", "P3 " + getCMD_HOME());
    }

    public String getCMD_DISARM_P3() {
        return sharedPreferences.getString("CMD_DISARM_P3", "P3 " + getCMD_DISARM());
    }

    public String getCMD_STATUS_P3() {
        return sharedPreferences.getString("CMD_STATUS_P3", getCMD_STATUS());
    }

    /**
     * Returns "none" until a value is saved. The setter stores whatever string it is given without
     * checking it.
     */
    public String getIS_PGM_ON_CHECKED() {
        return sharedPreferences.getString("IS_PGM_ON_CHECKED", Constants.PGM_BUTTON_NONE_CHECKED);
    }

    public void setIS_PGM_ON_CHECKED(String IS_PGM_ON_CHECKED) {
        editor = sharedPreferences.edit();
        editor.putString("IS_PGM_ON_CHECKED", IS_PGM_ON_CHECKED);
        editor.commit();
    }

    public String getIS_PGM_OFF_CHECKED() {
        return sharedPreferences.getString("IS_PGM_OFF_CHECKED", Constants.PGM_BUTTON_NONE_CHECKED);
    }

    public void setIS_PGM_OFF_CHECKED(String IS_PGM_OFF_CHECKED) {
        editor = sharedPreferences.edit();
        editor.putString("IS_PGM_OFF_CHECKED", IS_PGM_OFF_CHECKED);
        editor.commit();
    }
}
