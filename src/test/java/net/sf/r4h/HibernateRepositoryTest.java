/*
 * Checks each kind of repository call against the fixed sample rows from Example, and compares
 * results through toString so that a list of employees reads as their names. The session factory
 * is built once for the class. Before each test, a transaction is begun on the thread's current
 * session, the rows are saved and fresh repositories are made. After each test, that transaction
 * is rolled back, so the writes and deletes of one test do not reach the next.
 */
package net.sf.r4h;

import static net.sf.r4h.HibernateRepositoryUtils.properties;
import static net.sf.r4h.HibernateRepositoryUtils.restrictions;
import static net.sf.r4h.HibernateRepositoryUtils.values;
import static net.sf.r4h.Order.CaseSensitivity.INSENSITIVE;
import static net.sf.r4h.Order.CaseSensitivity.SENSITIVE;
import static net.sf.r4h.Order.NullsPosition.FIRST;
import static net.sf.r4h.Order.NullsPosition.LAST;
import static net.sf.r4h.Order.NullsPosition.NOT_SPECIFIED;
import static net.sf.r4h.Order.SortingDirection.ASCENDING;
import static net.sf.r4h.Order.SortingDirection.DESCENDING;
import static net.sf.r4h.Restrictions.equal;
import static net.sf.r4h.Restrictions.example;
import static net.sf.r4h.Restrictions.in;
import static net.sf.r4h.Restrictions.RestrictionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import net.sf.r4h.Restrictions.CaseAwareRestriction;
import net.sf.r4h.Restrictions.EmptinessAwareRestriction;
import net.sf.r4h.Restrictions.ExampleRestriction;
import net.sf.r4h.Restrictions.Restriction;
import net.sf.r4h.Restrictions.RestrictionType;
import net.sf.r4h.example.Department;
import net.sf.r4h.example.Employee;
import net.sf.r4h.example.Example;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the repository on the example's rows: Ann (30) and bob (25) in Sales, Carl (no age) and
 * Dora (41) in Research, and Legal with no employees. Each test rolls its changes back.
 */
public class HibernateRepositoryTest {

    /**
     * Shared by every test and built only once, because each build recreates the schema.
     */
    private static SessionFactory                 sessionFactory;
    private Transaction                           transaction;
    private HibernateRepository<Employee, Long>   employees;
    private HibernateRepository<Department, Long> departments;

    @BeforeClass
    public static void buildSessionFactory() {
        sessionFactory = Example.buildSessionFactory();
    }

    @Before
    public void saveRows() {
        // The transaction has to start before the rows are saved, because under the thread context
        // the current session refuses work outside a transaction.
        transaction = sessionFactory.getCurrentSession().beginTransaction();
        Example.saveRows(sessionFactory.getCurrentSession());
        employees = new HibernateRepository<Employee, Long>(sessionFactory, Employee.class);
        departments = new HibernateRepository<Department, Long>(sessionFactory, Department.class);
    }

    @After
    public void rollBack() {
        // The rollback removes the three departments and four employees saved in saveRows,
        // together with anything the test changed.
        transaction.rollback();
    }

    /**
     * Sorts on name and leaves null placement unspecified, which is harmless here because no
     * sample name is null.
     */
    private static Order byName(Order.SortingDirection direction, Order.CaseSensitivity caseSensitivity) {
        return new Order("name", direction, caseSensitivity, NOT_SPECIFIED);
    }

    /**
     * Counts the rows that match one restriction, not disabled for null, and puts the type and
     * value in the failure message so that a failing case is identified.
     */
    private static void assertCount(long expected, HibernateRepository<?, ?> repository, String property, RestrictionType type, Object value) {
        assertEquals(type + " " + value, Long.valueOf(expected), repository.count(property, new Restriction(type, false), value));
    }

    @Test
    public void propertyQueries() {
        // Sales and age over 26 leave only Ann at 30, because bob at 25 fails the second
        // restriction. Without a restrictions array, as in the next two lines, the expected
        // results match an equality test on each property.
        assertEquals("[Ann]", employees.list(properties("department.name", "age"), restrictions(equal(), new Restriction(GREATER, false)), values("Sales", 26)).toString());
        assertEquals(Long.valueOf(2), employees.count(properties("department.name"), values("Research")));
        assertEquals("bob", employees.unique(properties("department.name", "age"), values("Sales", 25)).getName());
    }

    @Test
    public void exampleQueries() {
        // The expected list shows the example's department being matched by its name, while its
        // null name and age are ignored, which picks Carl and Dora.
        assertEquals("[Carl, Dora]", employees.list(new Employee(null, null, new Department("Research")), byName(ASCENDING, SENSITIVE)).toString());
        Department withDora = new Department(null);
        // An example department that holds an example employee named Dora matches only Research,
        // the department Dora is in.
        withDora.getEmployees().add(new Employee("Dora", null, null));
        assertEquals("[Research]", departments.list(withDora).toString());
        assertEquals(Long.valueOf(1), departments.count(withDora));
        // Applies the example only to the department association, so Sales matches Ann and bob.
        assertEquals("[Ann, bob]", employees.list("department", example(), new Department("Sales"), byName(ASCENDING, SENSITIVE)).toString());
    }

    @Test
    public void pagingAndOrdering() {
        // Case-sensitive order is Ann, Carl, Dora, bob, because capitals sort before lowercase
        // letters. Page 2 of size 2 is therefore rows 3 and 4, Dora and bob.
        assertEquals("[Dora, bob]", employees.list(new Page(2, 2), byName(ASCENDING, SENSITIVE)).toString());
        // The partition starts at 0-based row 1, so two rows from there give Carl and Dora.
        assertEquals("[Carl, Dora]", employees.list(new Partition(1, 2), byName(ASCENDING, SENSITIVE)).toString());
        assertEquals("[bob, Dora, Carl, Ann]", employees.list(byName(DESCENDING, SENSITIVE)).toString());
        // Ignoring case moves bob between Ann and Carl.
        assertEquals("[Ann, bob, Carl, Dora]", employees.list(byName(ASCENDING, INSENSITIVE)).toString());
        // Carl has no age, so he comes first when nulls are placed first and last when nulls are
        // placed last. The others sort as 25, 30 and 41.
        assertEquals("[Carl, bob, Ann, Dora]", employees.list(new Order("age", ASCENDING, SENSITIVE, FIRST)).toString());
        assertEquals("[bob, Ann, Dora, Carl]", employees.list(new Order("age", ASCENDING, SENSITIVE, LAST)).toString());
        // Department name is the first key, so Research comes before Sales, and name breaks ties
        // within each department.
        assertEquals("[Carl, Dora, Ann, bob]",
                employees.list(new Order("department.name", ASCENDING, SENSITIVE, NOT_SPECIFIED), byName(ASCENDING, SENSITIVE)).toString());
        // Sales holds Ann and bob, so page 2 of size 1 is the second of them, bob.
        assertEquals("[bob]", employees.list("department.name", "Sales", new Page(2, 1), byName(ASCENDING, SENSITIVE)).toString());
        assertEquals("[Dora]", employees.list(new Employee(null, null, new Department("Research")), new Page(2, 1), byName(ASCENDING, SENSITIVE)).toString());
        // A partition with a max of zero gives an empty list.
        assertEquals(Collections.emptyList(), employees.list(new Partition(0, 0)));
    }

    @Test
    public void uniqueLookup() {
        assertEquals(Integer.valueOf(41), employees.unique("name", "Dora").getAge());
        // A unique lookup with no match gives null.
        assertNull(employees.unique("name", "Nobody"));
    }

    @Test
    public void idAccess() {
        Employee ann = employees.unique("name", "Ann");
        // The test expects the very same instance, which the session's first-level cache gives for
        // an id it already holds.
        assertSame(ann, employees.get(ann.getId()));
        assertSame(ann, employees.load(ann.getId()));
        // No row has this id, so get gives null.
        assertNull(employees.get(-1L));
        assertTrue(employees.contains(ann));
        // Containment does not depend on field values: a new, unsaved employee with Ann's name and
        // age is not contained.
        assertFalse(employees.contains(new Employee("Ann", 30, null)));
    }

    @Test
    public void hqlLists() {
        // Ann at 30 and Dora at 41 are over 26. Carl's null age fails the SQL comparison.
        assertEquals("[Ann, Dora]", employees.listByHql("from Employee where age > 26 order by name").toString());
        assertEquals("[Ann, bob]", employees.listByHql("from Employee where department.name = ? order by name", "Sales").toString());
        // Parameter names and values are paired by position, so the name age takes 30 and only bob
        // at 25 remains.
        assertEquals("[bob]", employees.listByHql("from Employee where age < :age", new String[] {"age"}, new Object[] {30}).toString());
    }

    @Test
    public void persisting() {
        // The returned instance is the one the later rename and flush act on.
        Employee eve = employees.saveOrUpdate(new Employee("Eve", 20, null));
        eve.setName("Eva");
        employees.saveOrUpdateAndFlush(eve);
        // The SQL query reads the table directly, so after the flush it sees the renamed row. Eve
        // is the only employee aged 20.
        assertEquals("Eva", employees.getCurrentSession().createSQLQuery("select name from Employee where age = 20").uniqueResult());
        Employee fay = employees.merge(new Employee("Fay", 22, null));
        assertNotNull(fay.getId());
        assertTrue(employees.contains(fay));
        assertNotNull(employees.save(new Employee("Gus", 23, null)).getId());
        // The four sample employees plus Eva, Fay and Gus make 7.
        assertEquals(Long.valueOf(7), employees.count());
    }

    @Test
    public void deleting() {
        employees.delete(employees.unique("name", "Ann"));
        // delete accepts either an entity or an id. After both deletes, Dora and bob remain, in
        // case-sensitive order.
        employees.delete(employees.unique("name", "Carl").getId());
        assertEquals("[Dora, bob]", employees.list(byName(ASCENDING, SENSITIVE)).toString());
        // The returned list holds the two employees that were left.
        assertEquals(2, employees.deleteAllPreFetched().size());
        assertEquals(Long.valueOf(0), employees.count());
        // Employees are deleted first because each of their rows refers to a department. The count
        // of 3 is the number of departments removed.
        assertEquals(3, departments.deleteAll());
        assertEquals(Long.valueOf(0), departments.count());
    }

    @Test
    public void comparisonAndLikeRestrictions() {
        // The ages are 25, 30 and 41, and Carl's null matches no comparison. Against 30 that gives
        // 1 less, 2 at most, 1 equal, 2 not equal, 2 at least and 1 greater.
        assertCount(1, employees, "age", LESS, 30);
        assertCount(2, employees, "age", LESS_OR_EQUAL, 30);
        assertCount(1, employees, "age", EQUAL, 30);
        assertCount(2, employees, "age", NOT_EQUAL, 30);
        assertCount(2, employees, "age", GREATER_OR_EQUAL, 30);
        assertCount(1, employees, "age", GREATER, 30);
        // LIKE is case-sensitive, so B% misses bob, while ILIKE matches him.
        assertCount(0, employees, "name", LIKE, "B%");
        assertCount(1, employees, "name", ILIKE, "B%");
    }

    @Test
    public void inAndNotInRestrictions() {
        // A collection and an array are both accepted as the value. NOT_IN with Ann and Dora
        // leaves bob and Carl.
        assertCount(2, employees, "name", IN, Arrays.asList("Ann", "Dora"));
        assertCount(1, employees, "name", IN, new Object[] {"Ann"});
        assertCount(2, employees, "name", NOT_IN, Arrays.asList("Ann", "Dora"));
        assertCount(3, employees, "name", NOT_IN, new Object[] {"Ann"});
    }

    @Test
    public void nullEmptyAndSizeRestrictions() {
        // The null and emptiness checks take no value, so null is passed.
        assertCount(1, employees, "age", IS_NULL, null);
        assertCount(3, employees, "age", NOT_NULL, null);
        assertCount(1, departments, "employees", IS_EMPTY, null);
        assertCount(2, departments, "employees", NOT_EMPTY, null);
        // Sales and Research have 2 employees each and Legal has 0. So under 2 is only Legal, 2 or
        // fewer is all 3, exactly 2 is 2, 1 or more is 2, and over 2 is none.
        assertCount(1, departments, "employees", SIZE_LESS, 2);
        assertCount(3, departments, "employees", SIZE_LESS_OR_EQUAL, 2);
        assertCount(2, departments, "employees", SIZE_EQUAL, 2);
        assertCount(2, departments, "employees", SIZE_GREATER_OR_EQUAL, 1);
        assertCount(0, departments, "employees", SIZE_GREATER, 2);
    }

    @Test
    public void propertyComparisonRestrictions() {
        // Comparing age with itself counts only the 3 rows that have an age, because Carl's null
        // makes every comparison fail.
        assertCount(0, employees, "age", PROPERTY_LESS, "age");
        assertCount(3, employees, "age", PROPERTY_LESS_OR_EQUAL, "age");
        assertCount(3, employees, "age", PROPERTY_EQUAL, "age");
        assertCount(3, employees, "age", PROPERTY_GREATER_OR_EQUAL, "age");
        assertCount(0, employees, "age", PROPERTY_GREATER, "age");
    }

    @Test
    public void disabledAndCaseInsensitiveRestrictions() {
        // When the restriction is disabled for null, a null value drops it and all 4 employees
        // count. With an enabled restriction, name equal to null matches none.
        assertEquals(Long.valueOf(4), employees.count("name", new Restriction(EQUAL, true), null));
        assertEquals(Long.valueOf(0), employees.count("name", equal(), null));
        // An emptiness-aware IN that is disabled for empty values is dropped when given an empty
        // collection, giving 4.
        assertEquals(Long.valueOf(4), employees.count("name", new EmptinessAwareRestriction(IN, false, true), Collections.emptyList()));
        // With caseSensitive false, lowercase ann matches Ann. With true, it matches nobody.
        assertEquals("[Ann]", employees.list("name", new CaseAwareRestriction(EQUAL, false, false), "ann").toString());
        assertEquals(Long.valueOf(0), employees.count("name", new CaseAwareRestriction(EQUAL, false, true), "ann"));
    }

    @Test
    public void emptyValueMatchesNothing() {
        // A plain IN with an empty collection or array gives an empty list, a null unique result
        // and a count of 0.
        assertEquals(Collections.emptyList(), employees.list("name", in(), Collections.emptyList()));
        assertNull(employees.unique("name", in(), new Object[0]));
        assertEquals(Long.valueOf(0), employees.count("name", in(), Collections.emptyList()));
    }

    @Test
    public void exampleFlags() {
        // By default the zero age is part of the example and matches nobody. Excluding zeroes
        // leaves an example with no set fields, which matches all 4 employees.
        Employee zero = new Employee(null, 0, null);
        assertEquals(Long.valueOf(0), employees.count(zero));
        assertEquals(Long.valueOf(4), employees.count(new ExampleRestriction(true, false, false, false), zero));
        // Lowercase ann matches only when case is ignored.
        Employee lowerAnn = new Employee("ann", null, null);
        assertEquals(Long.valueOf(0), employees.count(lowerAnn));
        assertEquals(Long.valueOf(1), employees.count(new ExampleRestriction(false, true, false, false), lowerAnn));
        // With like enabled, %o% acts as a pattern and matches bob and Dora. Without it, the name
        // must equal the text literally.
        Employee withO = new Employee("%o%", null, null);
        assertEquals(Long.valueOf(0), employees.count(withO));
        assertEquals(Long.valueOf(2), employees.count(new ExampleRestriction(false, false, true, false), withO));
        // Null fields are normally left out, so this example matches Ann. With excludeNone, the
        // null age takes part too, and Ann, aged 30, no longer matches.
        Employee annWithoutAge = new Employee("Ann", null, null);
        assertEquals(Long.valueOf(1), employees.count(annWithoutAge));
        assertEquals(Long.valueOf(0), employees.count(new ExampleRestriction(false, false, false, true), annWithoutAge));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAFactoryThatIsNotSessionFactoryImpl() {
        // This dynamic proxy implements SessionFactory and returns null from every call. The test
        // expects the repository constructor to throw IllegalArgumentException when given it.
        SessionFactory other = (SessionFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SessionFactory.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });
        new HibernateRepository<Employee, Long>(other, Employee.class);
    }
}
