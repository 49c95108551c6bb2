package com.valbevan.fusionreactor.agent.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.agent.pointcuts.ServletNamingPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The pointcut transformer rewriting a real class: HttpServlet's service(request, response), the entry the agent
 * hooks in every servlet container, woven by the servlet pointcut and loaded in a fresh class loader.
 */
public class PointCutTransformerTest {

    private static final String STATIC_SERVLET = "com/valbevan/fusionreactor/agent/filter/FusionReactorStaticServlet";

    /**
     * The application's servlet; it leaves the number of times its body ran on the request.
     */
    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            Integer runs = (Integer) req.getAttribute("body.runs");
            req.setAttribute("body.runs", runs == null ? 1 : runs + 1);
        }
    }

    @Test
    public void servletServiceIsWovenToEnterTheAgentOnceAndSkipHandledRequests() throws Exception {
        Properties agentProperties = new Properties();
        // the naming advice calls the management API, which only the agent puts on the boot class path
        agentProperties.setProperty(ServletNamingPointCut.class.getCanonicalName(), "false");
        PointCutTransformer transformer = new PointCutTransformer(agentProperties);
        ClassLoader loader = getClass().getClassLoader();

        byte[] woven = transformer.transform(loader, "javax/servlet/http/HttpServlet", null, null,
            bytes(loader, "javax/servlet/http/HttpServlet"));
        assertNotNull("HttpServlet is woven although javax/servlet is excluded by default", woven);
        assertEquals("service(ServletRequest, ServletResponse) calls the agent's static servlet",
            "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", callerOf(woven, STATIC_SERVLET, "service"));
        assertEquals("a pointcut switched off in the agent properties weaves nothing", "[]",
            callerOf(woven, "java/management/fusionreactor/Management", "getFusionReactorAgent"));

        String hello = HelloServlet.class.getName().replace('.', '/');
        byte[] helloBytes = bytes(loader, hello);
        assertNull("the agent's own classes are never woven", transformer.transform(loader, hello, null, null, helloBytes));

        Map<String, byte[]> definitions = new HashMap<String, byte[]>();
        definitions.put(HttpServlet.class.getName(), woven);
        definitions.put(HelloServlet.class.getName(), helloBytes);
        Object servlet = new DefiningLoader(loader, definitions).loadClass(HelloServlet.class.getName()).newInstance();
        Method service = servlet.getClass().getMethod("service", ServletRequest.class, ServletResponse.class);

        Map<String, Object> attributes = new HashMap<String, Object>();
        service.invoke(servlet, request(attributes), response());
        assertEquals("the woven entry marks the request as entered", Boolean.TRUE, attributes.get("__FusionReactor"));
        assertEquals("the application's body runs once", 1, attributes.get("body.runs"));

        Map<String, Object> handled = new HashMap<String, Object>();
        handled.put("__FusionReactor_handled", "true");
        service.invoke(servlet, request(handled), response());
        assertNull("a request the agent answered itself is not passed on", handled.get("body.runs"));
    }

    /**
     * @return the name and descriptor of the method of the class that calls owner.name, or null
     */
    private static String callerOf(byte[] classBytes, final String owner, final String name) {
        final List<String> callers = new ArrayList<String>();
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, final String method, final String desc, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String calledOwner, String calledName, String calledDesc,
                                                boolean isInterface) {
                        if (opcode == Opcodes.INVOKESTATIC && owner.equals(calledOwner) && name.equals(calledName)) {
                            callers.add(method + desc);
                        }
                    }
                };
            }
        }, 0);
        return callers.size() == 1 ? callers.get(0) : String.valueOf(callers);
    }

    private static byte[] bytes(ClassLoader loader, String internalName) throws IOException {
        InputStream in = loader.getResourceAsStream(internalName + ".class");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static HttpServletRequest request(final Map<String, Object> attributes) {
        return (HttpServletRequest) Proxy.newProxyInstance(PointCutTransformerTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getAttribute")) {
                        return attributes.get(args[0]);
                    }
                    if (method.getName().equals("setAttribute")) {
                        attributes.put((String) args[0], args[1]);
                    }
                    if (method.getName().equals("getMethod")) {
                        return "GET";
                    }
                    if (method.getName().equals("getProtocol")) {
                        return "HTTP/1.1";
                    }
                    return method.getReturnType() == long.class ? (Object) (-1L) : null;
                }
            });
    }

    private static HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(PointCutTransformerTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    throw new AssertionError("the servlet wrote to the response: " + method.getName());
                }
            });
    }

    /**
     * Defines the given classes itself, from the given bytes, and leaves every other class to its parent.
     */
    private static class DefiningLoader extends ClassLoader {
        private final Map<String, byte[]> definitions;

        DefiningLoader(ClassLoader parent, Map<String, byte[]> definitions) {
            super(parent);
            this.definitions = definitions;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            byte[] definition = definitions.get(name);
            if (definition == null) {
                return super.loadClass(name, resolve);
            }
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : defineClass(name, definition, 0, definition.length);
        }
    }
}
