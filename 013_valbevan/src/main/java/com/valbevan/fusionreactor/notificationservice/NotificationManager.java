/*
 * Keeps the process-wide list of live notifications and is the one place they are added, removed,
 * looked up and marked read or unread. Each change writes a line built by logString to the
 * notification log. Removals are always logged, while adds and read changes are skipped when
 * suppressLogging is true. Removals and read-state changes are also reported to the notification's
 * own callback through state, notifyChange and notifyRemoved. The list is guarded by the manager's
 * lock in the synchronized methods, and shutdown drops the singleton, so the next instance call
 * starts with an empty list.
 */
package com.valbevan.fusionreactor.notificationservice;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotification.INotificationCallback;
import com.valbevan.fusionreactor.notifications.INotification.INotificationCallback.ENotificationState;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class NotificationManager implements INotificationManager {
	
	/**
	 * Created lazily by instance and set back to null by shutdown.
	 */
	private static NotificationManager instance = null;
	/**
	 * Raw list of INotification in registration order; register and deregister match entries by
	 * object identity, not equals.
	 */
	private List notifications;
	
	
	private NotificationManager() {
		super();
		notifications = new ArrayList();
	}
	
	public static NotificationManager instance() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		
		return instance;
	}
	
	public synchronized void clear() {
		notifications.clear();
	}
	
	public synchronized void registerNotification(INotification notification) {
	    // i is declared outside the loop because it is needed afterwards: when no identical
	    // instance is found it ends equal to size, which is the signal to append.
	    int i=0;
	    for (i=0; i<notifications.size();i++) {
	        INotification existingNotification = (INotification)notifications.get(i);
	        // Identity comparison, so a different object with equal content counts as new and is
	        // added.
	        if (existingNotification == notification) {
	            // Already registered
	            notifications.set(i, notification);
	            break;
	        }
	    }
	    
	    // Only a first registration logs CREATED and calls postRegistration; registering the same
	    // instance again changes nothing and calls neither.
	    if (i==notifications.size()) {
	        notifications.add(notification);
            if (!notification.suppressLogging())
                LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(notification, INotification.ACTION_CREATED));
            // Runs after the add, so postRegistration sees the notification already in the list.
            notification.postRegistration();
	    }	    
	}
	
	public synchronized  void deregisterNotification(INotification notification) {
	    // Without the flag the removal counts as internal, so preDeletion receives
	    // ACTION_DELETED_INTERNAL.
	    deregisterNotification(notification,false);
	}
	
	public synchronized  void deregisterNotification(INotification notification,boolean userAction) {
		for (Iterator iter = notifications.iterator(); iter.hasNext();) {
			INotification element = (INotification) iter.next();
			if (element == notification) {
			    LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(notification, INotification.ACTION_DELETED_INTERNAL));
                // preDeletion runs while the entry is still listed and the callback runs after
                // removal, both with the lock held; break stops after the first identical entry.
                element.preDeletion(userAction ? INotification.ACTION_DELETED_USER : INotification.ACTION_DELETED_INTERNAL);
				iter.remove();
				notifyRemoved(element);
				break;
			}
		}
	}
	
	/**
	 * Returns a snapshot array that later adds or removals do not change.
	 */
	public synchronized  INotification[] getNoifications() {
		return (INotification[])notifications.toArray(new INotification[notifications.size()]);
	}
		
    public synchronized void clearFor(INotificationSource supplier) {
        INotification n;
        for (Iterator iter = notifications.iterator(); iter.hasNext();) {
            n = (INotification) iter.next();
            // Matches by source ID string, so notifications from different source objects with the
            // same ID are cleared together; each listed notification needs a non-null source and
            // ID, as getID().equals is called on them.
            if (n.getSource().getID().equals(supplier.getID())) {
                LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(n, INotification.ACTION_DELETED_INTERNAL));
                n.preDeletion(INotification.ACTION_DELETED_INTERNAL);
                iter.remove();
                notifyRemoved(n);
            }
        }
    }
	
	public void shutdown() {
		// Empties the list without preDeletion, logging or callbacks; nulling instance makes the
		// next instance() call build a new manager.
		clear();
		instance=null;
	}
	
	public synchronized String getTocString() {
		// An empty list gives the empty string rather than "[0 Messages]".
		if (notifications.size() == 0) {
			return "";
		} else {
	        INotification n;
			int nInfo=0;
			int nWarning=0;
			int nError=0;			
			for (Iterator iter = notifications.iterator(); iter.hasNext();) {
				n = (INotification) iter.next();
				switch (n.getSeverity()) {
				case INotification.SEVERITY_INFO:
					nInfo++;
					break;
				case INotification.SEVERITY_WARNING:
					nWarning++;
					break;
				case INotification.SEVERITY_ERROR:
					nError++;
					break;
				}
			}
			// Only the three known severities are counted: two info, one error and one of severity
			// 7 give total 3 and "[3 Messages]".
			int total = nInfo+nWarning+nError;
			
			StringBuffer rs = new StringBuffer();
			rs.append("["+total+" Messages]");
			return rs.toString();
		}
	}
	
	public synchronized void deleteByHashcode(int hashcode) {
	    deleteByHashcode(hashcode,false);
	}
	
	public synchronized void deleteByHashcode(int hashcode,boolean userAction) {
	    delete(hashcode, userAction, true);
	}

	/**
	 * @return true if a notification was removed
	 */
	private boolean delete(int hashcode, boolean userAction, boolean fireEvent) {
        INotification c;
        boolean removed = false;
        
        for (Iterator iter = notifications.iterator(); iter.hasNext();) {
            c = (INotification) iter.next();
            // Every match is removed, not just the first, as the loop has no break; a
            // non-dismissable notification is never removed here even on a hash match, and removed
            // then stays false.
            if (c.hashCode() == hashcode && c.isDismissable()) {
                LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(c, INotification.ACTION_DELETED_INTERNAL));
                c.preDeletion(userAction ? INotification.ACTION_DELETED_USER : INotification.ACTION_DELETED_INTERNAL);
                iter.remove();
                removed = true;
                // With fireEvent false the entry is still logged, passed to preDeletion and
                // removed; only the callback is skipped.
                if (fireEvent) {
                    notifyRemoved(c);
                }
            }
        }
        return removed;
	}
	
	public synchronized INotification findByHashcode(int hashcode) {
		INotification c; 
		
		for (Iterator iter = notifications.iterator(); iter.hasNext();) {
			c = (INotification) iter.next();
			// Returns the first entry in registration order whose hashCode matches.
			if (c.hashCode() == hashcode) {
				return c;
			}
		}
		
		return null;
	}
	
	public synchronized INotification findById(String idString) {
        INotification c; 
        // UUID.fromString throws IllegalArgumentException for a malformed string before any entry
        // is checked.
        UUID idUUID = UUID.fromString(idString);
        
        for (Iterator iter = notifications.iterator(); iter.hasNext();) {
            c = (INotification) iter.next();
            if (c.getNotificationId().equals(idUUID)) {
                return c;
            }
        }
        
        return null;	    
	}
	
    /**
     * Fields are space separated in the order listed below; source name, title and message go
     * through toLogQuotedString, and the source must be non-null because its name is read.
     */
    public String logString(INotification notification, String action) {
        StringBuffer b = new StringBuffer();
        
        // [TIME] [LOGFILE VERSION] [STARTUP TIME] [ACTION] [SEVERITY] [SOURCE NAME] [TITLE] [MESSAGE] [ID/UUID]
        b.append(System.currentTimeMillis())
          .append(" ")
          .append(FusionReactor.logFileVersion)
          .append(" ")
          .append(FusionReactor.getStartedAt())
          .append(" ")
          .append(action)
          .append(" ")
          .append(DefaultNotification.decodeSeverity(notification.getSeverity()))
          .append(" ")
          .append(FusionReactor.toLogQuotedString(notification.getSource().getName()))
          .append(" ")
          .append(FusionReactor.toLogQuotedString(notification.getTitle()))
          .append(" ")
          .append(FusionReactor.toLogQuotedString(notification.getMessage()))
          .append(" ")
          .append(notification.getNotificationId());
        
        return b.toString();
    }
	
    public void setSeen(INotification notification, boolean seen) {
        if (notification==null) {
            return;
        }
        // The read state is captured first so notifyChange fires the callback only if it flips.
        ENotificationState before = state(notification);
        
        if (seen) {
            long ts=System.currentTimeMillis();
            
            
            if (!notification.suppressLogging()) {
                // Marking read logs unless the stored seen time already equals this millisecond,
                // and the time is always refreshed; marking an already read notification read
                // again updates it but fires no callback, as the state stays READ.
                if (notification.getSeen() != ts) {
                        LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(notification, INotification.ACTION_MARKED_READ));
                }
            }
            notification.setSeen(ts);
        } else {
            if (!notification.suppressLogging()) {
                // Marking unread logs only if the notification was seen, that is its seen time was
                // not -1.
                if (notification.getSeen() != -1) {
                    LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(notification, INotification.ACTION_MARKED_UNREAD));
                }
            }            
            notification.setSeen(-1);
        }
        notifyChange(notification, before);
    }
    
    /**
     * Takes a raw seen time where -1 means unread; a line is logged only when ts differs from the
     * stored time, as unread if ts is -1 and as read otherwise.
     */
    public void setSeen(INotification notification, long ts) {
        
        
        if (notification==null) {
            return;
        }
        ENotificationState before = state(notification);
        
        if (!notification.suppressLogging()) {
            if (notification.getSeen() != ts) {
                if (ts == -1) {
                    LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(notification, INotification.ACTION_MARKED_UNREAD));
                } else {
                    LogHandler.log(DefaultNotification.LOG_NOTIFICATION,logString(notification, INotification.ACTION_MARKED_READ));                
                }
            }
        }
        
        notification.setSeen(ts);
        notifyChange(notification, before);
    }

    public synchronized INotification[] getNotifications() {
        return getNoifications();
    }

    /**
     * @return a copy of the live notifications
     */
    public synchronized List<INotification> getNotificationList() {
        // A copy, so callers can iterate or change it without touching the live list or holding
        // the lock.
        return new ArrayList<INotification>(notifications);
    }

    /**
     * @return true if a notification was removed
     */
    public synchronized boolean deleteByHashCode(int hashCode) {
        return delete(hashCode, false, true);
    }

    /**
     * @param triggerEvent false to delete without telling the notification's callback
     * @return true if a notification was removed
     */
    public synchronized boolean deleteByHashCode(int hashCode, boolean triggerEvent) {
        // userAction is always false here, so preDeletion gets ACTION_DELETED_INTERNAL.
        return delete(hashCode, false, triggerEvent);
    }

    public synchronized INotification findByHashCode(int hashCode) {
        return findByHashcode(hashCode);
    }

    /**
     * Reports the notification's current state to its callback, e.g. after the notification was
     * changed directly.
     */
    public void fireEvent(INotification notification) {
        ENotificationState now = state(notification);
        // Start and end are the same, so the callback learns the current state without a
        // transition.
        callback(notification, now, now);
    }

    private static ENotificationState state(INotification notification) {
        // REMOVED is never produced here; only notifyRemoved passes it.
        return notification.isSeen() ? ENotificationState.READ : ENotificationState.NOTREAD;
    }

    private static void notifyChange(INotification notification, ENotificationState before) {
        ENotificationState after = state(notification);
        if (after != before) {
            callback(notification, before, after);
        }
    }

    private static void notifyRemoved(INotification notification) {
        // Called after the entry leaves the list; the start state still reports READ or NOTREAD.
        callback(notification, state(notification), ENotificationState.REMOVED);
    }

    /**
     * Tells the notification's callback, if it has one, of a change; a failing callback is logged.
     */
    private static void callback(INotification notification, ENotificationState start, ENotificationState end) {
        INotificationCallback callback = notification.getCallback();
        if (callback == null) {
            return;
        }
        try {
            // Only RuntimeException is caught, so a failing callback cannot stop a removal loop
            // partway; it runs on the caller's thread, under the manager's lock when called from
            // synchronized methods.
            callback.stateChange(start, end);
        } catch (RuntimeException e) {
            LogHandler.log(DefaultNotification.LOG_NOTIFICATION, "Notification callback failed: " + e);
        }
    }
}
