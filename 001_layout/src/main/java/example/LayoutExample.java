package example;

import app.core.Node;
import app.core.Segment;
import app.labellayout.ComponentLayouter;
import app.labellayout.LabelList;
import app.labellayout.NodeLayout;
import app.layout.RandomLayouter;

/**
 * The library's example: builds a small graph of two components, places its nodes at random,
 * arranges the components and prints the box of each node.
 */
public class LayoutExample {
	public static void main( String[] args ) {
		LabelList graph = new LabelList();
		Node[] nodes = new Node[7];
		for( int i = 0; i < nodes.length; i++ ) {
			nodes[i] = graph.createNode();
			graph.setSize( nodes[i], 40 + 10 * ( i % 3 ), 30 );
		}
		// a triangle and a path of four nodes
		graph.createEdge( nodes[0], nodes[1] );
		graph.createEdge( nodes[1], nodes[2] );
		graph.createEdge( nodes[2], nodes[0] );
		graph.createEdge( nodes[3], nodes[4] );
		graph.createEdge( nodes[4], nodes[5] );
		graph.createEdge( nodes[5], nodes[6] );

		RandomLayouter random = new RandomLayouter();
		random.setSeed( 1 );
		random.doLayout( graph );
		print( "random layout", graph );

		new ComponentLayouter().doLayout( graph );
		print( "components arranged", graph );
	}

	private static void print( String title, LabelList graph ) {
		System.out.println( title + ":" );
		for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) {
			NodeLayout box = graph.getNodeLayout( nc.node() );
			System.out.printf( "  node %d: x %.1f y %.1f width %.1f height %.1f%n", nc.node().getIndex(), box.getX(), box.getY(),
					box.getWidth(), box.getHeight() );
		}
	}
}
