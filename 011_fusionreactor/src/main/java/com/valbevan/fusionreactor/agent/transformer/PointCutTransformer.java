/*
 * Decides, for each class handed to transform, whether any registered pointcut applies, and if one
 * does, rewrites the class bytecode with the bundled ASM library. The constructor builds the
 * pointcut registry from a fixed list of built-in pointcuts plus user-defined ones parsed from the
 * agent properties, and it compiles class-exclusion regexes from those same properties. transform
 * filters by class name, by class loader ancestry and by interface access, then asks each pointcut
 * classMatches. It reads a matching class into a ClassNode and replays it through
 * PointCutClassAdapter into a ClassWriter, choosing frame computation from a system property and
 * the class version. Errors raised inside transform are printed and turned into a null result.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.agent.pointcuts.AsyncContextPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.AsyncRequestShadowSwapper;
import com.valbevan.fusionreactor.agent.pointcuts.CFHTTPEndTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionApplicationFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionApplicationTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionCFThreadManagerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionExceptionFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionFunctionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionLineNumberPerformancePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionLinePerformancePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionLinePerformanceTemplateCachePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionMonitoringServicePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionNamedLockPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionPDFTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionQueryOfQueriesPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionScopedLockPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionSetApplicationNamePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdfusionServerObjectPoolPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.DriverConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.DriverManagerConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.FilterChainPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.FilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.HibernateSessionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.JRunInvokerChainPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.LockPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.LuceeInitApplicationContextPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.MacromediaJDBCMethodLogPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.MysqlDynamicProxyPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.NOPPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.NewDriverConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.NewFilterChainPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.RailoFunctionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.RailoInitApplicationContextPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.RailoLuceeClassicApplicationContextPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.RailoLuceePageExceptionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.RailoLuceeSetApplicationNamePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ServletNamingPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ServletPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ServletRequestPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionAnnotationPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionOnMethodEnterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionOnMethodExitPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFFTPStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFIMAPStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFLDAPStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFMailEndTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFPOPStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CallableUDFMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.ColdFusionTransactionNamingPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.ColdboxTransactionNamingPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.ExecutionServiceImplPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.cassandra.client.Cassandra;
import com.valbevan.fusionreactor.agent.pointcuts.database.cassandra.server.CassandraCQLStatement;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBCollectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.DBCollectionImpl;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.DBPortRunCommand;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.MapReduceResultAdaptor;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.MongoCursorAdaptor2;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.MongoOperation;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.QueryResultIterator;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.FindIterableImplFirst;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoCursorAdaptor;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoDBConnection;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoIteratorAdaptor;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.QueryBatchCursor;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.QueryProtocolExecute;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.ReadOperation;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.WriteOperation;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.ColdboxProcessExceptionPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.LuceeColdboxTransactionNamingPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch.HyperClientPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch.HyperPoolPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch.HyperRequestPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch.HyperResponsePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fusebox.FuseboxTransactionNamingPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fusebox.LuceeFuseboxTransactionNamingPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1.Fw1TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1.LuceeFw1TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails.Grails2ControllerHelperPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails.Grails3ControllerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyApplicationName;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyContainerServicePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyRequestDispatcherDispatchMethodPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.JerseyClientPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.JerseyContainerResponsePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.RequestDispatcherDispatchMethodPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.ServerImplExchangeRejectPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.WebApplicationPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf.ActionListenerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf.BeanResolverPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.play.GlobalSettingsPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.play.PlayActionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.play.PlayDefaultUpstreamHandlerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.play.PlayJavaActionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.Controller;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.DispatcherServletRender;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.HandlerExceptionResolver;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.HandlerMethodInvoker;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.RequestMappingHandlerAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.struts2.DefaultActionInvocation;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.struts2.DefaultActionInvocationResult;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.struts2.ServletDispatcherResult;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin.ClickListenerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin.NavigatorPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx.VertxHandleClassNamePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx.VertxHandlePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx.VertxHttpRequestPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx.VertxSendOrPubPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpAsyncClientBasicFuturePointcut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpAsyncClientExchangeHandlerPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpAsyncClientExecutePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpClient3ExecuteMethodPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpClientExecutePointcut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpEntityInitPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.jdbc.coldfusion.QueryTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.jetty.JettyServerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.jrun.JSecurityCheckFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.jrun.StandardSecurityFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.pointcuts.logtracker.ColdFusionCFLOGPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.logtracker.Log4J2PointCut;
import com.valbevan.fusionreactor.agent.pointcuts.logtracker.LuceeCFLOGPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.logtracker.SLF4JPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeApplicationFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeExecutor4PointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeFTPStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeHTTPEndTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeLDAPStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeLinePerformanceCachePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeMailEndTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeRailoModernAppListenerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.Lucee_MailStartTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.micronaut.MicronautCompletablePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.micronaut.MicronautRoutingInBoundHandlerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.okhttp.OkHttpAsyncResponsePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.okhttp.OkHttpCallPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.railo.RailoApplicationFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.railo.RailoLinePerformanceCachePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.pointcuts.redis.redisson.AsyncCommand;
import com.valbevan.fusionreactor.agent.pointcuts.redis.redisson.ReadAsyncCommand;
import com.valbevan.fusionreactor.agent.pointcuts.redis.redisson.RedisConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.redisson.RedisExecutorPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.ColdFusionRedisSessionStoragePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.ColdFusionSessionCreatedPutCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.ColdFusionSessionDestroyedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.JettySessionCreatedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.JettySessionDestroyedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.LuceeSessionRotatePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.RailoLuceeSessionCreatedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.RailoLuceeSessionDestroyedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.spring.SpringJdbcSessionCreatedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.spring.SpringJdbcSessionDeletedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.spring.SpringMapSessionCreatedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.spring.SpringMapSessionDeletedPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.spring.SpringSessionCreatedEventPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.spring.SpringSessionDeletedEventPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state that every transform call reads: the pointcut registry, the compiled exclusion
 * patterns and the excluded class loaders. The registry and the patterns are built once in the
 * constructor. Within this class, only classLoaderExclusions changes after construction, through
 * addExcludedClassLoader.
 */
public class PointCutTransformer implements ITransformer {
    /**
     * Registry that transform reads through toList() to get the candidate pointcuts for each
     * class, so anything added here in the constructor is checked against every transformed class.
     */
    PointCuts pointCuts;
    Properties agentTransformerProperties;
    /**
     * Patterns are applied with Matcher.matches against the slash-separated internal class name,
     * so each one must cover the whole name. A match does not block a class outright; it only
     * makes each pointcut pass classIncludes before classMatches is tried.
     */
    List<Pattern> classExclusionPatterns;
    /**
     * Starts empty, so no loader is excluded until addExcludedClassLoader is called. An entry
     * excludes that loader and every loader whose parent chain reaches it.
     */
    List<ClassLoader> classLoaderExclusions;

    /**
     * Boolean.valueOf yields true only for the text "true" in any case; any other value, including
     * the default, leaves this false. When true, every matched class is read with EXPAND_FRAMES
     * and written with COMPUTE_FRAMES, whatever its class version.
     */
    private static final boolean COMPUTE_FRAMES = Boolean.valueOf(System.getProperty("frcomputeframes", "false"));
    /**
     * Long.getLong falls back to Opcodes.V1_6 when the property is absent or does not parse as a
     * long. Classes whose version is at or above this value get COMPUTE_FRAMES even when
     * frcomputeframes is off.
     */
    private static final long COMPUTE_ON_CLASS_VERSION = Long.getLong("fr.compute.class.version", Opcodes.V1_6);

    /**
     * Fields are assigned before any pointcut is registered, so the registry is built from the
     * same Properties that drive the class exclusions. Built-in pointcuts go in first, then the
     * untracked and tracked user-defined ones, and finally the optional annotation pointcut.
     */
    public PointCutTransformer(Properties agentTransformerProperties) {
        this.agentTransformerProperties = agentTransformerProperties;
        pointCuts = new PointCuts(agentTransformerProperties);
        // Exclusion patterns are compiled once here and reused for every class, so later changes
        // to the properties do not affect them.
        classExclusionPatterns = createClassExclusions(agentTransformerProperties);
        classLoaderExclusions = new ArrayList<ClassLoader>();

        // Each built-in pointcut is created once and registered with addActive. Every class passed
        // to transform is then offered to each of them through matchingClassPointCuts, so adding a
        // line here widens the set of classes that may be rewritten.
        pointCuts.addActive(new FilterChainPointCut());
        pointCuts.addActive(new NewFilterChainPointCut());
        pointCuts.addActive(new FilterPointCut());
        pointCuts.addActive(new ConnectionPointCut());
        pointCuts.addActive(new LockPointCut());
        pointCuts.addActive(new DriverConnectionPointCut());
        pointCuts.addActive(new NewDriverConnectionPointCut());
        pointCuts.addActive(new DriverManagerConnectionPointCut());
        pointCuts.addActive(new MysqlDynamicProxyPointcut());
        // lines
        pointCuts.addActive(new ColdFusionLinePerformancePointCut());
        pointCuts.addActive(new ColdFusionLinePerformanceTemplateCachePointCut());
        pointCuts.addActive(new ColdFusionLineNumberPerformancePointCut());
        // app tag
        pointCuts.addActive(new ColdFusionApplicationTagPointCut());
        pointCuts.addActive(new ColdFusionApplicationFilterPointCut());
        pointCuts.addActive(new ColdFusionExceptionFilterPointCut());
        pointCuts.addActive(new ColdFusionMonitoringServicePointCut());
        pointCuts.addActive(new ColdFusionCFThreadManagerPointCut());
        pointCuts.addActive(new ColdFusionNamedLockPointCut());
        pointCuts.addActive(new ColdFusionSetApplicationNamePointCut());
        pointCuts.addActive(new ColdFusionScopedLockPointCut());
        pointCuts.addActive(new ColdFusionQueryOfQueriesPointCut());
        pointCuts.addActive(new ColdFusionFunctionPointCut());
        pointCuts.addActive(new CFHTTPEndTagPointCut());
        pointCuts.addActive(new ColdFusionPDFTagPointCut());
        pointCuts.addActive(new ColdfusionServerObjectPoolPointCut());
        pointCuts.addActive(new CFFTPStartTagPointCut());
        pointCuts.addActive(new CFIMAPStartTagPointCut());
        pointCuts.addActive(new CFLDAPStartTagPointCut());
        pointCuts.addActive(new CFMailEndTagPointCut());
        pointCuts.addActive(new CFPOPStartTagPointCut());
        pointCuts.addActive(new CallableUDFMethodPointCut());
        pointCuts.addActive(new ExecutionServiceImplPointCut());
        pointCuts.addActive(new ColdFusionCFLOGPointCut());
        // Apache HttpClient 3 and 4, and the async client
        pointCuts.addActive(new HttpClient3ExecuteMethodPointcut());
        pointCuts.addActive(new HttpClientExecutePointcut());
        pointCuts.addActive(new HttpEntityInitPointCut());
        pointCuts.addActive(new HttpAsyncClientExecutePointCut());
        pointCuts.addActive(new HttpAsyncClientExchangeHandlerPointcut());
        pointCuts.addActive(new HttpAsyncClientBasicFuturePointcut());
        pointCuts.addActive(new HibernateSessionPointCut());
        pointCuts.addActive(new JRunInvokerChainPointCut());

        pointCuts.addActive(new MacromediaJDBCMethodLogPointCut());
        pointCuts.addActive(new NOPPointCut());

        pointCuts.addActive(new ServletPointCut());
        pointCuts.addActive(new ServletNamingPointCut());

        pointCuts.addActive(new RailoFunctionPointCut());
        pointCuts.addActive(new RailoLuceeClassicApplicationContextPointCut());
        pointCuts.addActive(new RailoLuceePageExceptionPointCut());
        pointCuts.addActive(new LuceeInitApplicationContextPointCut());
        pointCuts.addActive(new RailoInitApplicationContextPointCut());
        pointCuts.addActive(new RailoLuceeSetApplicationNamePointCut());

        pointCuts.addActive(new VertxHandlePointCut());
        pointCuts.addActive(new VertxHandleClassNamePointCut());
        pointCuts.addActive(new VertxSendOrPubPointCut());
        pointCuts.addActive(new VertxHttpRequestPointCut());
        pointCuts.addActive(new BeanResolverPointCut());
        pointCuts.addActive(new ActionListenerPointCut());
        pointCuts.addActive(new Grails2ControllerHelperPointCut());
        pointCuts.addActive(new Grails3ControllerPointCut());

        pointCuts.addActive(new AsyncContextPointCut());
        pointCuts.addActive(new AsyncRequestShadowSwapper());

        pointCuts.addActive(new ServletRequestPointCut());
        // vaadin
        pointCuts.addActive(new NavigatorPointCut());
        pointCuts.addActive(new ClickListenerPointCut());
        // play
        pointCuts.addActive(new PlayDefaultUpstreamHandlerPointCut());
        pointCuts.addActive(new PlayActionPointCut());
        pointCuts.addActive(new PlayJavaActionPointCut());
        pointCuts.addActive(new GlobalSettingsPointCut());
        // CF
        pointCuts.addActive(new QueryTagPointCut());
        // Struts
        pointCuts.addActive(new DefaultActionInvocation());
        pointCuts.addActive(new ServletDispatcherResult());
        pointCuts.addActive(new DefaultActionInvocationResult());
        // spring
        pointCuts.addActive(new RequestMappingHandlerAdapter());
        pointCuts.addActive(new DispatcherServletRender());
        pointCuts.addActive(new Controller());
        pointCuts.addActive(new HandlerMethodInvoker());
        pointCuts.addActive(new HandlerExceptionResolver());

        pointCuts.addActive(new JerseyClientPointCut());
        pointCuts.addActive(new RequestDispatcherDispatchMethodPointcut());
        // Grizzly
        pointCuts.addActive(new GrizzlyRequestDispatcherDispatchMethodPointcut());
        pointCuts.addActive(new GrizzlyApplicationName());
        pointCuts.addActive(new WebApplicationPointCut());
        pointCuts.addActive(new ServerImplExchangeRejectPointCut());
        pointCuts.addActive(new GrizzlyContainerServicePointCut());
        pointCuts.addActive(new JerseyContainerResponsePointCut());

        pointCuts.addActive(new ColdFusionSessionCreatedPutCut());
        pointCuts.addActive(new ColdFusionSessionDestroyedPointCut());
        pointCuts.addActive(new JettySessionCreatedPointCut());
        pointCuts.addActive(new JettySessionDestroyedPointCut());
        pointCuts.addActive(new RailoLuceeSessionCreatedPointCut());
        pointCuts.addActive(new RailoLuceeSessionDestroyedPointCut());
        pointCuts.addActive(new ColdFusionRedisSessionStoragePointCut());
        pointCuts.addActive(new LuceeSessionRotatePointCut());
        pointCuts.addActive(new SpringSessionCreatedEventPointCut());
        pointCuts.addActive(new SpringSessionDeletedEventPointCut());
        pointCuts.addActive(new SpringJdbcSessionCreatedPointCut());
        pointCuts.addActive(new SpringJdbcSessionDeletedPointCut());
        pointCuts.addActive(new SpringMapSessionCreatedPointCut());
        pointCuts.addActive(new SpringMapSessionDeletedPointCut());

        // MongoDB
        pointCuts.addActive(new MongoDBCollectionPointCut());
        pointCuts.addActive(new QueryBatchCursor());
        pointCuts.addActive(new MongoIteratorAdaptor());
        pointCuts.addActive(new MongoDBConnection());
        pointCuts.addActive(new MongoCursorAdaptor());
        pointCuts.addActive(new ReadOperation());
        pointCuts.addActive(new WriteOperation());
        pointCuts.addActive(new FindIterableImplFirst());
        pointCuts.addActive(new QueryProtocolExecute());
        // MongoDB v2
        pointCuts.addActive(new MongoCursorAdaptor2());
        pointCuts.addActive(new QueryResultIterator());
        pointCuts.addActive(new MongoOperation());
        pointCuts.addActive(new DBCollectionImpl());
        pointCuts.addActive(new MapReduceResultAdaptor());
        pointCuts.addActive(new DBPortRunCommand());
        // Cassandra
        pointCuts.addActive(new Cassandra());
        pointCuts.addActive(new CassandraCQLStatement());
        // Redis
        pointCuts.addActive(new JedisConnectionSendCommand());
        pointCuts.addActive(new AsyncCommand());
        pointCuts.addActive(new ReadAsyncCommand());
        pointCuts.addActive(new RedisConnectionPointCut());
        pointCuts.addActive(new RedisExecutorPointCut());
        // Kafka
        pointCuts.addActive(new KafkaBundleActivator());
        // OkHttp
        pointCuts.addActive(new OkHttpCallPointCut());
        pointCuts.addActive(new OkHttpAsyncResponsePointCut());
        // Logging
        pointCuts.addActive(new SLF4JPointCut());
        pointCuts.addActive(new Log4J2PointCut());
        // Micronaut
        pointCuts.addActive(new MicronautRoutingInBoundHandlerPointCut());
        pointCuts.addActive(new MicronautCompletablePointCut());
        // Jetty
        pointCuts.addActive(new JettyServerPointCut());

        // JRUN
        pointCuts.addActive(new JSecurityCheckFilterPointCut());
        pointCuts.addActive(new StandardSecurityFilterPointCut());

        // Lucee
        pointCuts.addActive(new LuceeRailoModernAppListenerPointCut());
        pointCuts.addActive(new LuceeApplicationFilterPointCut());
        pointCuts.addActive(new LuceeLinePerformanceCachePointCut());
        pointCuts.addActive(new LuceeHTTPEndTagPointCut());
        pointCuts.addActive(new LuceeExecutor4PointCut());
        pointCuts.addActive(new LuceeFTPStartTagPointCut());
        pointCuts.addActive(new LuceeLDAPStartTagPointCut());
        pointCuts.addActive(new LuceeMailEndTagPointCut());
        pointCuts.addActive(new Lucee_MailStartTagPointCut());
        pointCuts.addActive(new LuceeCFLOGPointCut());

        // Railo
        pointCuts.addActive(new RailoApplicationFilterPointCut());
        pointCuts.addActive(new RailoLinePerformanceCachePointCut());

        // Transactions
        pointCuts.addActive(new ColdFusionTransactionNamingPointcut());
        pointCuts.addActive(new ColdboxTransactionNamingPointcut());
        pointCuts.addActive(new LuceeColdboxTransactionNamingPointcut());
        pointCuts.addActive(new ColdboxProcessExceptionPointcut());
        pointCuts.addActive(new HyperClientPointCut());
        pointCuts.addActive(new HyperPoolPointCut());
        pointCuts.addActive(new HyperRequestPointCut());
        pointCuts.addActive(new HyperResponsePointCut());
        pointCuts.addActive(new FuseboxTransactionNamingPointCut());
        pointCuts.addActive(new LuceeFuseboxTransactionNamingPointCut());
        pointCuts.addActive(new Fw1TransactionName());
        pointCuts.addActive(new LuceeFw1TransactionName());

        // The transactionpointcuts property is parsed into untracked pointcuts (tracked=false). A
        // missing property gives an empty collection, so nothing is added.
        pointCuts.addAllActive(createUserDefinedPointCuts(agentTransformerProperties.getProperty("transactionpointcuts"), false));
        // The same parsing is applied to trackedtransactionpointcuts, but every pointcut built
        // from it is created with tracked=true.
        pointCuts.addAllActive(createUserDefinedPointCuts(agentTransformerProperties.getProperty("trackedtransactionpointcuts"), true));

        // The annotation pointcut is added only when the key is present and its value equals
        // "true" ignoring case. A missing key or any other value leaves it out.
        if (agentTransformerProperties.containsKey("annotations") && ((String) agentTransformerProperties.get("annotations")).equalsIgnoreCase("true")) {
            pointCuts.addActive(new TransactionAnnotationPointCut());
        }
    }

    /**
     * Splits the property into definitions and collects the pointcuts each one yields, one or two
     * per definition. A null property returns an empty list. Any exception stops the loop but
     * keeps what was already collected: for "a@b@c::bad::d@e@f", the first definition yields one
     * pointcut, "bad" throws, and the third is never parsed, so the list holds one pointcut.
     */
    private Collection<? extends IPointCut> createUserDefinedPointCuts(String pointCuts, boolean tracked) {
        List<IPointCut> udpc = new ArrayList<IPointCut>();
        try {
            if (pointCuts != null) {
                // Definitions are separated by "::" with no trimming, so surrounding spaces stay
                // part of the class and method patterns handed to the pointcut constructors.
                for (String regexPointCut : pointCuts.split("::")) {
                    for (IPointCut pointCut : createUserDefinedPointCut(regexPointCut, tracked)) {
                        udpc.add(pointCut);
                    }
                }
            }
        }
        catch (Exception e) {
            // The warning and stack trace go to standard output and error. The method still
            // returns the pointcuts collected before the failure, so the constructor continues.
            System.out.println("Warning: FusionReactor Agent failed to add a User Defined PointCut");
            e.printStackTrace();
        }
        return udpc;
    }

    /**
     * Splits one definition on "@" into three or four parts. For "c@m@x", three parts produce a
     * single UserDefinedTransactionPointCut. For "c@m1@m2@x", four parts produce an enter pointcut
     * built from c, m1 and x, plus an exit pointcut built from c and m2 that holds a reference to
     * that enter pointcut. Any other count throws PointCutException.
     */
    private IPointCut[] createUserDefinedPointCut(String regexPointCut, boolean tracked) throws Exception {
        // The limit of 5 keeps trailing empty strings and caps the array at five entries. "a@b@"
        // gives ["a","b",""], which counts as three parts. "a@b@c@d@e@f" gives five parts with
        // "e@f" last, so it falls through to the exception.
        String[] regexPointCutParts = regexPointCut.split("@", 5);
        if (regexPointCutParts.length == 3) {
            return new IPointCut[] { new UserDefinedTransactionPointCut(regexPointCutParts[0], regexPointCutParts[1], regexPointCutParts[2], tracked) };
        }
        else if (regexPointCutParts.length == 4) {
            // Part 2 is skipped for the enter pointcut and used only by the exit pointcut below.
            // Both pointcuts are returned together so that they are registered as a pair.
            UserDefinedTransactionOnMethodEnterPointCut onMethodEnterPointCut = new UserDefinedTransactionOnMethodEnterPointCut(
                    regexPointCutParts[0], regexPointCutParts[1], regexPointCutParts[3], tracked);
            UserDefinedTransactionOnMethodExitPointCut onMethodExitPointCut = new UserDefinedTransactionOnMethodExitPointCut(
                    regexPointCutParts[0], regexPointCutParts[2], onMethodEnterPointCut);
            return new IPointCut[] { onMethodEnterPointCut, onMethodExitPointCut };
        }
        else {
            // This exception escapes to createUserDefinedPointCuts, where it ends the parsing of
            // any remaining definitions.
            throw new PointCutException("Invalid PointCut Definition");
        }
    }

    /**
     * Builds the ordered list of exclusion regexes: the default set first, then any from
     * excludeclasses. An empty list means no class is treated as excluded.
     */
    private List<Pattern> createClassExclusions(Properties agentTransformerProperties) {
        List<Pattern> classExclusionPattern = new ArrayList<Pattern>();
        // Defaults apply when the key is absent or its value equals "true" ignoring case. Any
        // other value, such as "false" or "no", drops all eight default patterns and keeps only
        // excludeclasses entries.
        if (!agentTransformerProperties.containsKey("defaultclassexclusions")
                || ((String) agentTransformerProperties.get("defaultclassexclusions")).equalsIgnoreCase("true")) {
            // Each default must match the full internal name. The negative lookaheads carve out
            // subpackages: "sun/(?!net)" matches sun/misc/Unsafe but not
            // sun/net/www/protocol/http/HttpURLConnection, and "com/sun/(?!jersey)" leaves
            // com/sun/jersey classes unexcluded.
            classExclusionPattern.add(Pattern.compile("java/(.*)"));
            classExclusionPattern.add(Pattern.compile("sun/(?!net)(.*)"));
            classExclusionPattern.add(Pattern.compile("com/sun/(?!jersey)(.*)"));
            classExclusionPattern.add(Pattern.compile("com/oracle/(.*)"));
            classExclusionPattern.add(Pattern.compile("com/valbevan/fusionreactor/(.*)"));
            classExclusionPattern.add(Pattern.compile("com/valbevan/apm/(.*)"));
            classExclusionPattern.add(Pattern.compile("javax/servlet/(.*)"));
            // This pattern matches only a class named BaseDriver at least one package level under
            // macromedia/jdbc/, for example macromedia/jdbc/x/BaseDriver, and not the other
            // classes in those packages.
            classExclusionPattern.add(Pattern.compile("macromedia/jdbc/(.*)/BaseDriver"));
        }
        if (agentTransformerProperties.containsKey("excludeclasses")) {
            try {
                // The list is comma-separated with no trimming, so "a/.*, b/.*" compiles the
                // second pattern with a leading space, and that pattern can only match names that
                // begin with a space.
                String[] classExlcusions = ((String) agentTransformerProperties.get("excludeclasses")).split(",");
                for (int i = 0; i < classExlcusions.length; i++) {
                    // A malformed regex throws PatternSyntaxException here. Patterns earlier in
                    // the list are already added and stay; the bad one and every one after it are
                    // dropped.
                    Pattern p = Pattern.compile(classExlcusions[i]);
                    classExclusionPattern.add(p);
                }
            }
            catch (Exception e) {
                // Only the exception message is printed. Construction carries on with whatever
                // patterns were compiled before the failure.
                System.err.println("FusionReactor Class Transformer Class Exclusion Pattern error " + e.getMessage());
            }
        }
        return classExclusionPattern;
    }

    /**
     * Returns new bytes only when at least one pointcut matches and PointCutClassAdapter reports
     * that it adapted the class. Every early exit, and every Throwable caught below, returns null
     * instead. The profile is ended and printed on all of these paths.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws IllegalClassFormatException {
        // The profile is created before the try so that the finally block can always end and print
        // it, even when the class is skipped early.
        IProfile profile = profile(className);
        try {
            // A null class name ends processing here, before it could reach the startsWith and
            // regex calls that follow.
            if (className == null) {
                return null;
            }

            // A redefined class is only printed to standard error here. It still goes through
            // matching, and classBeingRedefined is passed on to the pointcuts and the adapter.
            if (classBeingRedefined != null) {
                System.err.println(classBeingRedefined);
            }

            // This check runs before the class bytes are parsed, so classes from excluded loaders
            // cost only a walk up the parent chain.
            if (excludedClassLoader(loader)) {
                return null;
            }

            // Classes under java/util/regex/ are returned unchanged before any matching. The
            // exclusion check in excludedClass runs Pattern and Matcher code on every class.
            if (transformerRequiredClass(className)) {
                return null;
            }

            // The bytes are parsed only as far as the ClassReader needs for access flags and for
            // pointcut matching. Malformed bytes throw here and end in the outer catch, which
            // returns null.
            ClassReader cr = new ClassReader(classfileBuffer);

            profile.checkPoint("Start matching");
            // Pointcut candidates are taken fresh from the registry on every call, and the
            // exclusion patterns are passed in rather than read inside the method.
            IPointCut[] matchingClassPointCuts = matchingClassPointCuts(loader, className, cr, pointCuts.toList(), classExclusionPatterns, classBeingRedefined);

            profile.setMatched(matchingClassPointCuts);

            // The common case: no pointcut matched, or the class is an interface, so the full tree
            // is never built.
            if (matchingClassPointCuts.length == 0) {
                return null;
            }

            profile.checkPoint("Start class node");
            ClassNode cn = new ClassNode();
            // With EXPAND_FRAMES, existing stack map frames are kept in expanded form. With
            // SKIP_FRAMES they are dropped, which suits this path because the writer either
            // recomputes frames or only computes maxima.
            cr.accept(cn, COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);

            // With the default threshold V1_6, a class compiled for Java 5 gets only COMPUTE_MAXS,
            // while a Java 8 class gets COMPUTE_FRAMES. A class whose version equals V1_1 is kept
            // out of this rule by the separate inequality, whatever its numeric value.
            final boolean classVersionNeedsComputeFrames = cn.version != Opcodes.V1_1 && cn.version >= COMPUTE_ON_CLASS_VERSION;

            // The writer receives the loader of the class being transformed. The frames decision
            // is passed on to the adapter as well, so both work from the same choice.
            ClassWriter cw = new ClassLoaderAwareClassWriter(COMPUTE_FRAMES || classVersionNeedsComputeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);
            // The adapter is given both the reader and the tree, together with the matched
            // pointcuts. It writes its output into cw, which is why cw's bytes are the result.
            PointCutClassAdapter pointCutClassAdapter = new PointCutClassAdapter(classBeingRedefined, loader, cr, cw, cn, className, matchingClassPointCuts,
                    COMPUTE_FRAMES || classVersionNeedsComputeFrames);
            profile.checkPoint("cn.accept");
            try {
                // Replaying the tree drives the adapter. A failure in any pointcut's rewriting is
                // printed, and null is returned, so the class is left as loaded instead of half
                // rewritten.
                cn.accept(pointCutClassAdapter);
            }
            catch (Throwable t) {
                t.printStackTrace();
                return null;
            }

            // Even when pointcuts matched the class, the adapter may end up changing nothing. In
            // that case null is returned and the written bytes are discarded.
            if (!pointCutClassAdapter.isAdapted()) {
                return null;
            }
            profile.checkPoint("Save class");
            // saveClass writes a file only when the fragentdispath system property is set, and its
            // own I/O errors do not stop the result from being returned.
            saveClass(className, cw.toByteArray());

            return cw.toByteArray();
        }
        catch (Throwable t) {
            // Catches anything thrown from the class-name checks onward, including Errors, so a
            // failure while transforming one class does not propagate out of transform.
            t.printStackTrace();
            return null;
        }
        finally {
            // end is called before print, on every path including the early returns, so each
            // transform call reports once.
            profile.end();
            profile.print();
        }
    }

    /**
     * When IProfile.PROFILE is null, a NoopProfile is returned, so transform can call checkPoint,
     * setMatched, end and print without checking for null.
     */
    private IProfile profile(String className) {
        if (IProfile.PROFILE != null) {
            return new ProfileImpl(className, "PointCuts");
        }
        else {
            return new NoopProfile();
        }
    }

    /**
     * This is a plain prefix test, not a regex, and it runs before any Pattern is used. For
     * example, java/util/regex/Matcher is skipped here, while java/util/HashMap goes on to the
     * normal checks.
     */
    private boolean transformerRequiredClass(String className) {
        return className.startsWith("java/util/regex/");
    }

    /**
     * Returns true at the first pattern that fully matches the name, or false when none does. An
     * empty pattern list therefore marks every class as not excluded.
     */
    private boolean excludedClass(String className, List<Pattern> classExclusionPatterns) {
        try {
            for (Pattern classExclusionPattern : classExclusionPatterns) {
                Matcher m = classExclusionPattern.matcher(className);
                if (m.matches()) {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable t) {
            // If matching throws, the class is reported and treated as excluded, so only pointcuts
            // whose classIncludes accepts it remain candidates.
            System.err.println("FusionReactor: A problem occurred while checking a class exclusion. The class " + className
                    + " will be excluded from any FusionReactor pointcuts due to: " + t.toString());
            return true;
        }
    }

    /**
     * Builds the array of pointcuts that take part in rewriting this class. Interfaces always get
     * an empty array. For other classes, an excluded name narrows each pointcut to those whose
     * classIncludes accepts the name; a name that is not excluded goes straight to classMatches.
     */
    private IPointCut[] matchingClassPointCuts(ClassLoader loader, String className, ClassReader classReader, List<IPointCut> pointCutCandidates,
            List<Pattern> classExclusionPatterns, Class<?> classBeingRedefined) {

        List<IPointCut> matchingPointCuts = new ArrayList<IPointCut>();
        // interfaces are never instrumented
        if ((classReader.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
            // excludedClass is called again for each candidate pointcut, so the exclusion patterns
            // are run once per pointcut for the same class name.
            for (IPointCut pointCut : pointCutCandidates) {
                // For example, java/net/URL fully matches "java/(.*)". A pointcut is then asked
                // classMatches only if its classIncludes first returns true for that name.
                if (excludedClass(className, classExclusionPatterns)) {
                    if (pointCut.classIncludes(className)) {
                        if (pointCut.classMatches(className, classReader, classBeingRedefined, loader)) {
                            matchingPointCuts.add(pointCut);
                        }
                    }
                }
                else {
                    if (pointCut.classMatches(className, classReader, classBeingRedefined, loader)) {
                        matchingPointCuts.add(pointCut);
                    }
                }
            }
        }
        // Returns an empty array, never null, when nothing matches, which is what transform tests
        // with length == 0.
        return matchingPointCuts.toArray(new IPointCut[0]);
    }

    /**
     * Writes the rewritten bytes under the directory named by the fragentdispath system property.
     * Nothing is written when that property is unset.
     */
    private void saveClass(String className, byte[] byteArray) {
        try {
            if (System.getProperty("fragentdispath") != null) {
                // Slashes in the name become dots, so com/acme/Foo is written to
                // <dir>/com.acme.Foo.class. The directory itself is not created here.
                FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
                fos.write(byteArray);
                fos.close();
            }
        }
        catch (IOException ie) {
            // A write failure is only printed. transform still returns the rewritten bytes.
            ie.printStackTrace();
        }
    }

    /**
     * Returns true if the given loader is, or descends through getParent from, any excluded
     * loader. With an empty exclusion list it returns false.
     */
    private boolean excludedClassLoader(ClassLoader loader) {
        for (ClassLoader excludedClassLoader : classLoaderExclusions) {
            if (excludedClassLoader(loader, excludedClassLoader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up from loader comparing by identity. A null loader, or a chain that ends at null,
     * yields false, so classes on the bootstrap path are never excluded by loader. If an excluded
     * loader is the parent of the application loader, classes from the application loader are
     * excluded too.
     */
    private boolean excludedClassLoader(ClassLoader loader, ClassLoader excludedClassLoader) {
        if (loader == null) {
            return false;
        }
        else if (loader == excludedClassLoader) {
            return true;
        }
        else if (loader == loader.getParent()) {
            return false;
        }
        else {
            // Each recursion moves one level up the parent chain, so the depth equals the loader's
            // distance from the bootstrap loader.
            return excludedClassLoader(loader.getParent(), excludedClassLoader);
        }
    }

    /**
     * Appends without checking for duplicates; a loader added twice is simply matched twice. The
     * effect applies to transform calls made after this returns.
     */
    public void addExcludedClassLoader(ClassLoader loader) {
        this.classLoaderExclusions.add(loader);
    }

    /**
     * Always true, whatever the properties or the number of registered pointcuts.
     */
    @Override
    public boolean isActive() {
        return true;
    }
}
