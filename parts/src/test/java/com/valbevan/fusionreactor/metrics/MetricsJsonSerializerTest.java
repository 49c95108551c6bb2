package com.valbevan.fusionreactor.metrics;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;

/**
 * The notifications node of the metrics JSON, written and read back as serializeToJson and
 * deserialize do.
 */
public class MetricsJsonSerializerTest {

    @Test
    public void unseenNotificationKeepsItsTitleAndMessage() throws Exception {
        MetricsImpl sent = new MetricsImpl(0);
        sent.setNotifications(new INotification[] { new DefaultNotification("Low memory", "Free heap under 5%", null) });
        Method generate = MetricsJsonSerializer.class.getDeclaredMethod("generateNotifications", MetricsImpl.class);
        Method process = MetricsJsonSerializer.class.getDeclaredMethod("processNotifications", Map.class, MetricsImpl.class);
        generate.setAccessible(true);
        process.setAccessible(true);

        MetricsImpl received = new MetricsImpl(1);
        process.invoke(null, SerializeJson.deSerialize(generate.invoke(null, sent).toString()), received);

        assertEquals("Low memory", received.getNotifications()[0].getTitle());
        assertEquals("Free heap under 5%", received.getNotifications()[0].getMessage());
    }
}
