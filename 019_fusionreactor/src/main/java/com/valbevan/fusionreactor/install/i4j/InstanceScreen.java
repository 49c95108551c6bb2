/*
 * Wizard screen where the user picks a server instance, names the reactor, chooses its web port
 * and sets passwords for three access levels. activated() takes the ServerInfo from
 * ServerHomeScreen, fills the instance combo and builds a default reactor name; each combo
 * selection sets selectedInstance through InstanceSelectionListener. next() runs its checks in a
 * fixed order (instance chosen, name, port, passwords, web app folder) and stops at the first one
 * that fails. port is set whenever the field parses, while each password is stored only after its
 * own check passes. Later steps read the results through getInstanceInfo, getPort, getPassword and
 * getReactorName.
 */
package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.CustomScreen;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.Util;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.install.HostAddrUtility;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.ServerInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InstanceScreen extends CustomScreen {

    /**
     * Instance name last merged into the reactor name. InstanceSelectionListener replaces this
     * text with the newly selected name. It starts empty.
     */
    private String previousInstanceName;
    /**
     * Null until the combo fires a selection; next() will not continue while it is null.
     */
    private InstanceInfo selectedInstance;
    private JComboBox instanceCombo;
    private DefaultComboBoxModel instanceModel;
    private JCheckBox defaultPasswordCheckBox;
    private JLabel adminLabel;
    private JLabel managerLabel;
    private JLabel observerLabel;
    private JLabel passwordHeaderLabel;
    /**
     * Filled by validatePort from the port field's text and read by getPort.
     */
    private int port;
    private JTextField portField;
    /**
     * The three stored passwords are set by validatePasswords and stay null until that method has
     * reached them.
     */
    private String adminPassword;
    private String managerPassword;
    private String observerPassword;
    private JPasswordField adminPasswordField;
    private JPasswordField adminConfirmField;
    private JPasswordField managerPasswordField;
    private JPasswordField managerConfirmField;
    private JPasswordField observerPasswordField;
    private JPasswordField observerConfirmField;
    private ResourceBundle messages;
    private JTextField reactorNameField;
    /**
     * True while the default-password box is ticked; updateNextButton then copies the admin fields
     * into the manager and observer fields on every watched edit.
     */
    private boolean mirrorPasswords;
    /**
     * Set in activated(); updateReactorName and InstanceSelectionListener both read it.
     */
    private ServerInfo serverInfo;
    private DocumentChangeListener documentChangeListener;
    /**
     * Makes the empty-password notice appear at most once for each screen object.
     */
    private boolean warnEmptyPasswords = true;

    /**
     * Builds a GridBagLayout in these rows: heading, instance combo, reactor name, port, password
     * header, admin password and confirm, default-password box, manager row and observer row.
     */
    public InstanceScreen() {

        super();
        messages = ResourceBundle.getBundle("messages");
        //create and layout components
        passwordHeaderLabel = new JLabel(this.messages.getString("instance.msg18"));
        adminLabel = new JLabel(this.messages.getString("instance.msg19"));
        managerLabel = new JLabel(this.messages.getString("instance.msg20"));
        observerLabel = new JLabel(this.messages.getString("instance.msg21"));
        adminPasswordField = new JPasswordField();
        adminConfirmField = new JPasswordField();
        managerPasswordField = new JPasswordField();
        managerConfirmField = new JPasswordField();
        observerPasswordField = new JPasswordField();
        observerConfirmField = new JPasswordField();
        defaultPasswordCheckBox = new JCheckBox(messages.getString("instance.msg22"));
        mirrorPasswords = false;
        documentChangeListener = new DocumentChangeListener();
        previousInstanceName = "";

        // The single placeholder entry stays until activated() clears the model and adds the real
        // instances.
        instanceModel = new DefaultComboBoxModel(new String[]{messages.getString("instance.msg8")});
        instanceCombo = new JComboBox(instanceModel);

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        //instance
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(12, 3, 3, 3);
        add(new JLabel(messages.getString("instance.msg1")), c);

        c.insets = new Insets(3, 3, 3, 3);
        c.gridwidth = 1;
        c.gridy = 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel(messages.getString("instance.msg2")), c);

        c.gridx = 1;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        instanceCombo.addItemListener(new InstanceSelectionListener());
        add(instanceCombo, c);

        //reactor name
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        add(new JLabel(messages.getString("instance.msg3")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        reactorNameField = new JTextField();
        reactorNameField.setText("");
        reactorNameField.setToolTipText(messages.getString("instance.msg29"));
        add(reactorNameField, c);

        //port
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel(messages.getString("instance.msg4")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The port field starts with a default taken from the resource bundle.
        portField = new JTextField(this.messages.getString("instance.msg23"));
        portField.setToolTipText(messages.getString("instance.msg28"));
        add(portField, c);

        //password header
        c.gridwidth = 1;
        c.gridx = 0;
        // Increments from row 3 (port) to row 4, so the password rows follow on.
        c.gridy++;
        c.gridwidth = 3;
        c.weightx = .1;
        c.insets = new Insets(18, 3, 3, 3);
        add(passwordHeaderLabel, c);

        //passwords
        c.insets = new Insets(3, 3, 3, 3);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        add(adminLabel, c);
        c.gridx++;
        c.weightx = 1.;
        add(adminPasswordField, c);
        c.gridx++;
        add(adminConfirmField, c);
        c.gridx = 1;
        c.gridy++;
        c.gridwidth = 2;
        c.insets = new Insets(0, 3, 9, 3);
        add(defaultPasswordCheckBox, c);
        defaultPasswordCheckBox.addItemListener(new DefaultPasswordListener());

        c.gridwidth = 1;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy++;
        c.weightx = .1;
        add(managerLabel, c);
        c.weightx = 1.;
        c.gridx++;
        add(managerPasswordField, c);
        c.gridx++;
        add(managerConfirmField, c);

        c.gridx = 0;
        c.gridy++;
        c.weightx = .1;
        add(observerLabel, c);
        c.weightx = 1.;
        c.gridx++;
        add(observerPasswordField, c);
        c.gridx++;
        add(observerConfirmField, c);

        //add listeners
        portField.getDocument().addDocumentListener(documentChangeListener);
        adminPasswordField.getDocument().addDocumentListener(documentChangeListener);
        adminConfirmField.getDocument().addDocumentListener(documentChangeListener);
    }

    public void activated() {

        try {
            InstallerWizardContext context = getInstallerContext();
            ServerHomeScreen serverHomeScreen = (ServerHomeScreen) context.getCustomScreenOfClass(ServerHomeScreen.class);
            // Next is enabled from the port text alone, before any server data is read.
            updateNextButton();

            serverInfo = serverHomeScreen.getServerInfo();
            InstanceInfo[] instances = serverInfo.getInstances();
            // With a null instance list, the error names the server and the wizard goes back to
            // ServerHomeScreen so another server can be chosen.
            if (instances == null) {
                Object arguments[] = {serverInfo.getName()};
                Util.showMessage(new MessageFormat(this.messages.getString("instance.msg9")).format(arguments), JOptionPane.ERROR_MESSAGE);
                context.gotoCustomScreen(serverHomeScreen);
                return;
            }

            // Clearing the model also clears its selection. DefaultComboBoxModel then selects the
            // first name added, which fires InstanceSelectionListener and sets selectedInstance.
            instanceModel.removeAllElements();
            for (int n = 0; n < instances.length; n++) {
                String name = instances[n].getName();
                instanceModel.addElement(name);
                // The selection rules run on every pass, so a later match overrides an earlier
                // one. A non-editable JComboBox ignores a name not yet in the list, so each fixed
                // default takes effect only once that name has been added.
                if (name.compareTo("cfusion") == 0) { //cfusion is default
                    instanceCombo.setSelectedItem(name);
                }
                //use fixed default instances for specific server types
                if (serverInfo.getId() == ServerInfo.ID_JBOSS) {
                    instanceCombo.setSelectedItem("default");
                }
                if (serverInfo.getId() == ServerInfo.ID_JRUN4) {
                    instanceCombo.setSelectedItem("cfusion");
                }
                if (serverInfo.getId() == ServerInfo.ID_CFMX9) {
                    instanceCombo.setSelectedItem("coldfusion");
                }
            }
            // Rebuilds the name from the final selection and replaces any text already in the
            // field.
            updateReactorName();
        } catch (Exception e) {
            Util.showMessage(e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public InstanceInfo getInstanceInfo() {
        return selectedInstance;
    }

    /**
     * A null level is treated as ADMIN. The result is null for any other level, and also before
     * validatePasswords has stored that level's password.
     */
    public String getPassword(AccessLevel accessLevel) {
        if (accessLevel == null) {
            accessLevel = AccessLevel.ADMIN;
        }
        if (accessLevel.equals(AccessLevel.ADMIN)) {
            return adminPassword;
        } else if (accessLevel.equals(AccessLevel.MANAGER)) {
            return managerPassword;
        } else if (accessLevel.equals(AccessLevel.OBSERVER)) {
            return observerPassword;
        }
        return null;
    }

    public int getPort() {
        return port;
    }

    public String getReactorName() {
        return reactorNameField.getText();
    }

    public String getSubTitle() {
        return messages.getString("instance.subtitle");
    }

    public String getTitle() {
        return messages.getString("instance.title");
    }

    public boolean isFillHorizontal() {
        return true;
    }

    public boolean isFillVertical() {
        return false;
    }

    public boolean next() {
        // The && chain stops at the first false check, and each check shows its own warning.
        // selectWebApp may open a dialog, so it comes last and is reached only after all the other
        // checks pass.
        return selectedInstance != null && validateReactorName() && validatePort() && validatePasswords() && selectWebApp();
    }

    private boolean selectWebApp() {
        // For server id 11 the user must pick one web app folder. Cancelling the dialog, or having
        // no match, keeps the wizard on this screen. shortFolders[0] is the initial choice when the
        // folder list is not empty.
        if (serverInfo.getId() == ServerInfo.ID_SERVLETEXEC) { //support multiple webapps
            Object[] folders = selectedInstance.getWebAppFolders().toArray();
            String[] shortFolders = new String[folders.length];
            for (int n = 0; n < shortFolders.length; n++) {
                String folder = (String) folders[n];
                // Keeps the text after the last '/', so "/srv/webapps/root" becomes "root". A path
                // with no '/' is kept whole, because lastIndexOf gives -1 and the substring starts
                // at 0.
                shortFolders[n] = folder.substring(folder.lastIndexOf("/") + 1);
            }
            Object arguments[] = {selectedInstance.getName()};
            MessageFormat format = new MessageFormat(messages.getString("instance.msg24"));
            Object selectedFolder = JOptionPane.showInputDialog(null, messages.getString("instance.msg25"),
                    format.format(arguments), JOptionPane.INFORMATION_MESSAGE, null, shortFolders, shortFolders.length > 0 ? shortFolders[0] : null);
            if (selectedFolder != null) {
                for (int n = 0; n < shortFolders.length; n++) {
                    String folder = (String) folders[n];
                    // The chosen short name is matched with endsWith against the full paths in
                    // list order, and the first path that matches is used.
                    if (folder.endsWith((String) selectedFolder)) {
                        // The web descriptor and shared lib paths both point into the chosen
                        // folder's WEB-INF.
                        selectedInstance.setDefaultWebDescriptor(folder + "/WEB-INF/web.xml");
                        selectedInstance.setSharedLibFolder(folder + "/WEB-INF/lib");
                        return true;
                    }
                }
            }
            return false;
        }

        return true;
    }

    public boolean previous() {
        // Off Windows, the code moves to UserGroupScreen itself and returns false, so the wizard's
        // default back step does not run. On Windows it returns true and the default back step
        // runs.
        if (!Util.isWindows()) { //return to usergroup screen - UNIX only
            InstallerWizardContext context = getInstallerContext();
            UserGroupScreen userGroupScreen = (UserGroupScreen) context.getCustomScreenOfClass(UserGroupScreen.class);
            context.gotoCustomScreen(userGroupScreen);
            return false;
        }
        return true;
    }

    public void setPort(String port) {
        portField.setText(port);
    }

    public void setReactorName(String reactorName) {
        reactorNameField.setText(reactorName);
    }

    private String getLocalHostName() {
        HostAddrUtility hostAddrUtil = new HostAddrUtility();
        return hostAddrUtil.getHostName();
    }

    /**
     * Gathers the webserver.port value from conf/reactor.conf in each subdirectory of
     * <fusionreactor.home>/instance and compares them as strings with the given port. A stored
     * "08088" therefore does not match 8088.
     */
    private boolean isPortUsedByInstance(int port) {
        Vector instancePorts = new Vector();
        //build port list
        try {
            // If fusionreactor.home is unset, new File(null) throws. The catch shows the error,
            // and the port then counts as unused by any instance.
            File fusionHome = new File(System.getProperty("fusionreactor.home"));
            File[] files = new File(fusionHome, "instance").listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (files != null) {
                for (int n = 0; n < files.length; n++) {
                    File config = new File(files[n], "conf/reactor.conf");
                    if (config.exists()) {
                        Properties props = new Properties();
                        props.load(new FileInputStream(config));
                        String existingPort = props.getProperty("webserver.port");
                        if (existingPort != null) {
                            instancePorts.add(existingPort);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Object objArray[] = {e.getMessage()};
            Util.showMessage(new MessageFormat(messages.getString("instance.msg27")).format(objArray), JOptionPane.ERROR_MESSAGE);
        }
        return instancePorts.contains(String.valueOf(port));
    }

    /**
     * A port counts as occupied whenever it cannot be bound, whether it is in use, needs rights or
     * is out of range. For example, new ServerSocket(65536) throws and returns true.
     */
    private boolean isPortOccupied(int port) {
        boolean retval = false;
        try {
            new ServerSocket(port).close();
        } catch (Exception e) {
            retval = true;
        }
        return retval;
    }

    /**
     * The name has the form instance.server.host in lower case, so "cfusion", "JRun" and "Box1"
     * give "cfusion.jrun.box1".
     */
    private void updateReactorName() {
        String localHostName = getLocalHostName();
        String instance = (String) instanceCombo.getSelectedItem();
        String serverName = serverInfo.getShortName();
        reactorNameField.setText((instance + "." + serverName + "." + localHostName).toLowerCase());
    }

    /**
     * The password and its confirmation are copied separately, so a mismatch in the admin pair is
     * copied along with them.
     */
    private void copyPasswords() {
        String password = new String(adminPasswordField.getPassword());
        String confirm = new String(adminConfirmField.getPassword());
        managerPasswordField.setText(password);
        managerConfirmField.setText(confirm);
        observerPasswordField.setText(password);
        observerConfirmField.setText(confirm);
    }

    private void updateNextButton() {
        InstallerWizardContext context = getInstallerContext();
        // Next depends only on the port field holding some text. The full checks wait for next().
        if (portField.getText().length() > 0) {
            context.setNextButtonEnabled(true);
        } else {
            context.setNextButtonEnabled(false);
        }
        //mirror the admin password
        if (mirrorPasswords) {
            copyPasswords();
        }
    }

    /**
     * The admin password must match its confirmation and have at least 5 characters, so "abcd"
     * fails and "abcde" passes. The manager and observer passwords only have to match and may be
     * empty.
     */
    private boolean validatePasswords() {
        String password = new String(adminPasswordField.getPassword());
        String confirm = new String(adminConfirmField.getPassword());

        if (password.compareTo(confirm) != 0) { //passwords should match
            // The level name fills the placeholder in the shared mismatch message.
            Util.showMessage(java.text.MessageFormat.format(messages.getString("instance.msg15"), "Administrator"), JOptionPane.WARNING_MESSAGE);
            return false;
        } else if (password.length() < 5) { //password should be at least 5 chars long
            Util.showMessage(java.text.MessageFormat.format(messages.getString("instance.msg14"), "Administrator"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        adminPassword = password;

        password = new String(managerPasswordField.getPassword());
        confirm = new String(managerConfirmField.getPassword());
        if (password.compareTo(confirm) != 0) { //passwords should match
            Util.showMessage(java.text.MessageFormat.format(messages.getString("instance.msg15"), "Manager"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        managerPassword = password;

        password = new String(observerPasswordField.getPassword());
        confirm = new String(observerConfirmField.getPassword());
        if (password.compareTo(confirm) != 0) { //passwords should match
            Util.showMessage(java.text.MessageFormat.format(messages.getString("instance.msg15"), "Observer"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        observerPassword = password;

        // An empty manager or observer password only triggers a notice, and the method still
        // returns true.
        if ((managerPassword.length() == 0 || observerPassword.length() == 0) && warnEmptyPasswords) { //one or more levels are password disabled
            Util.showMessage(messages.getString("instance.msg26"), JOptionPane.INFORMATION_MESSAGE);
            warnEmptyPasswords = false;
        }
        return true;
    }

    private boolean validatePort() {
        boolean retval = true;
        try {
            // Empty or non-numeric text such as "80a" throws NumberFormatException, which is
            // handled in the catch below.
            port = Integer.parseInt(portField.getText());
            if (port < 1 || port > 65536) { //port should be within 1 and 65536
                Util.showMessage(messages.getString("instance.msg12"), JOptionPane.WARNING_MESSAGE);
                retval = false;
            } else if (!System.getProperty("fusionreactor.version", "").startsWith("1.0") && (isPortOccupied(port) || isPortUsedByInstance(port))) { //ensure port is available if > version 1.0
                // The port is passed as a plain string so MessageFormat does not group its digits,
                // which would show 8088 as "8,088" in many locales.
                Object objArray[] = {new StringBuffer().append(port).append("").toString()};
                Util.showMessage(new MessageFormat(messages.getString("instance.msg16")).format(objArray),
                        JOptionPane.WARNING_MESSAGE);
                retval = false;
            }
        } catch (NumberFormatException e) {
            Util.showMessage(messages.getString("instance.msg13"), JOptionPane.WARNING_MESSAGE);
            retval = false;
        }
        return retval;
    }

    private boolean validateReactorName() {
        String name = reactorNameField.getText();
        // "ab" fails this check. After a length or character failure, the field is reset to the
        // generated name. After a name clash, the user's text is kept.
        if (name == null || name.length() < 3) { //name must be at least 3 characters long
            Util.showMessage(messages.getString("instance.msg10"), JOptionPane.WARNING_MESSAGE);
            updateReactorName();
            return false;
        }
        char[] invalidChars = {'\\', '/', ':', '*', '?', '\"', '>', '<', '|'}; //name cannot contain the preceeding illegal characters
        for (int n = 0; n < invalidChars.length; n++) {
            if (name.indexOf(invalidChars[n]) != -1) {
                Util.showMessage(messages.getString("instance.msg11"), JOptionPane.WARNING_MESSAGE);
                updateReactorName();
                return false;
            }
        }
        if (isInstanceNameTaken(name)) { //name cannot clash with existing instance
            Util.showMessage(messages.getString("instance.msg30"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * The filter is used only to collect directory names under <fusionreactor.home>/instance; the
     * array that listFiles returns is discarded. Names are compared exactly, case included.
     */
    private boolean isInstanceNameTaken(String name) {
        final Vector instanceNames = new Vector();
        try {
            File fusionHome = new File(System.getProperty("fusionreactor.home"));
            new File(fusionHome, "instance").listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        instanceNames.add(pathname.getName());
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            Object objArray[] = {e.getMessage()};
            Util.showMessage(new MessageFormat(messages.getString("instance.msg31")).format(objArray), JOptionPane.WARNING_MESSAGE);
            // If the folder cannot be read, the name is treated as not taken once the warning has
            // been shown.
            return false;
        }
        return instanceNames.contains(name);
    }

    //document change listener - enables / disables next button based on state of the port field
    class DocumentChangeListener implements DocumentListener {

        public void changedUpdate(DocumentEvent e) { //ignore style events
        }

        public void insertUpdate(DocumentEvent e) {
            // Each insert or removal re-runs the Next button check and, while mirroring is on,
            // copies the admin password again.
            updateNextButton();
        }

        public void removeUpdate(DocumentEvent e) {
            updateNextButton();
        }
    }

    //disables / enables default password access levels
    class DefaultPasswordListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // When ticked, the admin pair is copied into the other fields and they are locked.
            // When unticked, they are cleared and unlocked, so the user must type those passwords
            // again.
            mirrorPasswords = e.getStateChange() == ItemEvent.SELECTED;
            if (mirrorPasswords) {
                copyPasswords();
                managerPasswordField.setEnabled(false);
                managerConfirmField.setEnabled(false);
                observerPasswordField.setEnabled(false);
                observerConfirmField.setEnabled(false);
            } else {
                managerPasswordField.setText(null);
                managerConfirmField.setText(null);
                observerPasswordField.setText(null);
                observerConfirmField.setText(null);
                managerPasswordField.setEnabled(true);
                managerConfirmField.setEnabled(true);
                observerPasswordField.setEnabled(true);
                observerConfirmField.setEnabled(true);
            }
        }
    }

    private class InstanceSelectionListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // DESELECTED events for the previous item are ignored.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String instanceName = (String) e.getItem();
                selectedInstance = serverInfo.getInstance(instanceName);
                // The old instance name is swapped for the new one in the lowercased name, so
                // "cfusion.jrun.box1" becomes "samples.jrun.box1" when moving to "samples".
                // replaceAll treats previousInstanceName as a regular expression.
                String reactorName = reactorNameField.getText().toLowerCase().replaceAll(previousInstanceName, instanceName);
                reactorNameField.setText(reactorName);
                previousInstanceName = instanceName;
            }
        }
    }
}
