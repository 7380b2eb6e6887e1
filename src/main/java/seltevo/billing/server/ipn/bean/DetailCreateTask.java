/*
 * Carries the parameters of one request to build a traffic detail report. DetailCreateTaskManager
 * serializes the whole object into a database row and getNextTask reads it back. The module field
 * tells which group of fields applies: the dialup fields hold a login, session times, a session IP
 * and a net list, while the ipn fields hold an address span, an interface set and an hour. The
 * remaining fields are shared: the data source id, the email, file name, logins and count. Every
 * method is a plain getter or setter over one field.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.IpNet;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Задание на создание детализации.
 * 
 */
public class DetailCreateTask implements Serializable
{
    /**
     * These are the values for module; a new task defaults to IPN_MODULE.
     */
    public static final int DIALUP_MODULE = 1;
    public static final int IPN_MODULE = 2;

    private int module = IPN_MODULE;
    private int sourceId;
    private String email;

    // dialup module
    private String dialupLogin;
    private Calendar sessionStart;
    private Calendar sessionEnd;
    private long dialupSessionIp;
    private List<IpNet> dialupNetList;

    // ipn module

    /**
     * Диапазон - начальный адрес.
     */
    private long ipnFromAddr;

    /**
     * Диапазон - конечный адрес.
     */
    private long ipnToAddr;

    /**
     * Интерфейсы источника данных.
     */
    private Set<Integer> ipnIfaceSet;

    private Calendar ipnHour;

    /**
     * Признак периода в месяц.
     */
    private boolean monthPeriod = false;

    private String fileName;
    
    private String logins;
    private int count;
    
    public int getCount()
    {
        return count;
    }
    
    public void setCount( int count )
    {
        this.count = count;
    }

    public String getLogins()
    {
        return logins;
    }
    
    public void setLogins( String logins )
    {
        this.logins = logins;
    }
    
    public String getFileName()
    {
        return fileName;
    }

    public void setFileName( String fileName )
    {
        this.fileName = fileName;
    }

    public boolean isMonthPeriod()
    {
        return monthPeriod;
    }

    public void setMonthPeriod( boolean monthPeriod )
    {
        this.monthPeriod = monthPeriod;
    }

    public Calendar getIpnHour()
    {
        return ipnHour;
    }

    public void setIpnHour( Calendar hour )
    {
        this.ipnHour = hour;
    }

    public String getDialupLogin()
    {
        return dialupLogin;
    }

    public void setDialupLogin( String dialupLogin )
    {
        this.dialupLogin = dialupLogin;
    }

    public Calendar getSessionStart()
    {
        return sessionStart;
    }

    public void setSessionStart( Calendar dialupSessionStart )
    {
        this.sessionStart = dialupSessionStart;
    }

    public Calendar getSessionEnd()
    {
        return sessionEnd;
    }

    public void setSessionEnd( Calendar dialupSesssionEnd )
    {
        this.sessionEnd = dialupSesssionEnd;
    }

    public long getIpnFromAddr()
    {
        return ipnFromAddr;
    }

    public void setIpnFromAddr( long ipnFromAddr )
    {
        this.ipnFromAddr = ipnFromAddr;
    }

    public long getIpnToAddr()
    {
        return ipnToAddr;
    }

    public void setIpnToAddr( long ipnToAddr )
    {
        this.ipnToAddr = ipnToAddr;
    }

    public int getModule()
    {
        return module;
    }

    /**
     * The value is stored without being checked against DIALUP_MODULE or IPN_MODULE.
     */
    public void setModule( int module )
    {
        this.module = module;
    }

    /**
     * Returns the stored set itself, so changes the caller makes to it also change the task.
     */
    public Set<Integer> getIpnIfaceSet()
    {
        return ipnIfaceSet;
    }

    public void setIpnIfaceSet( Set<Integer> ipnIfaceSet )
    {
        this.ipnIfaceSet = ipnIfaceSet;
    }

    public int getSourceId()
    {
        return sourceId;
    }

    /**
     * DetailCreateTaskManager.addTask writes this value to the source_id column and getNextTask
     * selects by it, so it must be set before the task is queued.
     */
    public void setSourceId( int sourceId )
    {
        this.sourceId = sourceId;
    }

    public long getDialupSessionIp()
    {
        return dialupSessionIp;
    }

    public void setDialupSessionIp( long dialupSessionIp )
    {
        this.dialupSessionIp = dialupSessionIp;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail( String email )
    {
        this.email = email;
    }

    public List<IpNet> getDialupNetList()
    {
        return dialupNetList;
    }

    public void setDialupNetList( List<IpNet> dialupNetList )
    {
        this.dialupNetList = dialupNetList;
    }
}
