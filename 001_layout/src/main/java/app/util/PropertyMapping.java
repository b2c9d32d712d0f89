package app.util;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * A mapping between the properties of a bean and the entries of a map.
 */
public interface PropertyMapping
{
  /** Copies the mapped properties of the bean into the map, converted by the converter. */
  void readProperties( Object bean, Map map, EdgeRoute converter );

  /** Copies the mapped entries of the map into the bean, converted by the converter. */
  void writeProperties( Object bean, Map map, EdgeRoute converter );

  /** A listener that writes each changed property value, converted by the converter, to the bean. */
  PropertyChangeListener createChangeListener( Object bean, Map map, EdgeRoute converter );
}
