package seltevo.billing.server.ipn;

/**
 * Устаревший класс, повторяет MikrotikTelnetGateWorker.
 */
@Deprecated
public class MikrotikTelnetAnsiGateWorker extends MikrotikTelnetGateWorker {
}
