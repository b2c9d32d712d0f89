package app.util;

/**
 * A mapping between the properties of a bean and the entries of a map.
 */
public interface PropertyMapping
{
}
