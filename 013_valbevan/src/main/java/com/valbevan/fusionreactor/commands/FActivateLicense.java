package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.FusionLicenseManager;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

/**
 * Displays a page for manually activating the FusionReactor License
 */
public class FActivateLicense extends AbstractCommand {
    /**
     * Builds the manual activation form, which posts the activationKey field to the factivate
     * command. The submit button is written both above and below the form contents.
     */
    public void doCommand(Object[] data) throws InsufficientPrivilegeException, LicenseException {
        FusionLicenseManager licMgr = FusionReactorLicenseManager.getInstance();

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Manual License Activation");
        layout.setBackUrl(Layout.frHtml("about"));
        layout.setForm("activation", Layout.frLink("factivate"));
        write(layout.startLayout());

        write(Layout.submitButton("License", "", "Activate ", "activate your ", "activated"));

        // ************ Add Page Contents ****************

        write(FormTableLayout.tableHeader("Activation Input String"));
        write(FormTableLayout.tableStart());

        StringBuffer description = new StringBuffer();
        description.append("Go to the Online Activation page ");
        // The activation URL is used twice, once as the link target and once as the visible link
        // text.
        description.append("(<a target='_blank' href='").append(licMgr.getActivationURL().toString()).append("'>").append(licMgr.getActivationURL().toString()).append("</a>) ");
        description.append("and enter the Activation Input String shown below:");
        // The input string is placed in a pre block so its layout is kept when copied.
        description.append("<br><div align='center'><pre>").append(licMgr.getActivationInputString()).append("</pre></div> ");
        description.append("You will receive an Activation Key. Enter that Activation Key in the text input field below.<br>");
        write(FormTableLayout.tableRowDescription(description.toString()));
        write(FormTableLayout.tableEnd());

        write(FormTableLayout.tableHeader("Activation Key"));
        write(FormTableLayout.tableStart());
        write(FormTableLayout.tableTextInputRow("activationKey", "Activation Key:", "Enter the key from the webpage shown above.", "", true, 30));
        // The input string changes on restart, so a key obtained for the earlier string will not
        // match it.
        write(FormTableLayout.tableRowDescription("Please Note: Do not restart your server between copying the Activation Input String and getting your Activation Key as the Activation Input String will change after a restart."));
        write(FormTableLayout.tableEnd());

        write("<br>");
        write(Layout.submitButton("License", "", "Activate ", "activate your ", "activated"));

        write(layout.endLayout());
    }
}
