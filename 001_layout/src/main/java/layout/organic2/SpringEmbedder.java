/*
 * Computes the forces of a spring embedder and handles group (cluster) nodes for an organic
 * layouter. configure turns off randomization and registers one shared ForceModules instance. Its
 * cluster updater runs as an initializer: it builds the group hierarchy and sets each node's group
 * flag, parent, mass and size. Its size updater runs as a finalizer and refits group sizes, and
 * its cleanup handler disposes the hierarchy. EdgeForce, NodeRepulsion, ChainSpringForce and
 * ClusterForce each add into a result vector for one LayoutNode. The group-aware modules read the
 * clusters field set by the initializer, and each returns early while that field is null.
 */
package layout.organic2;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.layout.grouping.GroupHierarchy;

/**
 * This layout is based on physical models, treating nodes as bodies and edges
 * as springs of a suitable rest length and strength. Calculates the force on
 * each node in order to minimize the overall energy of the system.
 */
public class SpringEmbedder extends InitialPlacementStage {

	/**
	 * Randomization is switched off after the superclass setup, so its setting wins. The chain
	 * spring and cluster forces are registered as slider parameters ranging from 0 to 200.
	 */
	public void configure(OrganicLayouter graph) {
		super.configure(graph);
		graph.setRandomized(false);

		// A single ForceModules is shared so that the initializer, finalizer, cleanup and cluster
		// force all see the same clusters and clusterTree fields.
		ForceModules m = new ForceModules();

		graph.addInitializer(m.getClusterUpdater());
		graph.addFinalizer(m.getSizeUpdater());
		graph.addPostProcessor(m.createCleanupUpdater());
		graph.addParameter(new ForceParameter(new ChainSpringForce(), ForceParameter.SLIDER, 0, 200));
		graph.addParameter(new ForceParameter(m.getClusterForce(), ForceParameter.SLIDER, 0, 200));

	}

	ForceModel createEdgeAttribute() {
		return new EdgeForce();
	}

	ForceModel createBorderAttribute() {
		return new NodeRepulsion();
	}

	/**
	 * Sets the node repulsion exponent value. The default is 2.
	 * 
	 * @param repulsionExponent the new value for this exponent
	 * 
	 * @see #getRepulsionExponent()
	 */
	public void setRepulsionExponent(int repulsionExponent) {
		((SpringEmbedder.NodeRepulsion) borderWidthSlider.getForce()).setExponent(repulsionExponent);
	}

	/**
	 * Sets the edge spring force exponent value. The default is 1.
	 * 
	 * @param springExponent the new value for this exponent
	 * 
	 * @see #getSpringExponent()
	 */
	public void setSpringExponent(int springExponent) {
		((SpringEmbedder.EdgeForce) edgeWidthSlider.getForce()).setExponent(springExponent);
	}

	/**
	 * Returns the node repulsion exponent value.
	 * 
	 * @return the exponent value
	 * @see #setRepulsionExponent(int)
	 */
	public int getRepulsionExponent() {
		return ((SpringEmbedder.NodeRepulsion) borderWidthSlider.getForce()).getExponent();
	}

	/**
	 * Returns the edge spring force exponent value.
	 * 
	 * @return the exponent value
	 * @see #setSpringExponent(int)
	 */
	public int getSpringExponent() {
		return ((SpringEmbedder.EdgeForce) edgeWidthSlider.getForce()).getExponent();
	}

	static final class EdgeForce implements ForceModel {

		/**
		 * The exponent applies to edges whose end nodes have the same parent. Edges that cross a
		 * parent boundary use alternateExponent instead, with their rest length scaled by
		 * strength; all three default to 1.
		 */
		private int exponent;

		private int alternateExponent;

		private double strength;

		EdgeForce() {
			exponent = 1;
			strength = 1;
			alternateExponent = 1;
		}

		public int getExponent() {
			return exponent;
		}

		public void setExponent(int exponent) {
			this.exponent = exponent;
		}

		public int getAlternateExponent() {
			return alternateExponent;
		}

		public void setAlternateExponent(int alternateExponent) {
			this.alternateExponent = alternateExponent;
		}

		public double getStrength() {
			return strength;
		}

		public void setStrength(double strength) {
			this.strength = strength;
		}

		/**
		 * Sums attraction from every edge of the node toward its opposite node; self-loops are
		 * skipped. The vector from this node to the other is scaled so that the force magnitude
		 * equals (distance / rest length) to the power exp.
		 */
		public Vector2 computeForce(final LayoutNode node, final LayoutContext context, MutableVector2 result) {
			final Node n = node.getNode();
			Vector2 cv1 = node.getCenter();
			double d = 0;
			double lod = 0;
			LayoutNode parent = node.getParent();
			result.reset();

			for (EdgeCursor nc = n.getEdgeCursor(); nc.valid(); nc.next()) {
				Edge e = nc.edge();
				Node o = e.getOpposite(n);
				if (o == n) {
					continue;
				}
				final LayoutGraph layoutData = context.getLayoutData();
				LayoutNode layoutNode = layoutData.getNodeInfo(o);
				// The rest length is the offset of the edge's record in the layout data; a zero
				// offset is replaced by EPS further down so the division cannot blow up.
				lod = layoutData.getEdgeInfo(e).getOffset();
				int exp = exponent;
				if (parent != layoutNode.getParent()) {
					lod *= strength;
					exp = alternateExponent;

					// skip edges between a group and its own descendants
					if (node.isGroup() || layoutNode.isGroup()) {
						// An edge between a group and one of its own descendants is skipped, so a
						// group is not pulled toward its contents. Both ancestor chains are
						// walked, whichever end is the group.
						boolean inside = false;
						// any of the node is inside the group
						for (LayoutNode l = layoutNode.getParent(); l != null; l = l.getParent()) {
							if (l == node) {
								inside = true;
								break;
							}
						}
						if (!inside)
							for (LayoutNode l = node.getParent(); l != null; l = l.getParent()) {
								if (l == layoutNode) {
									inside = true;
									break;
								}
							}

						// this is an internal edge, ignore it
						if (inside)
							continue;

					}

				}
				Vector2 cv2 = layoutNode.getCenter();

				double vx = cv2.getX() - cv1.getX();
				double vy = cv2.getY() - cv1.getY();
				double vz = cv2.getZ() - cv1.getZ();

				d = Math.sqrt(vx * vx + vy * vy + vz * vz);

				final double EPS = 0.001;
				// Nearly coincident nodes give no usable direction, so they contribute nothing.
				if (d < EPS)
					continue; // too close

				if (lod == 0)
					lod = EPS;

				// Example: distance 100, rest length 50. With exp 1 the factor is 1/50, so the
				// magnitude is 100/50 = 2. With exp 2 the factor is 100/2500, so the magnitude is
				// 4. The default branch gives (d/lod)^exp / d, which again yields magnitude
				// (d/lod)^exp.
				switch (exp) {
				case 1:
					d = 1.0 / lod; // hooke
					break;
				case 2:
					d = d / (lod * lod);
					break;
				default:
					d = MathUtil.power(d / lod, exp) / d;
				}

				result.translate(vx * d, vy * d, vz * d);
			}

			return result;
		}
	}

	static final class NodeRepulsion implements ForceModel {

		private int exponent = 2;

		public int getExponent() {
			return exponent;
		}

		public void setExponent(int exponent) {
			this.exponent = exponent;
		}

		/**
		 * Sums repulsion from every other non-dummy node of the graph; the vector points away from
		 * the other node. A group does not repel its descendants, and a node is not repelled by
		 * any group that contains it.
		 */
		public Vector2 computeForce(final LayoutNode l, final LayoutContext context, MutableVector2 result) {

			Node n = l.getNode();
			// lookup this node
			Vector2 cv1 = l.getCenter();
			double d = 0;
			double rd = 0;
			LayoutGraph layoutData = context.getLayoutData();
			final double r1 = l.getRadius();
			for (Segment nc = layoutData.getGraph().getNodes(); nc.valid(); nc.next()) {

				Node o = nc.node();

				if (o == n) {
					continue;
				}

				LayoutNode lv2 = layoutData.getNodeInfo(o);
				if (lv2.isDummy()) {
					continue;
				}

				// groups do not repel their own descendants,
				// dummy nodes are skipped above
				if (l.isGroup()) {
					boolean inside = false;
					for (LayoutNode a = lv2.getParent(); !inside && a != null; a = a.getParent()) {
						if (a == l)
							inside = true;
					}
					if (inside)
						continue;

					if (lv2.isGroup())
						for (LayoutNode a = l.getParent(); !inside && a != null; a = a.getParent()) {
							if (a == lv2)
								inside = true;
						}
					if (inside)
						continue;
				} else {
					if (lv2.isGroup()) {
						boolean inside = false;
						for (LayoutNode a = l.getParent(); !inside && a != null; a = a.getParent()) {
							if (a == lv2)
								inside = true;
						}
						if (inside)
							continue;
					}
				}

				Vector2 cv2 = lv2.getCenter();

				final double vx = cv1.getX() - cv2.getX();
				final double vy = cv1.getY() - cv2.getY();
				final double vz = cv1.getZ() - cv2.getZ();

				// Coincident centers are skipped because their direction is undefined.
				d = Math.sqrt(vx * vx + vy * vy + vz * vz);
				if (d == 0)
					continue;

				// The gap between the two node surfaces is clamped to 0.001, so overlapping nodes
				// get a large but finite push.
				rd = lv2.getRadius() + r1;

				// compute the force
				double lod = Math.max(d - rd, 0.001);
				double density = context.getNodeSpacing();
				// Example: centers 30 apart, radii 10 and 10, node spacing 20. The gap is 10, and
				// exponent 2 gives the factor 400/(100*30); the magnitude is therefore 4 =
				// (20/10)^2. Exponent 1 would give 2.
				switch (exponent) {
				case 1:
					d = density / (lod * d);
					break;
				case 2:
					d = (density * density) / (lod * lod * d);
					break;
				default:
					d = MathUtil.power(density / (lod), exponent) / d;
				}

				// compute the force vector
				result.translate(vx * d, vy * d, vz * d);
			}

			return result;
		}

	}

	static final class ChainSpringForce implements ForceModel {

		/**
		 * Computes the spring force which pulls the node towards the center of its
		 * parent once it lies farther away than half of the parent's size.
		 */
		public Vector2 computeForce(final LayoutNode node, final LayoutContext context, MutableVector2 result) {

			final double EPS = 0.001;
			LayoutNode v = node.getParent();
			Vector2 cv1;
			Vector2 cv2;
			// With no parent, or a dummy parent, the result is returned as it was passed in, with
			// no reset.
			if (v == null || v.isDummy()) {
				return result;
			}
			cv1 = node.getCenter();
			cv2 = v.getCenter();

			double vx = cv2.getX() - cv1.getX();
			double vy = cv2.getY() - cv1.getY();
			double vz = cv2.getZ() - cv1.getZ();

			double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);

			// d is how far the node lies beyond half of the parent's size; nodes inside that
			// radius feel no pull.
			double d = dist - 0.5 * v.getSize();
			if (d < EPS)
				return result; // if no force is necessary.. don't apply
								// anything

			double rd = 0.5 * v.getSize();

			// compute the force
			if (rd == 0)
				rd = 0.001;

			// The selector is fixed at 1, so d/(rd*dist) is used. Example: parent size 100 (rd
			// 50), distance 80, overshoot 30. The magnitude is 30/50 = 0.6.
			switch (1) {
			case 1:
				d = d / (rd * dist);
				break;
			case 2:
				d = d * d / (rd * rd * dist);
				break;
			default:
				d = MathUtil.power(d / rd, 1) / dist;
			}

			// scale the force up when the parent's radius exceeds its size
			double parentRadius;
			// A parent whose radius exceeds its size strengthens the pull by the square root of
			// their ratio. For radius 200 and size 100, 0.6 becomes about 0.85.
			if ((parentRadius = v.getRadius()) > v.getSize()) {
				double factor = Math.sqrt(parentRadius / v.getSize());
				d *= factor;
			}

			// set, not translate, is used, so any earlier content of result is overwritten.
			result.set(vx * d, vy * d, vz * d);

			return result;
		}

	}

	/**
	 * clusters and clusterTree are written by ClusterUpdater; SizeUpdater and ClusterForce read
	 * them, and the cleanup handler clears clusters.
	 */
	static final class ForceModules {
		GroupHierarchy clusters;
		EdgePath clusterTree;

		GroupingStepHandler sizeUpdater;

		ForceModel clusterForce;

		GroupingStepHandler clusterUpdater;

		public ForceModules() {

			sizeUpdater = new SizeUpdater();
			clusterUpdater = new ClusterUpdater();
			clusterForce = new ClusterForce();
		}

		public GroupingStepHandler getSizeUpdater() {
			return sizeUpdater;
		}

		public GroupingStepHandler getClusterUpdater() {
			return clusterUpdater;
		}

		public ForceModel getClusterForce() {
			return clusterForce;
		}

		public GroupingStepHandler createCleanupUpdater() {
			return new GroupingStepHandler() {
				@Override
				public void handleStep(final LayoutContext context, final ForceLayoutModel graph) {
					// After disposal clusters is nulled, so later calls to the size updater and
					// cluster force return early.
					if (clusters != null) {
						clusters.dispose();
						clusters = null;
					}
				}
			};
		}

		final class SizeUpdater implements GroupingStepHandler {
			public void handleStep(final LayoutContext context, final ForceLayoutModel graph) {
				GroupHierarchy cl = clusters;
				if (cl == null)
					return;
				// For each non-dummy group, the bounding box of its children, padded by their
				// radii, gives a target size of half its largest extent, at least 50. Example: old
				// size 100, target 200 gives 0.4*100 + 0.6*200 = 160.
				for (ListCell lc = clusterTree.getCells(); lc != null; lc = lc.next()) {
					Node n = (Node) lc.getValue();
					if (cl.isGroup(n) && !graph.getNodeInfo(n).isDummy()) {

						EdgePath ep = cl.getChildren(n);
						double minx, miny, minz, maxx, maxy, maxz;
						minx = miny = minz = Double.MAX_VALUE;
						maxx = maxy = maxz = -Double.MAX_VALUE;
						for (ListCell lc2 = ep.getFirstCell(); lc2 != null; lc2 = lc2.nextCell()) {
							LayoutNode l = graph.getNodeInfo((Node) lc2.getValue());
							double x = l.getX(), y = l.getY(), z = l.getZ(), r = l.getRadius();
							minx = Math.min(minx, x - r);
							maxx = Math.max(maxx, x + r);
							miny = Math.min(miny, y - r);
							maxy = Math.max(maxy, y + r);
							minz = Math.min(minz, z - r);
							maxz = Math.max(maxz, z + r);

						}
						ForceLayoutModel.NodeRecord nr = graph.getNodeInfo2(n);
						double realSize = Math.max(50, Math.max(Math.max((maxx - minx) / 2, (maxy - miny) / 2), (maxz - minz) / 2));
						nr.setSize(nr.getSize() * 0.4 + realSize * 0.6);
					}

				}
			}
		}

		final class ClusterUpdater implements GroupingStepHandler {
			public void handleStep(final LayoutContext context, final ForceLayoutModel graph) {
				// Both fields are reset first, so a graph without group keys leaves no hierarchy
				// from an earlier run.
				clusters = null;
				clusterTree = null;
				app.labellayout.LayoutGraph g = graph.getGraph();
				if (!GroupHierarchy.hasGroupKeys(g))
					return;

				GroupHierarchy cl = new GroupHierarchy(g);
				clusters = cl;
				for (Segment nc = g.getNodes(); nc.valid(); nc.next()) {
					Node n = nc.node();
					ForceLayoutModel.NodeRecord l = graph.getNodeInfo2(n);
					if (cl.isGroup(n)) {
						l.setGroup(true);
					}
					// Only nodes below the root get a parent record; top-level nodes keep whatever
					// parent they had.
					if (cl.getParent(n) != cl.getRoot()) {
						l.setParent(graph.getNodeInfo(cl.getParent(n)));
					}
				}

				clusterTree = cl.getDescendants(cl.getRoot());
				// truesize is the mean of the context's layout size and node spacing; it pads
				// every group's mass.
				double truesize = context.getLayoutSize() * 0.5 + context.getNodeSpacing() * 0.5;

				for (ListCell lc = clusterTree.getCells(); lc != null; lc = lc.next()) {
					Node n = (Node) lc.getValue();
					if (cl.isGroup(n) && !graph.getNodeInfo(n).isDummy()) {
						double s1 = 0;
						EdgePath ep = cl.getChildren(n);
						double minx, miny, minz, maxx, maxy, maxz;
						minx = miny = minz = Double.MAX_VALUE;
						maxx = maxy = maxz = -Double.MAX_VALUE;
						for (ListCell lc2 = ep.getFirstCell(); lc2 != null; lc2 = lc2.nextCell()) {
							LayoutNode l = graph.getNodeInfo((Node) lc2.getValue());
							double r = l.getRadius();
							// s1 sums 3r² per child and is divided by the child count plus one, so
							// an empty group does not divide by zero.
							s1 += r * r * 3;
							double x = l.getX(), y = l.getY(), z = l.getZ();
							r = l.getRadius();
							minx = Math.min(minx, x - r);
							maxx = Math.max(maxx, x + r);
							miny = Math.min(miny, y - r);
							maxy = Math.max(maxy, y + r);
							minz = Math.min(minz, z - r);
							maxz = Math.max(maxz, z + r);
						}
						s1 /= ep.size() + 1;
						s1 = Math.sqrt(s1) + truesize * 0.9;
						// Example: two children of radius 10 and truesize 40. s1 = 600/3 = 200,
						// then about 14.14 + 36 = 50.14. clusterSize = sqrt(50.14² * 2) * 0.5 +
						// 40, about 75.45, so the mass is about 67.9.
						double clusterSize = s1 * s1 * ep.size();
						clusterSize = Math.sqrt(clusterSize) * 0.5 + truesize;
						ForceLayoutModel.NodeRecord nr = graph.getNodeInfo2(n);
						nr.setMass(clusterSize * 0.9);
						// Unlike SizeUpdater, the size is set directly without blending. A group
						// with no children keeps infinite bounds, so its extents are negative
						// infinity and the size falls to 50.
						double realSize = Math.max(50, Math.max(Math.max((maxx - minx) / 2, (maxy - miny) / 2), (maxz - minz) / 2));
						nr.setSize(realSize);

					}

				}

			}
		}

		final class ClusterForce implements ForceModel {
			/**
			 * Only group nodes feel this force; it pulls the group's center toward each of its
			 * children.
			 */
			public Vector2 computeForce(final LayoutNode l, final LayoutContext context, MutableVector2 result) {
				GroupHierarchy cl = clusters;
				Node n = l.getNode();
				if (cl == null || !cl.isGroup(n))
					return result;
				Vector2 cv1 = l.getCenter();
				double d = 0;
				double radius = l.getRadius();

				LayoutGraph g = context.getLayoutData();

				for (ListCell lc = cl.getChildren(n).getFirstCell(); lc != null; lc = lc.nextCell()) {

					Node o = (Node) lc.getValue();

					LayoutNode l2 = g.getNodeInfo(o);

					// compute the vector between the two objects
					Vector2 cv2 = l2.getCenter();
					double vx = cv2.getX() - cv1.getX();
					double vy = cv2.getY() - cv1.getY();
					double vz = cv2.getZ() - cv1.getZ();

					d = Math.sqrt(vx * vx + vy * vy + vz * vz);
					final double EPS = 0.001;
					if (d < EPS)
						continue; // too close

					// compute the force
					if (radius == 0)
						radius = 0.001;

					// The selector is fixed at 1, so each child adds its offset scaled by
					// 1/radius. Example: radius 40 and a child 80 away give a magnitude of 2.
					switch (1) {
					case 1:
						d = 1.0 / radius; // hooke
						break;
					case 2:
						d = d / (radius * radius);
						break;
					default:
						d = MathUtil.power(d / radius, 1) / d;
					}

					result.translate(vx * d, vy * d, vz * d);
				}

				return result;
			}
		}

	}
}
