package app.core;

/**
 * An entry of a History.
 */
public interface Item
{
}
