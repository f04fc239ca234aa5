package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Stand-in of Fast Android Networking (not served): told, on the main thread, how a download ended. */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
