package cz.tortalin.zw;

import cz.tortalin.zw.comgate.ComGateService;
import cz.tortalin.zw.icant.auth.CanteenUserDetailsContextMapper;
import cz.tortalin.zw.icant.auth.PasswordEncoderWrapper;
import cz.tortalin.zw.icant.auth.register.BasePasswordService;
import cz.tortalin.zw.icant.auth.register.PasswordRecoveryService;
import cz.tortalin.zw.icant.db.BaseCanteenDao;
import cz.tortalin.zw.icant.db.BaseCanteenService;
import cz.tortalin.zw.icant.db.BasePaymentDao;
import cz.tortalin.zw.icant.db.BaseTablesDao;
import cz.tortalin.zw.icant.db.BaseUserDao;
import cz.tortalin.zw.icant.db.CanteenItemList;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.GlobalCanteenService;
import cz.tortalin.zw.icant.db.PaymentModel;
import cz.tortalin.zw.icant.db.SimpleIpsController;
import cz.tortalin.zw.icant.db.UserControllerImpl;
import cz.tortalin.zw.icant.functions.ApplicationUtils;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.functions.IpsService;
import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.mailing.ApplicationMailer;
import cz.tortalin.zw.icant.mailing.BaseMailingDao;
import cz.tortalin.zw.sodexo.SodexoService;

import javax.faces.webapp.FacesServlet;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.context.annotation.SessionScope;

import com.sun.faces.config.ConfigureListener;

/**
 * Starts the canteen application and declares the classes that carry no stereotype of their own.
 */
@SpringBootApplication
@EnableScheduling
public class Application extends SpringBootServletInitializer {

    /**
     * Runs the application standalone. When it is deployed to a servlet container, the container
     * starts it through SpringBootServletInitializer instead.
     */
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * Sets the DataSource on a JdbcDaoSupport subclass and returns that same instance, keeping the
     * caller's type, so each bean method stays one expression. JdbcDaoSupport builds its
     * JdbcTemplate from this DataSource. Without this call getJdbcTemplate would have nothing to
     * return, and afterPropertiesSet, which Spring runs on the bean, would fail.
     */
    private static <T extends JdbcDaoSupport> T dao(T dao, DataSource dataSource) {
        dao.setDataSource(dataSource);
        return dao;
    }

    @Bean
    public BaseUserDao userDao(DataSource dataSource) {
        return dao(new BaseUserDao(), dataSource);
    }

    @Bean
    public BasePaymentDao paymentDao(DataSource dataSource) {
        return dao(new BasePaymentDao(), dataSource);
    }

    @Bean
    public BaseTablesDao tablesDao(DataSource dataSource) {
        return dao(new BaseTablesDao(), dataSource);
    }

    @Bean
    public BaseMailingDao mailingDao(DataSource dataSource) {
        return dao(new BaseMailingDao(), dataSource);
    }

    @Bean
    public BasePasswordService passwordService(DataSource dataSource) {
        return dao(new BasePasswordService(), dataSource);
    }

    @Bean
    @DependsOnDatabaseInitialization
    public CanteenSetting globalSetting(DataSource dataSource) {
        return dao(new CanteenSetting(), dataSource);
    }

    /**
     * The mapper needs both the DataSource and the ldap.column property, so the column is set
     * after the dao helper returns.
     */
    @Bean
    public CanteenUserDetailsContextMapper userDetailsContextMapper(DataSource dataSource, @Value("${ldap.column}") String ldapColumn) {
        CanteenUserDetailsContextMapper mapper = dao(new CanteenUserDetailsContextMapper(), dataSource);
        mapper.setLdapColumn(ldapColumn);
        return mapper;
    }

    @Bean
    public GlobalCanteenService globalCanteenService(DataSource dataSource) {
        return dao(new GlobalCanteenService(), dataSource);
    }

    @Bean
    public BaseCanteenService canteenService(DataSource dataSource) {
        return dao(new BaseCanteenService(), dataSource);
    }

    @Bean
    public BaseCanteenDao canteenDao(DataSource dataSource) {
        return dao(new BaseCanteenDao(), dataSource);
    }

    @Bean
    public AuditFunction auditFunction(DataSource dataSource) {
        return dao(new AuditFunction(), dataSource);
    }

    @Bean
    public ApplicationUtils applicationUtils() {
        return new ApplicationUtils();
    }

    @Bean
    public SecurityFunction securityFunction() {
        return new SecurityFunction();
    }

    @Bean
    public ApplicationMailer applicationMailer() {
        return new ApplicationMailer();
    }

    @Bean
    public IpsService ipsService() {
        return new IpsService();
    }

    @Bean
    public SodexoService sodexoService() {
        return new SodexoService();
    }

    @Bean
    public ComGateService comGateService() {
        return new ComGateService();
    }

    /**
     * Passwords are hashed with BCrypt. The wrapper only delegates, and getPasswordEncoder hands
     * out the BCrypt instance itself.
     */
    @Bean
    public PasswordEncoderWrapper passwordEncoder() {
        return new PasswordEncoderWrapper(new BCryptPasswordEncoder());
    }

    /**
     * Messages come from the messages bundles on the classpath, read as UTF-8 instead of the
     * ISO-8859-1 that properties files default to. With system-locale fallback off, a locale that
     * has no bundle falls back to the base messages file rather than to the server's locale.
     */
    @Bean
    public ResourceBundleMessageSource localizationSource() {
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("messages");
        messages.setDefaultEncoding("UTF-8");
        messages.setFallbackToSystemLocale(false);
        return messages;
    }

    @Bean
    @SessionScope
    public PasswordRecoveryService passwordRecoveryService() {
        return new PasswordRecoveryService();
    }

    @Bean
    @SessionScope
    public SimpleIpsController ipsController() {
        return new SimpleIpsController();
    }

    @Bean
    @SessionScope
    public PaymentModel paymentModel() {
        return new PaymentModel();
    }

    /**
     * Session-scoped like the beans above it, but it still needs the DataSource because it runs
     * its own queries.
     */
    @Bean
    @SessionScope
    public UserControllerImpl userController(DataSource dataSource) {
        return dao(new UserControllerImpl(), dataSource);
    }

    /**
     * Prototype scope: every lookup or injection gets a new, unshared instance.
     */
    @Bean
    @Scope("prototype")
    public CanteenItemList canteenItemList() {
        return new CanteenItemList();
    }

    @Bean
    public ServletRegistrationBean<FacesServlet> facesServlet() {
        ServletRegistrationBean<FacesServlet> servlet = new ServletRegistrationBean<>(new FacesServlet(), "/faces/*");
        servlet.setLoadOnStartup(1);
        return servlet;
    }

    /**
     * Registers the JSF implementation's ConfigureListener, which sets up JSF when the servlet
     * context starts.
     */
    @Bean
    public ServletListenerRegistrationBean<ConfigureListener> facesListener() {
        return new ServletListenerRegistrationBean<>(new ConfigureListener());
    }
}
