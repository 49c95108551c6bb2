/*
 * Installer screen that asks for the user and group to own the server instance, prefilled from the
 * owner and group of the server home directory. The constructor starts a background thread that
 * fills the known-users list and groups map by running system commands chosen per operating
 * system, then builds the form. Each text field turns red while its trimmed text is not among the
 * loaded names. activated() reads the home path from ServerHomeScreen and runs ls -ld on it,
 * next() moves to InstanceScreen only when both names are known, and previous() returns to
 * ServerHomeScreen. All command output is read through execute().
 */
package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.CustomScreen;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.Util;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserGroupScreen
  extends CustomScreen
{
  /**
   * Maps group name to its member list as read from /etc/group; the other loaders store an empty
   * string, and only the keys are checked.
   */
  private Map groups = new HashMap();
  private JTextField groupField;
  private JTextField userField;
  private ResourceBundle messages;
  /**
   * Known user names in load order; findUser returns the first prefix match in this order.
   */
  private List users = new ArrayList();

  /**
   * The command runs without a shell and only standard output is read, line by line until it
   * closes; the exit status is not consulted, so a failing command returns whatever lines it
   * printed, possibly none.
   */
  public static String[] execute(String[] arguments) throws IOException {
    List lines = new ArrayList();
    Process p = Runtime.getRuntime().exec(arguments);

    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line;
    while ((line = br.readLine()) != null)
    {
      lines.add(line);
    }

    br.close();
    return (String[])lines.toArray(new String[lines.size()]);
  }

  /**
   * Loading can start before the fields exist because the thread touches only the user and group
   * collections and logging; buildLayout loads the message bundle that the fields need.
   */
  public UserGroupScreen()
  {
    startBackgroundLoad();
    buildLayout();
  }

  public void activated() {
    ServerHomeScreen ss = (ServerHomeScreen) getInstallerContext().getCustomScreenOfClass(ServerHomeScreen.class);
    String instanceHomePath = ss.getServerInfo().getHome();

    try
    {
      // "ls -ld" prints permissions, link count, owner and group
      String[] output = execute(new String[] { "ls", "-ld", instanceHomePath });
      // If ls printed nothing, output[0] throws, and a line with fewer than four tokens fails the
      // same way; the catch below then shows usergroup.msg2 with the path.
      StringTokenizer tokenizer = new StringTokenizer(output[0]);
      tokenizer.nextToken();
      tokenizer.nextToken();
      String owner = tokenizer.nextToken();
      String group = tokenizer.nextToken();

      if ((Util.isMacOS()) && (System.getProperty("os.version", "").startsWith("10.4")))
      {
        // The owner becomes the first loaded user whose name starts with it, or "" when no loaded
        // user matches.
        owner = findUser(owner);
      }
      this.userField.setText(owner);
      this.groupField.setText(group);
    }
    catch (Exception ex) {
      FusionReactorCoreFilter.log(ex);
      Object[] args = { instanceHomePath };
      MessageFormat form = new MessageFormat(this.messages.getString("usergroup.msg2"));
      Util.showMessage(form.format(args), 0);
    }
  }

  public String getGroup()
  {
    return this.groupField.getText();
  }

  public String getSubTitle() {
    return this.messages.getString("usergroup.subtitle");
  }

  public String getTitle()
  {
    return this.messages.getString("usergroup.title");
  }

  public String getUser()
  {
    return this.userField.getText();
  }

  public boolean isFillHorizontal()
  {
    return true;
  }

  public boolean isFillVertical()
  {
    return false;
  }

  public boolean next()
  {
    InstallerWizardContext context = getInstallerContext();

    // The user must appear exactly as typed among the loaded users, otherwise usergroup.msg3 is
    // shown and the screen stays; the group check below works the same on the map's keys.
    if (!this.users.contains(this.userField.getText())) {
      Object[] args = { this.userField.getText() };
      MessageFormat form = new MessageFormat(this.messages.getString("usergroup.msg3"));
      Util.showMessage(form.format(args), 2);
      return false;
    }
    if (!this.groups.containsKey(this.groupField.getText())) {
      Object[] args = { this.groupField.getText() };
      MessageFormat form = new MessageFormat(this.messages.getString("usergroup.msg4"));
      Util.showMessage(form.format(args), 2);
      return false;
    }

    // The move to InstanceScreen is made explicitly, and false is returned as on every path of
    // next() and previous().
    InstanceScreen is = (InstanceScreen)context.getCustomScreenOfClass(InstanceScreen.class);
    context.gotoCustomScreen(is);
    return false;
  }

  public boolean previous()
  {
    InstallerWizardContext context = getInstallerContext();
    ServerHomeScreen ss = (ServerHomeScreen) context.getCustomScreenOfClass(ServerHomeScreen.class);
    context.gotoCustomScreen(ss);
    return false;
  }

  private void loadGroupsFromFile()
    throws IOException
  {
    String[] output = execute(new String[] { "cat", "/etc/group" });

    for (int i = 0; i < output.length; i++)
    {
      // Lines look like name:password:gid:members, and split drops trailing empty strings:
      // "staff:x:20:" gives three parts and an empty member list, "wheel:x:0:root,alice" gives
      // four with members "root,alice", and an empty line gives one part and the key "".
      String[] parts = output[i].split(":");
      String group = "";
      if (parts.length == 4)
      {
        group = parts[3];
      }
      this.groups.put(parts[0], group);
    }
  }

  private void createGroupField()
  {
    this.groupField = new JTextField(this.messages.getString("usergroup.group.value"));
    // Recolours on each insert or remove; changedUpdate reports attribute changes, not text edits,
    // so it does nothing.
    this.groupField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent ev)
      {
      }

      public void insertUpdate(DocumentEvent ev)
      {
        updateForeground();
      }

      public void removeUpdate(DocumentEvent ev)
      {
        updateForeground();
      }

      private void updateForeground()
      {
        // Trimming first means surrounding spaces do not turn the field red.
        String group = UserGroupScreen.this.groupField.getText().trim();

        if (UserGroupScreen.this.groups.containsKey(group))
        {
          UserGroupScreen.this.groupField.setForeground(Color.black);
        }
        else
        {
          UserGroupScreen.this.groupField.setForeground(Color.red);
        }
      } } );
  }

  private void buildLayout()
  {
    // The bundle must be loaded before the fields are created, since both take their initial text
    // from it.
    this.messages = ResourceBundle.getBundle("messages");
    createUserField();
    createGroupField();

    // Four rows: the instruction label across three columns, a 5 by 30 spacer, then a label and a
    // stretching text field for the user and for the group.
    setLayout(new GridBagLayout());
    GridBagConstraints layoutConstraints = new GridBagConstraints();

    layoutConstraints.anchor = 17;
    layoutConstraints.insets = new Insets(3, 3, 3, 3);

    layoutConstraints.gridx = 0;
    layoutConstraints.gridy = 0;
    layoutConstraints.gridwidth = 3;
    layoutConstraints.fill = 2;
    add(new JLabel(this.messages.getString("usergroup.msg1")), layoutConstraints);

    layoutConstraints.gridx = 0;
    layoutConstraints.gridy = 1;
    layoutConstraints.gridwidth = 1;
    layoutConstraints.weightx = 0.0D;
    layoutConstraints.fill = 0;
    JPanel spacer = new JPanel();
    spacer.setPreferredSize(new Dimension(5, 30));
    add(spacer, layoutConstraints);

    layoutConstraints.gridx = 0;
    layoutConstraints.gridy = 2;
    layoutConstraints.gridwidth = 1;
    layoutConstraints.weightx = 0.0D;
    layoutConstraints.fill = 0;

    add(new JLabel(this.messages.getString("usergroup.user.label")), layoutConstraints);

    layoutConstraints.gridx = 1;
    layoutConstraints.weightx = 1.0D;
    layoutConstraints.fill = 2;
    add(this.userField, layoutConstraints);

    layoutConstraints.gridx = 0;
    layoutConstraints.gridy = 3;
    layoutConstraints.gridwidth = 1;
    layoutConstraints.weightx = 0.0D;
    layoutConstraints.fill = 0;
    add(new JLabel(this.messages.getString("usergroup.group.label")), layoutConstraints);

    layoutConstraints.gridx = 1;
    layoutConstraints.weightx = 1.0D;
    layoutConstraints.fill = 2;
    add(this.groupField, layoutConstraints);
  }

  private void loadDirectoryEntries(String type)
    throws IOException
  {
    String[] output = execute(new String[] { "dscacheutil", "-q", type });
    for (int i = 0; i < output.length; i++)
    {
      // entries look like "name: value"
      if (type.equals("user"))
      {
        String name = output[i].trim();
        if (name.startsWith("name:"))
        {
          // substring(6) strips "name: " including its space, so "name: staff" yields "staff"; the
          // record's other keys are skipped.
          this.users.add(name.substring(6));
        }
        logDebug("users:" + this.users);
      }
      else if (type.equals("group"))
      {
        String name = output[i].trim();
        if (name.startsWith("name:"))
        {
          this.groups.put(name.substring(6), "");
        }
        logDebug("groups:" + this.groups);
      }
    }
  }

  private void loadNiGroups() throws IOException {
    String[] output = execute(new String[] { "nireport", ".", "/groups", "name" });

    for (int i = 0; i < output.length; i++)
    {
      // nireport prints one name per line here, so each trimmed line becomes a key with an empty
      // member list.
      this.groups.put(output[i].trim(), "");
    }
    logDebug("groups:" + this.groups);
  }

  private void loadNiUsers() throws IOException {
    String[] output = execute(new String[] { "nireport", ".", "/users", "name" });

    for (int i = 0; i < output.length; i++)
    {
      this.users.add(output[i].trim());
    }
    logDebug("users: " + this.users);
  }

  private void loadPasswdUsers()
    throws IOException
  {
    String[] output = execute(new String[] { "cat", "/etc/passwd" });

    for (int i = 0; i < output.length; i++)
    {
      String[] parts = output[i].split(":");
      // The user name is the text before the first colon, so "root:x:0:0:..." adds "root".
      this.users.add(parts[0]);
    }
  }

  private void createUserField()
  {
    this.userField = new JTextField(this.messages.getString("usergroup.user.value"));

    this.userField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent ev)
      {
      }

      public void insertUpdate(DocumentEvent ev)
      {
        updateForeground();
      }

      public void removeUpdate(DocumentEvent ev)
      {
        updateForeground();
      }

      private void updateForeground()
      {
        String user = UserGroupScreen.this.userField.getText().trim();

        if (UserGroupScreen.this.users.contains(user))
        {
          UserGroupScreen.this.userField.setForeground(Color.black);
        }
        else
        {
          UserGroupScreen.this.userField.setForeground(Color.red);
        }
      }
    });
  }

  private void startBackgroundLoad()
  {
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          // Linux, Solaris and HP-UX read the flat files, Mac OS X 10.4 uses nireport, and 10.5 or
          // 10.6 use dscacheutil. On any other system or Mac version nothing is loaded, so next()
          // rejects every entry. An IOException ends the thread, skipping the loaders after the
          // one that failed.
          if ((Util.isLinux()) || (Util.isSolaris()) || (Util.isHpux()))
          {
            UserGroupScreen.this.loadPasswdUsers();
            UserGroupScreen.this.loadGroupsFromFile();
          }
          else if (Util.isMacOS())
          {
            String version = System.getProperty("os.version");
            UserGroupScreen.this.logDebug("Found MacOS " + version);

            if (version.startsWith("10.4"))
            {
              UserGroupScreen.this.loadNiUsers();
              UserGroupScreen.this.loadNiGroups();
            }
            else if ((version.startsWith("10.5")) || (version.startsWith("10.6")))
            {
              UserGroupScreen.this.loadDirectoryEntries("user");
              UserGroupScreen.this.loadDirectoryEntries("group");
            }
          }
        }
        catch (IOException e)
        {
          FusionReactorCoreFilter.log(e);
        }
      }
    };
    t.start();
  }

  private void logDebug(Object obj) {
    // Output goes to standard output only when the fusionreactor.setup.debug property is set,
    // whatever its value.
    if (System.getProperty("fusionreactor.setup.debug") != null)
    {
      System.out.println(obj);
    }
  }

  // Returns the first known user whose name starts with the given prefix, or "" if none does.
  private String findUser(String user)
  {
    Iterator iterator = this.users.iterator();
    while (iterator.hasNext())
    {
      String userValue = (String)iterator.next();
      if (userValue.startsWith(user))
      {
        return userValue;
      }
    }

    return "";
  }
}
