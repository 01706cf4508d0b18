/*
 * Looks up service names and their URLs; getUrl may return null.
 */
package org.jalrenor.client5.util;

import javax.annotation.Nullable;

public interface ServicelistLoader {

    @Nullable
    String getUrl(String serviceName);

    boolean hasService(String serviceName);
}
