package app.routing;

import java.util.Iterator;
import java.util.Vector;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.routing2.NodeRef;
import app.routing2.FaceCursor;
import app.util.Log;

/**
 * Baut den Abhaengigkeits-Graphen zwischen den Segmenten
 * der Quell- und der Ziel-Seite auf.
 */
public class DependencyBuilder {

  protected SplitContext graph;
  
  /** Die Segment-Fuehrung auf der Quell-Seite      */
  protected SegmentMap sideA;
  
  /** Die Segment-Fuehrung auf der Ziel-Seite */
  protected SegmentMap sideB;
  
  /** Der Pfad-Graph enthält einen Knoten je Segment,
     die Kanten entsprechen den Dependencies. */
  protected Graph pathGraph;
    
  /** Maps einen Knoten auf sein Segment: */
  protected AttributeAccessor nodeMap;
    
    
  /**
   * linkSides runs here, so both maps must already hold their segments. Each chain node must also
   * have a segment on the other side.
   */
  public DependencyBuilder(SegmentMap sideA, SegmentMap sideB){
    //-- Segmente speichern:
    this.sideA=sideA;
    this.sideB=sideB;
        
    //-- Nachbarschaften bestimmen:
    this.linkSides();
  }
    
    
  /**
   * Übergibt den Graph an den der Builder gebunden sein soll.
   * Dieser Graph wird für den Aufbau der Abhängigkeiten benötigt.
   */
  public void setGraph(SplitContext dependencyGraph){
    // This must be set before build(), because initDependencyMatrix reads nodeRefs and nodes from
    // it.
    this.graph = dependencyGraph;
  }

  /**
   * Liefert eine Liste mit allen fixen Abhängigkeiten.
   * Kann erst nach dem build() Aufruf erfolgreich aufgerufen werden.
   */
  public DoublyLinkedList getDependencies(){
    // Call this only after build(), which creates pathGraph. Each entry is {source-side segment,
    // target-side segment}, because edges only run from sideA nodes to sideB nodes.
    DoublyLinkedList result = new DoublyLinkedList();
    EdgeCursor currentEdge = pathGraph.edges();
    while(currentEdge.valid()){
      Edge edge = currentEdge.edge();
      Segment[] dependency = new Segment[2];
      dependency[0] = this.nodeFor(edge.getSource());
      dependency[1] = this.nodeFor(edge.getTarget());
      result.add(dependency);
      currentEdge.next();
    }
    return result;
  }
       
     
    
  /** 
   * Baut den Dependency-Graph auf: Erzeugt die Knoten und baut die Kanten ein.
   */
  public void build(){        
    //-- Graph bauen.
    pathGraph = new Graph();
    // nodeMap is rebuilt on every build, and registerNodes rebinds each segment to a node of the
    // new pathGraph.
    nodeMap = pathGraph.createAccessor();  
    		
    //-- Die Dependency-Graph-Knoten aufbauen:
    //-- Ein Knoten pro Seg.
    registerNodes(this.sideA);
    registerNodes(this.sideB);
  
    //-- Alle Paare längster Pfade in der Quelle und Ziel-Seite bestimmen:
    Log.log(this,3,"-->> All Pair longest path");
    // This runs ahead of initDependencyMatrix, whose conflict and separation checks query
    // isSeparated on both sides.
    sideA.computeLongestPaths();
    sideB.computeLongestPaths();

    //-- Die Kanten einfuegen
    Log.log(this,3,"-->> Init Dependency Graph");
    this.initDependencyMatrix();
    Log.log(this,5,describeDependencies());
  }
    


  protected Segment nodeFor(Node node){
    return (Segment)nodeMap.get(node);
  }
  
	
  /** 
   * Liefert <code>true</code>, wenn die beiden Segmente auf Quell- oder
   * Ziel-Seite bereits voneinander getrennt sind.
   */
  protected boolean conflicts(Segment a, Segment b){
	
    // This is true as soon as any one of the four side/neighbour separations already holds.
    if(!sideA.isSeparated(a,b.getLeft()) &&
       !sideA.isSeparated(b.getRight(),a) &&
       !sideB.isSeparated(b, a.getLeft()) &&
       !sideB.isSeparated(a.getRight(), b)) return false;
    return true;
  }
  
  
  /**
   * Ermittelt alle Möglichkeiten zwei Segmente auseinander zu bekommen.
   */
  public Vector possibilities(Segment a, Segment b){    
    // There are at most four candidates, two per side. Each is added only if its pair is not yet
    // separated.
    Vector possibilities = new Vector(4);
     
    if(!sideA.isSeparated(b.getLeft(),a))
       possibilities.addElement(new Separation(a,b.getLeft(),sideA));
    if(!sideA.isSeparated(a,b.getRight()))
       possibilities.addElement(new Separation(b.getRight(),a, sideA));
    
    if(!sideB.isSeparated(a.getLeft(),b))
       possibilities.addElement(new Separation(b, a.getLeft(),sideB));
    if(!sideB.isSeparated(b,a.getRight()))
       possibilities.addElement(new Separation(a.getRight(),b,sideB));
    
    return possibilities;
  }


  /**
   * Stellt die Trennung sicher.
   * 
   * @param a, b Die Segmente, die getrennt werden duerfen.
   * @return  <code>true</code> falls trennung eindeutig sicher bestimmt wurde.
   */
  protected boolean separate(Segment a, Segment b) {
    Vector alternatives = this.possibilities(a,b);  
    // Only a single candidate is applied. With none, or with two or more, the method returns false
    // and the edge stays for later passes.
    switch(alternatives.size()){
      case 0:
        //-- Kollision: Das darf nicht vorkommen:
        System.err.println("ERROR: No Possibilities to separate Segments: "+a+" "+b);
        return false;
      case 1:
        //-- Es gibt nur einen Möglichkeit.
        Separation win = (Separation)alternatives.firstElement();
        //-- Trennung ausführen
        win.apply();
        return true;
      default:
            return false;
    }    
  }

 
  /**
   * Berechne die Abhängigkeiten zwischen alle Korridoren-Paare.
   * Dabei werden jedoch nur für den Fall Abhängigkeiten/Pfade
   * bestimmt, wenn die Korridoren innere Knoten der jeweilen
   * Seite schneiden.
   **/
  private void initDependencyMatrix(){
    
    //-- Die NodeReferenzen enthalten alle Knoten,
    // die ueber den i`ten Schnitt gehen.
    NodeRef currNode;
    
    //-- Die Matrix mit An-/Abwesenheit einer Dependency.    
    ConflictMatrix dependency = new ConflictMatrix(this.sideA.size(),this.sideB.size());

    Log.log(this,3,"Init Dependency Matrix");
    
    //-- Die Segmente der Quell- und Ziel-Seite je NodeRef
    DoublyLinkedList sources = new DoublyLinkedList();
    DoublyLinkedList targets = new DoublyLinkedList();
    // These are indexed by segment index, so every index must lie in 0..size-1 of its side. They
    // are reset per NodeRef, so each segment is listed at most once per NodeRef.
    boolean seenTarget[] = new boolean[sideB.size()];
    boolean seenSource[] = new boolean[sideA.size()];
    
    //-- Für I_D_P(g_i): Alle Split's i=1...|V|-1
    for(FaceCursor iter = graph.nodeRefs();iter.valid();iter.next()){
      currNode = iter.getFace();
               
      //-- Für I_P(g_j): Alle Korridoren dieses Split's j=1...|D_S(i)|
      //
    
      sources.clear();
      targets.clear();
                 
      //-- Alle Segmente als nicht vorkommend markieren.
      for(int d=0;d<seenTarget.length;d++) seenTarget[d] = false;
      for(int d=0;d<seenSource.length;d++) seenSource[d] = false;
      
      for(EdgeCursor cursor = currNode.edges();cursor.valid();cursor.next()){
        Edge edge = cursor.edge();

        // The target side uses the edge's target node, the source side its source node.
        Node target = edge.getTarget();
        Segment segment = this.sideB.segmentFor(target);
        if(!seenTarget[segment.getIndex()]){
          targets.add(segment);
          seenTarget[segment.getIndex()] = true;
        }
        
        segment = this.sideA.segmentFor(edge.getSource());
        if(!seenSource[segment.getIndex()]){
          sources.add(segment);
          seenSource[segment.getIndex()] = true;
        }
        
      }
      // Every listed source segment is paired with every listed target segment. For example, 2
      // sources and 3 targets set 6 cells to 1.
      for(Segment source:(Iterable<Segment>)sources){
        for(Segment target:(Iterable<Segment>)targets){
          dependency.set(source.getIndex(),target.getIndex(),1);  
        }
      }
            
      //-- Nächster Split/NodeRef
    }// Alle Split´s
   
    //-- Alle Segment gehören nie neben Source ihres Targets
    //-- Das ist natürlich keine Dependency.
    for(app.core.Segment nodeIter = graph.getGraph().getNodes();nodeIter.valid();nodeIter.next()){
      Node node = nodeIter.node();
      // This clears after all NodeRefs, so a pair holding the same node is never a dependency,
      // even if some NodeRef set it.
      dependency.set(this.sideA.segmentFor(node).getIndex(), this.sideB.segmentFor(node).getIndex(), 0);
    }
    
    //-- Alle Kanten aus dem Graphen entfernen.
    EdgeCursor edgeIter = this.pathGraph.edges();
    for(edgeIter.rewind();edgeIter.valid();edgeIter.advance()){
      Edge edge = edgeIter.edge();
      pathGraph.removeEdge(edge);
    }
    
    //-- Kanten, die in der Matrix abgetragen sind einfuegen.
    Iterator anchorIter = sideA.iterator();
    while(anchorIter.hasNext()){
      Segment anchor = (Segment)anchorIter.next();
      Iterator targetIter = sideB.iterator();
      while(targetIter.hasNext()){
        Segment target = (Segment)targetIter.next();
        // Edges are inserted in sideA order, then sideB order, one per cell set to 1.
        if(dependency.get(anchor.getIndex(),target.getIndex())==1){
           pathGraph.createEdge(anchor.getNode(),target.getNode());
        }
      }
    }
    
    //-- Alle Kanten entfernen, deren Segmente bereits
    //-- getrennt sind:
    edgeIter = this.pathGraph.edges();
    while(edgeIter.valid()){
      Edge edge = edgeIter.edge();
      // Pairs that are already separated on either side need no dependency.
      if(conflicts(nodeFor(edge.getSource()),nodeFor(edge.getTarget()))){
        pathGraph.removeEdge(edge);
      }    
      edgeIter.next();
    }
    
    //-- Es gibt keine Kante mehr, obwohl es hin und wieder 
    //-- eine Möglichkeit zur Trennung gibt.
    //-- D ->___ M_1
    //-- ^      |   \/  1 Pos. zum trennen durch 
    //-- |      |   /\   D ->_   E
    //-- E ------_ M_2        ^  | 
    //--                       | _
    //--                       M_2
    
    Log.log(this,3,"Check for simple Extensions");
    boolean changed = true;
    // Passes repeat until one removes no edge, since an applied separation can leave other edges
    // with a single possibility. Each change removes an edge, so the loop ends.
    while(changed){
      changed = false;
      edgeIter = pathGraph.edges();
      while(edgeIter.valid()){
        Edge e = edgeIter.edge();
        if(separate(nodeFor(e.getSource()),nodeFor(e.getTarget()))){
          //-- A-B kann also an der 
          //-- Ausgangsseite aufgelöst werden.
          //-- Es besteht keine Dependency mehr
          changed = true;
          pathGraph.removeEdge(e); 
        }
        edgeIter.next();
      }  
    }
  }
    
    
  /**
   * Fügt alle Segmente als Knoten in den Graphen ein.
   * Die Segmente und ihre Knoten sind durch das Attribut nodeMap verbunden.
   */
  private void registerNodes(SegmentMap sideA){
    
    Node node;    
    Segment segment;
    Iterator anchorIter = sideA.iterator();
    while(anchorIter.hasNext()){
      segment = (Segment)anchorIter.next();  
      node    = pathGraph.createNode();
      // The segment and its node are bound both ways, through setNode and through nodeMap.
      segment.setNode(node);
      nodeMap.set(node,segment);
    }    
  }
    
    
  //-- Ausgabe:
  public String describeDependencies(){
    StringBuffer result = new StringBuffer();
    result.append("Dependencies: ");
        
    Cursor iter = this.getDependencies().cursor();
    while(iter.valid()){
      Segment[] dep =(Segment[])iter.current();
      // After the "Dependencies: " header, each dependency goes on its own line.
      result.append(dep[0]+" -> "+dep[1]+"\n");
      iter.next();
    }              
    return result.toString();    
  }
  
  
  //-- Segmente verbinden:
  //-------------------------------------------------------------------------
	
    
  /**
   * Verbindet alle Segmente auf Ziel- und Quell-Seite durch Verweise
   * auf ihre Nachbarsegmente der jeweils anderen Seite.
   */
  private void linkSides(){
	
    //-- Richtung sideA -> sideB
    copyPositions(sideA,sideB);
    
    //-- Richtung sideB -> sideA
    copyPositions(sideB,sideA);    
  }
 
	
  /**
   * Speichert die Verbindungen von allen sideA-Segmenten zu den sideB-Segmenten.
   * Moeglicher Weise verteilen sich die Knoten weit auf sideB.
   */
  private void copyPositions(SegmentMap sideA,SegmentMap sideB){
    //-- Fuer alle Anchor-Segmente neuen ihre neuen Nachbarsegmente bestimmen
    Iterator anchorIter = sideA.iterator();
    while(anchorIter.hasNext()){
      Segment anchor = (Segment)anchorIter.next();       
      Cursor g = anchor.getChain().cursor();
            
      //-- Position des ersten Knotens dem Segment mitteilen.
      //-- Segment dem Segment mitteilen.
      Node inner1 = (Node)g.current(); 
      g.skip();
      
      Node inner2 = (Node)g.current();
      // The neighbours are the other side's segments of the chain's first node and of the node
      // reached by one skip().
      anchor.setNeighbours(sideB.segmentFor(inner1),sideB.segmentFor(inner2));
    }
  }
  
  
  /**
   * For forward edges this sums sideA target position minus source position, and for backward
   * edges the same on sideB. The differences are signed: positions 2 to 5 add 3, and 5 to 2 add
   * -3.
   */
  public static int countCrossings(SplitContext SG,SegmentMap sideA, SegmentMap sideB){
    //-- Anzahl der Kreuzungen zaehlen:
    //--
    int crossings = 0; 
    EdgeDirection dir;
    EdgeCursor eIter = SG.getGraph().edges();
    while(eIter.valid()){
      Edge e = eIter.edge();
      dir = SG.getEdgeDirection(e);
      
      if(dir.matches(EdgeDirection.FORWARD)){
        Segment source = sideA.segmentFor(e.getSource());
       crossings += sideA.segmentFor(e.getTarget()).getPosition()
                                            -source.getPosition();             
      }
      // This is not an else branch, so an edge matching both directions is counted on both sides.
      if(dir.matches(EdgeDirection.BACKWARD)){
        Segment source = sideB.segmentFor(e.getSource());
       crossings += sideB.segmentFor(e.getTarget()).getPosition()
                                            -source.getPosition();             
      }
      
      eIter.next();
    }
    return crossings;
  }
}
