/*
 * Sets up an in-memory H2 database for the two entities and fills it with the shared sample rows,
 * for both the test class and its own main method. buildSessionFactory must run first. saveRows
 * then needs an open transaction on the thread's current session, because the factory binds
 * sessions to the calling thread. main shows the whole order: build, begin, save, query through a
 * repository, commit and close.
 */
package net.sf.r4h.example;

import static net.sf.r4h.Order.CaseSensitivity.INSENSITIVE;
import static net.sf.r4h.Order.NullsPosition.NOT_SPECIFIED;
import static net.sf.r4h.Order.SortingDirection.ASCENDING;
import static net.sf.r4h.Restrictions.RestrictionType.GREATER;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.r4h.HibernateRepository;
import net.sf.r4h.Order;
import net.sf.r4h.Page;
import net.sf.r4h.Restrictions.Restriction;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.service.ServiceRegistryBuilder;

/**
 * Saves a few employees and departments in an in-memory H2 database, then prints what a few
 * repository calls return.
 */
public class Example {

    /** Held so that the level set on it is kept. */
    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    public static SessionFactory buildSessionFactory() {
        // Lowers Hibernate's logging to warnings and above before configuration starts.
        HIBERNATE_LOGGER.setLevel(Level.WARNING);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. thread binds
        // getCurrentSession to the calling thread. create rebuilds the schema from the two
        // annotated classes on every factory build.
        Configuration configuration = new Configuration()
                .addAnnotatedClass(Department.class)
                .addAnnotatedClass(Employee.class)
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:r4h;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", H2Dialect.class.getName())
                .setProperty("hibernate.current_session_context_class", "thread")
                .setProperty("hibernate.hbm2ddl.auto", "create");
        // The settings pass through a service registry built from the configuration's own
        // properties.
        return configuration.buildSessionFactory(new ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry());
    }

    /**
     * Saves Ann (30) and bob (25) in Sales, Carl (no age) and Dora (41) in Research, and a Legal
     * department with no employees.
     */
    public static void saveRows(Session session) {
        // Sales and Research are saved before the employees that refer to them, so each employee
        // points at a persistent department.
        Department sales = new Department("Sales");
        Department research = new Department("Research");
        session.save(sales);
        session.save(research);
        session.save(new Department("Legal"));
        session.save(new Employee("Ann", 30, sales));
        session.save(new Employee("bob", 25, sales));
        session.save(new Employee("Carl", null, research));
        session.save(new Employee("Dora", 41, research));
    }

    public static void main(String[] args) {
        SessionFactory sessionFactory = buildSessionFactory();
        // Under the thread context, the current session accepts work only inside a transaction, so
        // the transaction begins before the rows are saved.
        Transaction transaction = sessionFactory.getCurrentSession().beginTransaction();
        saveRows(sessionFactory.getCurrentSession());
        HibernateRepository<Employee, Long> employees = new HibernateRepository<Employee, Long>(sessionFactory, Employee.class);

        System.out.println("Employees in Sales: " + employees.list("department.name", "Sales"));
        System.out.println("Employees like the example in Research: " + employees.list(new Employee(null, null, new Department("Research"))));
        System.out.println("Page 1 of 2, by name ignoring case: "
                + employees.list(new Page(1, 2), new Order("name", ASCENDING, INSENSITIVE, NOT_SPECIFIED)));
        System.out.println("Employees older than 26: " + employees.count("age", new Restriction(GREATER, false), 26));

        // Commit writes the saved rows and ends the thread-bound session before the factory is
        // closed.
        transaction.commit();
        sessionFactory.close();
    }
}
