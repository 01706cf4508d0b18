/*
 * Stand-in for the outside argument-check helpers, which no registry serves.
 */
package org.jalrenor.common;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public final class ArgUtils {
    private ArgUtils() {
    }

    public static String requireNonBlank(String value, String message) {
        return requireSatisfies(value, StringUtils::isNotBlank, message);
    }

    public static <T> T requireSatisfies(T value, Predicate<? super T> predicate, String message) {
        if (!predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
