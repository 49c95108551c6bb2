/*
 * Throttles login attempts per channel by remembering recent failures and refusing attempts when
 * too many fall inside a time window. instance hands out one shared timer per channel name,
 * recordFailure appends to its bounded failure list, and canAttempt counts how many of those
 * entries are still recent.
 */
package com.valbevan.fusionreactor.fim.legacy.support;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class AuthenticationTimer
{
	private static HashMap timers= new HashMap();
	private LinkedList failures= new LinkedList();
	private String channelName;
	int occurrences;
	long timeout;

	private static IConfiguration configuration= null;

	private AuthenticationTimer(int occurrences, long timeout, String channelName, IConfiguration configuration)
	{
		this.timeout= timeout;
		this.occurrences= occurrences;
		this.channelName= channelName;
		AuthenticationTimer.configuration= configuration;
	}

	public static AuthenticationTimer instance( String channelName, IConfiguration configuration)
	{
		if (!timers.containsKey(channelName))
		{
			// Limits are read only when a channel's timer is first created; later calls for the
			// same channel ignore the configuration argument. Defaults are three failures per 5000
			// ms.
			int occurrences= configuration.getIntValue("authentication.occurrences", 3);
			long timeout= configuration.getLongValue("authentication.timeout", 5000L);
			timers.put(channelName, new AuthenticationTimer(occurrences, timeout, channelName, configuration));
		}
		return (AuthenticationTimer) timers.get(channelName);
	}

	public synchronized void recordFailure(String user, String password, InetAddress address)
	{
		FailureRecord rec= new FailureRecord(user, address, System.currentTimeMillis(), password);
		failures.add(rec);
		// Keeps at most occurrences entries, dropping the oldest, since canAttempt never needs
		// more than that many.
		while (failures.size() > occurrences)
		{
			failures.removeFirst();
		}
	}


	public synchronized boolean canAttempt()
	{
		// count the failures that happened within the timeout window
		long cutoffTime= System.currentTimeMillis() - timeout;
		int n= 0;
		for (ListIterator iter= failures.listIterator(); iter.hasNext();)
		{
			FailureRecord rec= (FailureRecord) iter.next();
			if (rec.getTime() > cutoffTime)
			{
				n++;
			}
		}

		// With 3 occurrences and a 5000 ms timeout, three failures in the last five seconds give n
		// = 3 and block; once the oldest is over five seconds old, n drops to 2 and attempts are
		// allowed again.
		return (n < occurrences);
	}

	private class FailureRecord
	{
		private String user;
		private InetAddress address;
		private long time;
		private String password;

		public FailureRecord(String user, InetAddress address, long time, String password)
		{
			this.user= user;
			this.address= address;
			this.time= time;
			this.password= password;
		}

		public String getUser()
		{
			return this.user;
		}

		public InetAddress getAddress()
		{
			return this.address;
		}

		public long getTime()
		{
			return this.time;
		}

		public String getPassword()
		{
			return this.password;
		}

		@Override
		public String toString()
		{
			return "Login Failure (Channel: " + channelName + ") [user=" + user + ", " + "address=" + address + "]";
		}
	}
}
