/*
 * Handles the "notification" immediate command. respond checks the mode and id fields of the
 * detail map. It then hands off to processResponse for a single id, LIST or DELETEALL, or to
 * multipleProcessResponse for a comma-separated list of ids. Notifications are addressed by their
 * hashCode, which LIST reports as "Hash" beside each entry. The manager is fetched again from the
 * bound notification service on every call and kept in a shared field. Bad input is reported by
 * throwing ImmediateCommandExcecutionException wrapping a NakError with a NAK code and one of the
 * public string constants, never by returning an error map.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ir.notification;

import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 *
 * NotificationResponder.java
 *
 * <blockquote><pre>
 * command: notification
 * detail:
 * {
 *  mode: LIST, DELETE, MARK_READ or DELETEALL,
 *  id: [notification id, or several separated by commas]
 * }
 * </pre></blockquote>
 *
 * <blockquote><pre>
 * Example:
 * {
 *  mode: DELETE,
 *  id: 987654321
 * }
 * </pre></blockquote>
 *
 *
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service( IImmediateCommandResponder.class )
@Property( name = "CommandProperty", value = "notification" )
public class NotificationResponder implements IImmediateCommandResponder {

   public static final String COMMAND = "notification";
   /**
    * Secondary error key used both when the id field is absent and when an id matches no
    * notification.
    */
   public static final String NAK_ERROR_ID_NOT_FOUND = "NOTIFICATION_ID_NOT_FOUND";
   /**
    * Used both for a missing mode and for an unknown mode value; only the NAK code tells the two
    * cases apart.
    */
   public static final String NAK_ERROR_MODE_NOT_FOUND = "MODE_NOT_FOUND";
   public static final String NAK_ERROR_INVALID_ID = "INVALID_NOTIFICATION_ID";
   /**
    * id is read from the request, while ids is only written, into multi-id replies, as the list's
    * toString, e.g. "[3, 7]".
    */
   private static final String ID = "id";
   private static final String IDS = "ids";
   private static final String MODE = "mode";
   /**
    * Injected through bindNotificationService; the component cannot activate without it.
    */
   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   private INotificationService notificationService;
   /**
    * Overwritten with getManagerInstance at the start of each process method, so it holds whatever
    * manager the latest call fetched.
    */
   private INotificationManager notificationManager;

   @Override
   public Map<String, Object> respond( String command, Map<String, Object> detail ) throws ImmediateCommandExcecutionException {
      // Mode is checked first; without it no id validation happens at all.
      if ( !detail.containsKey( MODE ) ) {
         throw new ImmediateCommandExcecutionException(
            new NakError( INakErrorConstants.NAK_INSUFFICIENT_COMMAND_DETAIL, NAK_ERROR_MODE_NOT_FOUND, "The mode must be provided in the command detail." ) );
      }

      Mode mode;
      try {
         // Matching is exact and case-sensitive against the Mode names, so "delete" fails, and a
         // present but null mode becomes the text "null" and fails too.
         mode = NotificationResponder.Mode.valueOf( String.valueOf( detail.get( MODE ) ) );
      } catch ( IllegalArgumentException iae ) {
         throw new ImmediateCommandExcecutionException(
            new NakError( INakErrorConstants.NOTIF_INVALID_COMMAND_MODE, NAK_ERROR_MODE_NOT_FOUND, "The chosen mode does not exist." ) );
      }

      // LIST and DELETEALL ignore any id and go straight to processResponse with -1 as the id.
      if ( !mode.equals( Mode.DELETEALL ) && !mode.equals( Mode.LIST ) ) {
         if ( !detail.containsKey( ID ) ) {
            throw new ImmediateCommandExcecutionException(
               new NakError( INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, NAK_ERROR_ID_NOT_FOUND, "Notification ID must be provided in the command detail." ) );
         } else {
            // split drops trailing empty strings, so "42," yields one element and takes the
            // single-id path, while "1,,2" keeps an empty middle element that fails parsing.
            String[] notiParam = String.valueOf( detail.get( ID ) ).split( "," );
            int notificationId;

            // DELETE and MARK_READ both act on a list of ids; ids that are not found are skipped.
            if ( notiParam.length > 1 ) {
               List<Integer> notificationIds = new ArrayList<Integer>();
               // Every element is parsed before anything changes, so one bad entry such as " 2"
               // (parseInt rejects the space) fails the whole request with nothing deleted or
               // marked.
               for ( String id : notiParam ) {
                  try {
                     notificationIds.add( Integer.parseInt( id ) );
                  } catch ( NumberFormatException nfe ) {
                     throw new ImmediateCommandExcecutionException(
                        new NakError( INakErrorConstants.NOTIF_INVALID_ID, NAK_ERROR_INVALID_ID, "An invalid notification ID was sent: " + id ) );
                  }
               }
               return multipleProcessResponse( notificationIds, mode );
            } else {
               // Process single ID
               try {
                  // Ids are int hash codes and may be negative; "-12345" parses normally.
                  notificationId = Integer.parseInt( notiParam[ 0 ] );
               } catch ( NumberFormatException nfe ) {
                  throw new ImmediateCommandExcecutionException(
                     new NakError( INakErrorConstants.NOTIF_INVALID_ID, NAK_ERROR_INVALID_ID, "An invalid notification ID was sent: " + notiParam[ 0 ] ) );
               }

               return processResponse( notificationId, mode );
            }
         }
      } else {
         return processResponse( -1, mode );
      }
   }

   /**
    * Builds the reply for one id or for the id-less modes; the map always carries mode and id, so
    * LIST and DELETEALL replies show id -1.
    */
   private Map<String, Object> processResponse( int notificationId, Mode mode ) throws ImmediateCommandExcecutionException {
      Map<String, Object> response = new HashMap<String, Object>();
      response.put( MODE, mode.toString() );
      response.put( ID, notificationId );
      notificationManager = notificationService.getManagerInstance();

      if ( notificationManager.findByHashCode( notificationId ) == null && mode.equals( Mode.LIST ) && mode.equals( Mode.DELETEALL ) ) {
         throw createNotificationNotFoundException( notificationId, "" );
      }

      if ( mode == Mode.LIST ) {
         Map<String, Object> notificationMap = new HashMap<String, Object>();
         // Each entry is keyed by its getNotificationId string, while the value DELETE and
         // MARK_READ need is the hashCode under "Hash"; every value is stringified, so Read is
         // "true" or "false".
         for ( INotification noti : notificationManager.getNotifications() ) {
            Map<String, String> values = new HashMap<String, String>();
            values.put( "Hash", String.valueOf( noti.hashCode() ) );
            values.put( "Title", noti.getTitle() );
            values.put( "Read", String.valueOf( noti.getSeen() ) );
            values.put( "Dismissible", String.valueOf( noti.isDismissable() ) );
            values.put( "Cloud Transfer Inhibited", String.valueOf( noti.isCloudTransferInhibited() ) );

            notificationMap.put( noti.getNotificationId().toString(), values );
         }
         response.put( "notifications", notificationMap );
      }

      else if ( mode == Mode.DELETE ) {
         // Unlike the multi-id path, a single id that deleteByHashCode reports as not removed is
         // an error, not a silent skip.
         boolean hasDeleted = notificationManager.deleteByHashCode( notificationId );
         if ( !hasDeleted ) {
            throw createNotificationNotFoundException( notificationId, "The Notification could not be deleted." );
         } else {
            response.put( "deleted", notificationId );
         }
      }

      else if ( mode == Mode.DELETEALL ) {
         // Deletes each listed notification by its hashCode; the reply carries no count or list of
         // what was removed.
         for ( INotification notification : notificationManager.getNotifications() ) {
            int id = notification.hashCode();
            notificationManager.deleteByHashCode( id );
         }
      }

      else if ( mode == Mode.MARK_READ ) {
         // Lookup comes before setSeen so a missing id is reported as not found instead of passing
         // null to setSeen.
         INotification notification = notificationManager.findByHashCode( notificationId );

         if ( notification == null ) {
            throw createNotificationNotFoundException( notificationId, "The Notification could not be set as seen." );
         } else {
            notificationManager.setSeen( notification, true );
            response.put( "marked", notificationId );
         }
      }
      return response;
   }

   /**
    * Called from respond only with two or more parsed ids, and only DELETE or MARK_READ reach it.
    * The reply lists just the ids acted on: ids [3, 8] with only 3 existing gives deleted [3].
    */
   private Map<String, Object> multipleProcessResponse( List<Integer> notificationIds, Mode mode ) throws ImmediateCommandExcecutionException {
      Map<String, Object> response = new HashMap<String, Object>();
      response.put( MODE, mode.toString() );
      response.put( IDS, notificationIds.toString() );
      notificationManager = notificationService.getManagerInstance();

      if ( notificationIds.size() < 1 ) {
         throw new ImmediateCommandExcecutionException(
            new NakError( INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, NAK_ERROR_ID_NOT_FOUND, "Notification IDs cannot be empty." ) );
      }

      if ( mode == Mode.DELETE ) {
         List<Integer> deleted = new ArrayList<Integer>();
         for ( Iterator<Integer> iter = notificationIds.iterator(); iter.hasNext(); ) {
            int notificationId = iter.next();
            // Existence is decided by findByHashCode; the result of deleteByHashCode is not
            // consulted.
            INotification notification = notificationManager.findByHashCode( notificationId );

            if ( notification != null ) {
               notificationManager.deleteByHashCode( notificationId );
               deleted.add( notificationId );
            }

         }
         response.put( "deleted", deleted );
      } else if ( mode == Mode.MARK_READ ) {
         List<Integer> marked = new ArrayList<Integer>();
         for ( Integer notificationId : notificationIds ) {
            INotification notification = notificationManager.findByHashCode( notificationId );
            if ( notification != null ) {
               notificationManager.setSeen( notification, true );
               marked.add( notificationId );
            }
         }
         response.put( "marked", marked );
      }
      return response;
   }

   /**
    * Returns rather than throws, so callers write throw createNotificationNotFoundException(...);
    * the message argument goes into the NakError after the generated "Could not find" text.
    */
   private ImmediateCommandExcecutionException createNotificationNotFoundException( int notificationId, String message ) {
      return new ImmediateCommandExcecutionException(
         new NakError( INakErrorConstants.NOTIF_NOT_FOUND, NAK_ERROR_ID_NOT_FOUND, "Could not find the Notification ID: " + notificationId, message ) );
   }

   /**
    * Called by the component runtime to supply the mandatory reference.
    */
   protected void bindNotificationService( final INotificationService notificationService ) {
      this.notificationService = notificationService;
   }

   /**
    * Clears the field only when the departing service is the one held, so an unbind arriving after
    * a replacement bind does not wipe the newer service.
    */
   protected void unbindNotificationService( final INotificationService service ) {
      if ( this.notificationService == service ) this.notificationService = null;
   }

   /**
    * Constant names must match the request's mode string exactly, because respond uses valueOf.
    */
   private enum Mode {
      LIST,
      DELETE,
      MARK_READ,
      DELETEALL
   }

}
