package com.valbevan.fusionreactor.plugin.reports.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.mailer.Mailer;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IReportConstants;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.reports.internal.data.DataStoreImpl;
import com.valbevan.fusionreactor.plugin.reports.internal.email.EmailSenderImpl;
import com.valbevan.fusionreactor.plugin.reports.internal.pages.ViewEmails;
import com.valbevan.fusionreactor.plugin.reports.internal.reports.StandardDailyReport;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The daily report, licensed (as the framework runs it once the plugin's licence check has passed): a day of request,
 * JDBC, session and CPU figures posted into the program's metric series is gathered minute by minute, stored when the
 * day ends, and at the send time e-mailed through the program's mailer to the mail server its settings name (GreenMail
 * on loopback); the e-mail and the report's page show the day's figures.
 */
public class DailyReportTest {

    private static final String[] SERIES = {"/transit/txntracker/WebRequest/history", "/transit/txntracker/JDBCRequest/history",
        "/transit/txntracker/Session/history", "/com/valbevan/fusionreactor/apm/cpu/all/instance"};

    private final Map<String, Hashtable<String, Object>> stored = new HashMap<String, Hashtable<String, Object>>();
    private final Map<String, String> settings = new HashMap<String, String>();
    private final Calendar now = Calendar.getInstance();
    private GreenMail mail;

    @Before
    public void startMailServer() {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        settings.put("crashprotection.email.server", "127.0.0.1:" + mail.getSmtp().getPort());
        settings.put("crashprotection.email.address.from", "reactor@example.com");
        settings.put("crashprotection.email.address.to", "ops@example.com");
        settings.put("name", "shop-1");
        settings.put("email.hostname", "shop-host");
        settings.put("email.instance.url", "http://127.0.0.1:8088");
    }

    @After
    public void stop() {
        mail.stop();
        Metro.instance().deleteSeries(Pattern.compile("/transit/txntracker/.*|/com/valbevan/fusionreactor/apm/cpu/all/instance"));
    }

    @SuppressWarnings("unchecked")
    private <T> T service(Class<T> type, final Map<String, Object> answers) {
        return PageHarness.proxy(type, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                Object answer = answers.get(name);
                return answer instanceof Answer ? ((Answer) answer).answer(args) : answer;
            }
        });
    }

    private interface Answer {
        Object answer(Object[] args);
    }

    private static Map<String, Object> answers(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void dayOfFiguresIsMailedAndShown() throws Exception {
        // 2026-12-11 09:00; the day ends at midnight and the report goes at 06:00 (the defaults)
        now.clear();
        now.set(2026, Calendar.DECEMBER, 11, 9, 0);
        final ITimeProvider clock = service(ITimeProvider.class, answers(
                "getCalendar", (Answer) args -> now.clone(), "getCurrentTimeMillis", (Answer) args -> now.getTimeInMillis()));
        final ConfigurationAdmin cm = service(ConfigurationAdmin.class, answers("getConfiguration", (Answer) args -> {
            final String pid = (String) args[0];
            return service(Configuration.class, answers(
                    "getProperties", (Answer) a -> stored.containsKey(pid) ? new Hashtable<String, Object>(stored.get(pid)) : null,
                    "update", (Answer) a -> {
                        Hashtable<String, Object> copy = new Hashtable<String, Object>();
                        for (Object key : Collections.list(((Dictionary<?, ?>) a[0]).keys())) {
                            copy.put((String) key, ((Dictionary<?, ?>) a[0]).get(key));
                        }
                        stored.put(pid, copy);
                        return null;
                    }));
        }));
        final IConfiguration agent = service(IConfiguration.class, answers(
                "getStringValue", (Answer) args -> settings.get(args[0]), "getLongValue", 1796972400000L));
        final IODLicenseService licence = service(IODLicenseService.class,
                answers("getPlatformType", IBundlePlatformTypes.EPlatformType.Standard));
        final BundleContext bundle = service(BundleContext.class, new HashMap<String, Object>());
        final ComponentContext component = service(ComponentContext.class, answers("getBundleContext", bundle));
        final ReportLoggerImpl log = new ReportLoggerImpl();
        final ReportTrackerImpl reports = new ReportTrackerImpl();
        final ReportConfigurationImpl reportSettings = new ReportConfigurationImpl() { {
            bindConfigurationAdmin(cm);
            bindLogger(log);
            activate(component);
        } };
        final DataStoreImpl store = new DataStoreImpl() { {
            bindConfigurationAdmin(cm);
            bindLogger(log);
            bindConfiguration(agent);
            bindReportConfiguration(reportSettings);
            bindReportTracker(reports);
            bindTimeProvider(clock);
            activate(component);
        } };
        final EmailSenderImpl mailer = new EmailSenderImpl() { {
            bindMailer(new Mailer());
        } };
        final IHTMLProvider images = service(IHTMLProvider.class, answers("getFile", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        StandardDailyReport daily = new StandardDailyReport() { {
            bindHelp(service(ILinkedHelpProvider.class, answers("getURL", new URL("http://127.0.0.1/help/fr.reports.std"))));
            bindDataStore(store);
            bindReportLogger(log);
            bindProvider(images);
            bindReportConfiguration(reportSettings);
            bindReportEMailSender(mailer);
            bindConfiguration(agent);
            bindLicenseService(licence);
            bindVersion(service(IVersion.class, answers("getVersion", "9.1.0")));
            bindTimeProvider(clock);
            activate(component);
        } };
        reports.bindReport(daily);
        reportSettings.bindReport(daily);
        final EventAdmin events = service(EventAdmin.class, answers("postEvent", (Answer) args -> {
            Event event = (Event) args[0];
            if (IReportConstants.EMAIL_POLL_EVENT_TOPIC.equals(event.getTopic())) {
                daily.handleEvent(event);
            }
            return null;
        }));
        ReportDataProviderImpl gathering = new ReportDataProviderImpl() { {
            bindDataStore(store);
            bindReportConfiguration(reportSettings);
            bindReportTracker(reports);
            bindMetroService(new MetroService());
            bindTimeProvider(clock);
            bindLogger(log);
            bindScheduler(service(com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler.class, new HashMap<String, Object>()));
            bindEventAdmin(events);
            activate(component);
        } };

        // the day's figures, as the transaction trackers and the CPU probe post them
        NumericSeries web = new NumericSeries(SERIES[0], "Web", "Web", "web requests", "ms");
        NumericSeries jdbc = new NumericSeries(SERIES[1], "JDBC", "JDBC", "jdbc requests", "ms");
        NumericSeries sessions = new NumericSeries(SERIES[2], "Sessions", "Sessions", "sessions", "");
        NumericSeries cpu = new NumericSeries(SERIES[3], "CPU", "CPU", "instance cpu", "%");
        for (long duration : new long[] {100, 200, 300, 400}) {
            web.post(new NumericMetric(duration, now.getTimeInMillis()));
        }
        jdbc.post(new NumericMetric(20, now.getTimeInMillis()));
        jdbc.post(new NumericMetric(40, now.getTimeInMillis()));
        sessions.post(new NumericMetric(1, now.getTimeInMillis()));
        sessions.post(new NumericMetric(1, now.getTimeInMillis()));
        cpu.post(new NumericMetric(25, now.getTimeInMillis()));
        now.add(Calendar.MINUTE, 1);
        gathering.tick();
        DailyData today = gathering.getCurrentPoint();
        assertEquals(4, today.getWebMetrics().getCount());

        // past midnight the day is stored; nothing is sent before 06:00
        now.set(2026, Calendar.DECEMBER, 12, 0, 1);
        gathering.tick();
        assertEquals(0, mail.getReceivedMessages().length);
        now.set(2026, Calendar.DECEMBER, 12, 6, 1);
        gathering.tick();

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("ops@example.com", received[0].getAllRecipients()[0].toString());
        assertEquals("FusionReactor Daily Report: shop-1 2026-12-11", received[0].getSubject());
        String body = GreenMailUtil.getBody(received[0]);
        assertFigures(body);
        assertTrue(body, body.contains("Content-ID: <logo>"));
        // sent once: the next poll finds no unsent point
        now.add(Calendar.MINUTE, 1);
        gathering.tick();
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(store.findPoint(today.getId()).hasSent("daily"));

        // the report's page shows the stored day as the e-mail showed it
        ViewEmails view = new ViewEmails() { {
            bindDataStore(store);
            bindTracker(reports);
        } };
        PageHarness.Answer page = new PageHarness(view).get("admin", null, "report", "daily", "src", String.valueOf(today.getId()));
        assertEquals("text/html", page.mime);
        assertFigures(page.body);
    }

    private static void assertFigures(String html) {
        for (String figure : new String[] {"<b>Uptime</b><br/>100.0%", "<b>Outages</b><br/>0", "<b>Sessions</b><br/>2",
            "<b>Web Requests</b><br/>4", "<b>Requests per Session</b><br/>2", "<b>Avg Web Time</b><br/>250 ms",
            "<b>Avg JDBC Time</b><br/>30 ms", "<b>Avg CPU</b><br/>25 %", "Friday, December 11, 2026"}) {
            assertTrue(figure + " in " + html, html.contains(figure));
        }
    }
}
