/*
 * Holds a time to apply and a flag saying whether it should be applied, both plain mutable fields;
 * the flag is logged on each read.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import java.io.Serializable;
import java.util.Calendar;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Class to set a time
 */
public class OCLTimeSetting implements Serializable {
    private boolean isSetting;
    private Calendar setTime;

    public OCLTimeSetting() {
        // A new object carries the current time but is flagged as not to be set.
        this.setTime = Calendar.getInstance();
        this.isSetting = false;
    }

    public boolean getIsSetting() {
        // Every read of the flag writes a log entry before returning it.
        OGSCLogger.log("OCLTimeSetting", DebugLog.eLogKind.SE, Boolean.valueOf(this.isSetting));
        return this.isSetting;
    }

    public Calendar getSetTime() {
        return this.setTime;
    }

    public void setIsSetting(boolean isSetting) {
        this.isSetting = isSetting;
    }

    public void setSetTime(Calendar time) {
        this.setTime = time;
    }
}
