package com.downloader;

/** Stand-in for PRDownloader's Error (see PRDownloader): a server or a connection error. */
public class Error {
    private final boolean serverError;
    private final String message;

    Error(boolean serverError, String message) {
        this.serverError = serverError;
        this.message = message;
    }

    public boolean isServerError() {
        return serverError;
    }

    public boolean isConnectionError() {
        return !serverError;
    }

    public String getServerErrorMessage() {
        return message;
    }
}
