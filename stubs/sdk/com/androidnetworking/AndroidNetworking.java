package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Stand-in of Fast Android Networking (com.amitshekhar.android:android-networking, not served by
 * the registries here): download(url, dir, name).build().startDownload(listener) fetches the url
 * into dir/name.
 */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
