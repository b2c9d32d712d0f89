package app.util;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides the ability to register a mapping between the
 * properties of a JavaBean and the entries of a Map.
 */
public class BeanPropertyMapper implements PropertyMapping
{
  private Class beanClass;
  private Map descriptors = new HashMap();
  private Map propertyNames = new HashMap();

  /**
   * Create a mapper with the specified beanClass.
   */
  public BeanPropertyMapper(Class beanClass)
  {
    this.beanClass = beanClass;
  }

  /**
   * Call this method to map a bean property to a map key.
   * @param propertyName name of the bean property
   * @param edgeRoutePropertyName key under which the property is stored in the map
   * @exception IntrospectionException if the bean has no such property
   */
  public void addProperty(String propertyName, String edgeRoutePropertyName)
    throws IntrospectionException
  {
    // The standard bean naming rules must find the getter and setter for propertyName, or an
    // IntrospectionException is thrown. The map key is the lookup key, so a second call with the
    // same map key replaces the first.
    PropertyDescriptor d = new PropertyDescriptor(propertyName, beanClass);
    descriptors.put(edgeRoutePropertyName, d);
  }

  private void rebuildDescriptors()
    throws IntrospectionException
  {
    descriptors.clear();
    for( Iterator i = propertyNames.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      addProperty( (String)entry.getKey(), (String)entry.getValue() );
    }
  }

  /** Args for the get method */
  private final static Object[] NO_ARGS = {};

  /**
   * Read properties from the specified bean and write them into the map using
   * the specified function.
   *
   * @param bean bean whose properties are to be read
   * @param map map receiving new properties
   */
  public void readProperties( Object bean, Map map, EdgeRoute converter)
  {
    for (Iterator i = descriptors.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      PropertyDescriptor d = (PropertyDescriptor) entry.getValue();
      String edgeRouteName = (String) entry.getKey();
      try
      {
        // A reflection failure is logged and only this property is skipped; the loop goes on with
        // the rest.
        Object beanPropertyValue = d.getReadMethod().invoke(bean, NO_ARGS );
        // The converter receives the declared property type so it can choose a format.
        Object mapPropertyValue = converter.convert( beanPropertyValue, d.getPropertyType() );
        map.put(edgeRouteName, mapPropertyValue);
      }
      catch (InvocationTargetException e)
      {
        Log.log((Object) e);
      }
      catch (IllegalAccessException e)
      {
        Log.log((Object) e);
      }
      catch (IllegalArgumentException e)
      {
        Log.log((Object) e);
      }
    }
  }

  /**
   * Write properties from the map to the bean, using the specified function
   * to convert from the map format back into the bean's format.
   *
   * @param bean bean receiving properties
   * @param map values to write to the bean
   */
  public void writeProperties( Object bean, Map map, EdgeRoute converter)
  {
    for (Iterator i = descriptors.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      PropertyDescriptor d = (PropertyDescriptor) entry.getValue();
      String edgeRouteName = (String) entry.getKey();

      Object edgeRouteValue = map.get(edgeRouteName);
      // The map value is cast to String, so every mapped value must be a String or null.
      Object beanValue = converter.convert( (String) edgeRouteValue, d.getPropertyType());
      // A null conversion result leaves the bean property unchanged.
      if( null != beanValue )
      {
        try
        {
          d.getWriteMethod().invoke(bean, beanValue);
        }
        catch (InvocationTargetException e)
        {
          Log.log((Object) e);
        }
        catch (IllegalAccessException e)
        {
          Log.log((Object) e);
        }
        catch (IllegalArgumentException e)
        {
          Log.log((Object) e);
        }
      }
    }
  }

  /** Create and return a listener for the specified arguments. */
  public PropertyChangeListener createChangeListener( Object bean, Map map, EdgeRoute converter )
  {
    return new BeanChangeListener( bean, map, converter );
  }

  private final class BeanChangeListener
    implements PropertyChangeListener
  {
    private Object bean;
    private Map properties;
    private EdgeRoute converter;

    BeanChangeListener( Object bean, Map properties, EdgeRoute converter )
    {
      this.bean = bean;
      this.converter = converter;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
      String beanPropertyName = evt.getPropertyName();

      // Descriptors are keyed by map key but looked up by the event's property name, so only
      // properties whose two names agree are handled.
      PropertyDescriptor d = (PropertyDescriptor) descriptors.get( beanPropertyName);
      if( null != d )
      {
        Object o = evt.getNewValue();

        Method writeMethod = d.getWriteMethod();
        // The setter's single parameter type is the conversion target.
        Class parameterType = writeMethod.getParameterTypes()[0];

        o = converter.convert( (String)o, parameterType );
        if( null != o )
        {
          try
          {
            writeMethod.invoke( bean, o );
          }
          catch (InvocationTargetException e)
          {
            Log.log((Object) e);
          }
          catch (IllegalAccessException e)
          {
            Log.log((Object) e);
          }
          catch (IllegalArgumentException e)
          {
            Log.log((Object) e);
          }
        }
      }
    }
  }
}
