package com.valbevan.fusionreactor.plugin.jvmti.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.mailer.Mailer;
import com.valbevan.fusionreactor.osgi.fwh.impl.HTMLProviderImpl;
import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IEmailConfig;
import com.valbevan.fusionreactor.plugin.jvmti.impl.BreakpointController;
import com.valbevan.fusionreactor.plugin.jvmti.impl.DefaultThreadFilter;
import com.valbevan.fusionreactor.plugin.jvmti.impl.FRUIPageTracker;
import com.valbevan.fusionreactor.plugin.jvmti.impl.InteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.impl.OsgiProvider;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.IScriptInventory;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * E-mail on breakpoint, in a child JVM running the JVMTI stand-in: a thread reaching a line with an
 * e-mail breakpoint sends the alert, through the program's own mail settings, to a mail server on
 * loopback, and goes on; the mail shows the line, the thread, its variables and its stack.
 */
public class EmailListenerTest {

    static volatile int line;

    static int compute(int input) {
        int doubled = input * 2;
        line = new Throwable().getStackTrace()[0].getLineNumber();
        return doubled + 1;
    }

    @Test
    public void breakpointMailsItsDetailsToTheMailServer() throws Exception {
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        server.start();
        try {
            JvmtiChildJvm child = JvmtiChildJvm.run(EmailListenerTest.class, 120,
                    String.valueOf(server.getSmtp().getPort()));
            String out = child.output();
            assertEquals(out, "41", child.get("result"));
            assertTrue(out, server.waitForIncomingEmail(10000, 1));
            MimeMessage[] mails = server.getReceivedMessages();
            assertEquals(out, 1, mails.length);
            MimeMessage mail = mails[0];
            assertEquals("FusionReactor Production Debugger Alert", mail.getSubject());
            assertEquals("[debug@localhost]", Arrays.toString(mail.getAllRecipients()));
            assertEquals("[fr@localhost]", Arrays.toString(mail.getFrom()));
            String html = html(mail);
            String at = EmailListenerTest.class.getName() + ".compute(EmailListenerTest.java:" + child.get("line") + ")";
            assertTrue(html, html.contains("Breakpoint: " + at));
            assertTrue(html, html.contains("Thread \"breakpoint-worker\" Id="));
            assertTrue(html, html.contains("<tr><td>input</td><td>20</td></tr>"));
            assertTrue(html, html.contains("<tr><td>doubled</td><td>40</td></tr>"));
            assertTrue(html, html.contains("at " + at + "<br/>"));
            assertTrue(html, html.contains("<a href=\"http://127.0.0.1:8088/fusionreactor/\" style=\"color:#ffffff;\">"
                    + "localhost (tomcat1)</a>"));
        } finally {
            server.stop();
        }
    }

    private static String html(Part part) throws Exception {
        if (part.isMimeType("text/html")) {
            return (String) part.getContent();
        }
        if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                String html = html(parts.getBodyPart(i));
                if (html != null) {
                    return html;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the child JVM

    public static void main(String[] args) throws Exception {
        compute(0);
        JvmtiChildJvm.report("line", line + 1);
        final String smtp = "127.0.0.1:" + args[1];
        IConfiguration settings = PageHarness.proxy(IConfiguration.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] a) {
                if (!"getStringValue".equals(name)) {
                    return null;
                }
                String key = (String) a[0];
                return "crashprotection.email.server".equals(key) ? smtp
                        : "crashprotection.email.address.from".equals(key) ? "fr@localhost"
                        : "crashprotection.email.address.to".equals(key) ? "ops@localhost"
                        : "email.instance.url".equals(key) ? "http://127.0.0.1:8088/fusionreactor/"
                        : "email.hostname".equals(key) ? "localhost" : "name".equals(key) ? "tomcat1" : null;
            }
        });
        // the instance's html folder holds the mail's images
        File images = new File(args[0], "html/img/email");
        images.mkdirs();
        for (String image : new String[] {"frlogo.png", "question-circle_ffffff_16.png"}) {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(images, image));
        }

        final EmailSender mails = new EmailSender();
        mails.bindConfig(PageHarness.proxy(IEmailConfig.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] a) {
                return "isEnabled".equals(name) ? (Object) true
                        : "getEmailAddresses".equals(name) ? "debug@localhost" : null;
            }
        }));
        mails.bindReactorConfig(settings);
        mails.bindMailer(new Mailer());
        mails.bindLog(PageHarness.proxy(LogService.class, new PageHarness.Handler()));
        mails.bindProvider(new HTMLProviderImpl(EmailListenerTest.class.getClassLoader(),
                Collections.singletonMap("instanceRoot", args[0])));
        final IVersion release = PageHarness.proxy(IVersion.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] a) {
                return "getVersion".equals(name) ? "1.0.0" : null;
            }
        });
        // the services reach the listener through the provider; its own fields are named like them
        new OsgiProvider() {
            {
                bindSender(mails);
                bindConfiguration(settings);
                bindVersion(release);
                bindTransit(new Transit());
                bindMetroService(PageHarness.proxy(IMetroService.class, new PageHarness.Handler()));
                bindScriptInventory(PageHarness.proxy(IScriptInventory.class, new PageHarness.Handler()));
                activate(null);
            }
        };

        BreakpointController controller = new BreakpointController();
        controller.bindInteractiveHandler(new InteractiveHandler());
        controller.bindThreadFilter(new DefaultThreadFilter());
        controller.bindFrUIRequests(new FRUIPageTracker());
        controller.activate(null);
        try {
            controller.setBreakpoint(new LineTrigger(EmailListenerTest.class.getSimpleName() + ".java", line + 1),
                    new EmailListener(), true);
            final int[] result = {-1};
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    result[0] = compute(20);
                }
            }, "breakpoint-worker");
            worker.start();
            worker.join(60000);
            JvmtiChildJvm.report("result", result[0]);
        } finally {
            controller.deactivate(null);
        }
        System.exit(0);
    }
}
