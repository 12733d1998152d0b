/*
 * A scheduled task that imports API definitions into the gateway. It uses the same uniqueness
 * check as the renewal task, built here on the key platform.auto.import.api with the tag import.
 * When validation reports no errors, it calls AutoService.autoImportApi with the NORMAL import
 * mode. Exceptions are logged as warnings, and processAfterInvoke always runs, including after the
 * early return.
 */
package com.lc.ibps.executions;

import com.lc.ibps.auth.constants.ApiImportType;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.platform.service.AutoService;

import java.io.Serializable;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动导入Api信息到网关。
 * Scheduled API import task. Same lock pattern as renewal, with its own key, so the two tasks
 * never block each other.
 */
public class SyncApiExecution implements Function<Void, Void>, Serializable {

	private static final long serialVersionUID = 7265914967077500352L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncApiExecution.class);

	@Override
	public Void apply(Void t) {
        // 是否属于唯一性处理
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
        	String key = "platform.auto.import.api";
            // The validator is created inside the try block, so when creation fails it stays null
            // and that null is what gets passed to processAfterInvoke in the finally block.
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator(key, "import", null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
            
            // 被其它线程处理
            if(null != errors && errors.hasError()){
                return null;
            }
            
            AutoService autoService = AppUtil.getBean(AutoService.class);
            // AutoService is fetched through AppUtil because this class is created with new in
            // PlatformApplication and is not a Spring bean.
            autoService.autoImportApi(ApiImportType.NORMAL.getValue());
        } catch (Exception e) {
        	if(LOGGER.isWarnEnabled()) {
        		LOGGER.warn(e.getMessage(), e);
        	}
        } finally {
            // 后续处理
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
        }
		// The scheduler gets nothing from the Void result; errors are never reported back to it.
		return null;
	}
}
