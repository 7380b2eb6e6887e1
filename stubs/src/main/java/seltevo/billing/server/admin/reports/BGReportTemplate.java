// Stand-in for the billing host's BGReportTemplate: compiles a JasperReports template (JRXML) into a report.
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.BGException;

import java.io.InputStream;
import java.net.URL;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import ru.seltevo.bgbilling.server.util.Setup;

public class BGReportTemplate
{
	public static JasperReport getJasperReport( Setup setup, URL template )
		throws BGException
	{
		try( InputStream in = template.openStream() )
		{
			return JasperCompileManager.compileReport( in );
		}
		catch( Exception e )
		{
			throw new BGException( "Ошибка шаблона отчёта " + template, e );
		}
	}

	/** the template file, or the classpath resource of its name when there is no such file */
	public static JasperReport getJasperReport( ru.seltevo.bgbilling.server.util.DefaultServerSetup setup, java.net.URI template )
		throws BGException
	{
		java.io.File file = new java.io.File( template );
		URL url = BGReportTemplate.class.getClassLoader().getResource( file.getName() );
		try
		{
			if( file.exists() || url == null )
			{
				url = template.toURL();
			}
		}
		catch( java.net.MalformedURLException e )
		{
			throw new BGException( "Ошибка шаблона отчёта " + template, e );
		}
		return getJasperReport( setup instanceof Setup ? (Setup)setup : Setup.getSetup(), url );
	}
}
