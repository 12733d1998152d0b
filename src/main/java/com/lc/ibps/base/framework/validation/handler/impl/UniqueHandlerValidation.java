package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Unique-handler lock held in this process: one holder at a time per key, released only by it.
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {

    private static final ConcurrentMap<String, UniqueHandlerValidation> HOLDERS = new ConcurrentHashMap<>();

    private final String error;

    public UniqueHandlerValidation(String error) {
        this.error = error;
    }

    /**
     * Takes the lock on the key when it is free; an error, and nothing taken, when another holder has it.
     */
    @Override
    public HandlerValidationErrors validate(String key) {
        HandlerValidationErrors errors = new HandlerValidationErrors();
        if (null != HOLDERS.putIfAbsent(key, this)) {
            errors.addError(error);
        }
        return errors;
    }

    @Override
    public void release() {
        HOLDERS.values().remove(this);
    }
}
