package seltevo.billing.server.ipn;

import seltevo.billing.server.BillingServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

import static org.junit.Assert.assertEquals;

/**
 * The billing server stand-in started once in-process on free loopback ports over the test database,
 * and the client's way of calling it: form posts to /executer and /webexecuter.
 */
public class ServerFixture
{
	/**
	 * Static and shared by every test class in the JVM, so state left in the database carries over
	 * between classes.
	 */
	public static Setup setup;
	public static BillingServer server;
	public static String base;
	public static int wsPort;

	/**
	 * Synchronized and idempotent: after the first call it returns at once.
	 */
	public static synchronized void start()
		throws Exception
	{
		if( server != null )
		{
			return;
		}
		setup = new Setup( "ipn_test" );
		// Port 0 lets the server pick a free port. base is built from getPort() below.
		setup.put( "server.port", "0" );
		// The web service port is found by opening and closing a socket on port 0.
		try( ServerSocket socket = new ServerSocket( 0 ) )
		{
			wsPort = socket.getLocalPort();
		}
		setup.put( "ws.port", String.valueOf( wsPort ) );
		Setup.setSetup( setup );
		server = new BillingServer( setup );
		server.startModule();
		server.start();
		base = "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** Starts the server (once) and runs the statements that bring the test's rows to their start, before each test. */
	public static void startWith( String... statements )
		throws Exception
	{
		start();
		sql( statements );
	}

	/**
	 * params are key, value pairs. Only values are URL-encoded, and an odd count throws
	 * ArrayIndexOutOfBoundsException. getInputStream throws IOException on an error status, so the
	 * caller never sees such a body.
	 */
	public static byte[] post( String path, String... params )
		throws Exception
	{
		StringBuilder body = new StringBuilder();
		for( int i = 0; i < params.length; i += 2 )
		{
			body.append( i == 0 ? "" : "&" ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], "UTF-8" ) );
		}
		HttpURLConnection http = (HttpURLConnection)new URL( base + path ).openConnection();
		http.setDoOutput( true );
		try( OutputStream out = http.getOutputStream() )
		{
			out.write( body.toString().getBytes( StandardCharsets.UTF_8 ) );
		}
		try( InputStream in = http.getInputStream() )
		{
			return in.readAllBytes();
		}
	}

	/** A desktop request of module ipn (mid 1): the reply document. */
	public static Document call( String... params )
		throws Exception
	{
		// module=ipn and mid=1 are put first, and the caller's pairs follow.
		String[] all = new String[params.length + 4];
		all[0] = "module";
		all[1] = "ipn";
		all[2] = "mid";
		all[3] = "1";
		System.arraycopy( params, 0, all, 4, params.length );
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( post( "executer", all ) ) );
	}

	/** The reply root, checked to be status ok. */
	public static Element ok( String... params )
		throws Exception
	{
		Element root = call( params ).getDocumentElement();
		// The reply text is the failure message, so a refused request shows the server's error.
		assertEquals( root.getTextContent(), "ok", root.getAttribute( "status" ) );
		return root;
	}

	/** The error text of a reply that must be an error. */
	public static String error( String... params )
		throws Exception
	{
		Element root = call( params ).getDocumentElement();
		assertEquals( "error", root.getAttribute( "status" ) );
		return root.getTextContent();
	}

	/** A web cabinet page of contract cid. */
	public static String web( int cid, String... params )
		throws Exception
	{
		// Adds cid after module and mid, so a page always opens as that contract.
		String[] all = new String[params.length + 6];
		all[0] = "module";
		all[1] = "ipn";
		all[2] = "mid";
		all[3] = "1";
		all[4] = "cid";
		all[5] = String.valueOf( cid );
		System.arraycopy( params, 0, all, 6, params.length );
		return new String( post( "webexecuter", all ), StandardCharsets.UTF_8 );
	}

	public static void sql( String... statements )
		throws Exception
	{
		// A new pooled connection per call. Each statement runs with executeUpdate, so none may be
		// a query.
		try( Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement() )
		{
			for( String s : statements )
			{
				st.executeUpdate( s );
			}
		}
	}

	/** The first column of the first row, or null. */
	public static String value( String query )
		throws Exception
	{
		try( Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( query );
			// Null both for no row and for an SQL NULL in the first column. contractClose relies
			// on the latter.
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	public static int id( String query )
		throws Exception
	{
		// Throws NumberFormatException when the query returns no row or NULL.
		return Integer.parseInt( value( query ) );
	}
}
