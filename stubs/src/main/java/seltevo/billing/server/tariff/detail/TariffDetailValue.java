// Stand-in for the billing kernel's tariff detail value: amount and cost summed.
package seltevo.billing.server.tariff.detail;

public class TariffDetailValue
{
    long amount;
    double cost;
}
