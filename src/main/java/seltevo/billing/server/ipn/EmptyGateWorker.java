package seltevo.billing.server.ipn;

/**
 * Пустой обработчик, ничего не делает.
 */
public class EmptyGateWorker extends GateWorker {

    /**
     * Does nothing, so gates of this type are never configured.
     */
    @Override
    protected void doSync() {}
}
