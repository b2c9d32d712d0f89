/*
 * Runs the routing stages on a split context and writes each node's result into a position
 * attribute. route() builds a segment map for side 0 and side 1, applies the optional rule link,
 * then the link, then an Extension unless the mode is 3, passing both maps to every stage so each
 * works on the earlier stages' changes. Graph and link must be set before route(), while rule may
 * stay null. The elapsed time of each stage is kept in the cost fields for the getters.
 */
package app.routing;

import app.core.AttributeAccessor;
import app.core.Node;
import app.layout.split.SplitContext;
import app.util.Stopwatch;
import geom.Point;

/**
 * Allein stehende Kapselung der Router-Algorithmen.
 *  
 */
public class Router{
  
  public static final int STAGE_NONE      =0;
  public static final int STAGE_RULES     =1;
  public static final int STAGE_LINKS     =2;
  public static final int STAGE_EXTENSION =3;
  
  private SplitContext graph;
  private Link rule;
  private Link link;
  /** Der Wert 3 bedeutet: keine Erweiterungen anwenden. */
  private int extensionMode = 3;
  /**
   * Only stored and returned; route() does not read it.
   */
  private boolean directed = false;
  
  //-- Zeitmessungen:
  //--
  private int costBeforeRules   = 0;
  private int costAfterRules    = 0;
  private int costAfterLinks    = 0;
  private int costAfterExtension= 0;
  
  
  
  public Router(){
  }
  
  public void setGraph(SplitContext g){ this.graph = g; }
  
  public void setLink(Link l){ this.link = l; }
  
  public void setRule(Link r){ this.rule = r; }
  
  public void setExtensionMode(int mode){ this.extensionMode = mode; }
  
  public int getExtensionMode(){ return this.extensionMode; }
  
  public void setDirected(boolean set){ this.directed=set; }
  
  public boolean isDirected(){ return this.directed; }
  
  /**
   * Routet den Graphen und schreibt die Segment-Positionen
   * jedes Knotens in das uebergebene Attribut.
   */
  public void route(AttributeAccessor positionAttr){
    //-- Zeitmessung starten:
    //--
    Stopwatch stopwatch = new Stopwatch();
    
    //-- Teil 1:
    //--
    SegmentMap sourceSide = new SegmentMap(0,graph);
    // Side 0 feeds the x and side 1 the y coordinate written at the end.
    SegmentMap targetSide = new SegmentMap(1,graph);
    // The stopwatch is reset after each measured stage, so every cost covers only its own stage.
    costBeforeRules = (int)stopwatch.getElapsedTime();
    stopwatch.reset();
    
    //-- Teil 2:
    //-- 
    if(rule!=null){
      rule.apply(graph,sourceSide,targetSide);
      costAfterRules = (int)stopwatch.getElapsedTime();
      stopwatch.reset();
    }
    
    //-- Teil 3:
    //--
    link.apply(graph,sourceSide,targetSide);
    costAfterLinks = (int)stopwatch.getElapsedTime();
    stopwatch.reset();
    
    //-- Teil 4:
    //--
    if(extensionMode!=3){
      Extension extensions = new Extension();
      extensions.setMode(extensionMode);
      extensions.apply(graph,sourceSide,targetSide);
      // When extensions are skipped this cost, like the rule cost when rule is null, keeps its
      // earlier value, 0 on a new router.
      costAfterExtension = (int)stopwatch.getElapsedTime();
    }
    
    //-- Die Koordinaten in die Graphen-Attribute schreiben:
    //--
    app.core.Segment nodeIter = graph.getGraph().getNodes();
    int targetNo;
    int sourceNo;
    Node node;
    
    while(nodeIter.valid()){
      node = nodeIter.node();
      
      targetNo = targetSide.segmentFor(node).getPosition();
      sourceNo = sourceSide.segmentFor(node).getPosition();
      
      // Example: source segment at position 2 and target segment at position 5 give Point(2, 5).
      positionAttr.set(node,new Point(sourceNo,targetNo));
      
      nodeIter.next();
    }// while counter
    
    targetSide.clear();
    sourceSide.clear();
  }
  
  
  //-----------------------------------------------------------------------------
  // Tracing
  //-----------------------------------------------------------------------------
  
  public static void traceSegments(SegmentMap segMap, String header){

  }


  public int getCostBeforeRules() {
    return costBeforeRules;
  }


  public int getCostAfterRules() {
    return costAfterRules;
  }


  public int getCostAfterLinks() {
    return costAfterLinks;
  }


  public int getCostAfterExtension() {
    return costAfterExtension;
  }

}
