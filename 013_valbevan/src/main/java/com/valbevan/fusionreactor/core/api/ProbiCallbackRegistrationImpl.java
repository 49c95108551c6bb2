/*
 * Ties a user IProbiCallback to the OSGi service registry: the constructor registers an inner
 * ISampler at once, and cancel unregisters it. When polled, the sampler's isTime lets a sample
 * through at most once per period, and sample runs the callback, forwarding each posted id and
 * value to the store.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.fusionreactor.api.IProbiCallback;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ProbiCallbackRegistrationImpl implements IProbiCallback.ICallbackRegistration {

	private final IProbiCallback callback;
	private final long period;
	private final UserSampler userSampler;
	private final ServiceRegistration<ISampler> iSamplerServiceRegistration;

	public ProbiCallbackRegistrationImpl(IProbiCallback callback, long period, BundleContext context) {
		this.callback = callback;
		this.period = period;
		this.userSampler = new UserSampler( this );
		iSamplerServiceRegistration = context.registerService(ISampler.class, userSampler, new Hashtable<String, String>());
	}

	public void cancel() {
		if (iSamplerServiceRegistration != null) {
			try {
				// OSGi throws IllegalStateException when the service is already unregistered, so
				// repeated cancel calls stay quiet.
				iSamplerServiceRegistration.unregister();
			} catch (IllegalStateException ise) {
			}
		}
	}

	private class UserSampler implements ISampler {

		private final IProbiCallback.ICallbackRegistration registration;
		private long lastTime = -1L;

		private UserSampler(IProbiCallback.ICallbackRegistration registration) {
			this.registration = registration;
		}

		public void sample(final ISampler.IMetricStore store, ISampler.ILogger logger) throws Throwable {
			callback.callBack(new IProbiCallback.IMetricStore() {
				public void post(String id, Number value) {
					store.post(id, value);
				}
			});
		}

		@Override
		public boolean isTime(long now) {
			// The first poll always samples. After that, with period 5000 and lastTime 10000, now
			// 14999 returns false, and 15000 returns true and sets lastTime to 15000.
			if (lastTime == -1L) {
				lastTime = now;
				return true;
			}
			long delta = (now - lastTime);
			if (delta >= period) {
				lastTime = now;
				return true;
			}
			return false;
		}

		public void unregisterService() {
			registration.cancel();
		}
	}
}
