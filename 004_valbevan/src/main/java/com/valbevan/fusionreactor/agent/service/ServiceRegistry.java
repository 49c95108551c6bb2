/*
 * Holds static services shared by the agent: one advice factory service, one filter service, and
 * naming services taken from the transit hook. When the hook has no transit, the naming getters
 * hit a NullPointerException, catch it and return a do-nothing sink instead. Callers can therefore
 * use the naming result without first checking for a transit.
 */
package com.valbevan.fusionreactor.agent.service;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

public class ServiceRegistry
{

	/**
	 * Created once when the class loads and returned on every call, so factories added anywhere
	 * are seen by every lookup.
	 */
	private static IAdviceFactoryService adviceFactoryService = new AdviceFactoryServiceImpl();
	private static FilterService servletService = new FilterService();
	// Does nothing; returned when no transit is available
	private static IApplicationNamingService sinkApplicationNamingService = new IApplicationNamingService()
	{
		@Override
		public void setApplicationName(String applicationName, ApplicationName.Source source) throws IllegalStateException
		{
		}

		@Override
		public void setApplicationName(BaseTransaction transaction, String applicationName, ApplicationName.Source source) throws IllegalArgumentException
		{
		}

		@Override
		public void setApplicationName(BaseTransaction transaction, ApplicationName applicationName) throws IllegalArgumentException
		{
		}

		@Override
		public void updateApplicationName(String applicationName, ApplicationName.Source source) throws IllegalStateException
		{
		}

		@Override
		public void updateApplicationName(BaseTransaction transaction, String applicationName, ApplicationName.Source source) throws IllegalArgumentException
		{
		}

		@Override
		public void updateApplicationName(BaseTransaction transaction, ApplicationName applicationName) throws IllegalArgumentException
		{
		}

		@Override
		public ApplicationName getDefaultApplicationName()
		{
			// The sink offers no default name, so callers must accept null here.
			return null;
		}

		@Override
		public boolean isAutoNamingEnabled()
		{
			// The sink reports auto naming as off.
			return false;
		}
	};

	// Does nothing; returned when no transit is available
	private static ITransactionNamingService sinkTransactionNamingService = new ITransactionNamingService()
	{

		@Override
		public void setTransactionName(String transactionName, TransactionName.Source source) throws IllegalStateException
		{
		}

		@Override
		public void setTransactionName(BaseTransaction transaction, String transactionName, TransactionName.Source source) throws IllegalArgumentException
		{
		}

		@Override
		public void setTransactionName(BaseTransaction transaction, TransactionName transactionName) throws IllegalArgumentException
		{
		}

		@Override
		public TransactionName getDefaultTransactionName(BaseTransaction transaction)
		{
			// Like the application sink, this gives no default transaction name.
			return null;
		}

		@Override
		public boolean isAutoNamingEnabled()
		{
			// The sink reports auto naming as off.
			return false;
		}
	};

	public static IAdviceFactoryService getAdviceFactoryService()
	{
		return adviceFactoryService;
	}

	public static FilterService getFilterService()
	{
		return servletService;
	}

	public static IApplicationNamingService getApplicationNamingService()
	{
		try
		{
			// Any NullPointerException raised on this line, including the one from a missing
			// transit, makes the method return the sink.
			return AgentImplementationHook.getTransit().getApplicationNamingService();
		}
		catch(NullPointerException npe)
		{
			return sinkApplicationNamingService;
		}
	}

	public static ITransactionNamingService getTransactionNamingService()
	{
		try
		{
			// Works like the application getter: a NullPointerException here returns the
			// transaction sink.
			return AgentImplementationHook.getTransit().getTransactionNamingService();
		}
		catch(NullPointerException npe)
		{
			return sinkTransactionNamingService;
		}
	}
}
