/*
 * Gives one entity class a repository of list, count and unique lookups plus save, merge and
 * delete wrappers, all run on the session factory's current session. Most query overloads reduce
 * their arguments to parallel arrays of property paths, restrictions and values, or to an example
 * object under an empty path, with a Partition of first row and maximum rows, and hand these to
 * the inner callback. The callback flushes the session, builds a Criteria, adds restrictions, left
 * outer joins and orders, then returns a list, a single entity or a row count. Joins are cached by
 * dotted path in a map made fresh for each run, so restrictions and orders on one path share a
 * join. Page arguments become partitions before any query is built.
 */
package net.sf.r4h;

import static net.sf.r4h.HibernateRepositoryUtils.properties;
import static net.sf.r4h.HibernateRepositoryUtils.restrictions;
import static net.sf.r4h.HibernateRepositoryUtils.values;
import static net.sf.r4h.Restrictions.equal;
import static net.sf.r4h.Restrictions.example;
import static net.sf.r4h.Restrictions.in;
import static org.hibernate.criterion.Restrictions.conjunction;
import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.eqProperty;
import static org.hibernate.criterion.Restrictions.ge;
import static org.hibernate.criterion.Restrictions.geProperty;
import static org.hibernate.criterion.Restrictions.gt;
import static org.hibernate.criterion.Restrictions.gtProperty;
import static org.hibernate.criterion.Restrictions.in;
import static org.hibernate.criterion.Restrictions.isEmpty;
import static org.hibernate.criterion.Restrictions.isNotEmpty;
import static org.hibernate.criterion.Restrictions.isNotNull;
import static org.hibernate.criterion.Restrictions.isNull;
import static org.hibernate.criterion.Restrictions.le;
import static org.hibernate.criterion.Restrictions.leProperty;
import static org.hibernate.criterion.Restrictions.like;
import static org.hibernate.criterion.Restrictions.lt;
import static org.hibernate.criterion.Restrictions.ltProperty;
import static org.hibernate.criterion.Restrictions.ne;
import static org.hibernate.criterion.Restrictions.not;
import static org.hibernate.criterion.Restrictions.sizeEq;
import static org.hibernate.criterion.Restrictions.sizeGe;
import static org.hibernate.criterion.Restrictions.sizeGt;
import static org.hibernate.criterion.Restrictions.sizeLe;
import static org.hibernate.criterion.Restrictions.sizeLt;
import static org.hibernate.sql.JoinType.LEFT_OUTER_JOIN;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.r4h.Order.CaseSensitivity;
import net.sf.r4h.Order.NullsPosition;
import net.sf.r4h.Order.SortingDirection;
import net.sf.r4h.Restrictions.CaseAwareRestriction;
import net.sf.r4h.Restrictions.EmptinessAwareRestriction;
import net.sf.r4h.Restrictions.ExampleRestriction;
import net.sf.r4h.Restrictions.Restriction;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.PropertyAccessException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.StandardProperty;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.Type;

/**
 * The unchecked casts in this class narrow raw query results to E or List<E>, and the callback
 * result to whatever type the caller expects.
 */
@SuppressWarnings("unchecked")
public class HibernateRepository<E, I extends Serializable> {

    /**
     * Must be a SessionFactoryImpl or null; the callback casts it to look up entity persisters and
     * mapped implementors when it walks example objects.
     */
    private final SessionFactory        sessionFactory;
    private final Class<E>              entityClass;
    /**
     * First row 0 and at most Integer.MAX_VALUE rows, which in effect means no paging; overloads
     * without a Page or Partition use it, and so do count and unique through the callback
     * constructor.
     */
    private static final Partition ALL_IN_ONE_PARTITION = new Partition(0, Integer.MAX_VALUE);

    public HibernateRepository(SessionFactory sessionFactory, Class<E> entityClass) {
        // Any other factory type is rejected here, because getSessionFactoryImplementor casts
        // without checking; null passes only so the package-private no-argument constructor can
        // build an instance.
        if (sessionFactory != null && !(sessionFactory instanceof SessionFactoryImpl)) {
            throw new IllegalArgumentException("SessionFactory is not instance of " + SessionFactoryImpl.class.getCanonicalName());
        }
        this.sessionFactory = sessionFactory;
        this.entityClass = entityClass;
    }

    /**
     * Finds entity instances that match the given example object.
     */
    public List<E> list(final ExampleRestriction restriction, final E exampleObject, final Page page, final Order... orderStrategies) {
    	// The empty property path is what tells applyRestriction to put the example on the root
    	// entity rather than on a joined association.
    	return list("", restriction, exampleObject, pageToPartition(page), orderStrategies);
    }

    public List<E> list(final ExampleRestriction restriction, final E exampleObject, final Partition partition, final Order... orderStrategies) {
    	return list("", restriction, exampleObject, partition, orderStrategies);
    }
    
    public List<E> list(final E exampleObject, final Page page, final Order... orderStrategies) {
    	return list(example(), exampleObject, pageToPartition(page), orderStrategies);
    }
    
    public List<E> list(final E exampleObject, final Partition partition, final Order... orderStrategies) {
    	return list(example(), exampleObject, partition, orderStrategies);
    }

    /**
     * The example is taken as Object and cast unchecked to E; it is only used to build Hibernate
     * examples and to read bean properties, so its runtime class decides which mapped properties
     * are walked.
     */
    public List<E> list(final ExampleRestriction restriction, final Object exampleObject, final Order... orderStrategies) {
        return list(restriction, (E) exampleObject, ALL_IN_ONE_PARTITION, orderStrategies);
    }
    
    public List<E> list(final E exampleObject, final Order... orderStrategies) {
        return list(example(), exampleObject, orderStrategies);
    }
    
    /**
     * Counting by example goes through the single-property count with an empty path, so it uses
     * the same example handling as list but ignores paging and ordering.
     */
    public Long count(final ExampleRestriction restriction, final E exampleObject) {
    	return count("", restriction, exampleObject);
    }

    public Long count(final E exampleObject) {
    	return count(example(), exampleObject);
    }
    
    /**
     * Find collection of persistent instances that matches the fetch of generated criteria. Empty criteria simply lists entity table contents.
     */
    public List<E> list(final String[] properties, final Restriction[] restrictions, final Object[] values, final Page page, final Order... orderStrategies) {
        // The page is turned into a partition first; orders are attached to the callback before
        // execute runs it.
        return (List<E>)execute(new CriteriaHibernateCallback<E>(entityClass, properties, restrictions, values, pageToPartition(page), getSessionFactoryImplementor()).addOrder(orderStrategies));
    }
    
    public List<E> list(final String[] properties, final Restriction[] restrictions, final Object[] values, final Partition partition, final Order... orderStrategies) {
        return (List<E>)execute(new CriteriaHibernateCallback<E>(entityClass, properties, restrictions, values, partition, getSessionFactoryImplementor()).addOrder(orderStrategies)); 
    }
    
    public List<E> list(final String[] properties, final Restriction[] restrictions, final Object[] values, final Order... orderStrategies) {
        return list(properties, restrictions, values, ALL_IN_ONE_PARTITION, orderStrategies);
    }
    
    /**
     * No partition is passed here, so the count covers every matching row; setReturnCount also
     * makes doInHibernate skip all ordering.
     */
    public Long count(final String[] properties, final Restriction[] restrictions, final Object[] values) {
        return (Long)execute(new CriteriaHibernateCallback<E>(entityClass, properties, restrictions, values, getSessionFactoryImplementor()).setReturnCount());
    }
    
    public List<E> list(final String property, final Restriction restriction, final Object value, final Page page, final Order... orderStrategies) {
    	// A single property, restriction and value become one-element arrays so the array
    	// overloads do all the work.
    	return list(new String[] {property}, new Restriction[] {restriction}, new Object[] {value}, pageToPartition(page), orderStrategies);
    }
    
    public List<E> list(final String property, final Restriction restriction, final Object value, final Partition partition, final Order... orderStrategies) {
    	return list(new String[] {property}, new Restriction[] {restriction}, new Object[] {value}, partition, orderStrategies);
    }
    
    public List<E> list(final String property, final Restriction restriction, final Object value, final Order... orderStrategies) {
        return list(new String[] {property}, new Restriction[] {restriction}, new Object[] {value}, orderStrategies);
    }
    
    public Long count(final String property, final Restriction restriction, final Object value) {
    	return count(new String[] {property}, new Restriction[] {restriction}, new Object[] {value});
    }
    
    public List<E> list(String propertyName, Object value, final Page page, Order... orderStrategies) {
    	// With no restriction given, the property is compared with equal().
    	return list(propertyName, equal(), value, pageToPartition(page), orderStrategies);
    }
    
    public List<E> list(String propertyName, Object value, final Partition partition, Order... orderStrategies) {
    	return list(propertyName, equal(), value, partition, orderStrategies);
    }

    public List<E> list(String propertyName, Object value, Order... orderStrategies) {
        return list(propertyName, value, ALL_IN_ONE_PARTITION, orderStrategies);
    }
    
    public Long count(String propertyName, Object value) {
    	return count(propertyName, equal(), value);
    }
    
    public List<E> list(final String[] properties, final Object[] values, Page page, Order... orderStrategies) {
    	// The number of properties sets the number of equal() restrictions; values beyond that
    	// count are ignored, and missing values are read as null by applyRestriction.
    	return list(properties, createArrayOfEqualRestrictions(properties.length), values, pageToPartition(page), orderStrategies);
    }

    public List<E> list(final String[] properties, final Object[] values, final Partition partition, Order... orderStrategies) {
        return list(properties, createArrayOfEqualRestrictions(properties.length), values, partition, orderStrategies);
    }

    public List<E> list(final String[] properties, final Object[] values, Order... orderStrategies) {
    	return list(properties, createArrayOfEqualRestrictions(properties.length), values, orderStrategies);
    }
    
    public Long count(final String[] properties, final Object[] values) {
    	return count(properties, createArrayOfEqualRestrictions(properties.length), values);
    }
    
    public List<E> list(Page page, Order... orderStrategies) {
    	// Listing without conditions uses the arrays from properties() and values() called with no
    	// arguments, with paging from the page.
    	return list(properties(), values(), pageToPartition(page), orderStrategies);
    }
    
    public List<E> list(Partition partition, Order... orderStrategies) {
    	return list(properties(), values(), partition, orderStrategies);
    }

    public List<E> list(Order... orderStrategies) {
        return list(ALL_IN_ONE_PARTITION, orderStrategies);
    }
    
    public Long count() {
    	// This constructor passes no session factory implementor, which is fine because an empty
    	// restriction array never reaches example walking.
    	return (Long)execute(new CriteriaHibernateCallback<E>(entityClass).setReturnCount());
    }

    /**
     * Returns the persistent instance of the given entity class with the given identifier, or null if there is no such persistent instance. (If the
     * instance, or a proxy for the instance, is already associated with the session, return that instance or proxy.)
     * 
     * @param id
     *            an identifier
     * @return a persistent instance or null
     */
    public E get(I id) {
        return (E) sessionFactory.getCurrentSession().get(entityClass, id);
    }

    public boolean contains(E entity) {
        return sessionFactory.getCurrentSession().contains(entity);
    }

    @SuppressWarnings("rawtypes")
    public <T> List<T> listByHql(final String hql, final String[] namedParams, final Object[] values) {
        // Parameters are bound by name in step with values; the loop runs over values.length, so
        // namedParams needs at least that many entries and any extra names are not bound.
        Query createQuery = sessionFactory.getCurrentSession().createQuery(hql);
        for (int i = 0; i < values.length; i++) {
            createQuery.setParameter(namedParams[i], values[i]);
        }

        return createQuery.list();
    }

    /**
     * Get all entities from the database by HQL
     * 
     * @param hql
     *            hql query
     */
    @SuppressWarnings("rawtypes")
    public <T> List<T> listByHql(final String hql) {
        return sessionFactory.getCurrentSession().createQuery(hql).list();
    }

    @SuppressWarnings("rawtypes")
    public <T> List<T> listByHql(final String hql, final Object... values) {
        Query createQuery = sessionFactory.getCurrentSession().createQuery(hql);
        for (int i = 0; i < values.length; i++) {
            // Values bind to positional parameters by zero-based index, in the order they are
            // given.
            createQuery.setParameter(i, values[i]);
        }

        return createQuery.list();
    }
    
    /**
     * Take a careful look at uniqueness of an entity returned by method.
     */
    public E unique(final String[] properties, final Restriction[] restrictions, final Object[] values) {
        // Runs without paging and returns Criteria.uniqueResult, which gives null when nothing
        // matches and throws a Hibernate exception when more than one row matches.
        return (E)execute(new CriteriaHibernateCallback<E>(entityClass, properties, restrictions, values, getSessionFactoryImplementor()).setUnique());
    }

    /**
     * Take a careful look at uniqueness of an entity returned by method. This method will generate equal(field, value) pair for each pair of arguments.
     */
    public E unique(final String[] properties, final Object[] values) {
        return unique(properties, createArrayOfEqualRestrictions(properties.length), values);
    }

    public E unique(final String propertyName, Restriction restriction, final Object propertyValue) {
    	// The single restriction goes through restrictions(...) to make the array that the array
    	// form of unique expects.
    	return unique(new String[] {propertyName}, restrictions(restriction), new Object[] {propertyValue});
    }
    
    public E unique(final String propertyName, final Object propertyValue) {
    	return unique(propertyName, equal(), propertyValue);
    }

    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
    
    public E load(final I id) {
		// Unlike get, Session.load may return an uninitialized proxy without reading the database,
		// so a missing row only shows up when the proxy is first used.
		return (E) getCurrentSession().load(entityClass, id);
	}
    
    public List<E> loadAll() {
		// Reads the whole table with a plain criteria, without the flush, paging or ordering that
		// list() goes through.
		return getCurrentSession().createCriteria(entityClass).list();
	}

    public E saveOrUpdate(E entity) {
        getCurrentSession().saveOrUpdate(entity);
        return entity;
    }
    
    public E saveOrUpdateAndFlush(E entity) {
        entity = saveOrUpdate(entity);
        // The flush writes the pending insert or update to the database within the current
        // transaction, so later SQL in the same transaction sees it.
        getCurrentSession().flush();
        return entity;
    }

    public E save(E entity) {
        getCurrentSession().save(entity);
        return entity;
    }
    
    public E saveAndFlush(E entity) {
    	entity = save(entity);
        // Same flush as saveOrUpdateAndFlush, here after a plain save.
        getCurrentSession().flush();
        
        return entity;
    }

    public E merge(E entity) {
        // merge copies the given state onto a persistent instance and returns that instance, which
        // may not be the object passed in, so callers should use the return value.
        return (E) getCurrentSession().merge(entity);
    }

    public E delete(E entity) {
        getCurrentSession().delete(entity);
        return entity;
    }
    
    /**
     * Loads the entity with the given id and deletes it.
     */
    public E delete(Serializable id) {
        // Loads a reference by id, which may be a proxy, and deletes it through the session, so
        // cascades mapped on the entity are applied.
        E entity = (E) getCurrentSession().load(entityClass, id);
        getCurrentSession().delete(entity);
        return entity;
    }
    
    public int deleteAll(final String entityName) {
    	// A bulk HQL delete runs straight against the database; it skips session cascades and
    	// lifecycle handling, leaves instances already in the session untouched, and returns the
    	// number of rows deleted.
    	return getCurrentSession().createQuery("delete from " + entityName).executeUpdate();
    }
    
    public int deleteAll() {
    	// The fully qualified class name is used as the entity name in the HQL.
    	return deleteAll(entityClass.getName());
    }
    
    public List<E> deleteAllPreFetched() {
        // Goes through list(), so the session is flushed and every row is loaded before each
        // entity is deleted one by one through the session, unlike the bulk deleteAll.
        List<E> entities = list();
        for (E e : entities) {
            delete(e);
        }

        return entities;
    }
    
    protected <T> T execute(final CriteriaHibernateCallback<?> criteriaHibernateCallback) {
        // The callback runs on the current session; the result type is inferred from the caller's
        // cast, so a wrong cast fails only where the value is used.
        return (T) criteriaHibernateCallback.doInHibernate(getCurrentSession());
    }
    
    private SessionFactoryImpl getSessionFactoryImplementor() {
        // The constructor rejects any other non-null factory type, so for a non-null factory this
        // cast matches the check made there.
        return (SessionFactoryImpl) sessionFactory;
    }
    
    private static Restriction[] createArrayOfEqualRestrictions(int size) {
    	Restriction[] restrictions = new Restriction[size];
    	// Every slot holds the one restriction object returned by a single equal() call.
    	Arrays.fill(restrictions, equal());
    	
    	return restrictions;
    }
    
    /**
     * One query run: the constructor fixes the criteria inputs, the fluent setters choose count,
     * unique and orders, then doInHibernate builds and runs the query. returnNothing is set during
     * the run and never cleared, so each instance should be run only once.
     */
    private static class CriteriaHibernateCallback<T> {

        /**
         * When set, takes precedence over isUnique and over all orders.
         */
        private boolean                     returnCount;

        private final List<Order>    orders     = new ArrayList<Order>();
        private final Class<?>              entityClass;
        private final String[]              properties;
        private final Restriction[]  restrictions;
        private final Object[]              values;
        private boolean                     isUnique;
        /**
         * Set by applyRestriction when the partition allows zero rows or a value is an empty
         * collection or array; extractResults then gives null or an empty list without running a
         * list query.
         */
        private boolean                     returnNothing;
        private final Partition      partition;
        /**
         * Null when only the entity class is given; only example walking reads it, to find mapped
         * implementors and persisters.
         */
        private final SessionFactoryImpl    implementor;

        public CriteriaHibernateCallback(Class<?> entityClass, final String[] properties, final Restriction[] restrictions, final Object[] values, final Partition partition, final SessionFactoryImpl implementor) {
            this.entityClass = entityClass;
            this.partition = partition;
            this.implementor = implementor;
            
            // The arrays are copied so that changes the caller makes to them later do not change
            // this query; the copies are shallow, so the values themselves are shared.
            this.properties = properties.clone();
            this.values = values.clone();
            this.restrictions = restrictions.clone();
        }
        
        public CriteriaHibernateCallback(Class<?> entityClass, final String[] properties, final Restriction[] restrictions, final Object[] values, final SessionFactoryImpl implementor) {
        	this(entityClass, properties, restrictions, values, ALL_IN_ONE_PARTITION, implementor);
        }

        public CriteriaHibernateCallback(Class<?> entityClass) {
            // Empty arrays mean no restrictions, so the query covers the whole entity table.
            this(entityClass, new String[] {}, new Restriction[] {}, new Object[] {}, ALL_IN_ONE_PARTITION, null);
        }

        public boolean isUnique() {
            return isUnique;
        }

        public boolean isReturnCount() {
            return returnCount;
        }

        public CriteriaHibernateCallback<T> setReturnCount() {
            this.returnCount = true;
            return this;
        }

        public CriteriaHibernateCallback<T> setUnique() {
            this.isUnique = true;
            return this;
        }

        public CriteriaHibernateCallback<T> addOrder(Order... orders) {
            // Orders are kept in the order given, which becomes the order of the ORDER BY terms.
            this.orders.addAll(Arrays.asList(orders));
            return this;
        }

        public final T doInHibernate(final Session session) {
        	// Flushing first writes changes still pending in this session to the database, so the
        	// criteria query sees them.
        	session.flush();
        	
            Criteria criteria = session.createCriteria(entityClass);
            // Maps each dotted association path, such as "owner" or "owner.address", to the join
            // criteria already made for it, so that a restriction and an order on one path reuse a
            // single join.
            Map<String, Criteria> associationPathCriteriaMap  = new HashMap<String, Criteria>();
            applyRestriction(criteria, associationPathCriteriaMap);
            
            // A count swaps the selection for a row count and adds no orders; a returnNothing run
            // also adds no orders, because its results are never read from the database.
            if (isReturnCount())
                criteria.setProjection(Projections.rowCount());
            else if (!returnNothing)
                    for (Order order : orders)
                        creationAssociation(criteria, associationPathCriteriaMap, order.getSortedFieldPath()).addOrder(new NullsAwareHibernateOrder(order));
            
            return extractResults(criteria);
        }
        
        private T extractResults(Criteria criteria) {
        	// A count always reads its single row, even after returnNothing, which is why the
        	// empty-collection case adds a 1=0 clause. Otherwise unique gives null and a list
        	// gives the immutable Collections.EMPTY_LIST when returnNothing is set.
        	if (isReturnCount())
        		return (T)criteria.uniqueResult();
        	else
        		return isUnique() 
        			? (returnNothing ? null  : (T)criteria.uniqueResult()) 
        			: (returnNothing ? (T)Collections.EMPTY_LIST : (T)criteria.list());
        }
        
        /**
         * 
         * This method generates Hibernate criteria.
         * 
         * Generated Criterion. If constructed criteria semantics will wind up property1 = ? AND property2 = ? Where '?' is a corresponding value.
         * 
         * If there are fewer values than properties, the missing values are treated as null.
         */
        public void applyRestriction(final Criteria criteria,
                final Map<String, Criteria> associationPathCriteriaMap) {
        	// A zero-row partition, for example a Page of size 0, ends the run before paging or
        	// any restriction is added; the query is then built only from the orders and its
        	// results are never read.
        	if (partition.getMax() == 0) {
                returnNothing = true;
                return;
        	}
            // Paging is set even for counts and unique lookups, where the partition is always
            // first row 0 and Integer.MAX_VALUE rows.
            criteria.setFirstResult(partition.getFirst()).setMaxResults(partition.getMax());
            
            for (int i = 0; i < properties.length; i++) {
                // Missing values become null; for properties {"a","b"} and values {1}, "b" is
                // tested against null, and values past the last property are ignored.
                Object value = i < values.length ? values[i] : null;
                // Only Collection instances and object arrays are checked; a primitive array is
                // never treated as empty here.
                boolean isEmptyCollectionOrArray = (value instanceof Collection<?> && ((Collection<?>) value).isEmpty()) || (value instanceof Object[] && ((Object[]) value).length == 0);
                /* 
                 * An empty collection or array value makes the whole query return nothing,
                 * unless the restriction is disabled for empty values.
                 */
                if (restrictions[i] instanceof ExampleRestriction) {
                    // An empty property name means the example object is the root entity, so the
                    // example is added to this criteria and association walking starts at the top
                    // with no path prefix. Otherwise the example is added on the join of the path,
                    // and the walk starts there with the path extended by a dot.
                    String path = properties[i].length() == 0 ? "" : properties[i] + ".";
                    // The trailing dot makes creationAssociation join the last segment as well:
                    // for "owner." it joins owner and returns that join, while "" returns the root
                    // criteria itself.
                    Criteria subCriteria = creationAssociation(criteria, associationPathCriteriaMap, path);
                    subCriteria.add(createExample(value, (ExampleRestriction) restrictions[i]));
                    // A new visited-property map for each example restriction keeps cycle tracking
                    // separate between restrictions of one query.
                    addAssociationFilteringByExample(value, subCriteria, associationPathCriteriaMap, path, new HashMap<Class<?>, Set<String>>(), (ExampleRestriction)restrictions[i]);
                } 
                else {
                	// A non-null empty collection or array matches nothing, unless the restriction
                	// is disabled for empty values. The query is cut short, and a 1=0 clause is
                	// added so the criteria matches no rows when it is run, as a count runs it.
                	if (value != null && (!(restrictions[i] instanceof EmptinessAwareRestriction) || !((EmptinessAwareRestriction)restrictions[i]).isDisabledIfValueIsEmpty()) && isEmptyCollectionOrArray) {
                		returnNothing = true;
                		criteria.add(org.hibernate.criterion.Restrictions.sqlRestriction("1=0"));
                		return;
                	}
                	
                    // A restriction is skipped when its value is null and it is disabled for
                    // nulls, or when the value is an empty collection or array and it is disabled
                    // for empty values; empty values in every other case have already ended the
                    // run above.
                    if ((!restrictions[i].isDisabledIfValueIsNull() || value != null)
                    	&& (!(restrictions[i] instanceof EmptinessAwareRestriction) || !((EmptinessAwareRestriction)restrictions[i]).isDisabledIfValueIsEmpty() || !isEmptyCollectionOrArray)) {
	                    // Joins every segment but the last; for "owner.address.city" this joins
	                    // owner and owner.address, returns the address join, and the criterion
	                    // goes on "city".
	                    Criteria subCriteria = creationAssociation(criteria, associationPathCriteriaMap, properties[i]);
	                    Criterion criterion = createCriterion(getLastPropertyName(properties[i]), restrictions[i], value);
	                    // The cast holds only for restriction kinds that createCriterion builds as
	                    // a SimpleExpression, namely lt, le, eq, ne, ge, gt and like.
	                    if (restrictions[i] instanceof CaseAwareRestriction && !((CaseAwareRestriction)restrictions[i]).isCaseSensitive())
	                    	((SimpleExpression)criterion).ignoreCase();
	                    subCriteria.add(criterion);
                    } 
                }
            }
        }

        /**
         * Turns a restriction type into a Hibernate criterion on a single property name already
         * resolved against its join. IN needs a Collection or an object array, the SIZE kinds need
         * an Integer, the PROPERTY kinds take the other property's name as a String, and the
         * emptiness and null kinds ignore the value.
         */
        private Criterion createCriterion(final String property, final Restriction restriction, final Object value) {
        	switch(restriction.getType()) {
        	case LESS:
        		return lt(property, value);
        	case LESS_OR_EQUAL:
        		return le(property, value);
        	case EQUAL:
        		return eq(property, value);
        	case NOT_EQUAL:
        		return ne(property, value);
        	case GREATER_OR_EQUAL:
        		return ge(property, value);
        	case GREATER:
        		return gt(property, value);
        	case LIKE:
        		return like(property, value);
        	case ILIKE:
        		// The value's toString is used as the pattern, so a null value fails here;
        		// wildcards must already be part of the value.
        		return new ILikeExpression(property, value.toString());
        	case IN:
        		if (value instanceof Collection<?>)
        			return in(property, (Collection<?>)value);
        		else
        			return in(property, (Object[])value);
			case NOT_IN:
				// The IN criterion is built through this same switch, so the value follows the IN
				// rules, and is then negated.
				return not(createCriterion(property, in(), value));
        	case IS_EMPTY:
        		return isEmpty(property);
        	case NOT_EMPTY:
        		return isNotEmpty(property);
        	case IS_NULL:
        		return isNull(property);
        	case NOT_NULL:
        		return isNotNull(property);
			case SIZE_LESS:
				return sizeLt(property, (Integer)value);
			case SIZE_LESS_OR_EQUAL:
				return sizeLe(property, (Integer)value);
			case SIZE_EQUAL:
				return sizeEq(property, (Integer)value);
			case SIZE_GREATER_OR_EQUAL:
				return sizeGe(property, (Integer)value);
			case SIZE_GREATER:
				return sizeGt(property, (Integer)value);
			case PROPERTY_LESS:
				return ltProperty(property, (String)value);
			case PROPERTY_LESS_OR_EQUAL:
				return leProperty(property, (String)value);
			case PROPERTY_EQUAL:
				return eqProperty(property, (String)value);
			case PROPERTY_GREATER_OR_EQUAL:
				return geProperty(property, (String)value);
			case PROPERTY_GREATER:
				return gtProperty(property, (String)value);
    		default:
    			throw new IllegalArgumentException("Unknown restriction=" + restriction + " was passed to method");
        	}
        }
        
        /**
         * Walks an example object's mapped properties through the session factory metamodel. Each
         * non-null many-to-one value gets a left outer join holding its example, and each
         * non-empty collection gets a left outer join holding a conjunction with an example for
         * every element. Each new join is stored under its path and the walk continues inside it.
         */
        @SuppressWarnings("resource")
        private void addAssociationFilteringByExample(final Object example, final Criteria criteria,
                final Map<String, Criteria> associationPathCriteriaMap, final String previousAssociationPath,
                final Map<Class<?>, Set<String>> entityWalkedProperties, final ExampleRestriction exampleRestriction) {
            // Visited property names are kept per runtime class and shared across the whole
            // recursion, so once an association of a class has been walked, a later instance of
            // that class along a cycle such as parent.child.parent does not walk it again.
            Set<String> visitedProperties = entityWalkedProperties.get(example.getClass());
            if (visitedProperties == null) 
        		entityWalkedProperties.put(example.getClass(), visitedProperties = new HashSet<String>());

            // Every entity name that Hibernate maps for the example's class name is examined, each
            // through its own persister.
            for (String entityName : implementor.getImplementors(example.getClass().getName())) {
                EntityPersister persister = implementor.getEntityPersister(entityName);
                for (StandardProperty property : persister.getEntityMetamodel().getProperties())
                    if (!visitedProperties.contains(property.getName())) {
                        // Only association properties are marked, and they are marked before the
                        // recursion, so a nested object of the same class already sees them as
                        // walked.
                        if (property.getType() instanceof CollectionType || property.getType() instanceof ManyToOneType)
                            visitedProperties.add(property.getName());

                        Object propertyValue = null;
                        try {
                            // The value is read through the JavaBeans getter whose name matches
                            // the mapped property; a property with no readable getter fails here
                            // and is reported below.
                            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(example.getClass()).getPropertyDescriptors())
                                if (propertyDescriptor.getName().equals(property.getName()))
                                    propertyValue = propertyDescriptor.getReadMethod().invoke(example);
                        }
                        catch (Exception e) {
                            String errorMessage = e.getMessage() + " probably entity " + entityName
                                    + " ManyToOne.class annotates a property that has not coresponding public get method";
                            // Any reflection failure, such as a missing or throwing getter, is
                            // rethrown as a Hibernate PropertyAccessException naming the class and
                            // property.
                            throw new PropertyAccessException(e, errorMessage, false, example.getClass(), property.getName());
                        }

                        if (propertyValue != null) {
                            // Paths grow from the prefix: the root walk starts at "", giving
                            // "owner", and the nested walk then gets "owner." as its prefix.
                            String newAssociationPath = previousAssociationPath + property.getName();
                            Conjunction conjunction = conjunction();
                            if (property.getType() instanceof CollectionType) {
                                @SuppressWarnings("unchecked")
                				Collection<Object> collection = (Collection<Object>)propertyValue;
                                if (!collection.isEmpty()) {
                                    // The conjunction is attached while it is still empty and
                                    // filled after the recursion; the criteria holds a reference
                                    // to it, so each joined row must match the example of every
                                    // element.
                                    Criteria subCriteria = criteria.createCriteria(property.getName(), property.getName(), LEFT_OUTER_JOIN).add(conjunction);
                                    // Registering the join under its path lets later restrictions
                                    // and orders on the same path reuse it through
                                    // creationAssociation.
                                    associationPathCriteriaMap.put(newAssociationPath, subCriteria);
                                    // Only the first element is walked for nested associations;
                                    // associations of the other elements add no further joins.
                                    addAssociationFilteringByExample(collection.iterator().next(), subCriteria, associationPathCriteriaMap, newAssociationPath + ".", entityWalkedProperties, exampleRestriction);
                                    for (Object exampleObject : collection)
                                    	conjunction.add(createExample(exampleObject, exampleRestriction));
                                }
                            }
                            else if (property.getType() instanceof ManyToOneType) {
								// A many-to-one value gets its own join with its example added
								// directly, then the walk continues inside that join.
								Criteria subCriteria = criteria.createCriteria(property.getName(), property.getName(), LEFT_OUTER_JOIN).add(createExample(propertyValue, exampleRestriction));
								associationPathCriteriaMap.put(newAssociationPath, subCriteria);
								addAssociationFilteringByExample(propertyValue, subCriteria, associationPathCriteriaMap, newAssociationPath + ".", entityWalkedProperties, exampleRestriction);
                            }
                        }
                    }
            }
        }

        /**
         * Builds a Hibernate Example from the object, which by default leaves out null-valued
         * properties, and applies the flags of the example restriction.
         */
        private static Example createExample(final Object object, final ExampleRestriction exampleRestriction) {
            Example example = Example.create(object);
            
            if (exampleRestriction.areZeroesExcluded())
                example.excludeZeroes();
            
            if (exampleRestriction.isCaseIgnored())
                example.ignoreCase();
            
            if (exampleRestriction.isLikeEnabled())
                example.enableLike();
            
            // excludeZeroes and excludeNone both set the example's property selector, so when both
            // flags are on, the later call here decides.
            if (exampleRestriction.isExcludeNone())
                example.excludeNone();
            
            return example;
        }

        /**
         * Joins each segment before the last dot. For "a.b.c" with prefix "", it joins a under key
         * "a", recurses on "b.c" with prefix "a.", joins b under key "a.b", then returns the b
         * join because "c" has no dot.
         */
        private static Criteria creationAssociation(final Criteria criteria, final Map<String, Criteria> associationPathCriteriaMap,
                final String fullAssociationPath, final String previousAssociationPath) {
            int dotIndex = fullAssociationPath.indexOf('.');
            Criteria subCriteria;
            if (dotIndex == -1)
                subCriteria = criteria;
            else {
                String propertyName = fullAssociationPath.substring(0, dotIndex);
                // reuse the sub criteria already created for this path, if any
                String newAssociationPath = previousAssociationPath + propertyName; 
                subCriteria = associationPathCriteriaMap.get(newAssociationPath); 
                if (subCriteria == null) {
                	// The alias is the bare property name, and the join type is left outer, so
                	// root rows that lack the association still match unless a restriction on the
                	// join excludes them.
                	subCriteria = criteria.createCriteria(propertyName, propertyName, LEFT_OUTER_JOIN);
                	associationPathCriteriaMap.put(newAssociationPath, subCriteria);
                }
                
                // 'subCriteria' will be used for next sub creation
                subCriteria = creationAssociation(subCriteria, associationPathCriteriaMap, fullAssociationPath.substring(dotIndex + 1), newAssociationPath + ".");
            }
            
            return subCriteria;
        }
        
        /** Recursively creates associations for a given criteria */
        private static Criteria creationAssociation(final Criteria criteria, final Map<String, Criteria> associationPathCriteriaMap, final String fullAssociationPath) {
        	return creationAssociation(criteria, associationPathCriteriaMap, fullAssociationPath, "");
        }
        
        /**
         * "a.b.c" gives "c"; a path with no dot, the empty one included, is returned unchanged.
         */
        private static String getLastPropertyName(final String fullAssociationPath) {
            int dotIndex = fullAssociationPath.lastIndexOf('.');
            if (dotIndex > -1)
                return fullAssociationPath.substring(dotIndex + 1);

            return fullAssociationPath;
        }

        /**
         * Order that writes its own SQL so that it can lowercase case-insensitive text columns and
         * add nulls first or nulls last.
         */
        private static class NullsAwareHibernateOrder extends org.hibernate.criterion.Order {

            private static final long serialVersionUID = 3353395213896284011L;
            
            private final Order order;
            private final String propertyName;

            NullsAwareHibernateOrder(final Order order) {
                // The superclass gets the full path, but toSqlString resolves only the last
                // segment against the criteria it is called with, which is the join the order was
                // added to.
                super(order.getSortedFieldPath(), order.getSortingDirection() == SortingDirection.ASCENDING);
                this.order = order;
                this.propertyName = getLastPropertyName(order.getSortedFieldPath());
            }

            public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
                // A property mapped to several columns yields one sort term per column, all with
                // the same direction and null position.
                String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, propertyName);
                Type type = criteriaQuery.getTypeUsingProjection(criteria, propertyName);
                StringBuilder sql = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {

                    SessionFactoryImplementor factory = criteriaQuery.getFactory();
                    // Lowercasing applies only when the order is case-insensitive and that
                    // column's SQL type is VARCHAR; other types sort as stored.
                    boolean lower = (order.getCaseSensitivity() == CaseSensitivity.INSENSITIVE) && type.sqlTypes(factory)[i] == Types.VARCHAR;

                    if (lower)
                        sql.append(factory.getDialect().getLowercaseFunction()).append('(');

                    sql.append(columns[i]);

                    if (lower)
                        sql.append(')');

                    sql.append(order.getSortingDirection() == SortingDirection.ASCENDING ? " asc" : " desc");

                    // NOT_SPECIFIED adds no null clause, leaving null placement to the database.
                    if (order.getNullsPosition() != NullsPosition.NOT_SPECIFIED)
                        sql.append(order.getNullsPosition() == NullsPosition.FIRST ? " nulls first" : " nulls last");

                    if (i < columns.length - 1)
                        sql.append(", ");
                }
                return sql.toString();
            }
        }
    }

    /**
     * LIKE restriction with no escape character and case folding switched on, used for the ILIKE
     * restriction kind.
     */
    private static class ILikeExpression extends LikeExpression {
        private static final long serialVersionUID = 200053570285372152L;

        public ILikeExpression(String propertyName, String value) {
            super(propertyName, value, null, true);
        }
    }
    
    HibernateRepository() {
        // Builds an instance with no factory and no entity class; the constructor check lets the
        // null factory through.
        this(null, null);
    }
    
    static Partition pageToPartition(final Page page) {
    	// Page numbers start at 1: page 3 of size 20 gives first row 40 and at most 20 rows, and
    	// page 1 starts at row 0.
    	return new Partition((page.getNumber() - 1) * page.getSize(), page.getSize());
    }
}
