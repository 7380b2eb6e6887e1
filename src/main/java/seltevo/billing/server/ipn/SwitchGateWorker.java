/*
 * Turns switch ports on or off over SNMP according to each user status. Every rule text is a
 * comma-separated list of interface numbers. Each number becomes a SET of the IF-MIB ifAdminStatus
 * column for that interface, and all of them go into one PDU that is sent once. doSync then polls
 * requestCount until update, registered as the PDU's observer, has counted the response down. On
 * an agent error, update records the error, destroys the shared context and interrupts the worker.
 * doSync's finally block destroys the context in every case.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.util.SnmpUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.pdu.OneSetPdu;
import uk.co.westhawk.snmp.stack.AgentException;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.SetPdu;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;

/**
 * Обработчик для шлюзов, который работают в режиме включаю/выключаю порты.
 * Задание обрабатывается через SNMP.
 */
public class SwitchGateWorker
    extends GateWorker
    implements Observer
{
    /** Common prefix for all pdus */
    private static final String PDU_PREFIX = "1.3.6.1.2.1.2.2.1.7";
    
    /**
     * Incremented after the send and decremented in update; waitResponse returns only when the two
     * balance at zero.
     */
    private int requestCount = 0;
    
    /**
     * Kept in a field so update can destroy it when the agent reports an error.
     */
    private SnmpContext context;

    @Override
    protected void doSync()
    {
        String host = gate.getHost();
        int port = gate.getPort();
        int gid = gate.getId();

        if( log.isDebugEnabled() )
        {
            log.debug( gid + " gate: " +
                       host + ":" + port + " commutinty " + gate.getKeyword() );
        }

        try
        {
            // A blank setting means version 1, "0" turns synchronisation off, "2" or "2c" selects
            // v2c, and any other value falls back to a v1 context.
            String snmpVersion = gate.getGateType().getConfigOption( "snmp.version" );
            if( Utils.isBlankString( snmpVersion ) )
            {
                snmpVersion = "1";
            }
            if( log.isDebugEnabled() )
            {
                log.debug( "SNMP version: " + snmpVersion );
            }
            if( snmpVersion.equals( "0" ) )
            {
                return;
            }

            if( snmpVersion.equals( "2" ) || snmpVersion.equals( "2c" ) )
            {
                context = new SnmpContextv2c( host, port );
            }
            else
            {
                context = new SnmpContext( host, port );
            }

            context.setCommunity( gate.getKeyword() );

            SnmpUtils.setBufferSizes( context, 2, 2 );
            SetPdu setPdu = new OneSetPdu( context );
            // Retry waits in milliseconds, one per further attempt.
            setPdu.setRetryIntervals( new int[]{500, 1000, 2000, 5000, 5000} );

            setPdu.addObserver( this );

            for( UserStatus status : statusList )
            {
                String ports = status.rule.getRuleText();
                StringTokenizer st = new StringTokenizer( ports, "," );
                while( st.hasMoreTokens() )
                {
                    // Tokens are trimmed, and non-numeric or negative ones yield -1 and are
                    // skipped: "1, 3,x" sets ports 1 and 3.
                    int ifNumber = Utils.parseInt( st.nextToken().trim(), -1 );
                    if( ifNumber >= 0 )
                    {
                        // Status 0 writes 1 (up), and any other status writes 2 (down); port 3
                        // becomes OID 1.3.6.1.2.1.2.2.1.7.3.
                        int value = 2;

                        if( status.status == 0 )
                            value = 1;
                        else
                            value = 2;

                        setPdu.addOid(
                            new StringBuilder( PDU_PREFIX )
                                .append( "." )
                                .append( ifNumber ).toString(),
                            new AsnInteger( value ) );
                        if( log.isDebugEnabled() )
                        {
                            log.debug( "Add oid " + host + " " + PDU_PREFIX + "." + ifNumber + " i " + value );
                        }
                    }
                }
            }

            // One PDU carries every port of every status; it is sent even when no OID was added.
            setPdu.send();
            requestCount++;
            waitResponse();
        }
        catch( Exception e )
        {
            // Failures are rethrown unchecked instead of being recorded in gateErrors.
            throw new RuntimeException( e );
        }
        finally
        {
            if( context != null )
            {
                context.destroy();
            }
        }
        
    }

    /**
     * Ждем получения всех ответов.
     */
    protected void waitResponse()
        throws InterruptedException
    {
        // Checks every 100 ms and returns once update has run for the single request sent.
        while( requestCount != 0 )
            Thread.sleep( 100L );
    }

    @Override
    public void update( Observable o, Object arg )
    {
        // Decremented before the error check, so waitResponse ends on both a response and an agent
        // error.
        requestCount--;
        if( arg instanceof AgentException )
        {
            log.error( arg );
            gateErrors.append( "Ошибка шлюза " + gate.getHost() + " : "  + ((AgentException)arg).getMessage() );
            if( context != null )
            {
                context.destroy();
            }
            interrupt();
        }
    }
}
