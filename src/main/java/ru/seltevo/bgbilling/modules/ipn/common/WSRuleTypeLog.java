/*
 * Web service contract that returns the rule change log entries for one contract on one gate.
 */
package ru.seltevo.bgbilling.modules.ipn.common;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;

/**
 * Сервис для предоставления лога изменений правил
 */
@WebService
public interface WSRuleTypeLog
{
    @WebMethod
    List<RuleTypeLog> logList(int cid, int gateId);
}
