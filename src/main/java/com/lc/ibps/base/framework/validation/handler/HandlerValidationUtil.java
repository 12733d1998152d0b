package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

import java.text.MessageFormat;

public class HandlerValidationUtil {

    /**
     * A validator of the unique-handler lock; its error is the message with its arguments, or a
     * default one naming the task.
     */
    public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator(String key, String name, String message, Object[] args) {
        String error = null == message ? "Task '" + name + "' (" + key + ") is handled by another holder" : MessageFormat.format(message, args);
        return new UniqueHandlerValidation(error);
    }

    /**
     * Releases what the validator took; accepts null.
     */
    public static void processAfterInvoke(IHandlerValidator<?> validator) {
        if (null != validator) {
            validator.release();
        }
    }
}
