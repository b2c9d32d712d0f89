package layout.organic2;

/**
 * A part of the engine that installs its parameters and hooks when it is added as a stage.
 */
public abstract class LayoutFeature implements LayoutPhase
{
  protected OrganicLayouter layouter;

  public void configure( OrganicLayouter layouter )
  {
    this.layouter = layouter;
  }

  /**
   * Installs this feature and makes sure the engine also has a stage of the given class, creating
   * one with its no-argument constructor when there is none.
   */
  public void configure( OrganicLayouter layouter, Class stageClass )
  {
    configure( layouter );
    if( layouter.getStage( stageClass ) == null )
    {
      try
      {
        layouter.addStage( (LayoutPhase) stageClass.getDeclaredConstructor().newInstance() );
      }
      catch( ReflectiveOperationException e )
      {
        throw new IllegalStateException( e );
      }
    }
  }

  public void apply( OrganicLayouter layouter ) { configure( layouter ); }
}
