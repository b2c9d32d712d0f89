/*
 * Routes edges that carry bundling keys through extra layers of shared group nodes, then rebuilds
 * each original edge's path from the routed replacement edges and deletes the group nodes.
 * routeEdges walks pairs of adjacent layers. Edges leaving the upper layer with a getRouter key
 * are gathered per key into primary groups on an inserted layer. Edges entering the lower layer
 * with a getPathContext key are gathered into secondary groups on another inserted layer, and each
 * group gets a representative node that graphOps wires up with replacement edges. applyRoutes
 * reads the group lists and the nodeToGroup and groupByKey maps that routeEdges fills, and reset
 * nulls them, so the order must be routeEdges, then applyRoutes, then reset.
 */
package layout.hierarchic.sequencing;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LabelPlacement;
import app.labellayout.LayoutGraph;
import app.util.PortMapper;
import geom.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class OrthogonalEdgeRouter
{
  /**
   * Supplies sort keys by path index; without it the path index ranking in routeEdges is skipped.
   */
  private PortSequencer rankProvider;
  /**
   * Maps each primary group's representative node to its group; nextSourceEdge uses it to continue
   * a walk, and nextTargetEdge uses it to stop at primary nodes.
   */
  private Map nodeToGroup;
  /**
   * Maps each secondary group's representative node to its group; read by nextTargetEdge.
   */
  private Map groupByKey;
  /**
   * Groups in creation order; applyRoutes rebuilds paths from both lists and then removes their
   * representatives.
   */
  private DoublyLinkedList primaryGroups;
  private DoublyLinkedList secondaryGroups;
  /**
   * Label placements per replacement edge; this map is created only when the graph holds edge
   * label data, and otherwise stays null and no labels are collected.
   */
  private DataMap portGraph;
  private DataMap2 tempEdges;
  /**
   * Reads an original edge's label placements from the edge label data; it is created together
   * with portGraph and disposed in reset.
   */
  private PortMapper portMapper;
  
  public OrthogonalEdgeRouter( ) {
  }
    
  PortSequencer getRankProvider( ) {
    return rankProvider;
  }
  
  void setRankProvider( PortSequencer rankProvider ) {
    this.rankProvider = rankProvider;
  }
  
  
  public void routeEdges( LayoutGraph graph, 
      EntrySet layers, 
      LayoutDataProvider data,
      SequenceGraphOps graphOps )
  {
    DataMap2 router = graph.getData( LayoutKeys.ROUTER_KEY );
    OrthogonalRouter routingInfo = (OrthogonalRouter)router.get( graph );
    // Path index sort keys are computed only when the router has a labeler and a rankProvider is
    // set.
    boolean applyLabels = routingInfo.hasLabeler() && rankProvider != null;
    if ( graph.getData( LabelLayoutKeys.edgeLabelKey ) != null ) {
      portGraph = graph.createDataMap( );
      portMapper = new PortMapper( portGraph, graph, LabelLayoutKeys.edgeLabelKey );
    }
    
    nodeToGroup = new HashMap( );
    groupByKey = new HashMap( );
    // createdEdges lists each bundled original edge once, in first-seen order, for the bend
    // removal at the end; unroutedEdges only filters duplicates.
    ArrayList createdEdges = new ArrayList( 255 );
    Set unroutedEdges = new HashSet( );
    primaryGroups = new DoublyLinkedList( );
    secondaryGroups = new DoublyLinkedList( );
    
    // edge bundle groups by key, for the upward and the downward direction
    Map groupMapUpward = new HashMap( );
    // groupMapUpward keeps, per router key, the latest primary group that still has pending edges,
    // which secondary groups look up; groupMapDownward keeps the latest secondary group per path
    // key, only to set parent and child.
    Map groupMapDownward = new HashMap( );
    // Reused per layer pair: the map finds a key's group, and the list keeps the order in which
    // keys were first met.
    Map localMap = new HashMap( );
    List localNodes = new ArrayList( 255 );
    // Label buckets that are reused for every group and member and cleared before each reuse.
    List bendLabels = new ArrayList( );
    List standardLabels = new ArrayList( );
    List edgeLabels = new ArrayList( );
    List otherLabels = new ArrayList( );
    
    // nextLayer is fetched before any layer is inserted, so it stays the original lower layer; the
    // bound is evaluated again on each pass.
    for ( int i = 0; i < layers.getSize( ) - 1; i++ ) {
      Group layer = layers.getEntry( i );
      Group nextLayer = layers.getEntry( i + 1 );
      
      localMap.clear( );
      localNodes.clear( );
      
      // find edge bundle groups in the current layer
      for ( ListCell slot = layer.getNodes( ).firstNode( ); slot != null; slot = slot.next( ) ) {
        Node node = (Node)slot.getValue( );
        
        // Out edges are scanned last to first, and because members are added node by node, all
        // edges of one source node sit next to each other in members.
        for ( Edge edge = node.lastOutEdge( ); edge != null; edge = edge.getPrevOut( ) ) {
          // The target's getEdgeCount is compared with this layer's index: with index 2, a count
          // of 3 qualifies and a count of 2 does not.
          LayoutContext style = data.getEdgeStyle( edge.getTarget( ) );
          
          // bundle edges only crossing the current layer
          if ( style.getEdgeCount( ) > layer.getIndex( ) ) {
            Object key = data.getNodeData( edge ).getRouter( );
            
            // only handle edges with bundling info
            if ( key != null ) {
              // A group is created the first time its key is seen and is also listed in localNodes
              // to keep that order.
              GroupNode group = (GroupNode)localMap.get( key );
              if ( group == null ) {
                group = new GroupNode( key );
                localMap.put( key, group );
                localNodes.add( group );
              }
              group.members.add( edge );
            }
          }
        }
      }
      
      // check if we have some edge groups to deflect around the next layer
      if ( localMap.size( ) > 0 ) {         
        // insert a new layer for the bundle groups; the loop skips it
        i++;
        Group newLayer = layers.findEntry( (byte) 2, i );
        
        // turn edge bundles into hierarchy nodes
        for ( int j = localNodes.size( ) - 1; j >= 0; j-- ) {
          // Groups are handled in reverse order of discovery, so primaryGroups receives each
          // layer's groups reversed.
          GroupNode group = (GroupNode)localNodes.get( j );
          primaryGroups.add( group );
          
          // create hierarchy nodes
          group.representative = graphOps.createNodeFor( newLayer, group.key );
          nodeToGroup.put( group.representative, group );
          
          // initialize links between hierarchy nodes on different layers
          GroupNode previous = (GroupNode)groupMapUpward.get( group.key );
          // A same-key primary group from an earlier inserted layer is chained to this one by a
          // new edge from its representative, made by reroute with one of its pending edges, or
          // with null if it has none.
          if ( previous != null ) {
            Edge prevEdge = previous.pendingEdges.isEmpty( ) ? null : (Edge)previous.pendingEdges.iterator( ).next( );
            Edge tempEdge = graphOps.reroute( previous.representative, group.representative, prevEdge );
            group.bottomEdge = tempEdge;
            previous.topEdge = tempEdge;
            group.parent = previous;
            previous.child = group;
            
            // inherit unrouted edges from previous bundles
            group.pendingEdges.addAll( previous.pendingEdges );
            // Pending edges move to the new group; the old set is nulled, and the new group, which
            // now has pending edges, replaces the old one in groupMapUpward at the end of this
            // pass.
            previous.pendingEdges.clear( );
            previous.pendingEdges = null;
          }
          
          // A holds the smallest and largest path index keys among the members' source nodes, and
          // B the same among their target nodes.
          SortableKey minPathIndexA = null;
          SortableKey maxPathIndexA = null;
          SortableKey minPathIndexB = null;
          SortableKey maxPathIndexB = null;
        
          // replace multiple edges from a port with a single edge from a pseudo port
          Edge inEdge = null;
          // bendLabels gathers the labels of all members that share a source node, because they
          // share one inEdge, and is flushed whenever the source changes.
          bendLabels.clear( );
          
          for ( ListCell slot = group.members.firstNode( ); slot != null; slot = slot.next( ) ) {
            Edge edge = (Edge)slot.getValue( );
            otherLabels.clear( );

            Node node = edge.getSource( );
            
            // Since members from one source are adjacent, a single inEdge per source node carries
            // all of them into the representative.
            if ( inEdge == null || node != inEdge.getSource( ) ) {
                
              // Labels gathered for the previous source node go onto its inEdge before a new
              // inEdge is made.
              if ( bendLabels.size( ) > 0 && inEdge != null ) {
                portGraph.put( inEdge, bendLabels.toArray( new LabelPlacement[bendLabels.size( )] ) );
                bendLabels.clear( );
              }
              // Edges into a representative pass true, false as the flags, and edges out of it
              // pass false, true.
              inEdge = graphOps.connectNodes( node, group.representative, edge, true, false );
              
              // update port path index of group source 
              if ( applyLabels ) {
                LayoutContext style = data.getEdgeStyle( node );
                if ( style != null ) {
                  SortableKey key = style.getPathContext( );
                  
                  if ( key != null ) {
                    int pathIndex = key.getIndex( );
                    
                    // On equal indices the first key found stays as the min or max.
                    if ( minPathIndexA == null || minPathIndexA.getIndex( ) > pathIndex ) {
                      minPathIndexA = key;
                    }
                    if ( maxPathIndexA == null || maxPathIndexA.getIndex( ) < pathIndex ) {
                      maxPathIndexA = key;
                    }
                  }
                }
              }
            }
            
            // collect the labels of the edge
            if ( portGraph != null ) {
              // Placements are scanned last to first; those with the lowest placement bit set go
              // to the shared inEdge, and the rest to this member's own outgoing edge.
              LabelPlacement[] placements = (LabelPlacement[])portMapper.get( edge );
              if ( placements != null && placements.length > 0 ) {
                for ( int k = placements.length - 1; k >= 0; k-- ) {
                  if ( ( placements[k].getPlacement( ) & 1 ) != 0 ) {
                    bendLabels.add( placements[k] );
                  } else {
                    otherLabels.add( placements[k] );
                  }
                }
              }
            }
                        
            // edges without a target key are connected right away, the others are routed later
            if ( data.getNodeData( edge ).getPathContext( ) == null ) {
              // Without a path context the member runs straight from the representative to its
              // target, and edgeMap records that replacement for applyRoutes; otherwise the member
              // waits in pendingEdges for a secondary group lower down.
              Edge outEdge = graphOps.connectNodes( group.representative, edge.getTarget( ), edge, false, true );
              group.edgeMap.put( edge, outEdge );
              
              if ( otherLabels.size( ) > 0 ) {
                portGraph.put( outEdge, otherLabels.toArray( new LabelPlacement[otherLabels.size()] ) );
              }
            } else {
              group.pendingEdges.add( edge );
            }
            
            // update port path index of group target 
            if ( applyLabels ) {
              LayoutContext layoutInfo = data.getEdgeStyle( edge.getTarget( ) );
              
              if ( layoutInfo != null ) {
                SortableKey key = layoutInfo.getPathContext( );
                if ( key != null ) {
                  int pathIndex = key.getIndex( );
                  
                  if ( minPathIndexB == null || minPathIndexB.getIndex( ) > pathIndex ) {
                    minPathIndexB = key;
                  }
                  if ( maxPathIndexB == null || maxPathIndexB.getIndex( ) < pathIndex ) {
                    maxPathIndexB = key;
                  }
                }
              }
            }
            
            // store edge for graph cleanup (delete bend points)
            // (do this only once per edge!)
            if ( unroutedEdges.add( edge ) ) {
              createdEdges.add( edge );
            }
          }
          
          // store the collected labels at the current edge
          if ( bendLabels.size( ) > 0 && inEdge != null ) {
            // Flushes the labels of the last source node, which the member loop does not flush.
            portGraph.put( inEdge, bendLabels.toArray( new LabelPlacement[bendLabels.size( )] ) );
            bendLabels.clear( );
          }
          
          // remember bundle groups with unrouted edges for later
          if ( !group.pendingEdges.isEmpty( ) ) {
            // Only groups with pending edges are remembered, and a later group with the same key
            // overwrites the entry.
            groupMapUpward.put( group.key, group );
          }
          
          if ( applyLabels ) {
            // -1 means no index was found. Example: targets 4..8 give 6, which is clamped into the
            // source range 0..3 to 3; with no target keys the smallest source index is used.
            int pathIndex = -1;
            
            // try to place the group node between the target and source path indices
            if ( minPathIndexB != null ) {
              // Integer division truncates, e.g. indices 4 and 7 give 5.
              pathIndex = ( minPathIndexB.getIndex( ) + maxPathIndexB.getIndex( ) ) / 2;
              if ( minPathIndexA != null ) {
                if ( pathIndex < minPathIndexA.getIndex( ) ) {
                  pathIndex = minPathIndexA.getIndex( );
                } else if ( pathIndex > maxPathIndexA.getIndex( ) ){
                  pathIndex = maxPathIndexA.getIndex( );
                }
              }
            } else if ( minPathIndexA != null ) {
              pathIndex = minPathIndexA.getIndex( );
            }
            
            // store information for ranking algorithm
            if ( pathIndex > -1 ) {
              // The key that rankProvider returns for the chosen index becomes the sort key of the
              // representative, whose style is cast to NodeSortInfo.
              SortableKey key = rankProvider.rankAt( pathIndex );
              
              if ( key != null ) {
                ((LayoutKeys.NodeSortInfo)data.getEdgeStyle( group.representative )).setSortKey( key );
              }
            }
          }
        }
      }
      
      // Cleared again because the lower layer builds its own set of groups.
      localMap.clear( );
      localNodes.clear( );
      
      // find edge bundle groups in lower layer
      for ( ListCell slot = nextLayer.getNodes( ).firstNode( ); slot != null; slot = slot.next( ) ) {
        Node node = (Node)slot.getValue( );
        
        // In edges are scanned first to last, so all in edges of one target node sit next to each
        // other in members.
        for ( Edge edge = node.firstInEdge( ); edge != null; edge = edge.getNextIn( ) ) {
          // An edge is kept when its source's getEdgeCount is below the lower layer's index, e.g.
          // index 4 and count 1.
          LayoutContext style = data.getEdgeStyle( edge.getSource( ) );
          
          // bundle edges only crossing the current layer
          if ( style.getEdgeCount( ) < nextLayer.getIndex( ) ) {
            // Secondary groups use the edge's path context as their key, whereas primary groups
            // use its router.
            Object key = data.getNodeData( edge ).getPathContext( );
            
            // only handle edges with bundling info
            if ( key != null ) {
              GroupNode group = (GroupNode)localMap.get( key );
              if ( group == null ) {
                group = new GroupNode( key );
                localMap.put( key, group );
                localNodes.add( group );
              }
              group.members.add( edge );
            }
          }
        }
      }
      
      // check if we have some edge groups to deflect around the next layer
      if ( localMap.size( ) > 0 ) {         
        // insert a new layer for the bundle groups; the loop skips it
        i++;
        // This is the layer for secondary groups, and i is again advanced past it.
        Group newLayer = layers.findEntry( (byte) 3, i );
        
        // turn edge bundles into routing Nodes
        for ( int j = localNodes.size( ) - 1; j >= 0; j-- ) {
          GroupNode group = (GroupNode)localNodes.get( j );
          secondaryGroups.add( group );
          
          // create hierarchy nodes
          group.representative = graphOps.createNodeFor( newLayer, group.key );
          // groupByKey maps representatives to secondary groups, not keys to groups.
          groupByKey.put( group.representative, group );
          
          // initialize links between hierarchy nodes on different layers
          GroupNode previous = (GroupNode)groupMapDownward.get( group.key );
          // Same-key secondary groups are only linked as parent and child here; the edge between
          // them is made later, when a routed edge climbs the chain.
          if ( previous != null ) {
            previous.child = group;
            group.parent = previous;
          }
          // The latest group for each key always replaces the entry.
          groupMapDownward.put( group.key, group );
          
          SortableKey minPathIndexA = null;
          SortableKey maxPathIndexA = null;
          SortableKey minPathIndexB = null;
          SortableKey maxPathIndexB = null;
        
          // replace multiple edges from a port with a single edge from a pseudo port
          Edge outEdge = null;
          edgeLabels.clear( );
          
          for ( ListCell slot = group.members.firstNode( ); slot != null; slot = slot.next( ) ) {
            // These buckets hold a single member's labels, unlike edgeLabels, which spans all
            // members that share a target.
            otherLabels.clear( );
            bendLabels.clear( );
            
            Edge edge = (Edge)slot.getValue( );
            Node node = edge.getTarget( );
            
            // One outEdge per distinct target node, since members with the same target are
            // adjacent.
            if ( outEdge == null || node != outEdge.getTarget( ) ) {
              if ( edgeLabels.size( ) > 0 && outEdge != null ) {
                portGraph.put( outEdge, edgeLabels.toArray( new LabelPlacement[edgeLabels.size( )] ) );
                edgeLabels.clear( );
              }
              outEdge = graphOps.connectNodes( group.representative, node, edge, false, true );
              
              // update port path index of group target 
              if ( applyLabels ) {
                LayoutContext style = data.getEdgeStyle( node );
                if ( style != null ) {
                  SortableKey key = style.getPathContext( );
                  
                  if ( key != null ) {
                    int pathIndex = key.getIndex( );
                    
                    if ( minPathIndexB == null || minPathIndexB.getIndex( ) > pathIndex ) {
                      minPathIndexB = key;
                    }
                    if ( maxPathIndexB == null || maxPathIndexB.getIndex( ) < pathIndex ) {
                      maxPathIndexB = key;
                    }
                  }
                }
              }
            }
            
            // collect the labels of the edge
            if ( portGraph != null ) {
              LabelPlacement[] placements = (LabelPlacement[])portMapper.get( edge );
              if ( placements != null && placements.length > 0 ) {
                for ( int k = placements.length - 1; k >= 0; k-- ) {
                  byte p = placements[k].getPlacement( );
                  // p & 7 is stored as side; side 2 goes to edgeLabels for the shared outEdge, and
                  // otherwise the lowest bit separates bendLabels from otherLabels.
                  int side = p & 7;
                  
                  if ( side == 2 ) {
                    edgeLabels.add( placements[k] );
                  } else if ( ( p & 1 ) != 0 ) {
                    bendLabels.add( placements[k] );
                  } else {
                    otherLabels.add( placements[k] );
                  }
                }
              }
            }
            
            // A router key means a primary group above also collected this edge; without one, the
            // edge is joined straight from its source.
            Object sourceKey = data.getNodeData( edge ).getRouter( );
            
            GroupNode target = group;
            
            // check if edge is target of an upward routing group
            if ( sourceKey == null ) {
              // we didn't intersect any group, create normal edge
              Edge inEdge = graphOps.connectNodes( 
                  edge.getSource( ), target.representative, edge, true, false );
              
              // The direct inEdge is recorded so that nextTargetEdge can step from the
              // representative back to the real source.
              group.edgeMap.put( edge, inEdge );
              
              // Both buckets go onto the direct inEdge with bend labels first; e.g. two bend
              // labels and one other label give an array of three.
              if ( otherLabels.size( ) > 0 ) {
                if ( bendLabels.size( ) > 0 ) {
                  bendLabels.addAll( otherLabels );
                  portGraph.put( inEdge, bendLabels.toArray( new LabelPlacement[bendLabels.size( )] ) );
                } else {
                  portGraph.put( inEdge, otherLabels.toArray( new LabelPlacement[otherLabels.size( )] ) );
                }
              } else if ( bendLabels.size( ) > 0 ) {
                portGraph.put( inEdge, bendLabels.toArray( new LabelPlacement[bendLabels.size( )] ) );
              }
            } else {
              // Looks up the primary group that still holds this edge as pending; the key is
              // expected to be present in groupMapUpward.
              GroupNode source = (GroupNode)groupMapUpward.get( sourceKey );
              
              // sg is the primary group's getEdgeCount, and the climb below stops at the first
              // parent whose count is not greater than sg.
              int sg = data.getEdgeStyle( source.representative ).getEdgeCount( );
              
              // walk up to the highest group node still below the source group
              while ( target.parent != null
                  && data.getEdgeStyle( target.parent.representative ).getEdgeCount( ) > sg
                ) {
                // The edge from parent to child is created once, using the current edge, and both
                // groups share it.
                if ( target.bottomEdge == null ) {
                  Edge te = graphOps.reroute( target.parent.representative, target.representative, edge );
                  target.bottomEdge = te;
                  target.parent.topEdge = te;
                }
                target = target.parent;
              }
              
              // check if we need to insert a new edge
              Edge inEdge = source.representative.getEdgeTo( target.representative );
              
              // An existing edge from the primary representative to the chosen secondary one is
              // reused, so edges of a bundle share one connecting edge and their other labels are
              // merged onto it.
              if ( inEdge == null ) {
                inEdge = graphOps.reroute( source.representative, target.representative, edge );
                if ( otherLabels.size() > 0 ) {
                  portGraph.put( inEdge, otherLabels.toArray( new LabelPlacement[otherLabels.size()] ) );
                }
              } else {
                if ( otherLabels.size() > 0 ) {
                  Object labels = portGraph.get( inEdge );
                  if ( labels != null ) {
                    // Labels already stored on the shared edge are appended after this edge's own
                    // labels.
                    for ( int k = ( (LabelPlacement[])labels ).length - 1; k >= 0; k-- ) {
                      otherLabels.add( ( (LabelPlacement[])labels )[k] );
                    }
                  }
                  portGraph.put( inEdge, otherLabels.toArray( new LabelPlacement[otherLabels.size()] ) );
                }
              }
              
              // Both groups map the edge to the connecting edge: the primary side of applyRoutes
              // follows it, and nextTargetEdge stops at it because its source is a primary
              // representative.
              source.edgeMap.put( edge, inEdge );
              target.edgeMap.put( edge, inEdge );
              
              // Once the primary group has no pending edges left, it leaves groupMapUpward and no
              // later secondary group can find it.
              source.pendingEdges.remove( edge );
              if ( source.pendingEdges.isEmpty( ) ) {
                groupMapUpward.remove( sourceKey );
              }
            }
            
            // update port path index of group source
            if ( applyLabels ) {
              LayoutContext layoutInfo = data.getEdgeStyle( edge.getSource( ) );
              if ( layoutInfo != null ) {
                SortableKey key = layoutInfo.getPathContext( );
                
                if ( key != null ) {
                  int pathIndex = key.getIndex( );
                  
                  if ( minPathIndexA == null || minPathIndexA.getIndex( ) > pathIndex ) {
                    minPathIndexA = key;
                  }
                  if ( maxPathIndexA == null || maxPathIndexA.getIndex( ) < pathIndex ) {
                    maxPathIndexA = key;
                  }
                }
              }
            }
            
            // store edge for graph cleanup (delete bend points)
            // (do this only once per edge!)
            if ( unroutedEdges.add( edge ) ) {
              createdEdges.add( edge );
            }
          }
          
          // store the collected labels at the current edge
          if ( edgeLabels.size( ) > 0 && outEdge != null ) {
            // Flushes the labels of the last target node, which the member loop does not flush.
            portGraph.put( outEdge, edgeLabels.toArray( new LabelPlacement[edgeLabels.size( )] ) );
            edgeLabels.clear( );
          }
          
          if ( applyLabels ) {
            // Mirrors the primary case: the midpoint of the source range is clamped into the
            // target range, e.g. sources 2..5 give 3 and targets 6..9 raise it to 6.
            int pathIndex = -1;
            
            // try to place the group node between the source and target path indices
            if ( minPathIndexA != null ) {
              pathIndex = ( minPathIndexA.getIndex( ) + maxPathIndexA.getIndex( ) ) / 2;
              if ( minPathIndexB != null ) {
                if ( pathIndex < minPathIndexB.getIndex( ) ) {
                  pathIndex = minPathIndexB.getIndex( );
                } else if ( pathIndex > maxPathIndexB.getIndex( ) ) {
                  pathIndex = maxPathIndexB.getIndex( );
                }
              }
            } else if ( minPathIndexB != null ) {
              pathIndex = minPathIndexB.getIndex( );
            }
            
            // store information for ranking algorithm
            if ( pathIndex > -1 ) {
              SortableKey key = rankProvider.rankAt( pathIndex );
              
              if ( key != null ) {
                ((LayoutKeys.NodeSortInfo)data.getEdgeStyle( group.representative )).setSortKey( key );
              }
            }
          }
        }
      }
    }
    
    // remove the old bend points of all bundled edges
    for ( int i = createdEdges.size( ) - 1; i >= 0; i-- ) {
      // Runs only after every group is built, so bends are removed once all replacement edges
      // exist.
      graph.removeBends( (Edge)createdEdges.get( i ) );
    }
  }
  
  
  /**
   * Rebuilds each member's path by concatenating the paths of its replacement edges, walking from
   * the source side for primary groups and from the target side for secondary ones.
   */
  public void applyRoutes( LayoutGraph graph,
      EntrySet layers,
      LayoutDataProvider data )
  {
    // build edge paths
    for ( ListCell slot = primaryGroups.firstNode( ); slot != null; slot = slot.next( ) ) {  
      // A primary member's chain runs from its source until it reaches the real target or a node
      // that is not a primary representative.
      GroupNode start = (GroupNode)slot.getValue( );
      
      for ( ListCell memberSlot = start.members.firstNode( ); memberSlot != null; memberSlot = memberSlot.next( ) ) {
        Edge edge = (Edge)memberSlot.getValue( );
        EdgePath path;
        
        // An edge out of the graph is reinserted and starts empty; one still in it is extended.
        if ( !graph.contains( edge ) ) {
          graph.reinsertEdge( edge );
          path = graph.getPath( edge );
          path.clearPoints( );
        } else {
          path = graph.getPath( edge );
        }
        
        // The walk starts with the edge from the member's source into this group and then follows
        // nextSourceEdge; each chain edge contributes its start, its bends and its end in order.
        for ( Edge next = start.representative.getEdgeFrom( edge.getSource( ) ); 
          next != null; next = nextSourceEdge( next.getTarget( ), edge ) ) {
          
          EdgePath ppath = graph.getPath( next );
          
          // At the real source, the chain edge's own source point goes to appendPoint; at a group
          // node, its absolute source point is added with addPoint.
          if ( next.getSource( ) == edge.getSource( ) ) {
            path.appendPoint( ppath.getSourcePoint( ) );
          } else {
            Point p = graph.getSourcePointAbs( next );
            path.addPoint( p.x, p.y );
          }
          for ( int k = 0; k < ppath.getPointCount( ); k++ ) {
            Point p = ppath.getPoint( k );
            path.addPoint( p.x, p.y );
          }
          
          // At the real target, the chain edge's target point goes to insertPoint; otherwise its
          // absolute target point is added.
          if ( next.getTarget( ) == edge.getTarget( ) ) {
            path.insertPoint( ppath.getTargetPoint( ) );
          } else {
            Point p = graph.getTargetPointAbs( next );
            path.addPoint( p.x, p.y );
          }
        }
      }
    }
    
    // Scratch list of points gathered from the target toward the source and added in reverse
    // below.
    List edges = new ArrayList( 50 );
    // build edge paths
    for ( ListCell slot = secondaryGroups.firstNode( ); slot != null; slot = slot.next( ) ) {  
      GroupNode start = (GroupNode)slot.getValue( );
      
      for ( ListCell memberSlot = start.members.firstNode( ); memberSlot != null; memberSlot = memberSlot.next( ) ) {
        Edge edge = (Edge)memberSlot.getValue( );
        EdgePath path;
        
        if ( !graph.contains( edge ) ) {
          graph.reinsertEdge( edge );
          path = graph.getPath( edge );
          path.clearPoints( );
        } else {
          path = graph.getPath( edge );
        }
        
        // The walk starts at the edge from this representative to the member's target and moves
        // toward the source through nextTargetEdge.
        Edge next = start.representative.getEdgeTo( edge.getTarget( ) );
        edges.clear( );
        
        for ( ; next != null; next = nextTargetEdge( next.getSource( ), edge ) ) {  
          EdgePath ppath = graph.getPath( next );
          
          if ( next.getTarget( ) == edge.getTarget( ) ) {
            path.insertPoint( ppath.getTargetPoint( ) );
          } else {
            edges.add( graph.getTargetPointAbs( next ) );
          }
          // Bends are read backwards so that the scratch list stays in target-to-source order.
          for ( int k = ppath.getPointCount( ) - 1; k >= 0; k-- ) {
            edges.add( ppath.getPoint( k ) );
          }
          if ( next.getSource( ) == edge.getSource( ) ) {
            path.appendPoint( ppath.getSourcePoint( ) );
          } else {
            edges.add( graph.getSourcePointAbs( next ) );
          }
        }
        
        // reverse order of remaining edge points
        for ( int k = edges.size( ) - 1; k >= 0; k-- ) {
          Point p = (Point)edges.get( k );
          path.addPoint( p.x, p.y );
        }
      }
    }
    
    // remove the group nodes again
    for ( ListCell slot = primaryGroups.firstNode( ); slot != null; slot = slot.next( ) ) { 
      Node node = ((GroupNode)slot.getValue( )).representative;

      // Only group nodes still in the graph are removed.
      if ( graph.contains( node ) ) {
        graph.removeNode( node );
      }
    }
    
    // remove the group nodes again
    for ( ListCell slot = secondaryGroups.firstNode( ); slot != null; slot = slot.next( ) ) {
      Node node = ((GroupNode)slot.getValue( )).representative;
      
      // Secondary representatives are removed the same way, if they are still in the graph.
      if ( graph.contains( node ) ) {
        graph.removeNode( node );
      }
    }
  }
 
  /**
   * Returns the edge that carries forEdge on from node from toward its target, or null at the real
   * target or at any node that is not a primary representative. The group's own entry in edgeMap
   * wins; without one, topEdge leads to the same-key group on the next inserted layer.
   */
  private Edge nextSourceEdge( Node from, Edge forEdge ) {
    if ( from == forEdge.getTarget( ) ) {
      return null;
    }
    
    GroupNode group = (GroupNode)nodeToGroup.get( from );
    if ( group == null ) {
      return null;
    }
    
    Edge result = (Edge)group.edgeMap.get( forEdge );
    if ( result == null ) {
      result = group.topEdge;
    }
    return result;
  }
  
  /**
   * Steps back toward forEdge's source: it returns null at the real source or outside secondary
   * groups, and otherwise uses edgeMap first and bottomEdge to the parent second. An edge that
   * starts at a primary representative also ends the walk, because the primary pass in applyRoutes
   * already added its points.
   */
  private Edge nextTargetEdge( Node from, Edge forEdge ) {
    if ( from == forEdge.getSource( ) ) {
      return null;
    }
    
    GroupNode group = (GroupNode)groupByKey.get( from );
    if ( group == null ) {
      return null;
    }
    
    Edge result = (Edge)group.edgeMap.get( forEdge );
    if ( result == null ) {
      result = group.bottomEdge;
    }
    
    if ( result != null && nodeToGroup.containsKey( result.getSource( ) ) ) {
      return null;
    }
    return result;
  }
  
  /**
   * Disposes the label mapper, removes its data map from the graph and nulls the group state, so
   * applyRoutes must not be called afterwards.
   */
  public void reset( LayoutGraph graph ) {
    if ( portMapper != null ) {
      portMapper.dispose( );
      graph.removeDataMap( portGraph );
      portGraph = null;
      portMapper = null;
    }
    nodeToGroup = null;
    groupByKey = null;
    primaryGroups = null;
    secondaryGroups = null;
  }
  
  /**
   * One bundle of same-key edges on one inserted layer, chained to its same-key neighbours on
   * other inserted layers.
   */
  final static class GroupNode {
    public Object key;
    /**
     * The original edges of the bundle, in the order they were collected.
     */
    public DoublyLinkedList members;
    /**
     * Original edges still waiting for a secondary group; for a primary group this set is nulled
     * once it is handed to a child.
     */
    public Set pendingEdges;
    public Node representative;
    /**
     * topEdge leads from this representative to the child's, and bottomEdge is the same kind of
     * edge arriving from the parent.
     */
    public Edge topEdge;
    public Edge bottomEdge;
    public GroupNode parent;
    public GroupNode child;
    /**
     * Maps an original edge to the replacement edge that continues its route away from this
     * representative: toward the target for primary groups and toward the source for secondary
     * groups.
     */
    public Map edgeMap;
    
    public GroupNode( Object o ) {
      members = new DoublyLinkedList( );
      pendingEdges = new HashSet( );
      edgeMap = new HashMap( );
      this.key = o;
    }
  }
}
