package com.otpless.dto;

import org.json.JSONObject;

/**
 * Stand-in for the OTPless SDK's sign-in result (the OTPless SDK is not served by the registries
 * here): the user's data on success, else an error message.
 */
public class OtplessResponse {
    private final JSONObject data;
    private final String errorMessage;

    public OtplessResponse(JSONObject data, String errorMessage) {
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public JSONObject getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
