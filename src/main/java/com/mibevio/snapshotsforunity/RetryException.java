/*
 * Checked exception declared by the task classes' doTask methods; it only carries an optional
 * message.
 */
package com.mibevio.snapshotsforunity;

@SuppressWarnings("serial")
public class RetryException extends Exception {
    public RetryException() {
        super();
    }

    public RetryException(String message) {
        super(message);
    }
}
