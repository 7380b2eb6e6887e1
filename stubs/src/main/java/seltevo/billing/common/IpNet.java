// Stand-in for the billing host's IpNet (an IPv4 network and its mask): only the members the ipn module calls.
package seltevo.billing.common;

import java.io.Serializable;

public class IpNet
	implements Serializable
{
	public long net;
	public long mask;
}
