/*
 * Declares a single callback method that passes implementers a String message.
 */
package org.jalrenor.client5.http;

public interface CloseableObserver {
    void onObservedClose(String message);
}
