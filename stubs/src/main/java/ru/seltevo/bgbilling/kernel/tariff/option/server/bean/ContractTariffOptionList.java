// Stand-in for the billing kernel's list of a contract's active tariff options (option ids).
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.ArrayList;

public class ContractTariffOptionList
    extends ArrayList<Integer>
{
}
