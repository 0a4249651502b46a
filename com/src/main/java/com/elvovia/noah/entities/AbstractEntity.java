package com.elvovia.noah.entities;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.EntityRef;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A default abstract implementation of the <code>Entity</code> interface.
 * @see Entity
 */
public class AbstractEntity implements Entity {

	/**
	 * Changing this value stops previously serialized entities from being read back.
	 */
	private static final long serialVersionUID = -3989133712291832357L;

	private transient EntityCollection collection;
	private long uid;
	private boolean isPersistent;
	private boolean networkSerialization;
	/**
	 * Class field names whose values writeObject appends after the default fields; readObject
	 * reads them back in the same order.
	 */
	private String[] transientFields;	
	int version;
	int definitionVersion;

	/** Lazily created view of events that reference this entity. */
	protected transient EntityCollection events;

	/**
	 * Contains origin of entity - if (origin.base.uid==uid) then entity is
	 * directly from base, else it is transfered from another base. All links from
	 * and to another entities are then translated using this reference if
	 * available.
	 */
	public EntityRef<Entity> originRef;
	

	//* * * * *  S T A T I C  M E T H O D S  * * * * * * * * * * * * * * * * *//
	

	/**
	 * Creates copy of entity, cloning its non-private, non-transient
	 * <code>EntityRef</code> fields. Binds to specified collection.
	 */
	public static Entity deepClone(Entity entity, EntityCollection newCollection)
		throws NoahException
	{
		// The clone is shallow and already has its uid and persistence reset by onClone, so
		// EntityRef fields are still shared with the original at this point.
		Entity newEntity = (Entity) entity.clone();

		Class klass = newEntity.getClass();
		
		try {
		  // collecting and sorting classes
		  ArrayList list = new ArrayList(10);
  		// Collects the class chain from the concrete class up to Object.
  		while (klass != null) {
  		  list.add(klass);
  		  klass = klass.getSuperclass();
  		}
  		// classes are now sorted from specific to generic
  		// go through each class in opposite order
  		for (int i=list.size()-1; i>=0; i--) {
  		  Class thisClass = (Class)list.get(i);
    		Field[] fields = thisClass.getDeclaredFields();
  			for (int j=0; j<fields.length; j++) {
  				Field field = fields[j];
  				// Lets protected and package-private fields declared in other packages be read and
  				// written.
  				field.setAccessible(true);
  				int modif = field.getModifiers();
  				if (!Modifier.isTransient(modif)) {
  				  // Private fields are skipped and keep the EntityRef shared with the source
  				  // entity.
  				  if (!Modifier.isPrivate(modif)) {
    					// The match is on the exact declared type, so fields typed as a subclass
    					// of EntityRef are not cloned.
    					if (field.getType() == EntityRef.class) { 					
    						EntityRef fieldValue = (EntityRef) field.get(newEntity);
    						field.set(newEntity,
    							fieldValue == null ?  null : fieldValue.clone());
    					}
  				  }
  				}
  			}
  		}
  		((AbstractEntity)newEntity).rebind(newCollection);
  		return newEntity;
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		}
	}

	/**
	 * Returns first entity of <code>entityClass</code> having
	 * <code>fieldName</code> == <code>value</code>. Returns null if no such
	 * entity exists in base.
	 */
	public static Entity findEntity(NoahContext context,
		EntityCollection collection, String fieldName, Object value)
		throws NoahException
	{
		EntityFindConstraints constraints = collection.createConstraints(context);
		constraints.setExpression(constraints.eq(context,fieldName,value));
		// Only the first match is used; it sits at position 1.
		EntityFindSet entitySet = collection.findEntities(context,constraints,1,2,1,false);
		if (entitySet.getSize() >= 1)
			return entitySet.getEntityAt(context,1);
		else
			return null;
	}

	/**
	 * Returns first entity of <code>entityClass</code> having
	 * fields specified by <code>fieldNames</code> having
	 * corresponding values specified in <code>values</code>.
	 */
	public static Entity findEntity(NoahContext context,
		EntityCollection collection, String[] fieldNames, Object[] values)
		throws NoahException
	{
		EntityFindConstraints constraints = collection.createConstraints(context);
		int fn = fieldNames.length;
		// values is paired with fieldNames by index, so it must be at least as long as fieldNames.
		for (int i=0; i<fn; i++)
			constraints.andExpression(constraints.eq(context,fieldNames[i],values[i]));
		EntityFindSet entitySet = collection.findEntities(context,constraints,1,2,1,false);
		if (entitySet.getSize() >= 1)
			return entitySet.getEntityAt(context,1);
		else
			return null;
	}

	/**
	 * Removes all entities of <code>entityClass</code> having
	 * <code>fieldName</code> == <code>value</code>.
	 */
	public static void removeEntities(NoahContext context,
		EntityCollection collection, String fieldName, Object value)
		throws NoahException
	{
		EntityFindConstraints constraints = collection.createConstraints(context);
		constraints.setExpression(constraints.eq(context,fieldName,value));
		// Removes every matching entity, not just the first.
		collection.removeEntities(context,constraints);
	}
	
	/** Creates a new Element in given collection from given template. */
	public static Entity createEntity(NoahContext context, 
		EntityCollection collection, Entity template)
		throws NoahException
	{
		// Builds an instance of the collection's own entity class.
		return createEntity(context, collection, collection.getEntityClass(), template);
  }

	/** Creates a new Element in given collection from given template. */
	public static Entity createEntity(NoahContext context, 
	  EntityCollection collection, Class entityClass, Entity template)
		throws NoahException
	{
	  Entity newEntity = null;
		try {
		  Constructor templateConstructor = null;
      // A missing constructor is not an error here; the variable just stays null.
      try {
        templateConstructor = entityClass.getConstructor(new Class[] {
          NoahContext.class, EntityCollection.class, Entity.class
        });
      } catch (Exception e) {}
      Constructor defaultConstructor = null;
      try {
        defaultConstructor = entityClass.getConstructor(new Class[] {NoahContext.class, EntityCollection.class});
      } catch (Exception e) {}
      
      // Preference order: the template constructor when a template is given, then the (context,
      // collection) constructor, then the template constructor with a null template.
      if (template != null && templateConstructor != null) {
        newEntity = (Entity)templateConstructor.newInstance(new Object[] {
          context, collection, template
        });
      } else if (defaultConstructor != null) {
        newEntity = (Entity)defaultConstructor.newInstance(new Object[] {
          context, collection
        });
      } else if (templateConstructor != null) {
        // Reached only when there is no two-argument constructor, so template is null here.
        newEntity = (Entity)templateConstructor.newInstance(new Object[] {
          context, collection, template
        });        
      }
						
		} catch (Exception ex) {
			// If handleException returns instead of throwing, null is returned. Null is also
			// returned silently when neither constructor exists.
			context.handleException(ex);
		}
		return newEntity;
	}

	/**
	 * Puts entity into collection if it does not exists, return index
	 * of entitiy in either case
	 */
	public static long putEntityIfNotExists(NoahContext context,
		EntityCollection collection, Entity entity, String fieldName)
		throws NoahException
	{
		return putEntityIfNotExists(context, collection, entity, 
		  new String[]{fieldName});
	}

	/**
	 * Puts entity into collection if it does not exists, return index
	 * of entitiy in either case
	 */
	public static long putEntityIfNotExists(NoahContext context,
		EntityCollection collection, Entity entity, String[] fieldNames)
		throws NoahException
	{
    EntityFindConstraints constraints = collection.createConstraints(context);
    for (int i=0; i<fieldNames.length; i++) {
  		// The lookup key is this entity's current value of each named field, with all of them
  		// ANDed together.
  		Object fieldValue = entity.getFieldValue(context,fieldNames[i]);
  		constraints.andExpression(constraints.eq(context,fieldNames[i],fieldValue));
    }
    EntityFindSet entitySet = collection.findEntities(context,constraints,
			2);
		// When a match exists, the entity is not stored, and the UID of the first match (position
		// 1) is returned instead.
		if (entitySet.getSize() == 0)
			return collection.putEntity(context,entity);
		else
			return entitySet.getUIDAt(context,1);
	}

	/**
	 * Puts entity into collection and returns new mirror entity for corresponding base.
	 */		
	public static Entity putAndGetEntity(NoahContext context,
		EntityCollection collection, Entity entity)
		throws NoahException
	{
		// Returns the instance re-read by the UID that putEntity returned, not the object that was
		// passed in.
		return collection.getEntity(context,collection.putEntity(context,entity));
	}

	//* * * * *  C O N S T R U C T O R S  * * * * * * * * * * * * * * * * * *//

	/** Default constructor for use only by Class.newInstance() methods */
	public AbstractEntity() {}
	
	/** Constructor that creates empty entitiy bound to specified collection */
	public AbstractEntity(NoahContext context, EntityCollection collection)
	 throws NoahException
	{
	  // A null list means no extra fields are written during serialization.
	  this(context, collection, null);
	}

  /** 
   * Constructor that creates empty entitiy bound to specified collection, and 
   * can be used to specify transient fields.
   * 
   * Name of fields specified with fieldNames shoule be class field names. 
   */
  public AbstractEntity(NoahContext context, EntityCollection collection, String[] fieldNames)
    throws NoahException
  {
    rebind(collection);
    // Long.MAX_VALUE marks an entity that has not been stored yet; resetPersistence uses the same
    // marker.
    setUID(Long.MAX_VALUE);
    setIsPersistent(false);
    setVersion(0);
    setNetworkSerialization(false);
    // Names are matched against Java field names by reflection, not against entity field names.
    // Unknown names are skipped when serializing.
    transientFields = fieldNames;
  }

  //* * * * *  G E T T E R S   A N D   S E T T E R S  * * * * * * * * * * * *//

  private void rebind(EntityCollection collection) {
    this.collection = collection;
  }

  private final void setUID(long uid) {
    this.uid = uid;
  }

  private final void setVersion(int version) {
    this.version = version;
  }

  private final void setNetworkSerialization(boolean networkSerialization) {
    this.networkSerialization = networkSerialization;
  }

  /**
   * Identifies entity within collection and must be unique at time of
   * interpretation. In relational db terminology, it is primary key of table
   * that entity is stored at. No other entity within same collection must have
   * the same UID.
   * @return UID that entity is associated to.
   */
  public final long getUID() {
    return uid;
  }

  /**
   * <code>InfoSource</code> name is synonym for Entity UID.
   * @return String representation of entity UID.
   */
  public String getInfoSourceName() {
    // For example, a collection named A and uid 42 give "A.42". An unbound entity throws
    // NullPointerException here.
    return collection.getInfoSourceName()+"."+uid;
  }

  /**
   * Used for performing optimistic locking on entity. Version is checked
   * at update time where it is compared to version being updated before
   * updating current version in database. IF versions
   * does not match (ex: coz others concurrently updated entity in database)
   * update will fail with "optimistic lock failure" exception.
   * @return Entity version
   */
  public int getVersion() {
    return version;
  }

  public EntityCollection getEvents(NoahContext aContext)
    throws NoahException
  {
    // Built once and cached. Because the field is transient, the view is rebuilt on first use
    // after deserialization.
    if (events == null) {
      EntityBase base = EntitiesSetup.getPtsBase(aContext);
      EntityCollection eventCol = base.getEntityCollection(aContext,
        "pts.basic.Events");
      EntityFindConstraints evc = eventCol.createConstraints(aContext);
      // The filter uses this entity's reference as it stands at the first call; later uid changes
      // do not refresh the cached view.
      EntityRef ref = new EntityRef(aContext, this);
      evc.setExpression(evc.eq(aContext, "entity", ref));
      events = createView(aContext, "pts.basic.Events", eventCol, evc);
    }
    return events;
  }
  
  /**
   * Used for performing safe definition changes of entity. Prereserves version, 
   * which then MUST be updated when definition (class) changes. On updates, version
   * number is checked and if it does not match, update will fail.
   * @return Entity version
   */
  public int getDefinitionVersion() {
    return definitionVersion;
  }
  
  /**
   * Sets version of definition.
   */
  protected void setDefinitionVersion(int alDefinitionVersion) {
    definitionVersion = alDefinitionVersion;
  }
	
  /**
   * Returns entity collection where entity is binded to.
   * @return entity collection
   */
  public final EntityCollection getCollection() {
    return collection;
  }

  /**
   * Returns collection that is parent source of information for entity.
   * Refer to <code>InformationSource</code> documentation for more information about their role.
   * @param context  current NOAH context
   * @return collection as parent source
   * @exception NoahException  whenever a standard NOAAH exception occured
   */
  public final InfoSource getParentInfoSource(NoahContext context)
    throws NoahException
  {
    return collection;
  }

  /**
   * Returns entity base where entity is binded to.
   * For more information refer to <code>EntityBase</code> class. 
   * @return entity base
   * @exception NoahException  whenever a standard NOAAH exception occured
   */
  public EntityBase getBase(NoahContext context) throws NoahException {
    // The next line dereferences collection, so an unbound entity depends on handleException
    // throwing.
    if (collection == null)
      context.handleException("JFX0005",new String[]{getClass().getName()});

    return collection.getEntityBase(context);
  }

  /**
   * Returns <code>EntityRef</code> for entity origin. Only reference is returned, 
   * to actually fetch origin entity, use <code>EntityRef.getEntity()</code> method.
   *
   * If entity is bound to collection from local base, then it is origin, otherwise
   * origin is set to original one at the time entity was switched tro target base. 
   * @param context  current NOAH context
   * @return origin reference 
   * @exception NoahException  whenever a standard NOAAH exception occured
   */
  public EntityRef<Entity> getOrigin(NoahContext context) throws NoahException {
    return originRef;
  }

  /**
   * Saves origin reference. This method should be called before entity is
   * about to be transfered to foreign collection. Origin reference, if
   * needed, is used for entity replication process.
   * @param context  current NOAH context
   * @exception NoahException  whenever a standard NOAAH exception occured
   */
  public void saveOrigin(NoahContext context) throws NoahException {
    // Overwrites any earlier origin with a reference built from the current uid and collection.
    originRef = new EntityRef<Entity>(context, this);
  }

  /**
   * Restores origin bind. This method is called after entity about is
   * transferred to foreign base.
   */
  public void restoreOrigin(NoahContext context) throws NoahException {
    // With no saved origin, uid and binding stay as they are. isPersistent is never touched here.
    if (originRef != null) {
      uid = originRef.getEntityUID();
      rebind(originRef.getCollection(context));
    } 
  }
  
  /**
   * Creates <i>view</i>. View represents query results stored in postgres as view. It receives 
   * <i>name</i> ( which is visible outside, not necessarily real postgres view name), 
   * base that view is created in, table <i>col</i> on which view is created and set 
   * of search <i>constraints</i> that are used to filter data for this view.  
   */
  protected EntityCollection createView(
    NoahContext aContext, String aName, EntityCollection col,
    EntityFindConstraints constr)
    throws NoahException
  {
    return getBase(aContext).createEntityCollectionView(
      aContext, aName, col, constr);
  }
  
  /**
   * Creates <i>union</i>. Union represents predefined list of tables. 
   * It receives <i>name</i> ( which is visible outside, not necessarily real postgres view name), 
   * base that view is created in, list of tables <i>cols</i> on which view is created.  
   */  
  protected EntityCollection createUnion(
    NoahContext aContext, String aName, EntityCollectionRef[] cols, Class klass)
    throws NoahException
  {
    return getBase(aContext).createEntityCollectionUnion(aContext, aName, cols, klass);
  }
  
  /**
   * Checks if user enters at least one of referenced fields, otherwise
   * throws NoahException JFX0015.
   */
  protected void assertOneIsNotEmpty(NoahContext context, String[] fieldNames)
    throws NoahException
  {
    boolean inputExists = false;
    // Stops at the first non-empty field. An empty array always raises JFX0015 with an empty title
    // list.
    for (int i=0; i<fieldNames.length && !inputExists; i++) {
      if (!isEmptyValue(context, getFieldValue(context, fieldNames[i]))) {
        inputExists = true;
      }
    }
    if (!inputExists) {
      // Titles are looked up only on failure, so the happy path needs no collection lookups.
      String ci = getCollection().getInfoSourceName();
      String[] fieldTitles = new String[fieldNames.length];
      for (int i=0; i<fieldNames.length; i++) {
        fieldTitles[i] = EntityFields.getFieldTitle(ci, fieldNames[i]);
      }
      context.handleException("JFX0015",
        new String[]{StringTools.mergeStrings(fieldTitles, ", ", null)});
    }
  }
  
  /**
   * Throws NoahException JFX0014 if field with fieldName is null or empty string.
   */
  protected void assertNotEmpty(NoahContext context, String fieldName)
    throws NoahException
  {
    assertNotEmpty(context, fieldName, getFieldValue(context, fieldName));
  }
  
  /**
   * Throws NoahException JFX0014 if value is null or empty string.
   */
  protected void assertNotEmpty(NoahContext context, String fieldName, Object value)
    throws NoahException
  {
    if (isEmptyValue(context, value)) {
      String ci = getCollection().getInfoSourceName();
      String fieldTitle = EntityFields.getFieldTitle(ci, fieldName);
      context.handleException("JFX0014", new String[]{fieldTitle});
    }
  }
  
  private boolean isEmptyValue(NoahContext context, Object value) {
    // Only null and "" count as empty; whitespace-only strings and other empty values count as
    // filled.
    return (value == null
      || (value != null && value instanceof String && value.equals("")));
  }
  
  /**
   * Returns true if user has given role.
   */
  protected boolean hasUserRole(NoahContext context, String roleName)
    throws NoahException 
  {
    return context.getUser().hasRole(context, roleName);
  }
  
  /**
   * Throws <code>NoahException</code> with frf JFX0012 if user does not
   * have given role.
   */
  protected void assertUserRole(NoahContext context, String roleName)
    throws NoahException 
  {
    // Performs the same check as hasUserRole, but raises JFX0012 instead of returning false.
    if (!context.getUser().hasRole(context, roleName)) {
      context.handleException("JFX0012");
    }
  }
  
  //* * * * *  C R U D - l i k e   M E T H O D S  * * * * * * * * * * * * * *//

  /**
   * Returns "true" if entity is persistent, which means that its data is durably
   * stored in DB. Note that entity can be persistent, even if it is bound to
   * some local collection, because it must not be necessary to update DB
   * instance of the entity (for example, entity field's value has not changed).
   * @return "true" if entity is persistent, otherwise "false"
   */
  public final boolean isPersistent() {
    return isPersistent;
  }

  private final void setIsPersistent(boolean isPersistent) {
    this.isPersistent = isPersistent;
  }

  /**
   * This method is called by collection immediately after entity has been
   * unmarshalled from DB with some attribute values.
   */
  public void onRetrieve(NoahContext context) throws NoahException {}

  /**
   * Checks if data in entity are consistent. For example, if some of the
   * attributes must always be greater then 0, throws exception.
   * Used mainly when simple checks are needed. 
   * For extensive checks see context routines.
   * This method is called immediately before entities data are marshalled
   * for purpose of inserting or updating in a DB instance and immediately
   * after validateRemove() if entity is to be removed from DB.
   */
  public void validate(NoahContext context) throws NoahException {}
  
  /**
   * This method is called immediately before entities data are marshalled
   * for purpose of inserting to DB.
   */
  public void onBeforeInsert(NoahContext context) throws NoahException {}

  /**
   * This method is called by collection immediately after prereseved UID is
   * given to inserted entity. Note that after this method is called, entity
   * makes its appearance in DB.
   */
  public void onGeneratedUID(NoahContext context) throws NoahException {}

  /**
   * This method is called by collection immediately after data is inserted
   * into db.
   */
  public void onAfterInsert(NoahContext context) throws NoahException {}

  /**
   * This method is called immediately before entites data are marshalled
   * for purpose of updating in DB.
   */
  public void onBeforeUpdate(NoahContext context) throws NoahException {}

  /**
   * This method is called by collection immediately after data is updated
   * in db.
   */
  public void onAfterUpdate(NoahContext context) throws NoahException {}

  /**
   * Checks if entity can be removed. For example, if we need to fire exception if removed entity is last entity that satisfies given criteria, this is right place to check that,
   * because when this method is called, entity is still in db. Throws <code>NoahException</code>. This method should be used when itis needed to do 
   * extensive checks that are coupled to entitie's intern state or when checking foreign keys in other tables. 
   * It is called immediately before entities data are marshalled for purpose of removing.
   * 
   */
  public void validateRemove(NoahContext context) throws NoahException {}

  /**
   * This method is called by collection immediately before data is removed
   * from db.
   */
  public void onBeforeRemove(NoahContext context) throws NoahException {}

  /**
   * This method is called by collection immediately after data is removed
   * from db.
   */
  public void onAfterRemove(NoahContext context) throws NoahException {}

  //* * * * * * * * * * * * *  G E N E R I C S  * * * * * * * * * * * * * * *//
  
  /**
   * Method is called on clone to reset certain fields like UID and isPersistent. For example,
   * when using clone to copy persistent entity to another entity, UID and isPersistent
   * must be reset.
   */
  protected void onClone(AbstractEntity copy) {
    // Overrides must call super.onClone, or copies keep the source's uid and persistent flag.
    copy.resetPersistence();
  }

  /**
   * Internal method which resets UID and persistence.
   */
  public void resetPersistence() {
    // Uses the same unsaved marker as the constructor, so equals treats all reset entities as
    // equal.
    uid = Long.MAX_VALUE;
    isPersistent = false;    
  }
  
  /**
   * Creates full shallow copy of entity. The copy stays bound to the same
   * collection, and <b>uid</b> and <b>isPersistent</b> are set to default
   * values(<b>uid</b> = Long.MAX_VALUE, <b>isPersistent</b> = false). 
   * @return copy of entity
   */
  public AbstractEntity clone() {
    try {
      // Object.clone copies fields shallowly: the collection, the cached events view, originRef
      // and the transientFields array stay shared.
      AbstractEntity copy = (AbstractEntity)super.clone(); 
      onClone(copy);
			return copy;
    } catch (Exception ex) {
      // Any failure, including CloneNotSupportedException, surfaces as an unchecked InternalError.
      throw new InternalError("Entity.clone(): " + ex.getMessage());
    }
	}

  //* * * * * * * * *  F I E L D   R E L A T E D  * * * * * * * * * * * * * *//
 
  /** 
   * Returns value of field <i>fieldName</i>. This method is used when generic 
   * utilities needs to access entity's field-by-field. If field does not have an
   * associated method with it, NoahException is thrown.
   * @param fieldName field's name
   * @return Objecet representing fields value
   * @exception NoahException - thrown if <EM>getXXX</EM> style method does not
   *   exists associated to the field
   * @see #setFieldValue
   */    
  public Object getFieldValue(NoahContext context, String fieldName)
    throws NoahException
  {
    // All generic field access resolves the field through EntityFields against the runtime class,
    // not the declared type.
    return EntityFields.getField(getClass(), fieldName).getValue(context, this);
  }

  /** 
   * Returns value of field <i>fieldName</i> using given configuration.
   * @param fieldName field's name
   * @return object representing field's value
   * @exception NoahException - thrown if <EM>getXXX</EM> style method does not
   * exists associated to the field
   * @see #setFieldValue
   */    
  public Object getFieldValue(NoahContext context, String fieldName, Object config)
    throws NoahException
  {
    return EntityFields.getField(getClass(), fieldName).getValue(context, this, config);
  }
  
  public MeasureUnit getFieldUnit(NoahContext context, String fieldName)
    throws NoahException
  {
    return EntityFields.getField(getClass(), fieldName).getUnit(context, this);
  }
  
  /**
   * Sets value 'value' of field defined with 'fieldName'. If field does not
   * have an associated method with it, NoahException is thrown.
   * @param fieldName field's name
   * @param value object representing field's value
   * @exception NoahException thrown if there is no appropriate method for the field
   * @see #getFieldValue
   */
  public void setFieldValue(NoahContext context, String fieldName, Object value)
    throws NoahException
  {
    EntityFields.getField(getClass(), fieldName).setValue(context, this, value);
  }
  
  /**
   *  Determines if field value can be set.
   */
  public boolean canSetFieldValue(NoahContext context, String fieldName)
    throws NoahException
  {
    return EntityFields.getField(getClass(), fieldName).canSetValue(context, this);
  }
  
  /**
   *  Determines if field value can be retrieved.
   */
  public boolean canGetFieldValue(NoahContext context, String fieldName)
    throws NoahException
  {
    return EntityFields.getField(getClass(), fieldName).canGetValue(context, this);
  }
  
  /**
   *  Determines if field is required or not. Field is required if it is not
   *  nullable.
   */
  public boolean isFieldRequired(NoahContext context, String fieldName)
    throws NoahException
  {
    return EntityFields.getField(getClass(), fieldName).isRequired(context, this);
  }
  
	/**
   * Uses UIDs of two entities to compare them. In fact, procedure is as follows:
   * <xmp>
   * 	if (other == null) return false;
   * 	if (this == other) return true;
   * 	if (!getClass().isAssignableFrom(other.getClass())) return false;
   * 	return getUID() == other.getUID();
   * </xmp>
   * @param other entity to which the instance is compared to
   * @return "true" if both instances are from the same class and have the same UID, otherwise "false"
   */
	public boolean equals(Object other) {
		if (other == null) return false;
		if (this == other) return true;
		// Only instances of this class or its subclasses can match. A base instance can therefore
		// equal a subclass instance while the reverse call returns false.
		if (!getClass().isAssignableFrom(other.getClass()))
			return false;
		Entity otherEntity = (Entity)other;
		// The collection is not compared, so entities from different collections with the same uid
		// are equal. Two unsaved entities (both Long.MAX_VALUE) are equal too.
		if (getUID() == otherEntity.getUID())
			return true;
		else
			return false;
	}

	/**
	 * Derives hash code from UID, consistent with <code>equals</code>.
	 */
	public int hashCode() {
		long u = getUID();
		return (int)(u ^ (u >>> 32));
	}

	/**
   * Uses UIDs of two entities to compare them. In fact, procedure is as follows:
   * <xmp>
   * 	if (other == null) return 1;
   * 	if (!getClass().isAssignableFrom(other.getClass())
   * 		throw new IllegalArgumentException("cannot compare entities of different classes");
   * 	if (uid < other.getUID()) return -1;
   * 	if (uid > other.getUID()) return +1;
   * 	return 0;
   * </xmp>
   * @param other entity to which the instance is compared to
   * @return negative integer, zero, or a positive integer. Entity is "less than" other
   *      entity if its UID is smaller then other's
   */
	public int compareTo(Object other) {
		// Null sorts before any entity.
		if (other == null)
			return 1;
		// This is the same one-directional class check as in equals, so the comparison can throw
		// in only one direction.
		if (!getClass().isAssignableFrom(other.getClass()))
			throw new IllegalArgumentException("cannot compare entities of different classes");
		Entity otherEntity = (Entity) other;
		if (uid < otherEntity.getUID())
			return -1;
		if (uid > otherEntity.getUID())
			return 1;
		return 0;
	}

	/**
	 * Returns field with given name if exists, otherwise goes up the
	 * hierarchy and tries to find it there. Returns null is not found.
	 */
	protected Field getDeclaredField(Class klass, String fieldName){
		// Recursion ends once the class chain passes Object.
		if (klass == null) return null;
		Field fld = null;
		try {
			// NoSuchFieldException is swallowed so the search can continue in the superclass. The
			// most specific declaration wins when names are shadowed.
			fld = klass.getDeclaredField(fieldName);
		} catch (Exception ex) {}
		if (fld == null)
			fld = getDeclaredField(klass.getSuperclass(), fieldName);
		return fld;
	}
  
   
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The flags are the ones defaultWriteObject has just written, so readObject sees the same
		// values and expects the same extra objects.
		if (transientFields != null && networkSerialization)	{
			try {	
				for (int i=0, ln=transientFields.length; i<ln; i++) {
					Field fld = getDeclaredField(getClass(), transientFields[i]);  							
  				// Unknown names are skipped here and in readObject alike, which keeps the written
  				// and read sequences aligned for the same class.
  				if (fld != null) {
  				  fld.setAccessible(true);
  				  Object value = fld.get(this);
  				  // readObject maps this marker back to null.
  				  if (value == null)
    					value = new NullTransientValue();
  					out.writeObject(value);
  				}
  			}
			} catch (Exception ex) {
				// The cause is reduced to its message in the IOException, so the stack trace is
				// printed here first.
				ex.printStackTrace();
				throw new IOException("cannot serialize entity: " + ex.getMessage());
			}
		}
	}

	protected static class NullTransientValue implements Serializable {
	  private static final long serialVersionUID = -8535050044574809889L;
	}

	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
		// Restores transientFields and networkSerialization before they are checked, so the reader
		// follows the writer's settings.
		in.defaultReadObject();
		if (transientFields != null && networkSerialization)	{
			try {	
				for (int i=0, ln=transientFields.length; i<ln; i++) {
					Field fld = getDeclaredField(getClass(), transientFields[i]);
					if (fld != null) {
    				fld.setAccessible(true);
    				// Values must be read in the same count and order in which writeObject wrote
    				// them.
    				Object value = in.readObject();
    				if (value instanceof NullTransientValue)
    					value = null;
      			// A value of the wrong type makes set throw, which is reported as an IOException.
      			fld.set(this,value);
					}
  			}
			} catch (Exception ex) {
			  throw new IOException("cannot deserialize entity: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Origin is local if none is set or origin is already in base, otherwise
	 * it is remote
	 */
	public boolean hasNativeOrigin(NoahContext aContext) throws NoahException {
		// True when no origin is set or the origin reference is null.
		boolean result = (getOrigin(aContext) == null
			|| getOrigin(aContext).isNull());
		// Both stay 0 when there is no origin, which keeps the final comparison true.
		long originBaseUID = 0L;
		long baseUID = 0L;
		if (getOrigin(aContext) != null) {
			originBaseUID = getOrigin(aContext).getBaseUID();
			// Requires a bound collection, because getBase fails for an unbound entity.
			baseUID = getBase(aContext).getUID();
		}
		return result || originBaseUID == baseUID;
	}
 	
}
