// Stand-in for the billing host's FlowAnalyzer: sums a client's traffic per remote address, by protocol and by
// well-known service port, largest total first.
package ru.seltevo.bgbilling.kernel.network.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import ru.seltevo.common.inet.IpAddress;

public class FlowAnalyzer
{
	public static class Counter
	{
		private long octets, tcp, udp, icmp, http, smtp, pop3, imap, ftp, named;

		/** port - the remote side's port */
		void add( Data data, int port )
		{
			long n = data.getOctets();
			octets += n;
			switch( data.getProtocol() )
			{
				case 1:
					icmp += n;
					break;
				case 6:
					tcp += n;
					if( port == 80 || port == 443 || port == 8080 )
						http += n;
					else if( port == 25 || port == 465 || port == 587 )
						smtp += n;
					else if( port == 110 || port == 995 )
						pop3 += n;
					else if( port == 143 || port == 993 )
						imap += n;
					else if( port == 20 || port == 21 )
						ftp += n;
					break;
				case 17:
					udp += n;
					if( port == 53 )
						named += n;
					break;
			}
		}

		public long getOctets()
		{
			return octets;
		}

		public long getOctetsTcp()
		{
			return tcp;
		}

		public long getOctetsUdp()
		{
			return udp;
		}

		public long getOctetsIcmp()
		{
			return icmp;
		}

		public long getOctetsTcpHttp()
		{
			return http;
		}

		public long getOctetsTcpSmtp()
		{
			return smtp;
		}

		public long getOctetsTcpPop3()
		{
			return pop3;
		}

		public long getOctetsTcpImap()
		{
			return imap;
		}

		public long getOctetsTcpFtp()
		{
			return ftp;
		}

		public long getOctetsUdpNamed()
		{
			return named;
		}
	}

	public static class FlowAnalizerEntry
	{
		public final IpAddress ip;
		public final Counter input = new Counter();
		public final Counter output = new Counter();

		FlowAnalizerEntry( IpAddress ip )
		{
			this.ip = ip;
		}
	}

	private final Map<String, FlowAnalizerEntry> entries = new HashMap<String, FlowAnalizerEntry>();

	/** traffic from the remote address to the client */
	public void input( IpAddress remote, Data data )
	{
		entry( remote ).input.add( data, data.getSrcPort() );
	}

	/** traffic from the client to the remote address */
	public void output( IpAddress remote, Data data )
	{
		entry( remote ).output.add( data, data.getDstPort() );
	}

	private FlowAnalizerEntry entry( IpAddress remote )
	{
		String key = remote.toString();
		FlowAnalizerEntry entry = entries.get( key );
		if( entry == null )
		{
			entries.put( key, entry = new FlowAnalizerEntry( remote ) );
		}
		return entry;
	}

	public void clear()
	{
		entries.clear();
	}

	public List<FlowAnalizerEntry> get()
	{
		List<FlowAnalizerEntry> result = new ArrayList<FlowAnalizerEntry>( entries.values() );
		Collections.sort( result, new Comparator<FlowAnalizerEntry>()
		{
			public int compare( FlowAnalizerEntry a, FlowAnalizerEntry b )
			{
				return Long.compare( b.input.octets + b.output.octets, a.input.octets + a.output.octets );
			}
		} );
		return result;
	}

	/** rows with fields ip (String), input and output (Long, octets) */
	public JRRewindableDataSource getDataSource()
	{
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		for( FlowAnalizerEntry e : get() )
		{
			Map<String, Object> row = new HashMap<String, Object>();
			row.put( "ip", e.ip.toString() );
			row.put( "input", e.input.octets );
			row.put( "output", e.output.octets );
			rows.add( row );
		}
		return new JRMapCollectionDataSource( rows );
	}
}
