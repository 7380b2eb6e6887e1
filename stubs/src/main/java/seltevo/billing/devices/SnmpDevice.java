// Device stand-in (not the host; stands in for SNMP switches): an SNMP v1/v2c agent on snmp4j on
// a loopback UDP port. It keeps every value SET (and prints it), answers GET and GETNEXT from
// them, and holds its own system and SNMP engine objects. A row created by a SET gets the default
// columns of its table listed in snmp_device.properties.
// Start: java seltevo.billing.devices.SnmpDevice <port>
package seltevo.billing.devices;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpDevice
    implements CommandResponder
{
    private final TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();
    private final Map<OID, Variable> defaults = new TreeMap<OID, Variable>();
    private final List<String> sets = Collections.synchronizedList( new ArrayList<String>() );
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    public SnmpDevice( int port ) throws IOException
    {
        transport = new DefaultUdpTransportMapping( new UdpAddress( InetAddress.getLoopbackAddress(), port ) );
        snmp = new Snmp( transport );
        mib.put( SnmpConstants.sysDescr, new OctetString( "SNMP device stand-in" ) );
        mib.put( SnmpConstants.snmpEngineID, new OctetString( MPv3.createLocalEngineID() ) );
        mib.put( new OID( "1.3.6.1.6.3.10.2.1.2.0" ), new Integer32( 1 ) );
        Properties columns = new Properties();
        try( InputStream in = SnmpDevice.class.getResourceAsStream( "/snmp_device.properties" ) )
        {
            columns.load( in );
        }
        for( String column : columns.stringPropertyNames() )
        {
            String[] value = columns.getProperty( column ).split( ":", 2 );
            defaults.put( new OID( column ), value[0].equals( "integer" ) ? new Integer32( Integer.parseInt( value[1] ) )
                : value[0].equals( "ip" ) ? new IpAddress( value[1] ) : OctetString.fromHexString( value[1].replace( ' ', ':' ) ) );
        }
        snmp.addCommandResponder( this );
        snmp.listen();
    }

    public static void main( String[] args ) throws Exception
    {
        SnmpDevice device = new SnmpDevice( Integer.parseInt( args[0] ) );
        System.out.println( "SNMP device on 127.0.0.1:" + device.getPort() );
        Thread.currentThread().join();
    }

    public int getPort()
    {
        return transport.getListenAddress().getPort();
    }

    public void close() throws IOException
    {
        snmp.close();
    }

    /** SETs received so far, "oid = value" each. */
    public List<String> getSets()
    {
        synchronized( sets )
        {
            return new ArrayList<String>( sets );
        }
    }

    private void addDefaults( OID oid )
    {
        for( Map.Entry<OID, Variable> column : defaults.entrySet() )
        {
            OID entry = new OID( column.getKey().getValue(), 0, column.getKey().size() - 1 );
            if( oid.startsWith( entry ) && oid.size() > column.getKey().size() )
            {
                OID index = new OID( oid.getValue(), column.getKey().size(), oid.size() - column.getKey().size() );
                mib.putIfAbsent( new OID( column.getKey() ).append( index ), column.getValue() );
            }
        }
    }

    /**
     * Any community string is accepted here, as snmp4j leaves that check to the responder, unlike
     * an SNMP agent that checks communities and drops requests with an unknown one.
     */
    @Override
    public synchronized <A extends Address> void processPdu( CommandResponderEvent<A> event )
    {
        PDU request = event.getPDU();
        if( request == null )
        {
            return;
        }
        PDU response = (PDU)request.clone();
        response.setType( PDU.RESPONSE );
        response.setErrorStatus( PDU.noError );
        response.setErrorIndex( 0 );
        boolean v1 = event.getMessageProcessingModel() == 0;
        for( int i = 0; i < response.size(); i++ )
        {
            VariableBinding vb = response.get( i );
            Variable value = null;
            // A GETBULK request matches no case, so each of its bindings gets noSuchObject,
            // whereas an SNMP v2c agent answers GETBULK with successive next objects.
            switch( request.getType() )
            {
                // A SET of any OID and any value type is stored and answered with noError, while a
                // real agent answers an object it does not implement or cannot write with an error
                // status.
                case PDU.SET:
                    mib.put( vb.getOid(), vb.getVariable() );
                    addDefaults( vb.getOid() );
                    String set = vb.getOid() + " = " + vb.getVariable();
                    sets.add( set );
                    System.out.println( "SNMP:" + getPort() + " SET " + set );
                    continue;
                case PDU.GET:
                    value = mib.get( vb.getOid() );
                    break;
                case PDU.GETNEXT:
                    Map.Entry<OID, Variable> next = mib.higherEntry( vb.getOid() );
                    if( next != null )
                    {
                        vb.setOid( next.getKey() );
                        value = next.getValue();
                    }
                    break;
            }
            if( value != null )
            {
                vb.setVariable( value );
            }
            else if( v1 )
            {
                response.setErrorStatus( PDU.noSuchName );
                response.setErrorIndex( i + 1 );
                break;
            }
            else
            {
                vb.setVariable( request.getType() == PDU.GETNEXT ? Null.endOfMibView : Null.noSuchObject );
            }
        }
        try
        {
            event.getMessageDispatcher().returnResponsePdu( event.getMessageProcessingModel(), event.getSecurityModel(),
                                                            event.getSecurityName(), event.getSecurityLevel(), response,
                                                            event.getMaxSizeResponsePDU(), event.getStateReference(),
                                                            new StatusInformation() );
        }
        catch( Exception e )
        {
            System.out.println( "SNMP: " + e );
        }
        event.setProcessed( true );
    }
}
