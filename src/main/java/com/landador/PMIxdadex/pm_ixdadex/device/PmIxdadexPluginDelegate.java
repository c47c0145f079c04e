/*
 * Callback for reporting status updates as an action plus a message.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

public interface PmIxdadexPluginDelegate {

    public void updateStatus(String action, String message);

}
