/*
 * Receives the result of an upload; TankingUploadTask calls one of these methods per run.
 */
package jp.co.ixdadex.healthcare.matSystem;

/**
 * Result of an upload of stored records.
 */
public interface BQInsertCallback {

    /** Called with the HTTP status (or -1 when the endpoint could not be reached). */
    void onError(int errorCode);

    void onSuccess();
}
