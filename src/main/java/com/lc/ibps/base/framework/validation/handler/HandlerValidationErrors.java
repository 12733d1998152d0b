/*
 * Collects error messages in the order they are added. hasError turns true after any addError
 * call, even one with a null message.
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of one validation.
 */
public class HandlerValidationErrors {

    private final List<String> errors = new ArrayList<>();

    public void addError(String message) {
        errors.add(message);
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }
}
