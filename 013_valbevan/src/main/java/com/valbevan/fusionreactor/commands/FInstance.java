package com.valbevan.fusionreactor.commands;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.HostAddrUtility;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.logging.FusionReactorLogger;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {

    /**
     * The wide input and popup sizes are used together: 275px inputs need the 450px popup.
     */
    private static final String      INPUT_STYLE = "style='width:200px;overflow:hidden;'";
    private static final String      INPUT_STYLE_WIDE = "style='width:275px;overflow:hidden;'";
    private static final String      SERVERS             = "etc/conf/server/servers.xml"; //$NON-NLS-1$
    private static final int         NOT_SET             = 0;
    private static final int         YES_TO_ALL          = 1;
    private static final int         NO_TO_ALL           = 2;
    private static InstanceManager   instMgr             = null;
    private static HostAddrUtility   haUtil              = new HostAddrUtility();
    /**
     * stopAll and startAll hold NOT_SET, YES_TO_ALL or NO_TO_ALL. Being static, an answer given
     * here is shared by every FInstance in this JVM until reset.
     */
    private static int               stopAll             = NOT_SET;
    private static int               startAll            = NOT_SET;
    private static final int POPUP_WIDTH = 400;
    private static final int POPUP_WIDTH_WIDE = 450;
    private static final int LARGE_POPUP_HEIGHT = 585;
    private static final int MEDIUM_POPUP_HEIGHT = 460;
    private static final int SMALL_POPUP_HEIGHT = 370;
    private static final int LARGE_POPUP_CONTENT_HEIGHT_PERCENT = 95;
    private static final int MEDIUM_POPUP_CONTENT_HEIGHT_PERCENT = 92;
    private static final int SMALL_POPUP_CONTENT_HEIGHT_PERCENT = 90;
    private static boolean           errorOccured        = false;
    private static boolean           useSavedParams      = false;
    private static InitialServerScan initialServerScan   = null;
    private static InitialUpdate     initialUpdate  = null;
    private static InstanceEditFAC   instanceEditFADC = null;
    /**
     * The parameter maps, action index and action list are static, so state kept between requests
     * is shared by every user of this command.
     */
    private static Map               previousParameters  = new HashMap();
    private static Map               savedParameters     = null;
    private static int               instanceActionIndex = 0;
    private static List              instanceActionList  = null;
    private String                   cmdPrefix;
    private String                   popupCmdPrefix;
    private String                   context             = "";
    private String                   currentPort         = "";
    private String                   errorMessage        = "";
    private File                     frHome;
    private String                   ownUniqueName;
    private String                   rootDir             = "/";
    private String                   searchDepth         = "2";
    private File                     serversFile;
    private boolean                  showUpdatePopup           = false;
    private boolean                  showAddInstancePopup           = false;
    private boolean                  showInitialScanPopup       = false;
    private boolean                  showInitialUpdatePopup     = false;
    private boolean                  showEditFADCPopup          = false;
    private boolean					 showDeleteInstancePopup    = false;
    private boolean					 showEditInstancePopup      = false;
    private boolean                  concurrencyError           = false;
    private OperationUnavailable     operationUnavailable = null;
    private static INotification     pre4InstanceNotification = null;
    private static INotification     corruptInstanceNotification = null;
    private static INotificationSource notificationSource = null;
    private FHtml                    fhtml               = null;
    public List                      servers             = new ArrayList();
    private FusionReactorLogger      logger = new FusionReactorLogger();
    private IFRAMDescriptor          framDescriptor=null;

    public FInstance(User user) throws InsufficientPrivilegeException
  {
      this(user,null);
  }

    /**
     * fhtml may be null; the one-argument constructor passes null.
     */
    public FInstance(User user, FHtml fhtml) throws InsufficientPrivilegeException
    {
        setUser(user);
        // The role check runs right after setUser and before any configuration is read, so a user
        // below Administrator gets InsufficientPrivilegeException and no fields are set up.
        assertRoleAtLeast(Role.Administrator, "Instance Manager");
        frHome = new File(FusionReactor.configuration.getStringValue("install_location"));
        // instMgr is static and created only when still null, so the first FInstance built in this
        // JVM fixes its instance directory, logger and configuration properties; later
        // constructions reuse that manager even if configuration has changed since.
        if (instMgr == null) {
            instMgr = InstanceManager.getManagerInstance(new File(frHome, "instance"), logger, FusionReactor.configuration.getAsProperties()); //$NON-NLS-1$
        }
        framDescriptor = FRAMDescriptor.instance();
        // context and the command suffix fall back to an empty string when the keys are not
        // configured.
        context = FusionReactor.configuration.getStringValue("j2ee.path", ""); //$NON-NLS-1$ //$NON-NLS-2$
        suffix = FusionReactor.configuration.getStringValue("j2ee.command_suffix", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // currentPort comes from the FRAM descriptor's underlying configuration rather than from
        // FusionReactor.configuration.
        currentPort = framDescriptor.getUnderlyingConfiguration().get("webserver.port");
        ownUniqueName = FusionReactor.configuration.getStringValue("install.serverUniqueName", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // cmdPrefix deliberately leaves the JavaScript string literal open after the link, so
        // callers must append their parameters and the closing quote themselves.
        cmdPrefix = new StringBuffer().append("document.location=\"").append(Layout.frLink("finstance")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        // popupCmdPrefix closes the quote, so it is a complete statement that navigates back to
        // the plain finstance page.
        popupCmdPrefix = new StringBuffer().append("document.location=\"").append(Layout.frLink("finstance")).append("\"").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        this.fhtml = fhtml;
    }

}
