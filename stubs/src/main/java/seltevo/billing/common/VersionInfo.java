// Stand-in for the billing host's VersionInfo: the version Maven recorded in the jar (pom.properties) and the
// time the code was built (modification time of the jar or class folder).
package seltevo.billing.common;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class VersionInfo
{
	private String version = "dev";
	private String buildNumber = "-";
	private String buildTime = "-";

	public static VersionInfo getVersionInfo( String module )
	{
		VersionInfo result = new VersionInfo();
		try
		{
			InputStream in = VersionInfo.class.getResourceAsStream( "/META-INF/maven/seltevo.billing/ipn/pom.properties" );
			if( in != null )
			{
				Properties properties = new Properties();
				properties.load( in );
				in.close();
				result.version = properties.getProperty( "version", result.version );
			}
			File code = new File( VersionInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
			result.buildTime = TimeUtils.format( new Date( code.lastModified() ), "dd.MM.yyyy HH:mm:ss" );
		}
		catch( Exception e )
		{
		}
		return result;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public String getBuildTime()
	{
		return buildTime;
	}
}
