/*
 * Base for runnables that carry a request ID and the Handler they post themselves to.
 */
package mobi.jalvato.android.cache;

import android.os.Handler;

public abstract class HandlerTask implements Runnable
{
	protected final int requestId;
	protected final Handler handler;

	protected HandlerTask(int requestId, Handler handler)
	{
		this.requestId = requestId;
		this.handler = handler;
	}
}
