package app.util;

/**
 * Converts a property value into the form given by a type: a bean value into its map form, or a
 * map value back into the bean's property type.
 */
public interface EdgeRoute
{
  /** The value in the form of type; null where it cannot be converted. */
  Object convert( Object value, Class type );
}
