// Stands in for the host client's tariff editor node type.
package seltevo.billing.module.tariff;

import java.awt.Component;

public interface TariffTreeNode
{
    public Component getView();
}
