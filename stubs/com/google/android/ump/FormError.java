/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which no public registry
 * serves. Consent is never required here: the info update succeeds, no form is available, and a
 * form load fails.
 */
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
