// Stands in for the host client's marker of a module's root node in the tariff editor.
package seltevo.billing.module.tariff;

public interface ModuleRootTariffTreeNode
{
    public void setModuleTitle(String value);
}
