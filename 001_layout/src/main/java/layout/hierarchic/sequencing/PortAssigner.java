package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.Bend;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.PortCandidateSet;
import app.util.SeededRandom;
import geom.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assigns ports to the edges at both sides of the nodes of each layer.
 *
 * <p>Where several candidates compete for the edges of one side, the assignment
 * is improved by simulated annealing that weighs candidate costs, edge crossings
 * and exceeded candidate capacities.
 */
public class PortAssigner implements PortStage {

    /** When true, annealing uses a fixed random seed. */
    private boolean deterministic = true;

    /** Diagnostic print switch. */
    private static final boolean verbose = false;

    /** Penalty per edge crossing in annealing. Higher = stronger aversion. */
    private double crossingPenalty = 10.0;

    /** Penalty per unit of port capacity excess. */
    private double excessWeight = 100.0;

    /** Sets the penalty per edge crossing. */
    public void setCrossingPenalty(double crossingPenalty) {
        this.crossingPenalty = crossingPenalty;
    }

    /** Returns the penalty per edge crossing. */
    public double getCrossingPenalty() {
        return crossingPenalty;
    }

    /** Sets the penalty per unit of port capacity excess. */
    public void setExcessWeight(double excessWeight) {
        this.excessWeight = excessWeight;
    }

    /** Returns the penalty per unit of port capacity excess. */
    public double getExcessWeight() {
        return excessWeight;
    }

    public boolean isDeterministic() {
        return deterministic;
    }

    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public void apply(LayoutGraph lg, EntrySet labels, LayoutDataProvider ldp, SequenceGraphOps ops) {
    }

    public void applyFinal(LayoutGraph lg, EntrySet labels, LayoutDataProvider ldp, SequenceGraphOps ops) {
        assignPorts(lg, labels, ldp, ops);
    }

    /** Finds the port-candidate data map (registered under
     *  {@link PortCandidateSet#DP_KEY}) in the layout graph's data layer. */
    protected DataMap2 findPortData(LayoutGraph lg) {
        return lg.getDataProvider(PortCandidateSet.DP_KEY);
    }

    public void assignPorts(LayoutGraph lg, EntrySet labels, LayoutDataProvider ldp, SequenceGraphOps ops) {

        // compute the orderings used to compare the edges of a layer
        final NodeOrdering order = NodeOrdering.create
        ( lg, labels, ldp, new int[ lg.nodeCount()],
        new int[ lg.nodeCount()], new byte[ lg.edgeCount()],
        new int[ lg.edgeCount()], new byte[ lg.edgeCount()], new int[ lg.edgeCount()],
        (byte) 1, (byte) 0
        );
        final Comparator leftComp = order.leftComparator( true );
        final Comparator rightComp = order.leftComparator( false );

        // the PortCandidateSet accessor
        final DataMap2 portData = findPortData( lg );

        // Layers are handled in order, and nodes in their order within the layer. Only nodes whose
        // edge style has type 0 get ports.
        for( int layerNum = 0; layerNum < labels.layerCount(); ++layerNum ) {
            for( ListCell c = labels.getLayer( layerNum ).getNodes().firstCell(); c != null; c = c.next() ) {
                final Node n = (Node) c.getValue();
                final LayoutContext es = ldp.getEdgeStyle( n );
                if( es.getType() == 0 ) {
                    // The selector stays null when there is no port candidate data map or no set
                    // for this node.
                    PortCandidateSet.CandidateSelector pcss = null;
                    if( portData != null ) {
                        final PortCandidateSet pcSet = (PortCandidateSet) portData.get( n );
                        pcss = ( pcSet != null ) ? pcSet.selector() : null;
                    }
                    // try to assign ports
                    assignNodePorts( lg, n, true, rightComp, ldp, pcss, ops );
                    assignNodePorts( lg, n, false, leftComp, ldp, pcss, ops );
                }
            }
        }
    }

    /**
     * calculates a good port assignment for a specified side of a given node
     * and applies the chosen ports to the edges.
     *
     * @param lg       the graph to which <code>n</code> belongs
     * @param n        the node to assign ports to
     * @param out      <code>true</code> if ports for the incoming edges
     *                 of <code>n</code> (from the layer above) will be generated, with the side
     *                 mask, orders and candidates of their target end; <code>false</code> if
     *                 outgoing edges will be considered instead.
     * @param edgComp  a comparator that compares Edges according to their order on a side of a layer.
     * @param ldp      the provider of the edge data holding the port candidates.
     * @param s        an optional candidate selector, used to try and
     *                 preserve old assignments.
     * @param ops      receives the port constraints of the edges.
     */
    private void assignNodePorts( LayoutGraph lg, Node n, boolean out, Comparator edgComp,
            LayoutDataProvider ldp, PortCandidateSet.CandidateSelector s, SequenceGraphOps ops ) {
        // collect all edges incident to n on the regarded side left/right
        final Edge[] edges;
        final Comparator bendComp;
        final Comparator tieBreaker;
        int flag;

        if( out ) {
            final int sz = n.inDegree();
            // A side without edges is skipped, so none of the arrays built below is ever empty.
            if( sz == 0 )
                return;
            edges = new Edge[ sz ];
            int i = 0;
            for( Edge e = n.firstInEdge(); e != null; e = e.getNextIn(),  i += 1 ) {
                edges[ i ] = e;
            }
            bendComp = new PrimaryOrder();
            tieBreaker = new TieBreakOrder();
            flag = portFlagFor(true);
        } else {
            final int sz = n.outDegree();
            if( sz == 0 )
                return;
            edges = new Edge[ sz ];
            int i = 0;
            for( Edge e = n.firstOutEdge(); e != null; e = e.getNextOut(),  i += 1 ) {
                edges[ i ] = e;
            }
            bendComp = new SecondaryOrder();
            tieBreaker = new ReverseTieBreakOrder();
            flag = portFlagFor(false);
        }

        // count the candidates of every edge that match the side mask

        int cnt = 0, extra = 0;
        for( int i = 0; i < edges.length; ++i ) {
            final SequenceItem elad = ldp.getNodeData( edges[ i ] );
            final Collection bends = out ? elad.getEdgesOut() : elad.getEdgesIn();
            // Edges without candidate data add nothing to cnt or extra.
            if( bends == null ) continue;
            int pcsCnt = 0;
            for( final Iterator bf = bends.iterator(); bf.hasNext(); ) {
                final Bend b = (Bend) bf.next();
                if( ( b.getDirection() & flag ) != 0 ) {
                    pcsCnt += 1;
                }
            }
            cnt += pcsCnt;
            if( pcsCnt > 1 ) {
                extra += pcsCnt - 1;
            }
        }

        // The selected bends and the edges are each sorted along the side and then paired by
        // index. The i-th edge in edge order takes the i-th bend in side order. Several edges may
        // receive the same bend when the selector returns it more than once.
        if( cnt == 0 && s != null ) {
            // we have no matching candidates, but a PCS selector
            // -> use simple, fast code that takes the best candidate
            //    of every edge
            final Bend[] newbends = new Bend[ edges.length ];
            for( int i = 0; i < edges.length; ++i ) {
                newbends[ i ] = s.selectBest( edges[ i ], !out, flag ).getCandidate();
            }
            // sort the proposed bends along the side
            Arrays.sort( newbends, tieBreaker );
            // sort the edges according to the given edge comparator
            Arrays.sort( edges, edgComp );
            // now, place the n'th edge at the n'th bend
            for( int i = 0; i < edges.length; ++i ) {
                applyPort( lg, edges[ i ], newbends[ i ], !out, ops );
            }
            return;
        }

        // Both sums equal means no edge has two or more matching bends and none has zero. Counts
        // 1,1,1 give cnt 3 and extra 0 and take this path. Counts 2,0,1 also give cnt 3 but extra
        // 1, so they go on to the general case.
        if( extra == 0 && cnt == edges.length ) {
            // we have exactly one matching candidate for every edge
            // -> use simple, fast code that directly assigns these ports
        outer:
            for( int i = 0; i < edges.length; ++i ) {
                final Edge e = edges[ i ];
                final SequenceItem elad = ldp.getNodeData( e );
                final Collection bends = out ? elad.getEdgesOut() : elad.getEdgesIn();
                if( bends == null ) continue;
                // find the matching candidate for that edge
                for( final Iterator bf = bends.iterator(); bf.hasNext(); ) {
                    final Bend b = (Bend) bf.next();
                    if( ( b.getDirection() & flag ) != 0 ) {
                        applyPort( lg, e, b, !out, ops );
                        continue outer;
                    }
                }
            }
            return;
        }

        // general case: build a graph that connects candidate nodes to one node per edge

        final Graph portAssGraph = new Graph();
        final AttributeAccessor portAssData = portAssGraph.createNodeMap();
        final DataMap costData = portAssGraph.createEdgeMap();

        final Node[] flowNodes = new Node[ edges.length ];
        final Edge[] bestPortLocations = new Edge[ edges.length ];

        // prepare for collection of nodes for capacitated bends
        final Map cnodes = new HashMap(); // Bend -> Node
        final List pcs = new ArrayList(); // PortCandidateSet.Candidate
        final List pcln = new ArrayList(); // Node

        // First, create a node for every best candidate of the selector
        if (s != null) {
            for( int i = 0; i < edges.length; ++i ) {
                final PortCandidateSet.Candidate c = s.selectBest( edges[ i ], !out, flag );
                // Nodes are keyed by Bend, so a candidate shared by several edges has one node.
                // Its assignment count then reflects all of those edges for the capacity check.
                Node cn = (Node) cnodes.get( c.getCandidate() );
                if( cn == null ) {
                    cnodes.put( c.getCandidate(), cn = portAssGraph.createNode() );
                    portAssData.set( cn, c );
                    pcln.add( cn );
                    pcs.add( c );
                }
            }
        }

        // Second, create nodes for the matching Bends of the edges, or for an "unconstrained"
        // symbol, if an edge has no matching Bend and there is no selected candidate
        for( int i = 0; i < edges.length; ++i ) {
            final SequenceItem elad = ldp.getNodeData( edges[ i ] );
            final Collection bends = out ? elad.getEdgesOut() : elad.getEdgesIn();
            int pcsc = 0;
            if( bends != null && bends.size() > 0 ) {
                for( final Iterator bf = bends.iterator(); bf.hasNext(); ) {
                    final Bend b = (Bend) bf.next();
                    if( ( b.getDirection() & flag ) != 0 ) {
                        ++pcsc;
                        Node cn = (Node) cnodes.get( b );
                        if( cn == null ) {
                            cnodes.put( b, cn = portAssGraph.createNode() );
                            portAssData.set( cn, b );
                            pcln.add( cn );
                        }
                    }
                }
            }
            // An edge with no matching bend and no selector candidates gets its own node. The
            // self-loop only marks that node as the edge's provisional choice until the third step
            // reattaches it.
            if( pcsc == 0 && pcs.isEmpty() ) {
                // there is no candidate to represent the edge
                Node en = portAssGraph.createNode();
                final Bend eb = Bend.create( 255 ); // matches every direction
                cnodes.put( eb, en );
                portAssData.set( en, eb );
                pcln.add( en );
                final Edge sl = portAssGraph.createEdge( en, en );
                costData.setDouble( sl, 0.0 );
                bestPortLocations[ i ] = sl;
            }
        }

        // Collect all port candidates
        final Node[] targets = new Node[ pcln.size() ];
        pcln.toArray( targets );

        // the number of edges currently assigned to each candidate node
        final int[] pcscounts = new int[ portAssGraph.nodeCount() ];
        // the costs of the chosen bend location for an edge
        double origCosts = 0.0;
        // One list of candidate edges per edge, in the same index order as edges.
        final Edge[][] edges2UmtopPca = new Edge[ edges.length ][];

        // Third, connect every edge node to its candidate nodes
        // and start with the cheapest candidate of each edge
        for( int il = 0; il < edges.length; ++il ) {
            final Edge e = edges[ il ];

            final Node en = portAssGraph.createNode();
            flowNodes[ il ] = en;
            double curBest = Double.MAX_VALUE;

            final SequenceItem elad = ldp.getNodeData( e );
            final Collection bends = out ? elad.getEdgesOut() : elad.getEdgesIn();
            int pcsc = 0;
            if( bends != null && bends.size() > 0 ) {
                for( final Iterator bf = bends.iterator(); bf.hasNext(); ) {
                    final Bend b = (Bend) bf.next();
                    if( ( b.getDirection() & flag ) != 0 ) {
                        pcsc = 1;
                        // create an edge (with cost) from that bend to this edge node
                        Node cn = (Node) cnodes.get( b );
                        final Edge sl = portAssGraph.createEdge( cn, en );
                        final double protoCost = b.getCost();
                        costData.setDouble( sl, protoCost );
                        // The strict comparison keeps the first of equally cheap candidates. The
                        // count moves from the previous best to the new one so the one-per-edge
                        // rule holds.
                        if( protoCost < curBest ) {
                            if( bestPortLocations[ il ] != null )
                                pcscounts[ bestPortLocations[ il ].getSource().index() ] -= 1;
                            bestPortLocations[ il ] = sl;
                            curBest = protoCost;
                            pcscounts[ cn.index() ] += 1;
                        }
                    }
                }
            }
            if( pcsc == 0 ) {
                if( pcs.size() == 0 ) {
                    // connect the unconstrained node of this edge
                    final Node nn = bestPortLocations[ il ].getSource();
                    // The self-loop is turned into an edge from the unconstrained node to this
                    // edge node, and the count is set to one because only this edge uses that
                    // node.
                    portAssGraph.changeEdge( bestPortLocations[ il ], nn, en );
                    final Edge sl = portAssGraph.createEdge( nn, en );
                    curBest = 0.0;
                    costData.setDouble( sl, curBest );
                    pcscounts[ nn.index() ] = 1;
                } else {
                    // connect the selected candidates to this edge node
                    for( int i = 0; i < pcs.size(); ++i ) {
                        final PortCandidateSet.Candidate c = (PortCandidateSet.Candidate) pcs.get( i );
                        final Node cn = (Node) cnodes.get( c.getCandidate() );
                        final Edge sl = portAssGraph.createEdge( cn, en );
                        final double protoCost = c.getCandidate().getCost();
                        costData.setDouble( sl, protoCost );
                        if( protoCost < curBest ) {
                            if( bestPortLocations[ il ] != null )
                                pcscounts[ bestPortLocations[ il ].getSource().index() ] -= 1;
                            bestPortLocations[ il ] = sl;
                            curBest = protoCost;
                            pcscounts[ cn.index() ] += 1;
                        }
                    }
                }
            }
            final Edge[] umtopPca;
            // The edges perturb chooses from when it moves this edge to another candidate.
            edges2UmtopPca[ il ] = umtopPca = new Edge[ en.inDegree() ];
            int p = 0;
            for( Edge sl = en.firstInEdge(); p < umtopPca.length; p += 1, sl = sl.getNextIn() ) {
                umtopPca[ p ] = sl;
            }
            // Each edge starts on its cheapest candidate, so origCosts is the smallest possible
            // sum of candidate costs. With non-negative penalties, no assignment can score below
            // it, so annealing stops once energy reaches it.
            origCosts += curBest;
        }

        // These are aliases. anneal rewrites pcscounts and bestPortLocations in place, and
        // applyPortAssignment reads the result.
        final int[] nodeFlow = pcscounts;
        final Edge[] edges2Assign = bestPortLocations;
        double pcsCosts = origCosts;
        // anneal
        anneal( flowNodes,
                targets, edges, edges2Assign,
                costData, portAssData, nodeFlow,
                bendComp, edgComp,
                out,
                n, pcsCosts, portAssGraph, edges2UmtopPca );
        // anneal rearranges edges2Assign
        applyPortAssignment( edges, edges2Assign, portAssData, lg, out, ops );
    }

    /** Returns the direction mask of the candidates considered for the given side. */
    private int portFlagFor(final boolean out) {
        final int flag;
        if( out ) {
            // Unknown variants use the same mask as variant 0.
            switch( variant ) {
            case 1: flag = 235; break;
            case 2: flag = 238; break;
            case 3: flag = 231; break;
            case 0: default:flag = 237;
            }
        } else {
            switch( variant ) {
            case 1: flag = 215; break;
            case 2: flag = 221; break;
            case 3: flag = 219; break;
            case 0: default:flag = 222;
            }
        }
        return flag; }

    /** Rearrange assignment of edges2Assign to minimize the crossings while remaining within PCS capacity. */
    private void anneal( Node[] flowNodes, Node[] targets, Edge[] edges, Edge[] edges2Assign, DataMap costData,
            AttributeAccessor portAssData, int[] nodeFlow, Comparator bendComp, Comparator edgComp,
            boolean out, Node n, double origCosts, Graph portAssGraph, Edge[][] edges2UmtopPca ) {
        // Schedule of 20 cooling rounds, each with up to 20 perturbations per edge of the
        // assignment graph. The start temperature equals that edge count and shrinks by 0.85 per
        // round. With 10 edges a round has 200 steps, t starts at 10, and the last round runs at
        // about 10 * 0.85^19, which is about 0.46.
        final int hotCount = 20;
        final int restartTime = 20 * portAssGraph.edgeCount();
        final double initWeight = portAssGraph.edgeCount();
        final double reduction = 0.85;

        double energy = computeCost( flowNodes, targets, edges, edges2Assign, costData, portAssData, nodeFlow, bendComp,
                edgComp );

        // remember orig settings
        double bestEnergy = energy;
        int[] bestFlows = new int[ nodeFlow.length ];
        System.arraycopy( nodeFlow, 0, bestFlows, 0, nodeFlow.length );
        Edge[] bestPort = new Edge[ edges2Assign.length ];
        System.arraycopy( edges2Assign, 0, bestPort, 0, edges2Assign.length );

        int[] backupFlows = new int[ nodeFlow.length ];
        Edge[] backupPort = new Edge[ edges2Assign.length ];

        // A fixed seed makes repeated runs on the same input choose the same assignment.
        final SeededRandom prng = deterministic ? new SeededRandom( 4242L ) : new SeededRandom();
        double t = initWeight;
        // cooling loop, stops as soon as the costs reach the initial candidate costs
        for( int base = 0; base < hotCount && energy > origCosts; ++base ) {
            final int T = restartTime;
            for( int j = 0; j < T && energy > origCosts; ++j ) {
                final double lastEnergy = energy;
                // perform "perturbation"
                System.arraycopy( nodeFlow, 0, backupFlows, 0, nodeFlow.length );
                System.arraycopy( edges2Assign, 0, backupPort, 0, edges2Assign.length );
                final boolean pertubed = perturb( flowNodes, edges2Assign, edges2UmtopPca, nodeFlow, prng );
                // Nothing changed, so the energy is unchanged and the cost is not recomputed. The
                // step still counts towards T.
                if( !pertubed )
                    continue;
                energy = computeCost( flowNodes, targets, edges, edges2Assign, costData, portAssData, nodeFlow, bendComp,
                        edgComp );
                // a worse assignment is undone with probability 1 - exp(-deltaE / t)
                final double deltaE = energy - lastEnergy;

                if( deltaE > 0 ) {
                    // A worse move survives with probability exp(-deltaE / t), so it is undone
                    // otherwise. For one extra crossing at the default penalty, deltaE is 10: at t
                    // = 10 it survives with probability e^-1, about 0.37, and at t = 1 only about
                    // 0.00005.
                    double amtd = 1 - Math.exp( -deltaE / t );
                    if( prng.nextDouble() < amtd ) {
                        System.arraycopy( backupFlows, 0, nodeFlow, 0, nodeFlow.length );
                        System.arraycopy( backupPort, 0, edges2Assign, 0, edges2Assign.length );
                        energy = lastEnergy;
                    }
                }

                // The best state is kept apart because accepted worse moves can leave the current
                // energy above it.
                if( energy < bestEnergy ) {
                    bestEnergy = energy;
                    System.arraycopy( nodeFlow, 0, bestFlows, 0, nodeFlow.length );
                    System.arraycopy( edges2Assign, 0, bestPort, 0, edges2Assign.length );
                }
            }
            // cool the system for the next cycle
            t *= reduction;
        }
        // The loop can end on a worse accepted state, so the best one found is written back into
        // the arrays the caller reads.
        if( energy > bestEnergy ) {
            double diff = bestEnergy;
            // apply best found assignment
            System.arraycopy( bestFlows, 0, nodeFlow, 0, nodeFlow.length );
            System.arraycopy( bestPort, 0, edges2Assign, 0, edges2Assign.length );
        }
    }

    private boolean perturb( Node[] tn, Edge[] edges2Assign, Edge[][] edges2UmtopPca, int[] nodeFlow,
            final SeededRandom prng ) {
        boolean pertubed = false;
        for( int i = 0; i < tn.length; ++i ) {
            final int deg = edges2UmtopPca[ i ].length;
            // Edges with at most one alternative cannot be moved.
            if( deg <= 1 )
                continue;
            final int w = prng.nextInt( deg );
            final Edge old = edges2UmtopPca[ i ][ w ];
            final Edge sl = edges2Assign[ i ];
            // Drawing the edge that is already chosen leaves the state as it is and does not mark
            // a change.
            if( sl != old ) {
                pertubed = true;
                final Node sln = sl.getSource();
                // The counts must move together with the assignment. Otherwise the capacity excess
                // in computeCost would no longer match edges2Assign.
                nodeFlow[ sln.index() ] -= 1;
                edges2Assign[ i ] = old;
                final Node nn = old.getSource();
                nodeFlow[ nn.index() ] += 1;
            }
        }
        return pertubed; }

    private double computeCost( Node[] flowNodes, Node[] targets, Edge[] edges, Edge[] bestPortOffsets, DataMap costData,
            AttributeAccessor portAssData, int[] nodeFlow, Comparator bendComp, Comparator edgComp ) {
        double result = 0;
        double w = crossingPenalty, W = excessWeight;
        // first sum up the costs of the chosen candidates and the crossings
        for( int i = 0; i < flowNodes.length; ++i ) {
            final Edge e = edges[ i ];
            final Edge se = bestPortOffsets[ i ];
            result += costData.getDouble( se );
            final Object cPCS = portAssData.get( se.getSource() );
            final Bend cand;
            // Candidate nodes hold either a selector Candidate or a plain Bend, so the Bend is
            // unwrapped from either.
            if( cPCS instanceof PortCandidateSet.Candidate ) {
                cand = ( (PortCandidateSet.Candidate) cPCS ).getCandidate();
            } else {
                cand = (Bend) cPCS;
            }

            final int h;

            // for all following edges, count the pairs whose candidate order
            // differs from their edge order
            {
                // Each pair is counted once, with j always after i, so the cost grows with the
                // square of the edge count.
                int cros = 0;
                for( int j = i + 1; j < flowNodes.length; ++j ) {
                    final Object ncPCS = portAssData.get( bestPortOffsets[ j ].getSource() );
                    final Bend ncand;
                    if( ncPCS instanceof PortCandidateSet.Candidate ) {
                        ncand = ( (PortCandidateSet.Candidate) ncPCS ).getCandidate();
                    } else {
                        ncand = (Bend) ncPCS;
                    }
                    final Edge ne = edges[ j ];

                    // A pair counts as a crossing only when bend order and edge order disagree.
                    // Bends that tie (n == 0) never add a crossing. For example, e before ne in
                    // edge order but cand after ncand adds one crossingPenalty, which is 10 by
                    // default.
                    final int n = bendComp.compare( cand, ncand );

                    if( n < 0 ) {
                        if( edgComp.compare( e, ne ) > 0 ) {
                            ++cros;
                        }
                    } else if( n > 0 ) {
                        if( edgComp.compare( e, ne ) < 0 ) {
                            ++cros;
                        }
                    }
                }
                h = cros;
                result += w * h;
            }
        }

        // next calculate the summed excess capacity
        for( int i = 0; i < targets.length; ++i ) {
            final Node btn = targets[ i ];
            final Object ar = portAssData.get( btn );
            // Only candidates from the selector carry a capacity; raw bends and unconstrained
            // nodes never add excess. Five edges on a candidate of capacity 2 add 3 *
            // excessWeight, which is 300 by default.
            if( ar instanceof PortCandidateSet.Candidate ) {
                final PortCandidateSet.Candidate candidate = (PortCandidateSet.Candidate) ar;
                final int prot = nodeFlow[ btn.index() ];
                final int h = prot - candidate.getConnections();
                if( h > 0 ) {
                    result += h * W;
                }
            }
        }
        return result; }

    /** Apply the final port assignment. */
    private void applyPortAssignment( Edge[] edges, Edge[] edges2Assign, AttributeAccessor portAssData, LayoutGraph lg, boolean out, SequenceGraphOps ops ) {
        // Edge i receives the bend of the candidate node chosen for it in edges2Assign[i].
        for( int i = 0; i < edges.length; ++i ) {
            final Edge e = edges[ i ];
            final Edge c = edges2Assign[ i ];
            final Object cPCS = portAssData.get( c.getSource() );
            final Bend b;
            if( cPCS instanceof PortCandidateSet.Candidate ) {
                b = ( (PortCandidateSet.Candidate) cPCS ).getCandidate();
            } else {
                b = (Bend) cPCS;
            }
            applyPort( lg, e, b, !out, ops );
        } // for edges
    } // applyPortAssignment(..)

    /** Applies determined port/coordinates for an edge endpoint. */
    private void applyPort( LayoutGraph lg, Edge e, Bend b, boolean out, SequenceGraphOps ops ) {
        // a) store the port constraint
        ops.createItem( e, out, createPortConstraint( b, out ) );
        // b) store the port coordinates
        if( b.isFixed() ) {
            // Callers pass the negated side flag, so out is true at the source end: an outgoing
            // edge of the node gets its source point set, an incoming edge its target point.
            if( out ) lg.setSourcePoint( e, new Point( b.getXOffset( variant ), b.getYOffset( variant ) ) );
            else lg.setTargetPoint( e, new Point( b.getXOffset( variant ), b.getYOffset( variant ) ) );
        }
    }

    /**
     * Creates a node {@link LayerPosition} object representing
     * a port that can be attached to a sequence item for placement.
     * @param b the bend the port-constraint should mimic.
     * @param out whether the edge is outgoing at that node or not.
     */
    private LayerPosition createPortConstraint( Bend b, boolean out ) {
        final int refOrderWithinASide;
        if( out ) {
            refOrderWithinASide = portRank( 1, 2, 1, 8, 4, 2, b );
        } else {
            refOrderWithinASide = portRank( 1, 1, 2, 8, 4, 1, b );
        }
        final byte side;
        // Ranks outside 1..3 fall through to the default side.
        switch( refOrderWithinASide ) {
        case 3:
            side = 8;
            break;
        case 2:
            side = 2;
            break;
        case 1:
            side = 4;
            break;
        default:
            side = 1;
        }
        return LayerPosition.create( side, b.isFixed() );
    }

    /**
     * Returns the rank (0..3) of the direction of <code>b</code> relative to the
     * reference direction <code>northWest</code>. Directions 16, 32, 128, 64 and 255
     * are first replaced by <code>west</code>, <code>southWest</code>,
     * <code>southEast</code>, <code>bendListHop</code> and <code>startRank</code>;
     * directions 1, 4, 2 and 8 then get the ranks 0, 1, 2 and 3.
     * @param b the Bend to determine the rank for.
     * @return the rank of b, counted from the reference.
     */
    final int portRank( final int northWest, final int west, final int southWest,
            final int southEast, final int bendListHop, final int startRank,
            final Bend b ) {
        int curRank = 0;
        int dir = b.getDirectionFor( variant );
        switch( dir ) {
        case 16: dir = west; break;
        case 32: dir = southWest; break;
        case 64: dir = bendListHop; break;
        case 128: dir = southEast; break;
        case 255: dir = startRank; break;
        default: break;
        }

        // Directions other than these four leave the rank at 0.
        switch( dir ) {
        case 1: curRank = 0;
            break;
        case 2: curRank = 2;
            break;
        case 4: curRank = 1;
            break;
        case 8: curRank = 3;
            break;
        default: break;
        }

        int lastRank = 0;
        int refDir = northWest;
        switch( refDir ) {
        case 16: refDir = west; break;
        case 32: refDir = southWest; break;
        case 64: refDir = bendListHop; break;
        case 128: refDir = southEast; break;
        case 255: refDir = startRank; break;
        default: break;
        }

        switch( refDir ) {
        case 1: lastRank = 0;
            break;
        case 2: lastRank = 2;
            break;
        case 4: lastRank = 1;
            break;
        case 8: lastRank = 3;
            break;
        default: break;
        }
        // Wraps the difference into 0..3. A bend of rank 1 against a reference of rank 2 gives 1 +
        // 4 - 2 = 3.
        if( curRank < lastRank ) {
            curRank += 4;
        }
        return curRank - lastRank; }

    /**
     * Compares Bends by their rank; Bends of equal direction mask and with
     * coordinates are ordered by their offsets.
     */
    final class PrimaryOrder implements Comparator {
        public int compare( Object o1, Object o2 ) {
            int ret = 0;
            final Bend b1 = (Bend) o1;
            final Bend b2 = (Bend) o2;
            if( b1 == b2 ) return 0;
            final int curRank = portRank( 2, 1, 2, 8, 4, 1, b1 );
            final int lastRank = portRank( 2, 1, 2, 8, 4, 1, b2 );
            // Ranks are compared only when the direction masks differ. Equal masks are ordered by
            // offset only if both bends are fixed; otherwise they tie.
            if( b1.getDirection() != b2.getDirection() )
                ret = curRank - lastRank;
            if( ret != 0 )
                return ret;
            if( b1.isFixed() ) {
                if( b2.isFixed() ) {
                    double cmp;
                    switch( curRank ) {
                    case 0:
                        cmp = b2.getX() - b1.getX();
                        break;
                    case 1:
                        cmp = b2.getY() - b1.getY();
                        break;
                    case 3:
                        cmp = b1.getY() - b2.getY();
                        break;
                    case 2:
                    default:
                        cmp = b1.getX() - b2.getX();
                    }
                    return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
                }
            }
            return 0; }
    } // PrimaryOrder

    /**
     * Like {@link PrimaryOrder}, but with the ranks used for the other side.
     */
    final class SecondaryOrder implements Comparator {
        public int compare( Object o1, Object o2 ) {
            int ret = 0;
            final Bend b1 = (Bend) o1;
            final Bend b2 = (Bend) o2;
            if( b1 == b2 ) return 0;
            final int curRank = portRank( 1, 2, 1, 8, 4, 2, b1 );
            final int lastRank = portRank( 1, 2, 1, 8, 4, 2, b2 );
            if( b1.getDirection() != b2.getDirection() )
                ret = curRank - lastRank;
            if( ret != 0 )
                return ret;
            if( b1.isFixed() ) {
                if( b2.isFixed() ) {
                    double cmp;
                    switch( curRank ) {
                    case 0:
                        cmp = b2.getX() - b1.getX();
                        break;
                    case 1:
                        cmp = b2.getY() - b1.getY();
                        break;
                    case 3:
                        cmp = b1.getY() - b2.getY();
                        break;
                    case 2:
                    default:
                        cmp = b1.getX() - b2.getX();
                    }
                    return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
                }
            }
            return 0; }
    } // SecondaryOrder

    final class TieBreakOrder implements Comparator {
        public int compare( Object o1, Object o2 ) {
            final Bend b1 = (Bend) o1;
            final Bend b2 = (Bend) o2;
            if( b1 == b2 ) return 0;
            // Only bends with different direction masks are ordered here; equal masks always
            // compare as a tie. Within one rank, fixed bends come before unfixed ones.
            if( b1.getDirection() != b2.getDirection() ) {
                final int reference = portRank( 2, 1, 2, 8, 4, 1, b1 );
                final int curRank2 = portRank( 2, 1, 2, 8, 4, 1, b2 );
                if( reference == curRank2 ) {
                    if( b1.isFixed() && b2.isFixed() ) {
                        double cmp;
                        switch( reference ) {
                        case 0:
                            cmp = b2.getX() - b1.getX();
                            break;
                        case 1:
                            cmp = b2.getY() - b1.getY();
                            break;
                        case 3:
                            cmp = b1.getY() - b2.getY();
                            break;
                        case 2:
                        default:
                            cmp = b1.getX() - b2.getX();
                        }
                        return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
                    } else if( b1.isFixed() ) {
                        return -1;
                    } else if( b2.isFixed() ) {
                        return 1;
                    }
                } else {
                    return reference - curRank2;
                }
            }
            return 0;
        }
    }

    final class ReverseTieBreakOrder implements Comparator {
        public int compare( Object o1, Object o2 ) {
            final Bend b1 = (Bend) o1;
            final Bend b2 = (Bend) o2;
            if( b1 == b2 ) return 0;
            // Ranks and offsets are compared in reverse. Fixed bends still come before unfixed
            // ones within one rank, and equal masks are compared as well.
            final int reference = portRank( 1, 2, 1, 8, 4, 2, b1 );
            final int curRank2 = portRank( 1, 2, 1, 8, 4, 2, b2 );
            if( reference == curRank2 ) {
                if( b1.isFixed() && b2.isFixed() ) {
                    double cmp;
                    switch( reference ) {
                    case 0:
                        cmp = b1.getX() - b2.getX();
                        break;
                    case 1:
                        cmp = b1.getY() - b2.getY();
                        break;
                    case 3:
                        cmp = b2.getY() - b1.getY();
                        break;
                    case 2:
                    default:
                        cmp = b2.getX() - b1.getX();
                    }
                    return cmp > 0 ? -1 : cmp < 0 ? 1 : 0;
                } else if( b1.isFixed() ) {
                    return -1;
                } else if( b2.isFixed() ) {
                    return 1;
                }
            } else {
                return curRank2 - reference;
            }
            return 0;
        }
    }

    /** Sets the variant used to read directions and offsets of the candidates. */
    public void setVariant( byte variant ) { this.variant = variant; }
    /** Returns the variant. */
    public byte getVariant() { return variant; }

    /** The variant used to read directions and offsets of the candidates. */
    private byte variant = 0;

}
