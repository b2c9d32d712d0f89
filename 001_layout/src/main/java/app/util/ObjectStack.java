package app.util;

/**
 * Fixed size stack of objects.
 */
public class ObjectStack
{
	private Object[] elements;
	private int top;

	/**
	 * Create a stack of the specified size.
	 * @param size
	 *   the number of elements that will be allocated at creation time
	 */
	public ObjectStack(int size)
	{
		// The capacity is fixed at creation. A push onto a full stack throws
		// ArrayIndexOutOfBoundsException.
		elements = new Object[size];
		// top is the index of the top element; -1 means empty, so size is top+1.
		top = -1;
	}

	/** Return the Object on top of the stack. */
	public Object peek()
	{
		// peek or pop on an empty stack reads index -1 and throws.
		return elements[top];
	}

	/** Return the Object on top of the stack before removing it. */
	public Object pop()
	{
		// The popped slot is not cleared, so it keeps its reference until a later push overwrites
		// it.
		return elements[top--];
	}

	/** Place the specified Object on top of the stack. */
	public void push(Object o)
	{
		elements[++top] = o;
	}

	/** Remove all elements from the stack without reallocating memory */
	public void clear()
	{
		// Only the index is reset; old references stay in the array until overwritten.
		top = -1;
	}

  /**
   * Return the number of elements in this stack. Will range from 0 to the
   * result returned by capacity().
   * @return
   *   number of elements
   */
  public int size() { return top + 1; }
  
	/**
	 * Return the total number of elements the stack can hold. The difference
	 * between this and size is the number of elements that may successfully be
	 * pushed before another push attempt will generate an exception.
	 * @return
	 *   the maximum number of objects the stack can hold
	 */
	public int capacity() { return elements.length; }

  /**
   * Return true if no element is on the stack.
   * @return
   *   true if there are no objects on the stack
   */
	public boolean isEmpty() { return top < 0; }
}
