package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.CustomScreen;
import com.install4j.api.Util;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.install.ServerManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Installer wizard screen that picks the server to install into. The servers a scan finds are
 * offered in a list; a server home may instead be typed or browsed to, together with its type.
 * The later screens and actions read the choice through getServerInfo, and the known servers
 * through getServerManager.
 */
public class ServerHomeScreen extends CustomScreen {

    private ResourceBundle messages;
    private ServerManager serverManager;
    private ServerInfo serverInfo;
    private DefaultComboBoxModel serverModel;
    private JComboBox serverCombo;
    private JTextField homeField;
    private JComboBox typeCombo;
    /** The scan runs once, on the first visit. */
    private boolean scanStarted = false;

    public ServerHomeScreen() {

        super();
        messages = ResourceBundle.getBundle("messages");
        // A placeholder entry fills the list until the scan has finished.
        serverModel = new DefaultComboBoxModel(new String[]{messages.getString("serverhome.msg5")});
        serverCombo = new JComboBox(serverModel);
        homeField = new JTextField();
        // The type list is in id order, so the selected index is the server id.
        typeCombo = new JComboBox(ServerInfo.SUPPORTED_SERVERS);
        JButton browseButton = new JButton(messages.getString("serverhome.msg4"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        //servers found
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(12, 3, 3, 3);
        add(new JLabel(messages.getString("serverhome.msg1")), c);

        c.insets = new Insets(3, 3, 3, 3);
        c.gridy = 1;
        c.weightx = 1.0;
        add(serverCombo, c);

        //server home typed or browsed to
        c.insets = new Insets(12, 3, 3, 3);
        c.gridy = 2;
        add(new JLabel(messages.getString("serverhome.msg2")), c);

        c.insets = new Insets(3, 3, 3, 3);
        c.gridy = 3;
        c.gridwidth = 2;
        add(homeField, c);

        c.gridx = 2;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        add(browseButton, c);

        //its type
        c.gridx = 0;
        c.gridy = 4;
        add(new JLabel(messages.getString("serverhome.msg3")), c);

        c.gridx = 1;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(typeCombo, c);
    }

    /**
     * Starts the scan for servers on the first visit; the list is filled when it ends.
     */
    public void activated() {
        if (scanStarted) {
            return;
        }
        scanStarted = true;
        serverManager = new ServerManager(getInstallerContext().getInstallationDirectory());
        Thread scan = new Thread("server scan") {
            public void run() {
                serverManager.scan();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showServers();
                    }
                });
            }
        };
        scan.setDaemon(true);
        scan.start();
    }

    /**
     * @return the server chosen; null until next() has accepted one
     */
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * @return the servers known to the installation, the chosen one included; null before the
     *         screen was first shown
     */
    public ServerManager getServerManager() {
        return serverManager;
    }

    public String getSubTitle() {
        return messages.getString("serverhome.subtitle");
    }

    public String getTitle() {
        return messages.getString("serverhome.title");
    }

    public boolean isFillHorizontal() {
        return true;
    }

    public boolean isFillVertical() {
        return false;
    }

    /**
     * Accepts a typed server home when it holds at least one instance, else the server picked from
     * the list.
     */
    public boolean next() {
        String home = homeField.getText().trim();
        if (home.length() > 0) {
            ServerInfo typed = new ServerInfo(typeCombo.getSelectedIndex(), home);
            InstanceInfo[] instances = typed.getInstances();
            if (instances == null || instances.length == 0) {
                Object[] arguments = {home};
                Util.showMessage(new MessageFormat(messages.getString("serverhome.msg6")).format(arguments), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (serverManager == null) {
                serverManager = new ServerManager(getInstallerContext().getInstallationDirectory());
            }
            serverManager.addServerInfo(typed);
            serverInfo = typed;
            return true;
        }
        ServerInfo picked = serverManager == null ? null : serverManager.getServerInfo(String.valueOf(serverCombo.getSelectedItem()));
        if (picked == null) {
            Util.showMessage(messages.getString("serverhome.msg7"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        serverInfo = picked;
        return true;
    }

    private void showServers() {
        serverModel.removeAllElements();
        // A copy, since searches that outlast their time limit may still add servers.
        Object[] servers = serverManager.getServers().toArray();
        for (int i = 0; i < servers.length; i++) {
            serverModel.addElement(((ServerInfo) servers[i]).getUniqueName());
        }
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser(homeField.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            homeField.setText(dir.getAbsolutePath());
        }
    }
}
