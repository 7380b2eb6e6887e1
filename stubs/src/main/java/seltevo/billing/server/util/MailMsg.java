// Stand-in for the billing kernel's mail sender: javax.mail to the SMTP server of the settings
// mail.smtp.host / mail.smtp.port, sender mail.from, text encoding mail.encoding.
package seltevo.billing.server.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class MailMsg
{
    private static final Logger log = Logger.getLogger( MailMsg.class );

    private DefaultServerSetup setup;

    public MailMsg( DefaultServerSetup setup )
    {
        this.setup = setup;
    }

    public void sendMessage( String to, String subject, String text )
    {
        send( to, subject, text );
    }

    public void sendMessage( String to, String subject, Multipart content )
    {
        send( to, subject, content );
    }

    private void send( String to, String subject, Object content )
    {
        try
        {
            String encoding = setup.get( "mail.encoding", "koi8-r" );
            Properties props = new Properties();
            props.put( "mail.smtp.host", setup.get( "mail.smtp.host", "localhost" ) );
            props.put( "mail.smtp.port", setup.get( "mail.smtp.port", "25" ) );

            MimeMessage message = new MimeMessage( Session.getInstance( props ) );
            message.setFrom( new InternetAddress( setup.get( "mail.from", "billing@localhost" ) ) );
            // several addresses as Utils.checkEmail takes them, separated by ',' or ';'
            message.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to.replace( ';', ',' ) ) );
            message.setSubject( subject, encoding );
            message.setSentDate( new Date() );
            if( content instanceof Multipart )
                message.setContent( (Multipart)content );
            else
                message.setText( (String)content, encoding );
            Transport.send( message );
        }
        catch( Exception e )
        {
            log.error( "Mail to " + to + " not sent: " + e.getMessage(), e );
        }
    }
}
