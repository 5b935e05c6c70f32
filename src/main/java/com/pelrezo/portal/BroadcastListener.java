package com.pelrezo.portal;

// The owner of DownloadCompleteReceiver's other kinds, told when a broadcast arrives
public interface BroadcastListener {
    void onBroadcast();
}
