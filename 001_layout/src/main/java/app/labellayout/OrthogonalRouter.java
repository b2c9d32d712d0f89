package app.labellayout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import geom.Geometry;
import geom.Point;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Layout stage that splits a drawing which is too wide into several channels
 * that are stacked below each other, so that a desired aspect ratio or a maximum
 * width is reached. Edges running from one channel into another are rerouted
 * around the channels.
 */
public class OrthogonalRouter extends AbstractLayoutStage {
	private double spacing = 10;
	private boolean alternateSides = true;
	private boolean fixedWidth;
	private double aspectRatio = 1;
	private double maxWidth = 500;
	private boolean flipped;

	/**
	 * The gap between different transition routes.
	 */
	double trackGap = 5;

	public double getTrackGap() {
		return trackGap;
	}

	public void setTrackGap(double trackGap) {
		this.trackGap = trackGap;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	/**
	 * The spacing between channels and the routes around them.
	 */
	public double getSpacing() {
		return spacing;
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	public boolean isAlternateSides() {
		return alternateSides;
	}

	public boolean isFixedWidth() {
		return fixedWidth;
	}

	public void setFixedWidth(boolean fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public double getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(double maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setAlternateSides(boolean alternateSides) {
		this.alternateSides = alternateSides;
	}

	@Override
	public boolean canLayout(LayoutGraph graph) {
		return getDelegate() == null || getDelegate().canLayout(graph);
	}

	/**
	 * Splits the graph into channels if a fixed width is requested or the graph is
	 * wider than the desired aspect ratio. Performs a plane sweep from left to right.
	 *
	 * @param graph the graph to layout
	 */
	@Override
	public void doLayout(LayoutGraph graph) {
		if(getDelegate() != null) {
			getDelegate().doLayout(graph);
		}
		// The graph is left untouched when it has no nodes. This also keeps the events list
		// non-empty below.
		if(graph == null || graph.nodeCount() <= 0) {
			return;
		}

		// Check if we need to mirror the graph.
		double aspectRatio1 = aspectRatio;
		MirrorTransform transform1 = null;
		MirrorTransform transform2 = null;
		if(flipped) {
			transform1 = new MirrorTransform((byte) 2);
			transform2 = new MirrorTransform((byte) 1);
			transform1.apply(graph);
			transform2.apply(graph);
			aspectRatio1 = 1.0 / aspectRatio;
		}

		// Check the current aspect ratio, if it is smaller than the desired one, we need to
		// apply orthogonalization.
		Rectangle graphBounds = graph.getBoundingBox();
		// A zero height gives an infinite ratio, so any finite target causes a split. If both
		// width and height are zero the ratio is NaN and no split happens.
		double graphAspectRatio = ((double) graphBounds.width / (double) graphBounds.height);
		if(fixedWidth || aspectRatio1 < graphAspectRatio) {
			// Create node events and sort them from left to right.
			EdgeEvent[][] edgeEvents = new EdgeEvent[graph.edgeCount()][];
			DoublyLinkedList events = createEvents(graph, edgeEvents);
			events.sortNatural();

			List ranges = new ArrayList();
			int nestCount = 0;
			double lastBlock = ((NodeEvent) events.getFirst()).sweepX;
			BlockEvent blockEvent = null;
			for(ListCell cell = events.firstNode(); cell != null; cell = cell.next()) {
				NodeEvent event = (NodeEvent) cell.getValue();
				if(event.type == NodeEvent.ENTER) {
					// If no block is open, start a new block here.
					if(nestCount == 0) {
						// A block spans a maximal run of horizontally overlapping nodes. It is
						// opened at the first ENTER while no node is open.
						events.insertBefore(blockEvent = new BlockEvent(event.sweepX, true), cell);
						lastBlock = event.sweepX;
					}
					nestCount++;
				} else {
					// When the last open node exits, end the current block and
					// insert an end marker.
					nestCount--;
					if(nestCount == 0) {
						blockEvent.end = event.sweepX;
						blockEvent = null;
						// The loop continues from the inserted end marker, so it is not processed
						// as a NodeEvent.
						cell = events.insertAfter(new BlockEvent(event.sweepX, false), cell);
						ranges.add(new double[]{lastBlock, event.sweepX});
					}
				}
			}

			// Only split if there is more than one block of overlapping nodes.
			if(ranges.size() > 1) {
				// Add edge events.
				addNodeEvents(graph, edgeEvents, events);
				events.sortNatural();

				// Now, perform the actual plane sweep and create multiple layout channels plus events for nodes and edges.
				Channel[] channels;
				Channel[] tracks = new Channel[graph.getNodeCount()];
				if(fixedWidth) {
					channels = buildChannels(events, edgeEvents, tracks, maxWidth);
				} else {
					channels = balanceChannels(events, edgeEvents, tracks, aspectRatio1);
				}

				// Bind the end events of the edges to the channels of their nodes.
				bindEdgeChannels(graph, tracks, edgeEvents);

				// Insert bends into edges skipping channels, so each segment crosses at most one channel border.
				insertJunctions(graph, edgeEvents, channels);

				// Re-assign edge levels after the insertion of junctions.
				assignEdgeLevels(graph, edgeEvents);

				// Finally, do adjust all edges and nodes as well as all layout channels
				// to reflect the previous orthogonalization steps.
				assignChannelBounds(channels);

				computeChannelPositions(channels);

				adjustEdgeBends(graph, edgeEvents, channels, tracks);

				shiftEdgeSegments(channels, graph);

				new BendRounder().doLayout(graph);
			}
		}

		// Finally, unmirror the graph (if needed).
		if(flipped) {
			// The mirrors are undone in the reverse order of application.
			transform2.restore(graph);
			transform1.restore(graph);
		}
	}

	private Channel[] balanceChannels(DoublyLinkedList events, EdgeEvent[][] edgeEvents, Channel[] tracks, double targetAspectRatio) {
		//use binary search to find the best configuration
		double minWidth = 50;
		Channel[] channels = buildChannels(events, edgeEvents, tracks, minWidth);
		Rectangle2D.Double bounds = computeBounds(channels);
		double minAspectRatio = bounds.width / bounds.height;
		if(targetAspectRatio < minAspectRatio) {
			return channels;
		}

		// This width exceeds the whole sweep extent, giving the widest arrangement.
		double maxWidth = ((SweepEvent) events.lastNode().getValue()).sweepX - ((SweepEvent) events.firstNode().getValue()).sweepX + 1000;

		Channel[] wideChannels = buildChannels(events, edgeEvents, tracks, maxWidth);
		Rectangle2D.Double wideBounds = computeBounds(wideChannels);
		double maxAspectRatio = wideBounds.width / wideBounds.height;
		if(targetAspectRatio > maxAspectRatio) {
			return wideChannels;
		}
		double bestWidth = maxWidth;
		double bestAspectRatio = maxAspectRatio;
		// The comparison uses relative error. Example: target 2 and ratio 1.8 give 0.1.
		if(Math.abs(minAspectRatio / targetAspectRatio - 1) < Math.abs(bestAspectRatio / targetAspectRatio - 1)) {
			bestWidth = minWidth;
			bestAspectRatio = minAspectRatio;
		}
		// This is a bisection on the width. It assumes a wider width never lowers the aspect
		// ratio. It runs at most 20 steps and stops once the interval is under 10 units.
		for(int i = 0; i < 20; i++) {
			double width = maxWidth * 0.5 + minWidth * 0.5;
			bounds = computeBounds(buildChannels(events, edgeEvents, tracks, width));
			double aspectRatio = bounds.width / bounds.height;
			if(Math.abs(aspectRatio / targetAspectRatio - 1) < Math.abs(bestAspectRatio / targetAspectRatio - 1)) {
				bestWidth = width;
				bestAspectRatio = aspectRatio;
			}
			if(aspectRatio > targetAspectRatio) {
				maxWidth = width;
			} else {
				minWidth = width;
			}

			if(maxWidth - minWidth < 10) {
				break;
			}
		}

		// The width is built once more because every buildChannels call writes channel fields into
		// the shared events and into tracks. The last build must therefore be the chosen one.
		return buildChannels(events, edgeEvents, tracks, bestWidth);
	}

	/**
	 * Returns the bounds of the arranged channels, including the room needed by
	 * the edges passing between them.
	 */
	private Rectangle2D.Double computeBounds(Channel[] channels) {
		computeChannelPositions(channels);

		Rectangle2D.Double result = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
		for(int i = 0; i < channels.length; i++) {
			Channel channel = channels[i];
			Rectangle2D.Double bounds = (Rectangle2D.Double) channel.bounds.clone();
			bounds.x += channel.offsetX;
			bounds.y += channel.offsetY;
			if(channel.previous != null && channel.previous.size() > 0) {
				if(!alternateSides) {
					bounds.width += trackGap * channel.previous.size() + spacing;
				} else {
					if((i & 0x1) == 1) {
						bounds.x -= trackGap * channel.previous.size() + spacing;
						bounds.width += trackGap * channel.previous.size() + spacing;
					} else {
						bounds.width += trackGap * channel.previous.size() + spacing;
					}
				}
			}

			if(i > 0 && !alternateSides) {
				Channel prev = channels[i - 1];
				if(prev.previous != null && prev.previous.size() > 0) {
					if((i & 0x1) == 0) {
						bounds.x -= trackGap * prev.previous.size() + spacing;
						bounds.width += trackGap * prev.previous.size() + spacing;
					} else {
						bounds.width += trackGap * prev.previous.size() + spacing;
					}
				}
			}

			Geometry.unionRect(result, bounds, result);
		}

		// Offsets are reset so that later code starts from an unplaced arrangement.
		// computeChannelPositions adds to offsetX with +=, and it skips channels with negative
		// width, which would otherwise keep stale values.
		for(int i = 0; i < channels.length; i++) {
			Channel channel = channels[i];
			channel.offsetY = 0;
			channel.offsetX = 0;
		}
		return result;
	}

	/**
	 * Creates node events and their normalized sweep coordinate.
	 */
	private DoublyLinkedList createEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
		DoublyLinkedList events = new DoublyLinkedList();
		for(Segment ns = graph.nodes(); ns.valid(); ns.next()) {
			Node node = ns.getHead();
			NodeLayout l = graph.getNodeLayout(node);
			events.add(new NodeEvent(node, l.getX(), NodeEvent.ENTER));
			events.add(new NodeEvent(node, l.getX() + l.getWidth(), NodeEvent.EXIT));
		}
		return events;
	}

	/**
	 * Adds edge events to the node events and creates a corresponding edge event
	 * array for each edge, where each edge event is stored at the index of the
	 * associated bendpoint.
	 */
	private void addNodeEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents, DoublyLinkedList events) {
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.currentNode();
			EdgeEvent[] events1 = new EdgeEvent[graph.getEdgeLayout(edge).bendCount() + 2];
			edgeEvents[edge.getIndex()] = events1;
			// Slot 0 holds the source, slots 1..n hold bend k at k + 1, and the last slot holds
			// the target. An event with index k opens or closes segment k, which is how
			// processEvent pairs them.
			events.add(events1[0] = new EdgeEvent(edge, graph.getSourcePointAbs(edge), 0, EdgeEvent.FIRST));
			DoublyLinkedList bends = graph.getBends(edge);
			int index = 0;
			for(ListCell c = bends.firstNode(); c != null; c = c.next(), index++) {
				Point p = (Point) c.getValue();
				EdgeEvent ev = new EdgeEvent(edge, p, index, EdgeEvent.BEND);
				events1[index + 1] = ev;
				events.add(ev);
			}
			// The target event takes index bendCount, the same index as the FIRST event opened at
			// the last bend. The last segment is closed by that pairing.
			EdgeEvent last = new EdgeEvent(edge, graph.getTargetPointAbs(edge), index, EdgeEvent.LAST);
			events1[index + 1] = last;
			events.add(last);
		}
	}

	/**
	 * For each edge segment leaving a channel, computes the y coordinate at which it
	 * crosses the channel border and registers the event with that channel.
	 */
	private void assignEdgeLevels(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
		for(EdgeCursor ecur = graph.edges(); ecur.ok(); ecur.next()) {
			Edge e = ecur.currentNode();
			EdgeEvent[] eventArray = edgeEvents[e.getIndex()];
			EdgeEvent old = eventArray[0];

			// Go through all edge events.
			for(int j = 1; j < eventArray.length; j++) {
				EdgeEvent ev = eventArray[j];
				// After insertJunctions every segment spans at most one border. The crossing is
				// registered with the lower-indexed channel and evaluated at that channel's
				// position.
				int spread = ev.channel.index - old.channel.index;

				// If two successive edge events have different levels, we compute
				// our interpolated y coordinate.
				if(spread != 0) {
					Point p2 = old.point, p1 = ev.point;
					Channel c;
					if(spread > 0) {
						c = old.channel;
					} else {
						c = ev.channel;
					}
					ev.crossY = interpolateY(p1, p2, c);
					c.events.add(ev);
				}
				old = ev;
			}
		}
	}

	/**
	 * Assigns the channel of each node to the end events of its edges.
	 */
	private void bindEdgeChannels(LayoutGraph graph, Channel[] channels, EdgeEvent[][] edgeEvents) {
		// Loop over all nodes.
		for(Segment ns = graph.nodes(); ns.valid(); ns.next()) {
			Node node = ns.getHead();
			Channel t = channels[node.index()];

			// Now loop over all outgoing edges and associate the node event with the
			// first event on each path.
			for(Edge oe = node.firstOutEdge(); oe != null; oe = oe.getNextOut()) {
				EdgeEvent[] nodeEventList = edgeEvents[oe.getIndex()];
				nodeEventList[0].channel = t;
			}

			// Then loop over all incoming edges and associate the node event with the
			// last event on each path.
			for(Edge ie = node.firstInEdge(); ie != null; ie = ie.getNextIn()) {
				edgeEvents[ie.getIndex()][edgeEvents[ie.getIndex()].length - 1].channel = t;
			}
		}
	}

	/**
	 * Applies the bends affected by the sweep to their corresponding edges.
	 */
	private void adjustEdgeBends(LayoutGraph graph, EdgeEvent[][] edgeEvents, Channel[] channels, Channel[] tracks) {
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.currentNode();
			int index = 1;
			DoublyLinkedList bends = graph.getBends(e);
			DoublyLinkedList newBends = new DoublyLinkedList();
			EdgeEvent[] events = edgeEvents[e.getIndex()];
			Channel prev = events[0].channel;
			Point prevPoint = graph.getSourcePointAbs(e);
			for(ListCell c = bends.firstNode(); c != null; c = c.next()) {
				Point p2 = (Point) c.getValue();
				EdgeEvent ev = events[index];
				Channel t2 = ev.channel;
				addBendPoints(t2, prev, channels, prevPoint, p2, newBends, ev.order);
				prev = t2;
				prevPoint = p2;
				if(alternateSides) {
					if((t2.index & 0x1) == 0) {
						newBends.add(new Point(p2.x + t2.offsetX, p2.y + t2.offsetY));
					} else {
						// Odd channels are drawn rotated by 180 degrees within their bounds.
						// Example: bounds x 100..300, offset 0, x 120 becomes 100 + (300 - 120) =
						// 280.
						double y = t2.offsetY + t2.bounds.y + (t2.bounds.y + t2.bounds.height - p2.y);
						double x = t2.bounds.x + t2.offsetX + (t2.bounds.getMaxX() - p2.x);
						newBends.add(new Point(x, y));
					}
				} else {
					newBends.add(new Point(p2.x + t2.offsetX, p2.y + t2.offsetY));
				}
				index++;
			}
			Point p2 = graph.getTargetPointAbs(e);
			EdgeEvent ev = events[events.length - 1];
			Channel t2 = ev.channel;
			if(t2 != prev) {
				addBendPoints(t2, prev, channels, prevPoint, p2, newBends, ev.order);
			}
			graph.setBends(e, newBends);
		}
	}

	private void shiftEdgeSegments(Channel[] channels, LayoutGraph graph) {
		// Move the nodes of each channel to the channel's position. Nodes of mirrored
		// channels are flipped together with their ports.
		for(int i = 1; i < channels.length; i++) {
			// Channel 0 is skipped because its offsets stay zero.
			Channel c = channels[i];
			if((i & 0x1) != 0 && alternateSides) {
				for(ListCell cell = c.nodes.firstNode(); cell != null; cell = cell.next()) {
					Node n = (Node) cell.getValue();
					NodeLayout l = graph.getNodeLayout(n);
					// Mirrored channels rotate their nodes within the channel bounds. Port offsets
					// relative to the node are negated to match.
					l.setLocation(c.bounds.x + c.offsetX + (c.bounds.getMaxX() - (l.getX() + l.getWidth())), c.offsetY + c.bounds.y + (c.bounds.y + c.bounds.height) - (l.getY() + l.getHeight()));
					for(Edge oe = n.firstOutEdge(); oe != null; oe = oe.getNextOut()) {
						Point p = graph.getSourcePointRel(oe);
						graph.setSourcePointRel(oe, new Point(-p.x, -p.y));
					}
					for(Edge ie = n.firstInEdge(); ie != null; ie = ie.getNextIn()) {
						Point p = graph.getTargetPointRel(ie);
						graph.setTargetPointRel(ie, new Point(-p.x, -p.y));
					}
				}
			} else {
				// Shift the nodes by the channel offset.
				double offsetX = c.offsetX;
				double offsetY = c.offsetY;
				for(ListCell cell = c.nodes.firstNode(); cell != null; cell = cell.next()) {
					Node n = (Node) cell.getValue();
					NodeLayout l = graph.getNodeLayout(n);
					l.setLocation(l.getX() + offsetX, l.getY() + offsetY);
				}
			}
		}
	}

	/**
	 * Inserts junctions into edges and reassigns all edge events after the sweep.
	 */
	private void insertJunctions(LayoutGraph graph, EdgeEvent[][] edgeEvents, Channel[] channels) {
		// Loop over all edges.
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.currentNode();
			EdgeEvent[] events = edgeEvents[e.getIndex()];
			EdgeEvent old = events[0];

			// Look for edge segments which cross more than one channel border. Such
			// segments get additional bends, one at each channel border they cross.
			for(int i = 1; i < events.length; i++) {
				EdgeEvent ev = events[i];
				int spread = ev.channel.index - old.channel.index;
				while(spread > 1 || spread < -1) {
					Channel c;
					Point p;
					if(spread > 0) {
						List evList = new ArrayList(Arrays.asList(events));
						c = channels[old.channel.index + 1];
						p = old.point;
						double y = interpolateY(ev.point, p, old.channel);
						p = new Point(old.channel.position, y);
						// Each pass inserts one bend on the border of old's channel and gives it
						// the next channel. Example: a segment from channel 0 to channel 3 gets
						// bends at the borders of channels 0 and 1, leaving three one-border
						// segments.
						EdgeEvent s = old = new EdgeEvent(e, p, i, EdgeEvent.BEND);
						s.channel = c;
						evList.add(i, s);
						DoublyLinkedList bends = graph.getBends(e);
						// Event i belongs to bend i - 1, because event 0 is the source point.
						bends.add(i - 1, p);
						graph.setBends(e, bends);
						for(int j = i + 1; j < evList.size(); j++) {
							((EdgeEvent) evList.get(j)).index = j;
						}
						events = (EdgeEvent[]) evList.toArray(new EdgeEvent[evList.size()]);
						edgeEvents[e.getIndex()] = events;
						// The array has grown by one, so i is moved along to keep pointing at ev.
						// The later events were renumbered above.
						i++;
						spread--;
					} else {
						List evList = new ArrayList(Arrays.asList(events));
						c = channels[old.channel.index - 1];
						p = old.point;
						double y = interpolateY(ev.point, p, c);
						p = new Point(c.position, y);
						EdgeEvent s = old = new EdgeEvent(e, p, i, EdgeEvent.BEND);
						s.channel = c;
						evList.add(i, s);
						DoublyLinkedList bends = graph.getBends(e);
						bends.add(i - 1, p);
						graph.setBends(e, bends);
						for(int j = i + 1; j < evList.size(); j++) {
							((EdgeEvent) evList.get(j)).index = j;
						}
						events = (EdgeEvent[]) evList.toArray(new EdgeEvent[evList.size()]);
						edgeEvents[e.getIndex()] = events;
						i++;
						spread++;
					}
				}
				// The events array may have been replaced, so old is read from the current array.
				old = events[i];
			}
		}
	}

	/**
	 * Places each channel below its predecessor and makes room for the edges
	 * passing between them.
	 */
	private void computeChannelPositions(Channel[] channels) {
		for(int i = 1; i < channels.length; i++) {
			Channel prev = channels[i - 1];
			Channel channel = channels[i];
			channel.index = i;
			// A channel with negative width has received nothing and keeps its offsets.
			if(!(channel.bounds.width < 0)) {
				double offsetX = prev.bounds.x + prev.offsetX - channel.bounds.x;
				double offsetY;
				if(alternateSides) {
					offsetY = prev.bounds.getMaxY() + prev.offsetY - channel.bounds.y + spacing;
				} else {
					int size = prev.previous.size();
					if(size > 0) {
						// Below a channel that leaves edges open, extra room is reserved for their
						// detour tracks. Example: 3 open edges, trackGap 5, spacing 10 gives 3*5 -
						// 5 + 2*10 = 30.
						offsetY = prev.offsetY + prev.bounds.getMaxY() - channel.bounds.y + size * trackGap - trackGap + spacing * 2;
					} else {
						offsetY = prev.offsetY + prev.bounds.getMaxY() - channel.bounds.y + spacing;
					}
				}
				channel.offsetX = offsetX;
				channel.offsetY = offsetY;
			}
		}
		if(!alternateSides) {
			for(int i = 1; i < channels.length; i++) {
				Channel prev = channels[i - 1];
				Channel channel = channels[i];
				if(prev.previous.size() > 0) {
					// Each channel is shifted right by the width of the tracks that run left of
					// it.
					channel.offsetX += prev.previous.size() * trackGap - trackGap + spacing;
				}
			}
		} else {
			for(int i = 1; i < channels.length; i++) {
				// With alternating sides, channels 2k-1 and 2k share one detour. Both get the room
				// sized by the odd channel's open edges.
				Channel source = channels[(i & 0x1) == 1 ? i : i - 1];
				Channel channel = channels[i];
				if(source.previous != null && source.previous.size() > 0) {
					channel.offsetX += source.previous.size() * trackGap - trackGap + spacing;
				}
			}
		}
	}

	/**
	 * Orders the border crossing events of each channel by their y coordinate and
	 * extends the channel bounds to cover them.
	 */
	private void assignChannelBounds(Channel[] channels) {
		for(int i = 0; i < channels.length; i++) {
			Channel channel = channels[i];
			channel.events.sort(new Comparator() {
				public int compare(Object o1, Object o2) {
					EdgeEvent ev1 = (EdgeEvent) o1;
					EdgeEvent ev2 = (EdgeEvent) o2;
					double diff = ev1.crossY - ev2.crossY;
					return diff > 0 ? 1 : diff < 0 ? -1 : 0;
				}
			});
			int order = 0;
			double maxY = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			for(ListCell cell = channel.events.firstNode(); cell != null; cell = cell.next(), order++) {
				EdgeEvent ev = (EdgeEvent) cell.getValue();
				// The crossing order is used later as the track index in addBendPoints.
				ev.order = order;
				maxY = Math.max(maxY, ev.crossY);
				minY = Math.min(minY, ev.crossY);
			}
			if(channel.events.size() > 0) {
				if(i > 0) {
					// Zero-width strips at the border positions stretch the bounds so that every
					// crossing point lies within them.
					Geometry.unionRect(channel.bounds, new Rectangle2D.Double(channels[i - 1].position, minY, 0, maxY - minY), channel.bounds);
					Geometry.unionRect(channel.bounds, new Rectangle2D.Double(channel.position, minY, 0, maxY - minY), channel.bounds);
				} else {
					Geometry.unionRect(channel.bounds, new Rectangle2D.Double(channel.position, minY, 0, maxY - minY), channel.bounds);
				}
				if(i < channels.length - 1) {
					Geometry.unionRect(channels[i + 1].bounds, new Rectangle2D.Double(channel.position, minY, 0, maxY - minY), channels[i + 1].bounds);
				}
			}
		}
	}

	/**
	 * Performs the plane sweep that assigns nodes and edges to channels which are
	 * at most about the given width.
	 */
	private Channel[] buildChannels(DoublyLinkedList events, EdgeEvent[][] edgeEvents, Channel[] channels, double maxWidth) {
		ArrayList channelList = new ArrayList();
		DoublyLinkedList currentNodes = new DoublyLinkedList();
		DoublyLinkedList currentEvents = new DoublyLinkedList();
		double currentMinX = -Double.MAX_VALUE;
		double currentStartX = ((SweepEvent) events.getFirst()).sweepX;
		double currentOffset = 0;
		Channel channel = new Channel(Double.MAX_VALUE);
		channelList.add(channel);
		double currentParentX = currentStartX;
		for(ListCell c = events.firstNode(); c != null; c = c.next()) {
			SweepEvent ev = (SweepEvent) c.getValue();
			// A split is only considered once the sweep has passed the right extent of everything
			// seen so far (currentParentX). This keeps a node or segment from being cut by a
			// channel border.
			if(currentMinX < ev.sweepX && ev.sweepX > currentParentX) {
				int gap = currentEvents.size();
				double maxX = gap > 0 ? gap * trackGap - trackGap + spacing : 0;
				// Room for the open edges' tracks is taken off the width, but the width never
				// drops below 100. Example: maxWidth 500, 4 open edges, trackGap 5, spacing 10
				// gives maxX 25 and a width of 475.
				double channelWidth = Math.max(maxWidth - currentOffset - maxX, 100);

				// An event far beyond the current channel may close several channels in a row.
				// Each closed channel keeps a snapshot of the still-open edge events in previous,
				// and the open list is copied for the next channel.
				while(ev.sweepX >= currentStartX + channelWidth) {
					DoublyLinkedList prev = currentEvents;
					currentEvents = new DoublyLinkedList(currentEvents);
					currentMinX = Math.max(currentMinX, currentStartX + channelWidth);
					currentOffset = maxX;
					currentStartX = currentMinX;
					// The new channel is made at least wide enough to reach the event's extent
					// plus one unit, so the loop moves on and the event fits.
					channelWidth = Math.max(Math.max(maxWidth - currentOffset - maxX, 100), ev.getX() - currentStartX + 1);
					channel.previous = prev;
					channel.position = currentMinX;
					channel = startChannel(channel, channelList, currentEvents, currentMinX);
				}
				// This handles an event that starts inside the channel but whose extent (getX,
				// e.g. the right side of a node) reaches past it. The next channel then starts at
				// this event.
				if(ev.sweepX > currentStartX && ev.getX() > currentStartX + channelWidth) {
					DoublyLinkedList prev = currentEvents;
					currentEvents = new DoublyLinkedList(currentEvents);
					double startX = ev.sweepX;
					currentOffset = maxX;
					currentStartX = startX;

					// Start the next channel at this event, unless the current one is still empty.
					if(channel.bounds.height >= 0) {
						channelWidth = Math.max(Math.max(maxWidth - currentOffset - maxX, 100), ev.getX() - currentStartX + 1);
						channel.previous = prev;
						channel.position = startX;
						channel = startChannel(channel, channelList, currentEvents, startX);
					}
				}
			}
			currentParentX = Math.max(currentParentX, ev.getX());
			currentMinX = ev.sweepX;
			ev.processEvent(currentNodes, currentEvents, channel, edgeEvents, channels);
		}
		channel.position = currentMinX;
		Channel[] table = (Channel[]) channelList.toArray(new Channel[channelList.size()]);
		return table;
	}

	private Channel startChannel(Channel prevTrack, ArrayList channels, DoublyLinkedList events, double position) {
		Channel channel = prevTrack;
		// The closed channel becomes channel and a fresh one is appended. Its index is its place
		// in the list, and it is returned as the new current channel.
		prevTrack = new Channel(Double.MAX_VALUE);
		prevTrack.index = channels.size();
		channels.add(prevTrack);

		if(events.size() > 0) {
			double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for(ListCell c = events.firstNode(); c != null; c = c.next()) {
				EdgeEvent ev = (EdgeEvent) c.getValue();
				Edge e = ev.edge;
				LayoutGraph graph = (LayoutGraph) e.getGraph();
				DoublyLinkedList bends = graph.getPathPoints(e);
				double y = interpolateY(ev.point, (Point) (ev.kind == EdgeEvent.FIRST ? bends.get(ev.index + 1) : bends.get(ev.index)), channel);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
			Rectangle2D.Double b = channel.bounds;
			// The closed channel is stretched to cover where the open edges cross its border. The
			// new channel starts as a one-unit strip over the same y range.
			Geometry.unionRect(b, new Rectangle2D.Double(channel.position, minY, 1.0, maxY - minY), b);
			Rectangle2D.Double currentBounds = prevTrack.bounds;
			currentBounds.setFrame(position, minY, 1.0, maxY - minY);
		}

		return prevTrack;
	}

	/**
	 * Returns the y coordinate at which the line through p1 and p2 crosses the
	 * x position of the given channel.
	 */
	private double interpolateY(Point p1, Point p2, Channel channel) {
		// Example: p2 (0,0), p1 (10,20) and a channel position of 5 give y = 10. For a vertical
		// segment the midpoint y is used instead.
		double y;
		// Is the line vertical?
		if(p1.x == p2.x) {
			// Then simply set the y coordinate to the average
			y = (p2.y + p1.y) * 0.5;
		} else {
			// Otherwise, intersect the line with our parallel y line.
			y = p2.y + (p1.y - p2.y) * (channel.position - p2.x) / (p1.x - p2.x);
		}

		return y;
	}

	private void addBendPoints(Channel t1, Channel t2, Channel[] channels, Point c1, Point c2, DoublyLinkedList bends, int order) {
		int spread = t1.index - t2.index;
		if(spread != 0) {
			// The route with crossing order k is shifted by k * trackGap, so parallel detours
			// between the same channels do not overlap.
			double orderPenalty = order * trackGap;
			if(spread > 0) {
				for(int i = t2.index; i < t1.index; ++i) {
					Channel c = channels[i];
					double maxX = c.events.size() * trackGap - trackGap;
					double y = interpolateY(c1, c2, c);
					Channel nextChannel = channels[i + 1];
					Rectangle2D.Double bb2 = c.bounds;
					if(alternateSides) {
						if((t1.index & 0x1) == 1) {
							// With alternating sides the next channel is rotated, so the detour
							// uses only one side, picked by the parity of t1. The y value is
							// mirrored within the next channel's bounds.
							bends.add(new Point(c.position + c.offsetX, y + c.offsetY));
							double bestWidth = Math.max(c.bounds.getMaxX() + c.offsetX + spacing, nextChannel.bounds.getMaxX() + nextChannel.offsetX + spacing);
							bends.add(new Point(bestWidth + maxX - orderPenalty, y + c.offsetY));
							y = nextChannel.offsetY + nextChannel.bounds.y + (nextChannel.bounds.y + nextChannel.bounds.height - y);
							bends.add(new Point(bestWidth + maxX - orderPenalty, y));
							bends.add(new Point(nextChannel.offsetX + nextChannel.bounds.x + (nextChannel.bounds.getMaxX() - c.position), y));
						} else {
							double flippedY = bb2.y + c.offsetY + (bb2.y + bb2.height - y);
							bends.add(new Point(c.bounds.x + c.offsetX + (bb2.getMaxX() - c.position), flippedY));
							double bestWidth = Math.min(c.bounds.x + c.offsetX - spacing, nextChannel.bounds.x + nextChannel.offsetX - spacing);
							bends.add(new Point(bestWidth - orderPenalty, flippedY));
							y += nextChannel.offsetY;
							bends.add(new Point(bestWidth - orderPenalty, y));
							bends.add(new Point(c.position + nextChannel.offsetX, y));
						}
					} else {
						// Without alternation the route leaves at the border, passes right of the
						// channel, runs below it and left of the next channel, and then enters the
						// next channel at the same y. That gives six bends per border.
						bends.add(new Point(c.position + c.offsetX, y + c.offsetY));
						double bestWidth = bb2.getMaxX() + c.offsetX + spacing;
						bends.add(new Point(bestWidth + maxX - orderPenalty, y + c.offsetY));
						double detourY = c.offsetY + bb2.getMaxY() + spacing + maxX - orderPenalty;
						bends.add(new Point(bestWidth + maxX - orderPenalty, detourY));
						bends.add(new Point(nextChannel.bounds.x + nextChannel.offsetX - spacing - orderPenalty, detourY));
						bends.add(new Point(nextChannel.bounds.x + nextChannel.offsetX - spacing - orderPenalty, y + nextChannel.offsetY));
						bends.add(new Point(c.position + nextChannel.offsetX, y + nextChannel.offsetY));
					}
				}
			} else {
				for(int i = t2.index; i > t1.index; --i) {
					Channel c = channels[i];
					Channel nextChannel = channels[i - 1];
					double maxY = nextChannel.events.size() * trackGap - trackGap;
					double y = interpolateY(c2, c1, nextChannel);
					if(alternateSides) {
						Rectangle2D.Double bb2 = nextChannel.bounds;
						if((t1.index & 0x1) == 1) {
							double flippedY = bb2.y + nextChannel.offsetY + (bb2.y + bb2.height - y);
							bends.add(new Point(nextChannel.position + c.offsetX, y + c.offsetY));
							double bestWidth = Math.min(nextChannel.bounds.x + nextChannel.offsetX, c.bounds.x + c.offsetX);
							bends.add(new Point(bestWidth - spacing - orderPenalty, y + c.offsetY));
							bends.add(new Point(bestWidth - spacing - orderPenalty, flippedY));
							bends.add(new Point(nextChannel.offsetX + nextChannel.bounds.x + (nextChannel.bounds.getMaxX() - nextChannel.position), flippedY));
						} else {
							double yend = c.offsetY + c.bounds.y + (c.bounds.y + c.bounds.height - y);
							y = y + nextChannel.offsetY;
							double bestWidth = Math.max(c.bounds.getMaxX() + c.offsetX, nextChannel.bounds.getMaxX() + nextChannel.offsetX);
							bends.add(new Point(c.offsetX + c.position + (c.bounds.getMaxX()) - c.position, yend));
							bends.add(new Point(bestWidth + spacing + maxY - orderPenalty, yend));
							bends.add(new Point(bestWidth + spacing + maxY - orderPenalty, y));
							bends.add(new Point(nextChannel.position + nextChannel.offsetX, y));
						}
					} else {
						bends.add(new Point(nextChannel.position + c.offsetX, y + c.offsetY));
						bends.add(new Point(c.bounds.x + c.offsetX - spacing - orderPenalty, y + c.offsetY));
						double detourY = nextChannel.offsetY + nextChannel.bounds.getMaxY() + spacing + maxY - orderPenalty;
						bends.add(new Point(c.bounds.x + c.offsetX - spacing - orderPenalty, detourY));
						bends.add(new Point(nextChannel.bounds.getMaxX() + nextChannel.offsetX + spacing + maxY - orderPenalty, detourY));
						bends.add(new Point(nextChannel.bounds.getMaxX() + nextChannel.offsetX + spacing + maxY - orderPenalty, y + nextChannel.offsetY));
						bends.add(new Point(nextChannel.position + nextChannel.offsetX, y + nextChannel.offsetY));
					}
				}
			}
		}
	}

	/**
	 * Represents a channel, i.e. one x range of the original drawing.
	 */
	private static final class Channel {
		/**
		 * The x coordinate where the sweep line left the channel.
		 */
		double position;

		/**
		 * The horizontal and vertical displacement.
		 */
		double offsetX;
		double offsetY;

		/**
		 * The channel number.
		 */
		int index;
		/**
		 * The list of all nodes assigned to this channel.
		 */
		final DoublyLinkedList nodes = new DoublyLinkedList();
		/**
		 * The edge events completed within this channel.
		 */
		final DoublyLinkedList edges = new DoublyLinkedList();
		/**
		 * The edge events crossing the border of this channel, ordered
		 * according to their interpolated y coordinate.
		 */
		final DoublyLinkedList events = new DoublyLinkedList();
		/**
		 * The channel bounds.
		 */
		final Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, -1, -1);
		/**
		 * The edge events still open when this channel was closed.
		 */
		DoublyLinkedList previous;

		public Channel(double position) {
			this.position = position;
		}
	}


	private static class NodeEvent extends SweepEvent {
		/**
		 * The node associated with this event.
		 */
		final Node node;
		/**
		 * The type of the event, either on enter or on exit.
		 */
		final int type;

		/**
		 * The event type constant for node enter events and node exit events.
		 */
		public static final int ENTER = 0;
		public static final int EXIT = 1;

		public NodeEvent(Node node, double x, int type) {
			super(x);
			this.node = node;
			this.type = type;
		}

		public int compareTo(Object o) {
			int result = super.compareTo(o);
			if(result == 0) {
				// Events at the same x are ordered by node index and type.
				if(o instanceof NodeEvent) {
					NodeEvent ev2 = (NodeEvent) o;
					int n = ev2.node.index() - node.index();
					if(n == 0) {
						return ev2.type - type;
					} else {
						return n;
					}
				}
				// Enter events come before a block begin and after a block end,
				// exit events the other way round.
				else if(o instanceof BlockEvent) {
					BlockEvent ev2 = (BlockEvent) o;
					return (ev2.begin == (type == ENTER) ? -1 : 1);
				} else {
					return 1;
				}
			} else {
				return result;
			}
		}

		public double getX() {
			// An ENTER event reaches to the node's right side. This is the extent buildChannels
			// uses for splitting.
			return type == ENTER ? ((LayoutGraph) node.getGraph()).getLayout(node).getWidth() + sweepX : sweepX;
		}


		public String toString() {
			return "NodeEvent{" +
					"node=" + node +
					", type=" + type +
					", x=" + sweepX +
					'}';
		}

		public void processEvent(DoublyLinkedList events, DoublyLinkedList nextEvents, Channel channel, EdgeEvent[][] edgeEvents, Channel[] channels) {
			// A node's first event puts it on the sweep line and its second takes it off again.
			// The node therefore ends up in the channel active at its second event.
			channels[node.index()] = channel;
			this.channel = channel;
			// If the node is already on the sweep line, this is its second event:
			// remove it from the sweep line and add it to the channel.
			for(ListCell cell = events.firstNode(); cell != null; cell = cell.next()) {
				Node n = (Node) cell.getValue();
				if(n == node) {
					events.unlink(cell);
					channel.nodes.add(n);
					this.channel = channel;
					LayoutGraph g = (LayoutGraph) n.getGraph();
					NodeLayout l = g.getNodeLayout(n);
					Geometry.unionRect(channel.bounds, new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight()), channel.bounds);
					return;
				}
			}
			events.add(node);
		}
	}

	private static class BlockEvent extends SweepEvent {
		/**
		 * A flag indicating whether this is a begin marker or an end marker.
		 */
		boolean begin;
		/**
		 * The end of the block associated with this event.
		 */
		double end;

		protected BlockEvent(double end, boolean begin) {
			super(end);
			this.begin = begin;
			this.end = end;
		}

		/**
		 * Returns the end of the block.
		 */
		public double getX() {
			return end;
		}

		public int compareTo(Object o) {
			int result = super.compareTo(o);
			if(result == 0) {
				if(o instanceof BlockEvent && ((BlockEvent) o).begin == begin) {
					return 0;
				} else {
					// At equal x a block begin sorts before any other event and a block end after
					// it.
					return begin ? -1 : 1;
				}
			} else {
				return result;
			}
		}

		/**
		 * Block markers do not change the sweep state.
		 */
		public void processEvent(DoublyLinkedList events, DoublyLinkedList nextEvents, Channel channel, EdgeEvent[][] edgeEvents, Channel[] channels) {
		}

		public String toString() {
			return "BlockEvent{" +
					"x = " + sweepX +
					", begin=" + begin +
					", extent=" + end +
					'}';
		}
	}

	private static class EdgeEvent extends SweepEvent {
		/**
		 * The event type constants.
		 */
		public static final int FIRST = 0;
		public static final int BEND = 1;
		public static final int LAST = 2;

		private final Edge edge;
		private final Point point;
		private int index;
		private final int kind;
		double crossY;
		int order;

		public EdgeEvent(Edge edge, Point p, int index, int type) {
			super(p.x);
			this.edge = edge;
			this.point = p;
			this.index = index;
			this.kind = type;
		}

		public int compareTo(Object o) {
			int result = super.compareTo(o);
			if(result == 0) {
				// Events at the same x are ordered by edge index, bend index and type.
				if(o instanceof EdgeEvent) {
					EdgeEvent ev2 = (EdgeEvent) o;
					int n = ev2.edge.getIndex() - edge.getIndex();
					if(n == 0) {
						n = ev2.index - index;
						if(n == 0) {
							return (ev2.kind - kind);
						}
					}
					return n;
				}
				// Edge events come after a block begin and before a block end.
				else if(o instanceof BlockEvent) {
					BlockEvent ev2 = (BlockEvent) o;
					return (ev2.begin) ? 1 : -1;
				}
				// At equal x an edge event sorts before a node event, matching NodeEvent returning
				// 1.
				return -1;
			} else {
				return result;
			}
		}

		public double getX() {
			if(kind == BEND) {
				return sweepX;
			} else if(kind == FIRST) {
				Node n = edge.getSource();
				NodeLayout l = ((LayoutGraph) n.getGraph()).getLayout(n);
				// An end event reaches at least to the right side of its node.
				return Math.max(sweepX, l.getX() + l.getWidth());
			}
			if(kind == LAST) {
				Node n = edge.getTarget();
				NodeLayout l = ((LayoutGraph) n.getGraph()).getLayout(n);
				return Math.max(sweepX, l.getX() + l.getWidth());
			} else {
				return sweepX;
			}
		}

		public void processEvent(DoublyLinkedList events, DoublyLinkedList nextEvents, Channel channel, EdgeEvent[][] edgeEvents, Channel[] channels) {
			this.channel = channel;
			Rectangle2D.Double bounds = this.channel.bounds;
			Geometry.unionRect(bounds, new Rectangle2D.Double(point.x, point.y, 1, 1), bounds);
			if(kind == FIRST || kind == LAST) {
				// First, check the sweep line for an open event of this edge with the same
				// index. If so, remove it from the sweep line and complete it in this channel.
				for(ListCell cell = nextEvents.firstNode(); cell != null; cell = cell.next()) {
					EdgeEvent e1 = (EdgeEvent) cell.getValue();
					if(e1.edge == edge) {
						if(e1.index == index) {
							nextEvents.unlink(cell);
							channel.edges.add(this);
							return;
						}
					}
				}

				// Otherwise, register ourselves as a new open event.
				nextEvents.add(this);
			} else if(kind == BEND) {
				// The following event of this edge starts in this channel.
				edgeEvents[edge.getIndex()][index + 1].channel = channel;

				// A bend closes the segment with its own index and opens the segment index + 1. If
				// the partner of either segment is already open, it is completed here; otherwise
				// the open part is put on the sweep line.
				boolean hasOldChannel = false;
				boolean hasCurrentChannel = false;
				for(ListCell cell = nextEvents.firstNode(); cell != null; cell = cell.next()) {
					EdgeEvent e1 = (EdgeEvent) cell.getValue();
					if(e1.edge == edge) {
						if(e1.index == index) {
							nextEvents.unlink(cell);
							channel.edges.add(this);
							hasOldChannel = true;
							if(hasCurrentChannel) {
								break;
							}
						} else if(e1.index == index + 1) {
							nextEvents.unlink(cell);
							channel.edges.add(e1);
							hasCurrentChannel = true;
							if(hasOldChannel) {
								break;
							}
						}
					}
				}

				if(!hasOldChannel) {
					nextEvents.add(this);
				}

				if(!hasCurrentChannel) {
					nextEvents.add(new EdgeEvent(edge, point, index + 1, EdgeEvent.FIRST));
				}
			}
		}

		public String toString() {
			return "EdgeEvent{" +
					"edge=" + edge +
					", point=" + point +
					", index=" + index +
					", type=" + kind +
					", x=" + sweepX +
					'}';
		}
	}

	/**
	 * The generic event for the sweep line method.
	 */
	private static abstract class SweepEvent implements Comparable {
		/**
		 * The current x position of the sweep line when the event occurs.
		 */
		double sweepX;

		/**
		 * The currently associated layout channel.
		 */
		Channel channel;

		protected SweepEvent(double sweepX) {
			this.sweepX = sweepX;
		}

		public int compareTo(Object o) {
			SweepEvent ev = (SweepEvent) o;
			double res = sweepX - ev.sweepX;
			// Events are ordered by sweepX only. Ties are resolved in the subclasses.
			return (res > 0) ? 1 : (res < 0) ? -1 : 0;
		}

		public abstract double getX();

		public abstract void processEvent(DoublyLinkedList events, DoublyLinkedList nextEvents, Channel channel, EdgeEvent[][] edgeEvents, Channel[] channels);
	}
}
