/*
 * Parses a rule string of the form ports#addresses and keeps the whole input in data. Input with
 * no '#' leaves ports and addresses empty, and text after a second '#' is dropped.
 */
package ru.seltevo.bgbilling.modules.ipn.common.bean;

public class CiscoRule
{
    private String data = "";
    private String ports = "";
    private String addresses = "";

    public CiscoRule( String in )
    {
        this.data = in;
        String[] parts = in.split( "#" );
        if( parts.length > 1 )
        {
            ports = parts[0];
            addresses = parts[1];
        }
    }

    public String getPorts()
    {
        return ports;
    }

    public String getAddresses()
    {
        return addresses;
    }

    public String getData()
    {
        return data;
    }
}
