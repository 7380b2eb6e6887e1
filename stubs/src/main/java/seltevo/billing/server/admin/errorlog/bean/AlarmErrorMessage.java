// Stand-in for the billing host's AlarmErrorMessage: an alarm with its throttling key, subject and text.
package seltevo.billing.server.admin.errorlog.bean;

public class AlarmErrorMessage
{
	private final String key;
	private final String subject;
	private final String text;

	public AlarmErrorMessage( String key, String subject, String text )
	{
		this.key = key;
		this.subject = subject;
		this.text = text;
	}

	@Override
	public String toString()
	{
		return "[" + key + "] " + subject + ": " + text;
	}
}
