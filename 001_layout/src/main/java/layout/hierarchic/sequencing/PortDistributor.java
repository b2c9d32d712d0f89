/*
 * Holds the edges whose ends share one stretch of a node side, together with the numbers that
 * place them along it. EdgeOrderer fills one with addPort or appendPort, sets margin and position,
 * and reads pointAt(getMidpoint(), 0) for each edge end.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.EdgeList;
import geom.Point;

interface PortDistributor
{
    void setInset(double inset);

    void setGap(double gap);

    void setOffset(double offset);

    void setWidth(double width);

    void setPosition(double position);

    void setLength(double length);

    void setValue(double value);

    void setMargin(double margin);

    int getCount();

    void addPort(Edge edge);

    void appendPort(Edge edge);

    EdgeList getEdgeList();

    double getInset();

    double getMidpoint();

    double getGap();

    double getValue();

    double getLength();

    /**
     * getExtent defaults to getLength, so an implementation need not define it.
     */
    default double getExtent() { return getLength(); }

    double getPosition();

    Point pointAt(double pos, double y);

    Point pointOf(double pos, double y);

    double computeX(double pos, double y);

    double computeY(double pos, double y);
}
