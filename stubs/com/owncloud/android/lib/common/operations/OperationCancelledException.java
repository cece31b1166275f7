// Replacement for the ownCloud Android library (not served by any registry): signals a transfer stopped by cancel().
package com.owncloud.android.lib.common.operations;

import java.io.InterruptedIOException;

/** Thrown inside a transfer after cancel(); an InterruptedIOException so HttpClient never retries it. */
public class OperationCancelledException extends InterruptedIOException {

    private static final long serialVersionUID = 1L;

    public OperationCancelledException() {
        super("Operation cancelled by the caller");
    }
}
