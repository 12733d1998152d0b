package com.lc.ibps.base.framework.validation.handler;

/**
 * A check that guards one handling; what it takes is released once the handling is done.
 */
public interface IHandlerValidator<T> {

    HandlerValidationErrors validate(String key);

    void release();
}
