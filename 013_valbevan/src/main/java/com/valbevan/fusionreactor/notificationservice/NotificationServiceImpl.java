/*
 * Exposes the notification API as a declarative service. The getNotification overloads only build
 * DefaultNotification objects, and nothing is held until the caller passes one to
 * registerNotification. That method and deregisterNotification forward to the NotificationManager
 * singleton.
 */
package com.valbevan.fusionreactor.notificationservice;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Felix SCR annotations: the component is activated as soon as it resolves, ignores configuration,
 * and is published as a service under its interface.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class NotificationServiceImpl implements INotificationService {

    
    public INotification getNotification(String title, String message, short severity, boolean dismissable,INotificationSource source) {
        return new DefaultNotification(title, message, severity, dismissable, source);
    }
    
    public INotification getNotification(String title, String message, INotificationSource source) {
        return new DefaultNotification(title, message, source);
    }

    public INotification getNotification(String title, String message, boolean dismissable, INotificationSource source) {
        return new DefaultNotification(title, message, dismissable, source);
    }
    
    public INotification getNotification(String title, String message, short severity, boolean dismissable, final String name, final String id) {
        // Wraps the given name and id in a source that returns them unchanged; as clearFor
        // compares source IDs, notifications built with the same id string are cleared together.
        INotificationSource source = new INotificationSource() {
            public String getName() {
                return name;
            }
            public String getID() {
                return id;
            }
        };
        
        return new DefaultNotification(title, message, severity, dismissable, source);
    }
    
    public INotification getNotification(String title, String message, final String name, final String id) {
        INotificationSource source = new INotificationSource() {
            public String getName() {
                return name;
            }
            public String getID() {
                return id;
            }
        };
        
        return new DefaultNotification(title, message, source);
    }


    public INotification getNotification(String title, String message, boolean dismissable, final String name, final String id) {
        INotificationSource source = new INotificationSource() {
            public String getName() {
                return name;
            }
            public String getID() {
                return id;
            }
        };
        
        return new DefaultNotification(title, message, dismissable, source);
        
    }
	
    /**
     * Holds this service's lock, then the manager takes its own lock inside.
     */
    public synchronized void deregisterNotification(INotification n) {
        NotificationManager.instance().deregisterNotification(n);
    }
    
    public synchronized void registerNotification(INotification n) {
        NotificationManager.instance().registerNotification(n);
    }

    /**
     * @return the manager holding the live notifications
     */
    public INotificationManager getManagerInstance() {
        // Returns the current singleton, which is a new, empty manager if shutdown ran since the
        // last call.
        return NotificationManager.instance();
    }
}
