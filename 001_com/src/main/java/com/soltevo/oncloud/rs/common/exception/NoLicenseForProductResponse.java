/*
 * Error payload that adds one failure-info string, stored as given, to the base message and
 * root-cause text.
 */
package com.soltevo.oncloud.rs.common.exception;

public class NoLicenseForProductResponse extends ErrorResponse {

    private final String failureInfo;

    public NoLicenseForProductResponse(String failureInfo, String message, Throwable cause) {
        super(message, cause);
        this.failureInfo = failureInfo;
    }

    public String getFailureInfo() {
        return failureInfo;
    }

}
