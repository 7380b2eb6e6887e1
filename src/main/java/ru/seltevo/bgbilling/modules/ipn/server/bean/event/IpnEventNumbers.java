/*
 * Numeric event codes for the module; 1 marks a global recalculation.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean.event;

public class IpnEventNumbers
{
	/**
	 * Глобальный пересчет.
	 */
	public static final int GLOBAL_RECALCULATE = 1;
}
