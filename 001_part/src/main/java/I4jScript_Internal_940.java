/*
 * Makes a form label draggable: on a mouse press the label's text is exported as a copy drag, so
 * the user can drop it into another field or application. The transfer handler built on the text
 * property supplies the data.
 */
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
		  // TransferHandler("text") reads the label through its getText bean property, so the
		  // dragged data is the label text at the moment of the press.
		  label.setTransferHandler(new TransferHandler("text"));
		  label.addMouseListener(new MouseAdapter() {
			@Override
		    public void mousePressed(MouseEvent e) {
		      JComponent c = (JComponent)e.getSource();
		      TransferHandler handler = c.getTransferHandler();
		      // COPY leaves the label unchanged after the drop.
		      handler.exportAsDrag(c, e, TransferHandler.COPY);
		    }
		  });
	}

	protected Object evaluate(Object[] args) throws Exception {
		eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], (javax.swing.JLabel) args[3]);
		return null;
	}
}
