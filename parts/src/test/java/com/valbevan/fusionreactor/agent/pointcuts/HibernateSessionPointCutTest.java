package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

/**
 * Hibernate 5 woven by the agent's pointcut transformer, over an H2 database in memory: each session call the
 * pointcut names, made inside a running transaction, is a Hibernate sub-transaction with the method as its
 * sub-flavour and description; the calls Hibernate makes inside it are not recorded again.
 */
public class HibernateSessionPointCutTest {

    @Test
    public void sessionCallsAreRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void sessionCallsInsideATransactionAreHibernateChildren() throws Exception {
            WovenLibrary.installAgent();
            Thread thread = Thread.currentThread();
            ClassLoader context = thread.getContextClassLoader();
            try {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "org.hibernate.", HibernateSessionPointCutTest.class.getName());
                // the entity's proxy needs its outer class beside it: the loader defines the test class again
                thread.setContextClassLoader(loader);
                // the application makes its session factory at start, outside the request
                try (AutoCloseable orders = (AutoCloseable) loader.loadClass(Orders.class.getName()).getConstructor().newInstance()) {
                    BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                    assertEquals("paid", ((Callable<String>) orders).call());
                    request.close();

                    List<String> calls = new ArrayList<String>();
                    for (BaseTransaction call : request.getChildren("Hibernate")) {
                        assertSame(request, call.getParent());
                        assertTrue(call.isFinished());
                        assertEquals(call.getSubFlavour(), call.getDescription());
                        calls.add(call.getSubFlavour());
                    }
                    assertEquals("[persist, flush, get]", calls.toString());
                }
            } finally {
                thread.setContextClassLoader(context);
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The application's entity, loaded with the woven library.
     */
    @Entity
    @Table(name = "orders")
    public static class Order {
        @Id
        private long id;

        private String state;

        public Order() {
        }

        Order(long id, String state) {
            this.id = id;
            this.state = state;
        }
    }

    /**
     * The application's data access, loaded with the woven library.
     */
    public static class Orders implements Callable<String>, AutoCloseable {
        private final SessionFactory sessions = new Configuration().addAnnotatedClass(Order.class)
            .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate-session-pointcut;DB_CLOSE_DELAY=-1")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop").buildSessionFactory();

        @Override
        public String call() {
            try (Session session = sessions.openSession()) {
                session.beginTransaction();
                session.persist(new Order(7, "paid"));
                session.flush();
                session.getTransaction().commit();
                session.clear();
                return session.get(Order.class, 7L).state;
            }
        }

        @Override
        public void close() {
            sessions.close();
        }
    }
}
