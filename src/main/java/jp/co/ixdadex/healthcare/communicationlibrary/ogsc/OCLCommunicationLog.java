package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import java.util.Calendar;

/**
 * Class to get information of a communication log.
 * <p>Application can get a communication log data, an acquisition time,
 *       a start time of a communication, and a user ID.</p>
 */
public class OCLCommunicationLog {
    /**
     * Every field is set by the only constructor, so these defaults are never seen by callers.
     */
    private int userId = -1;
    private byte[] log = null;
    private Calendar communicationStartTime = null;
    private Calendar logAcquisitionTime = null;


    /**
     * Constructor.
     * @param userId
     *          user index
     * @param log
     *          communication log data
     * @param communicationStartTime
     *          start time of communication
     * @param logAcquisitionTime
     *          acquisition time of communication log
     */
    public OCLCommunicationLog(int userId, byte[] log, Calendar communicationStartTime, Calendar logAcquisitionTime) {
        this.userId = userId;
        // The array is stored as given, and getLog returns that same reference, so changes made
        // through either side show in both.
        this.log = log;
        this.communicationStartTime = communicationStartTime;
        // Both times are kept as the same Calendar objects the caller passed in.
        this.logAcquisitionTime = logAcquisitionTime;
    }


    /**
     * To acquire the start time of communication.
     * @return Start time of communication
     */
    public Calendar getCommunicationStartTime() {
        return this.communicationStartTime;
    }


    /**
     * To acquire communication log data.
     * @return Communication log data
     */
    public byte[] getLog() {
        return this.log;
    }


    /**
     * To acquire the acquisition time of communication log.
     * @return Acquisition time of communication log
     */
    public Calendar getLogAcquisitionTime() {
        return this.logAcquisitionTime;
    }


    /**
     * To acquire a user index.
     * @return user ID
     */
    public int getUserId() {
        return this.userId;
    }
}
