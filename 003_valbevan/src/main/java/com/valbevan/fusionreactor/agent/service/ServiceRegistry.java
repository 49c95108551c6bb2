/*
 * Gives process-wide static access to the agent's services. The advice factory service and the
 * filter service are created once and shared. The application and transaction naming services are
 * looked up on the transit hook at every call, and a do-nothing sink is returned when that lookup
 * throws a NullPointerException.
 */
package com.valbevan.fusionreactor.agent.service;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

/**
 * Holds the services the agent exposes. The naming services fall back to
 * no-op implementations when no transit implementation is available.
 */
public class ServiceRegistry {
	/**
	 * Both fields are created once, when the class initializes, so every caller of the getters
	 * shares the same instances.
	 */
	private static IAdviceFactoryService adviceFactoryService = new AdviceFactoryServiceImpl();
	private static FilterService servletService = new FilterService();
	
	/**
	 * Used when transit is unavailable: every setter and updater ignores its arguments,
	 * getDefaultApplicationName returns null and auto naming reports false.
	 */
	private static IApplicationNamingService sinkApplicationNamingService = new IApplicationNamingService() {

		@Override
		public void setApplicationName(String name, ApplicationName.Source source)
				throws IllegalStateException {
		}

		@Override
		public void setApplicationName(BaseTransaction transaction,
				String name, ApplicationName.Source source) throws IllegalArgumentException {
		}

		@Override
		public void setApplicationName(BaseTransaction transaction,
				ApplicationName name) throws IllegalArgumentException {
		}

		@Override
		public void updateApplicationName(String name, ApplicationName.Source source)
				throws IllegalStateException {
		}

		@Override
		public void updateApplicationName(BaseTransaction transaction,
				String name, ApplicationName.Source source) throws IllegalArgumentException {
		}

		@Override
		public void updateApplicationName(BaseTransaction transaction,
				ApplicationName name) throws IllegalArgumentException {
		}

		@Override
		public ApplicationName getDefaultApplicationName() {
			return null;
		}

		@Override
		public boolean isAutoNamingEnabled() {
			return false;
		}
		
	};
	
	/**
	 * Transaction counterpart of the application sink: setters do nothing, the default name is
	 * null and auto naming is off.
	 */
	private static ITransactionNamingService sinkTransactionNamingService = new ITransactionNamingService() {

		@Override
		public void setTransactionName(String name, TransactionName.Source source)
				throws IllegalStateException {
		}

		@Override
		public void setTransactionName(BaseTransaction transaction,
				String name, TransactionName.Source source) throws IllegalArgumentException {
		}

		@Override
		public void setTransactionName(BaseTransaction transaction,
				TransactionName name) throws IllegalArgumentException {
		}

		@Override
		public TransactionName getDefaultTransactionName() {
			return null;
		}

		@Override
		public boolean isAutoNamingEnabled() {
			return false;
		}
		
	};
	
	public static IAdviceFactoryService getAdviceFactoryService() {
		return adviceFactoryService;
	}

	public static FilterService getFilterService(){
		return servletService;
	}
	
	public static IApplicationNamingService getApplicationNamingService() {
		
		// Resolved on every call rather than cached, so once getTransit yields a working transit
		// its service is returned; a caller that stored the sink keeps ignoring names.
		try{ 
			return AgentImplementationHook.getTransit().getApplicationNamingService();
		} catch(NullPointerException npe) {
			return sinkApplicationNamingService;
		}
	}
	
	public static ITransactionNamingService getTransactionNamingService() {
		
		// Same lookup and NullPointerException fallback as getApplicationNamingService, here for
		// transaction naming.
		try{ 
			return AgentImplementationHook.getTransit().getTransactionNamingService();
		} catch(NullPointerException npe) {
			return sinkTransactionNamingService;
		}
	}
}
