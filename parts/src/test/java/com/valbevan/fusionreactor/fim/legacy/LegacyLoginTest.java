package com.valbevan.fusionreactor.fim.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * The role/password login pages: a refused login, the throttle after repeated failures (the
 * AuthenticationTimer), and the role helper page listing which roles are enabled.
 */
public class LegacyLoginTest {

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object value = answer.answer(method.getName(), args);
            Class<?> r = method.getReturnType();
            if (value == null && r.isPrimitive() && r != void.class) {
                return r == boolean.class ? Boolean.FALSE : r == long.class ? 0L : r == int.class ? 0 : (Object) 0.0d;
            }
            return value;
        });
    }

    static IUser user(final String name, final Role role, final boolean disabled) {
        return stub(IUser.class, (m, a) -> m.equals("getUserName") ? name : m.equals("getRole") ? role
                : m.equals("isDisabled") ? disabled : null);
    }

    private static String body(IPageContributor.IResponse response) throws Exception {
        InputStream in = response.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void wrongPasswordsAreRefusedThenThrottled() throws Exception {
        final IUser disabled = user("observer", Role.Observer, true);
        IUserManager users = stub(IUserManager.class,
                (m, a) -> m.equals("validateCredential") && "observer".equals(a[0]) ? disabled : null);
        final Map<String, String> conf = new HashMap<String, String>();
        conf.put("name", "Tomcat1");
        // a window long enough that the failures below all fall inside it
        conf.put("authentication.timeout", "600000");
        IConfiguration configuration = stub(IConfiguration.class, (m, a) -> {
            String v = conf.get((String) a[0]);
            if (m.equals("getStringValue")) return v;
            if (m.equals("getIntValue")) return v == null ? a[1] : Integer.valueOf(v);
            if (m.equals("getLongValue")) return v == null ? a[1] : Long.valueOf(v);
            return null;
        });
        LoginPage page = new LoginPage();
        page.bindUserManager(users);
        page.bindConfiguration(configuration);

        InetAddress client = InetAddress.getLoopbackAddress();
        List<String> answers = new ArrayList<String>();
        for (String user : new String[] { "observer", "admin", "admin", "admin" }) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", user);
            params.put("loginpagepassword", "wrong");
            params.put("p", "restLogin");
            IPageContributor.IResponse response = page.doCommand(params, new HashMap<String, String>(), "", client, "/login", "POST");
            assertEquals("FusionReactorAuthorization.tomcat1=UNAUTH;Path=/;Max-Age=0", response.getHeaders().get("Set-Cookie"));
            answers.add(body(response));
        }
        assertEquals("{\"error\":\"User observer is disabled.\"}", answers.get(0));
        assertEquals("{\"error\":\"Login failed.\"}", answers.get(1));
        assertEquals("{\"error\":\"Login failed.\"}", answers.get(2));
        // three failures (the default) within the window: no further attempt is allowed
        assertEquals("{\"error\":\"Too many login attempts.\"}", answers.get(3));
    }

    @Test
    public void roleHelperListsEnabledRolesAndDisablesOne() throws Exception {
        final Map<String, IUser> roles = new HashMap<String, IUser>();
        roles.put("admin", user("admin", Role.Administrator, false));
        roles.put("observer", user("observer", Role.Observer, true));
        final List<String> disabledRoles = new ArrayList<String>();
        final IUserManager users = stub(IUserManager.class, (m, a) -> {
            if (m.equals("getAllUsernames")) return new String[] { "admin", "observer" };
            if (m.equals("getUser")) return roles.get(a[0]);
            if (m.equals("disableUser")) disabledRoles.add((String) a[0]);
            return null;
        });
        final ServiceReference<?> reference = stub(ServiceReference.class, (m, a) -> null);
        final BundleContext bundle = stub(BundleContext.class,
                (m, a) -> m.equals("getServiceReference") ? reference : m.equals("getService") ? users : null);
        ComponentContext context = stub(ComponentContext.class, (m, a) -> m.equals("getBundleContext") ? bundle : null);

        RoleConfigHelper helper = new RoleConfigHelper();
        helper.bindUserManager(users);
        helper.bindRawLogger(stub(IFusionLoggerService.class, (m, a) -> null));
        helper.activate(context);

        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "ustates");
        assertEquals("{\"admin\":true,\"observer\":false}",
                body(helper.doCommand(params, new HashMap<String, String>(), "admin", null, "/rolehelper", "GET")));

        params.put("cmd", "disable_role");
        params.put("role", "observer");
        String answer = body(helper.doCommand(params, new HashMap<String, String>(), "admin", null, "/rolehelper", "GET"));
        assertTrue(answer, answer.contains("observer disabled."));
        assertEquals(1, disabledRoles.size());

        params.put("cmd", "nothing");
        answer = body(helper.doCommand(params, new HashMap<String, String>(), "admin", null, "/rolehelper", "GET"));
        assertTrue(answer, answer.contains("Command not found: nothing"));
    }
}
