package layout.organic2;

/**
 * A force model with the weight it gets in the engine: the weighted force is the wrapped force
 * times the value. The kind and the bounds describe the value for a control; the value itself is
 * not clamped to them.
 */
public class ForceParameter implements ForceModel
{
  /** A weight set freely between the bounds. */
  public static final int SLIDER = 0;
  /** A force that keeps nodes inside a boundary. */
  public static final int BOUND = 1;
  /** A force that grows with the distance from a target. */
  public static final int DISTANCE = 2;

  /** The control a parameter is shown with; the engine does not read it. */
  public static final class Slider
  {
    private final String name;

    private Slider( String name )
    {
      this.name = name;
    }

    public String toString()
    {
      return name;
    }
  }

  public static final Slider STANDARD = new Slider( "standard" );
  public static final Slider GROUP = new Slider( "group" );
  public static final Slider DAMPING = new Slider( "damping" );
  public static final Slider SPACING = new Slider( "spacing" );

  private final ForceModel force;
  private final int kind;
  private final double min;
  private final double max;
  private double value;
  private Slider slider = STANDARD;

  public ForceParameter( ForceModel force, int kind, double min, double max )
  {
    this.force = force;
    this.kind = kind;
    this.min = min;
    this.max = max;
    this.value = max;
  }

  public ForceModel getForce()
  {
    return force;
  }

  public int getKind()
  {
    return kind;
  }

  public double getMin()
  {
    return min;
  }

  public double getMax()
  {
    return max;
  }

  public double getValue()
  {
    return value;
  }

  public void setValue( double value )
  {
    this.value = value;
  }

  public void setStrength( double strength ) { setValue( strength ); }

  public Slider getSlider()
  {
    return slider;
  }

  public void setSlider( Slider slider )
  {
    this.slider = slider;
  }

  public Vector2 computeForce( LayoutNode node, LayoutContext context, MutableVector2 out )
  {
    if( value == 0 )
    {
      return out;
    }
    Vector2 f = force.computeForce( node, context, out );
    if( f != out )
    {
      out.set( f.getX(), f.getY(), f.getZ() );
    }
    out.scaleBy( value );
    return out;
  }
}
