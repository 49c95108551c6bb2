/*
 * Serves the enterprise page that manages remote server entries: it lists them in a table, builds
 * the add and edit form, checks submitted forms and turns them into configuration parameters, and
 * deletes entries. Server data is read and saved through ServersHelper. Group membership is read
 * from the injected configuration's remoting.group.<i>.* keys and written through GroupsHelper. A
 * Test action redraws the table with checkid set, so getTableRows connects to that one server
 * through getStatus and colours its row. Commas separate the fields of a stored server value, so a
 * submitted name, URL or script that contains a comma is rejected.
 */
package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;
import com.valbevan.fusionreactor.pages.enterprise.helper.GroupsHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * The Servers page
 */
@Component(immediate = true)
public class Servers extends ItemsPage {

    /**
     * Help texts shown beside the form fields; SCRIPT_INFO ends in a line break because
     * getFormFields may append a help link after it.
     */
    private static final String NAME_INFO = "This is the local name (or alias) for this server.";
    private static final String URL_INFO = "This is the URL of an instance of FusionReactor. It should look something like this: http://127.0.0.1:8088/fusionreactor";
    private static final String PASSWORD_INFO = "Enter the Administrator password for this instance of FusionReactor.";
    private static final String SCRIPT_INFO = "This script will be launched if the Monitored Server Instance goes down, comes up or becomes unresponsive (based on the FR heartbeat timeout/poll settings).<br/>";
    private static final String STATUS_INFO = "Is this server currently being monitored?";
    private static final String GROUP_INFO = "Select which groups this server should be added to.";
    
    /*
     * Form Fields
     */
    private static final String ID = "id";
    /**
     * Suffixes joined to the form id prefix with "__" to name each form field, so building the
     * fields and reading them back in doBeforeSubmit use the same keys.
     */
    private static final String NAME = "name";
    private static final String URL = "url";
    private static final String ONLINE = "online";
    private static final String SCRIPT = "script";
    private static final String PASSWORD = "password";
    
    /**
     * Group configuration keys: the count key says how many groups exist, and group i is read from
     * REMOTING_GROUP + i + ".servers", ".id" and ".name".
     */
    private static final String REMOTING_GROUP_COUNT = "remoting.group.count";
    private static final String REMOTING_GROUP = "remoting.group.";
    private static final String REMOTING_GROUP_FORMS = "remoting__group__";
    
    private static final String SERVERS = "servers";
    private static final String GROUPS = "groups";
    /**
     * Value selected in the groups field when no group applies; doBeforeSubmit strips it from the
     * submitted selection.
     */
    private static final String NO_GROUPS = "-9999";

    /**
     * Both arrays have six entries in the same order, and each row built in getTableRows supplies
     * cells for the first five.
     */
    private static final String[] HEADERS = { "Name", "URL", "Script", "Monitoring", "Status", "" };
    private static final double[] WIDTHS = { 16, 20, 8, 14, 12, 30 };

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Optional and dynamic, so it can be unbound at runtime; getFormFields checks it for null
     * before adding the help link.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private ILinkedHelpProvider help;

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getFormTitle() {
        // isAdd() chooses between the add and edit wording, both here and in the submit button
        // label.
        return isAdd() ? "Add New Server" : "Edit Server";
    }

    @Override
    public String getFormSubmitButtonLabel() {
        return isAdd() ? "Add Server" : "Save Server";
    }

    @Override
    public String getTableTitle() {
        return "Current Servers";
    }

    @Override
    public String getConfigCountString() {
        return "";
    }

    @Override
    public String getEmptyMessage() {
        return "There are currently no Servers Defined";
    }

    @Override
    public String getConfigPrefix() {
        // Prefix of the configuration keys under which server entries are stored.
        return "remoting.server.";
    }

    @Override
    public String getPageTitle() {
        return "Manage Servers";
    }

    @Override
    public String getPageId() {
        return "servers";
    }

    public String getPageParent() {
        return "Enterprise";
    }

    @Override
    public String getPageParentId() {
        return "enterprise";
    }

    @Override
    public String[] getTableHeaders() {
        return HEADERS;
    }

    @Override
    public double[] getTableWidths() {
        return WIDTHS;
    }

    @Override
    public List<Row> getTableRows() {
        List<Row> rows = new ArrayList<Row>();

        // Test Idiom
        int checkId = Integer.valueOf(parameters.get("checkid") == null ? "-1" : parameters.get("checkid"));
        // The server list comes from ServersHelper on every call rather than from the
        // configuration field.
        List<IServer> servers = ServersHelper.getServers();
        for (IServer server : servers) {
            String status = "";
            String rowClass = "";
            // checkId defaults to -1 when no checkid parameter is present. Only a server whose id
            // matches gets a live status check, so a plain listing opens no remote connections.
            if (checkId == server.getId()) {
                status = getStatus(server);
                // Only the exact status "OK" gives rowOk; any other text from getStatus, including
                // an exception message, gives rowError.
                rowClass = status.equals("OK") ? "rowOk" : "rowError";
            }

            String url = server.getUrl();
            if (!url.endsWith("/") && !url.endsWith("\\")) {
                url += "/";
            }

            // Cells follow HEADERS: name, link, script, Yes or No for the online flag, and the
            // status, which stays empty unless this row was tested.
            Row row = new Row(new String[] { server.getName(),
                    "<a href='" + url + "findex.htm' target='_blank'>" + server.getUrl() + "</a>", server.getScript(),
                    server.isOnline() ? "Yes" : "No", status }, rowClass);
            row.setActions(getActions(server.getId()));
            rows.add(row);
        }
        return rows;
    }

    /**
     * In add mode each row gets Delete, Edit and Test buttons; in edit mode it gets Edit and Test
     * only. Delete sends cmd=delete with the id, Edit sends the id to open the form, and Test
     * sends checkid so the table is redrawn with that server's status.
     */
    private ButtonControl[] getActions(int id) {
        if (isAdd()) {
            return new ButtonControl[] {
                    new ButtonControl("servers_delete", "Delete", Link.reactorCommand(getPageId(), "&cmd=delete&id=" + id),
                            IControl.Icon.trash, "backgroundCmd"),
                    new ButtonControl("servers_edit", "Edit", Link.reactorCommand(getPageId(), "&id=" + id), IControl.Icon.edit,
                            "backgroundCmd"),
                    new ButtonControl("servers_test", "Test", Link.reactorCommand(getPageId(), "&checkid=" + id),
                            IControl.Icon.lock, "backgroundCmd") };
        } else {
            return new ButtonControl[] {
                    new ButtonControl("servers_edit", "Edit", Link.reactorCommand(getPageId(), "&id=" + id), IControl.Icon.edit,
                            "backgroundCmd"),
                    new ButtonControl("servers_test", "Test", Link.reactorCommand(getPageId(), "&checkid=" + id),
                            IControl.Icon.lock, "backgroundCmd") };
        }
    }

    /**
     * Gets the status of a server connection
     * 
     * @param server
     *            The server
     * @return The server's status
     */
    private String getStatus(IServer server) {
        String status;
        try {
            // Connects to the stored URL with the stored password passed through
            // FusionReactor.writelog. A MalformedURLException from this call is reported as "Bad
            // URL".
            RemoteMetricsFactory metricsFactory = (RemoteMetricsFactory) RemoteMetricsFactory.getInstance(server.getUrl(), null,
                    FusionReactor.writelog(server.getPassword()), 25000);
            // testConnection returns the failure instead of throwing it; a null result means the
            // connection worked and gives "OK".
            Exception e = metricsFactory.testConnection();
            if (e != null) {
                // Wrapped failures are sorted by their cause: unauthorized means a wrong password,
                // not-found is split by its response body, and any other cause is reported as
                // Failed.
                if (e instanceof MetricsGenerationException) {
                    MetricsGenerationException mge = (MetricsGenerationException) e;
                    Throwable causingThrowable = mge.getCause();
                    if (causingThrowable instanceof RemoteMetricsFactory.UnauthorizedException) {
                        status = "Incorrect Password";
                    } else if (causingThrowable instanceof RemoteMetricsFactory.NotFoundException) {
                        RemoteMetricsFactory.NotFoundException nfe = (RemoteMetricsFactory.NotFoundException) causingThrowable;

                        // Only a body exactly equal to "FR not ready" gives FR Not Ready; any
                        // other not-found body is reported as FR Not Found.
                        if (nfe.getBody().equals("FR not ready")) {
                            status = "FR Not Ready";
                        } else {
                            status = "FR Not Found";
                        }
                    } else {
                        status = "Failed";
                    }
                } else if (e instanceof IOException) {
                    // An I/O failure shows its own exception message as the status text.
                    status = e.getMessage();
                } else if (e instanceof RemoteMetricsFactory.LicenseException) {
                    // The license status is compared exactly: [INACTIVE] and [NOT_ENT] get their
                    // own messages, and any other value gives License Failed.
                    String licenseStatus = ((RemoteMetricsFactory.LicenseException) e).getStatus();
                    if (licenseStatus.equals("[INACTIVE]")) {
                        status = "No License/License Inactive";
                    } else if (licenseStatus.equals("[NOT_ENT]")) {
                        status = "No Enterprise License";
                    } else {
                        status = "License Failed";
                    }
                } else {
                    status = "Failed";
                }
            } else {
                status = "OK";
            }
        } catch (MalformedURLException mue) {
            status = "Bad URL";
        }
        return status;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<IField> getFormFields(String idPlaceholder) {
        // Defaults describe a new server: the next free id, empty name, URL and script, a blank
        // password, and monitoring turned on.
        List<IField> fields = new ArrayList<IField>();
        TextField field;
        String password = "";
        int serverId = Integer.valueOf(getNewItemId());
        boolean newServer = true;
        String name = "";
        String url = "";
        String status = "true";
        String script = "";
        // For an edit, the server is looked up by the current item id. The password field shows
        // the mask "********" instead of the stored value, and doBeforeSubmit keeps the old
        // password when the mask comes back unchanged.
        if (!isAdd()) {
            IServer server = ServersHelper.getServer(Integer.valueOf(getCurrentItemId()));
            password = "********";
            newServer = false;
            serverId = server.getId();
            name = server.getName();
            url = server.getUrl();
            status = String.valueOf(server.isOnline());
            script = server.getScript();
        }

        // Each field name is the form id prefix, "__" and a suffix, matching the keys that
        // doBeforeSubmit reads.
        field = new TextField(getFormIdPrefix() + "__" + NAME, "Name", name, "", NAME_INFO);
        field.addKnownValidation(IControl.Validation.isNotWhiteSpace).addKnownValidation(IControl.Validation.isRequired);
        fields.add(field);
        fields.add(new HiddenField(getFormIdPrefix() + "__" + ID, String.valueOf(serverId)));
        field = new TextField(getFormIdPrefix() + "__" + URL, "URL", url, "", URL_INFO);
        field.addKnownValidation(IControl.Validation.isNotWhiteSpace).addKnownValidation(IControl.Validation.isRequired);
        // Only an empty URL, as in the add case, gets the sample URL filled in.
        if (url.equals("")) {
            field.setValue("http://127.0.0.1:8088/fusionreactor");
        }
        field.addKnownValidation(IControl.Validation.isUrl);
        fields.add(field);
        fields.add(new PasswordField(getFormIdPrefix() + "__" + PASSWORD, "Password", password, PASSWORD_INFO));
        String info;
        if (help != null) {
            info = SCRIPT_INFO + "<a href='"
                    + help.getURL("enterprise.using.scripts").toString() + "'>"+ help.getDisplayText("enterprise.using.scripts") + "</a>";
        } else {
            info = SCRIPT_INFO;
        }
        fields.add(new TextField(getFormIdPrefix() + "__" + SCRIPT, "Script", script, "", info));

        // Keys are the string values submitted for the online field, and the current status string
        // preselects one of them.
        Map values = new HashMap();
        values.put("false", "Do Not Monitor");
        values.put("true", "Monitor");
        fields.add(new SelectField(getFormIdPrefix() + "__" + ONLINE, "Status", values, status, STATUS_INFO));

        // The groups field is added only when the configuration records at least one group; with a
        // count of zero or no count key it is left out.
        int numberOfGroups = configuration.getIntValue(REMOTING_GROUP_COUNT, 0);
        if (numberOfGroups > 0) {
            values = new HashMap();
			// This Integer is the value of the "None" option, marking an option that isn't a group.
			values.put(9999, "None");
            ArrayList<String> selected = new ArrayList<String>();
            // For each group i, its comma-separated server id list is split, and the group's id is
            // collected when this server's id appears in it. For example, if group i lists servers
            // "1,4" and has id 7, the form for server 4 adds "7" to selected. Every group also
            // becomes an option mapping its id to its name.
            for (int i = 0; i < numberOfGroups; i++) {

				String serverList = configuration.getStringValue(REMOTING_GROUP + i + '.' + SERVERS, "");
                String[] serverArray = serverList.split(",");
                for (String server : serverArray) {
                    if (server.equals(String.valueOf(serverId))) {
                        selected.add(configuration.getStringValue(REMOTING_GROUP + i + '.' + ID, ""));
                    }
                }

                values.put(configuration.getIntValue(REMOTING_GROUP + i + '.' + ID, 0),
                        configuration.getStringValue(REMOTING_GROUP + i + '.' + NAME, ""));
            }
            StringBuilder selectedString = new StringBuilder();
			
			/*
            An existing server in at least one group gets its groups preselected,
            otherwise NO_GROUPS is selected.
			*/
            if(!newServer && !selected.isEmpty()){
                // The collected group ids are joined with commas, such as "3,7", to preselect
                // several options in the multiple select.
                String[] selectedValues= selected.toArray(new String[selected.size()]);
                selectedString = new StringBuilder();
                if (selectedValues.length > 0) {
                    selectedString.append(selectedValues[0]);

                    for (int i = 1; i < selectedValues.length; i++) {
                        selectedString.append(',').append(selectedValues[i]);
                    }
                }

            } else{
                // A new server, or an existing one that is in no group, gets NO_GROUPS as its
                // selection.
                selectedString.append(NO_GROUPS);
            }


            // This field name is fixed rather than built from the form id prefix.
            SelectField groupsField = new SelectField("remoting__server__groups", "Groups", values, selectedString.toString(),
                    GROUP_INFO);
            groupsField.setMultiple(true);
            groupsField.setSpecial("Hold ctrl to select multiple Groups");
            fields.add(groupsField);
        }
        return fields;
    }

    public String getNewItemId() {
        // The id from ServersHelper becomes the hidden id field of a new server and is the id
        // matched against group server lists in getFormFields.
        return ServersHelper.getNextServerId();
    }

    @Override
    public ResponsePage doOverrideDelete(Map parameters) {
        // Deletions on this page are handled by deleteServer.
        return deleteServer(parameters);
    }

    /**
     * Removes the server with the id given in the parameters and takes it out of all groups.
     * 
     * @param parameters
     *            The parameters from the form
     * @return A Response String
     */
    public ResponsePage deleteServer(Map parameters) {
        List<IServer> servers = ServersHelper.getServers();
        // The id parameter must be a numeric string. The list is split into the servers to keep
        // and the one to delete, which stays null if no server has that id.
        int id = Integer.valueOf((String) parameters.get(ID));
        List<IServer> toSave = new ArrayList<IServer>();
        IServer deleted = null;
        for (IServer server : servers) {
            if (server.getId() != id) {
                toSave.add(server);
            } else {
                deleted = server;
            }
        }
	
        //Ensures that the server is removed from all groups.
        //If an exception is thrown deleting is halted and the error response is returned
        try{
            GroupsHelper.deleteServerFromGroups(id, parameters);
        }catch (ConfigurationInvalidException e){
            return ResponsePage.errorResponse(e.getMessage());
        }
        // The reduced list is saved only after group removal succeeds, and the removed server is
        // passed along with it.
        return ServersHelper.saveServers(toSave,deleted);
    }

    @Override
    public Map doBeforeSubmit(Map parameters) throws SubmitException {
        // Each form value is read by prefix plus suffix. Name, URL and script are checked for
        // commas because they are joined with commas into one stored value below.
        String rsid = (String) parameters.get(getFormIdPrefix() + "__" + ID);
        String name = (String) parameters.get(getFormIdPrefix() + "__" + NAME);
        checkValidity(name,"Name");
        String url = (String) parameters.get(getFormIdPrefix() + "__" + URL);
        checkValidity(url,"URL");
        // Constructing a URL only checks that the text parses; no connection is made here.
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new SubmitException("The given URL is not valid.");
        }
        String password = (String) parameters.get(getFormIdPrefix() + "__" + PASSWORD);
        String script = (String) parameters.get(getFormIdPrefix() + "__" + SCRIPT);
        checkValidity(script,"Script");
        String online = (String) parameters.get(getFormIdPrefix() + "__" + ONLINE);

        // A new password is replaced by FusionReactor.md5 of it. The mask "********" is left as it
        // is and is resolved once the existing server is loaded.
        if (!password.equals("********")) {
            password = FusionReactor.md5(password);
        }

		// The group selection is read from the page's own parameters; a missing value means no
		// groups.
		String groupsTheServerWantsToBeIn = this.parameters.get(getFormIdPrefix() + GROUPS);
		if(groupsTheServerWantsToBeIn == null)
        {
            groupsTheServerWantsToBeIn = NO_GROUPS;
        }
		
		// Removes the sentinel and the doubled comma it leaves, so "3,-9999,5" becomes "3,,5" and
		// then "3,5".
		if(groupsTheServerWantsToBeIn.contains(NO_GROUPS)){
			groupsTheServerWantsToBeIn = groupsTheServerWantsToBeIn.replace(NO_GROUPS, "");
			groupsTheServerWantsToBeIn = groupsTheServerWantsToBeIn.replaceAll(",,",",");
		}

        Map params = new HashMap();
        // A new server is written under the next count from ServersHelper. An edit reuses the
        // server's own count, so its existing entry is overwritten, and it also records the
        // modified id.
        int count = ServersHelper.getCount();
        if (!isAdd()) {
            IServer server = ServersHelper.getServer(Integer.valueOf(rsid));
            count = server.getCount();
            params.put("remoting.server.modified.id", String.valueOf(server.getId()));
            //If the password is unchanged set it to what was there before.
            if (password.equals("********")) {
                password = server.getPassword();
            }
        }
        
        params.put("remoting__server__" + count, rsid + ","
                + name + ","
                + url + ","
                + online + ","
                + password);
        // checkid is set to the submitted id, the same parameter that getTableRows reads to pick
        // the server to test.
        params.put("checkid", String.valueOf(rsid));
        // An empty or missing script is stored as the __DELETE__ marker instead of an empty value.
        if (script != null && !script.equals("")) {
            params.put("remoting__server__" + count + "__script", script);
        } else {
            params.put("remoting__server__" + count + "__script", "__DELETE__");
        }


        //Need to ensure that this server is then added the group that is selected or
        //that the group ensures that the server is no longer there.
        GroupsHelper.doGroupUpdate(rsid, groupsTheServerWantsToBeIn, params);
        // The returned map carries the server entry plus whatever group changes doGroupUpdate put
        // into it.
        return params;
    }

    /**
     * Throws SubmitException naming the field when the value contains a comma, since a comma would
     * shift the fields of the stored value.
     */
    private void checkValidity(String name, String text) throws SubmitException {
        if (name.contains(",")) {
            throw new SubmitException(text + " cannot contain commas (,)");
        }
    }

    @Override
    protected String getEditionRequiredKey() {
        return "enterprise_edition";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    /**
     * The unbind methods clear a field only if it still holds the instance being unbound, so a
     * newer binding is not lost.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
    
    protected void bindHelp(ILinkedHelpProvider help) {
        this.help = help;
    }
    protected void unbindHelp(ILinkedHelpProvider provider) {
        if(this.help == provider) {
            this.help = null;
        }
    }

}
