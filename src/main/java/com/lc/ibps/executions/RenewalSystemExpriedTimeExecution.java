/*
 * A scheduled task that renews the system's authorisation expiry. Each run first asks a uniqueness
 * validator built on a fixed key whether it may go ahead and stops at once if validation reports
 * errors. Otherwise it sets the current URI and client IP in ContextUtil and calls
 * renewalSystemExpriedTime on the AuthClient bean. Exceptions are logged as warnings, and the
 * validator's after-invoke handling runs in every case.
 */
package com.lc.ibps.executions;

import com.lc.ibps.auth.domain.AuthClient;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;

import java.io.Serializable;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动续期。
 * Scheduled renewal task. Returns null in every case and never throws to the caller.
 */
public class RenewalSystemExpriedTimeExecution implements Function<Void, Void>, Serializable {

	private static final long serialVersionUID = 7265914967077500352L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RenewalSystemExpriedTimeExecution.class);

	@Override
	public Void apply(Void t) {
        // 是否属于唯一性处理
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
        	String key = "platform.auto.renewal.system.expried.time";
            // The fixed key means every run of this task checks against the same uniqueness entry,
            // whichever thread or node runs it.
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator(key, "renewal", null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
            
            // 被其它线程处理
            if(null != errors && errors.hasError()){
                return null;
            }
            
            // Context values are set because the task runs outside any web request; the URI
            // matches the auth client save endpoint, and the IP comes from
            // spring.cloud.client.ip-address.
            ContextUtil.setCurrentUri("/auth/client/save");
            ContextUtil.setCurrentUserIp(AppUtil.getProperty("spring.cloud.client.ip-address"));
            AuthClient authClient = AppUtil.getBean(AuthClient.class);
            authClient.renewalSystemExpriedTime();
        } catch (Exception e) {
        	// Only the exception message and stack are logged; the failure is not passed back to
        	// the scheduler.
        	if(LOGGER.isWarnEnabled()) {
        		LOGGER.warn(e.getMessage(), e);
        	}
        } finally {
            // 后续处理
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
        }
		// The Function signature needs a return value, and the Void result carries nothing.
		return null;
	}
}
