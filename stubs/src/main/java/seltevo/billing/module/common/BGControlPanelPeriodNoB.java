// Stand-in for the host client's period fields without calendar buttons.
package seltevo.billing.module.common;

public class BGControlPanelPeriodNoB extends BGControlPanelPeriod
{
}
