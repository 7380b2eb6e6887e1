package seltevo.billing.server.ipn;

import seltevo.billing.common.IPUtils;

/**
 * класс хранения информации о пакете
 */
@Deprecated
public class LogRecord
{   
    /**
     * Set by whoever fills the record; nothing in this class reads it.
     */
    public boolean isFull;
    
    public long timeStamp; 
    // интерфейс отправителя (для таймстэмпа 65399)
    public int fromIface;
    // ip адрес отправителя
    public long fromIp;
    // порт отправителя; для таймстэмпа - старшие биты времени:
    // secs = fromPort<<16 | toPort;
    public int fromPort;
    // интерфейс получателя (для таймстэмпа 65399)
    public int toIface;
    // ip адрес получателя
    public long toIp;
    // порт получателя
    public int toPort;
    // размер пакета
    public long amount;

    // константы для определения, является ли пакет таймстэмпом
    public static final int TIMESTAMP_FROM_IFACE = 65399;
    public static final int TIMESTAMP_TO_IFACE = 65399;

    /**
     * пакет является таймстэмпом?
     */
    public boolean isTimeStamp()
    {
        // A record is a timestamp only when both interfaces carry the marker and amount is zero,
        // so a timestamp record must not be given an amount.
        if(amount==0 && fromIface==TIMESTAMP_FROM_IFACE
            && toIface==TIMESTAMP_TO_IFACE)
            return true;
        return false;
    }

    /**
     * таймстэмп для пакета
     */
    public long getTimeStamp()
    {
        // Rebuilds seconds from the two port halves and converts them to milliseconds. Example:
        // fromPort=1, toPort=2 gives (65536|2)*1000 = 65538000. The shift and OR are done in int,
        // so only fromPort values below 32768 give a positive result.
        return ((fromPort<<16) | toPort)*1000L;
    }

    /**
     * помечает запись как таймстэмп,
     * время кодируется в полях портов
     */
    public void setTimeStamp(long timeStamp)
    {
        /**
         * поля fromIface и toIface заменяются специальным кодом 0xFF77
         */
        fromIface = TIMESTAMP_FROM_IFACE;
        toIface   = TIMESTAMP_TO_IFACE;
        // The time is split into its high bits and its low 16 bits, so getTimeStamp() returns the
        // same value only when timeStamp is in seconds. A millisecond value would be multiplied by
        // 1000 a second time.
        fromPort = (int)(timeStamp>>16);
        toPort = (int)(timeStamp & 0xFFFF);
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(200);

        result.append(fromIface);
        result.append(" ");
        result.append(fromIp);
        result.append(" ");
        result.append(fromPort);
        result.append(" ");
        result.append(toIface);
        result.append(" ");
        result.append(toIp);
        result.append(" ");
        result.append(toPort);
        result.append(" ");
        result.append(amount);
        return result.toString();
    }

    /**
     * Unlike toString(), this prints the addresses as dotted strings and labels every field.
     */
    public String toLogString()
    {
        StringBuilder result = new StringBuilder(300);

        result.append("FROM_IFACE: ");
        result.append(fromIface);
        result.append("; FROM_IP: ");
        result.append(IPUtils.convertLongIpToString(fromIp)); 
        result.append("; FROM_PORT: ");
        result.append(fromPort);
        result.append("; TO_IFACE: ");
        result.append(toIface);
        result.append("; TO_IP: ");
        result.append(IPUtils.convertLongIpToString(toIp));
        result.append("; TO_PORT:");
        result.append(toPort);
        result.append("; AMOUNT: ");
        result.append(amount);
        return result.toString();
    }
}
