import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

public class I4jScript_Internal_940 extends Script {
	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, FormComponent formComponent,
			FormEnvironment formEnvironment, JLabel label) throws Exception {
		new JLabel();
		  label.setTransferHandler(new TransferHandler("text"));
		  label.addMouseListener(new MouseAdapter() {
			@Override
		    public void mousePressed(MouseEvent e) {
		      JComponent c = (JComponent)e.getSource();
		      TransferHandler handler = c.getTransferHandler();
		      handler.exportAsDrag(c, e, TransferHandler.COPY);
		    }
		  });
	}

	protected Object evaluate(Object[] os) throws Exception {
		eval((com.install4j.api.context.InstallerContext) os[0], (com.install4j.api.formcomponents.FormComponent) os[1], (com.install4j.api.formcomponents.FormEnvironment) os[2], (javax.swing.JLabel) os[3]);
		return null;
	}
}
