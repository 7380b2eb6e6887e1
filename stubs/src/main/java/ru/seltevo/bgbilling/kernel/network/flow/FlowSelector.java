// Stand-in for the billing host's FlowSelector: decides whether a flow belongs to a client and its direction.
package ru.seltevo.bgbilling.kernel.network.flow;

public interface FlowSelector
{
	public static class Result
	{
		public final boolean isClientRecord;
		/** 1 - to the client, 2 - from the client */
		public final int direction;

		public Result( boolean isClientRecord, int direction )
		{
			this.isClientRecord = isClientRecord;
			this.direction = direction;
		}
	}

	public static final Result RESULT_OK_IN = new Result( true, 1 );
	public static final Result RESULT_OK_OUT = new Result( true, 2 );
	public static final Result RESULT_ERROR = new Result( false, 0 );
	public static final Result RESULT_ERROR_TIMESTAMPOUT = new Result( false, 0 );

	public Result test( long hourMillis, Data flow );
}
