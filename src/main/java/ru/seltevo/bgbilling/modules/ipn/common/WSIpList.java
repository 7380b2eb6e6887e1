/*
 * Web service contract for a contract's address ranges. getRanges lists them, and checkRange tests
 * a requested period against one range.
 */
package ru.seltevo.bgbilling.modules.ipn.common;

import seltevo.billing.common.BGException;

import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;

/**
 * Сервис для получения и проверки диапазонов адресов договора
 */
@WebService
public interface WSIpList
{
    @WebMethod
    List<AddressRange> getRanges(int cid, Integer rangeId) throws BGException;

    @WebMethod
    boolean checkRange(int cid, Integer rangeId, Date date1, Date date2) throws BGException;
}
