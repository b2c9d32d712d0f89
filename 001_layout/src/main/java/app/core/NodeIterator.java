package app.core;

/**
 * The type of the iterator of the graph's internal chain (NodeList.iterator()); no caller reads
 * it through this type, so it names no members.
 */
interface NodeIterator
{
}
