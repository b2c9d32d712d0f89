/*
 * Immutable width and height pair with value equality, a matching hash, and an ordering by width
 * first and then height.
 */
package geom;

public class Dimension2D implements Comparable {
	
	public final double width;
	public final double height;
	
	public Dimension2D(double w, double h) {
		width = w;
		height = h;
	}
	
	public final double getWidth() {
		return width;
	}
	
	public final double getHeight() {
		return height;
	}
	
    public boolean equals(Object obj) {
  	 	if( this == obj ) 
               return true;
 	 	    	
  	 	if (!(obj instanceof Dimension2D))
  		 	return false;
  	 	
  	 	Dimension2D other = (Dimension2D) obj;
    
  	 	return (other.width == width) && (other.height == height);

   	}

   	/**
   	 * Shifts the width bits left by one before the XOR with the height bits, so that swapping
   	 * width and height usually changes the hash, then folds the upper 32 bits into the lower.
   	 */
   	public int hashCode() {
       long bits = Double.doubleToLongBits(width) << 1;
  
       bits = Double.doubleToLongBits(height) ^ bits;
    
       return (int) (bits ^ (bits >> 32));
   }

  public String toString() {
    return new StringBuffer().append("W: ").append(width)
      .append(" H: ").append(height).toString();
  }
   
  /**
   * Throws ClassCastException for an argument that is not a Dimension2D; e.g. (2,5) sorts before
   * (3,1) because width decides first.
   */
  public int compareTo(Object other) {
    Dimension2D rhs = (Dimension2D) other;
    if (this.equals(rhs))
      return 0;
    else if (rhs.width > this.width)
      return -1;
    else if (rhs.width < this.width)
      return 1;
    else if (rhs.height > this.height)
      return -1;
    else if (rhs.height < this.height)
      return 1;
    else
      return 0;
  }


}
