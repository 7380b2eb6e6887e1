// Stand-in for the billing host's data source bean (table source): only the members the ipn module calls.
package seltevo.billing.server.load.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Idable;

public class Source
	implements Idable
{
	public enum Type
	{
		netflow( 3 ), sflow( 4 ), snmp( 5 ), netflow9( 30 ), ipfix( 31 );

		public final int typeId;

		private Type( int typeId )
		{
			this.typeId = typeId;
		}

		public static Type[] valuesOf( int... typeIds )
		{
			List<Type> result = new ArrayList<Type>();
			for( int typeId : typeIds )
			{
				for( Type type : values() )
				{
					if( type.typeId == typeId )
					{
						result.add( type );
					}
				}
			}
			return result.toArray( new Type[result.size()] );
		}
	}

	private int id;
	private int mid;
	private int type;
	private String title;
	private String hostOrDir;
	private String config;

	public Source( int id, int mid, int type, String title, String hostOrDir, String config )
	{
		this.id = id;
		this.mid = mid;
		this.type = type;
		this.title = title;
		this.hostOrDir = hostOrDir;
		this.config = config;
	}

	public static String typeToName( int typeId )
	{
		Type[] types = Type.valuesOf( typeId );
		return types.length > 0 ? types[0].name() : String.valueOf( typeId );
	}

	public int getId()
	{
		return id;
	}

	public int getMid()
	{
		return mid;
	}

	public int getType()
	{
		return type;
	}

	public String getTitle()
	{
		return title;
	}

	public String getHostOrDir()
	{
		return hostOrDir;
	}

	public String getConfig()
	{
		return config;
	}

	@Override
	public String toString()
	{
		return id + " " + title + " (" + typeToName( type ) + ", " + hostOrDir + ")";
	}
}
