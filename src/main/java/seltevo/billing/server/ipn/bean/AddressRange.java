package seltevo.billing.server.ipn.bean;

/**
 * Адресный диапазон.
 * 
 */
@Deprecated
public class AddressRange
    extends ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange
{
}
