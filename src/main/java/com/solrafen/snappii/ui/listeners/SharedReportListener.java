package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.view.SharedReport;

/**
 * Receives each report the server made for a submitted form.
 */
public interface SharedReportListener {
    void onReportReceived(SharedReport report);
}
