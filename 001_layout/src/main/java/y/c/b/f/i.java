/*
 * Declares the operations of a node splitter and the key naming its node faces.
 */
package y.c.b.f;

public interface i {
    public static final String a_3 = "y.layout.orthogonal.general.NodeSplitter.NODE_FACES";

    public void a( y.c.i.h layouter );
    public void a( int maxsplits );
    public void do_();
    public y.c.i.h if_();
    public void a();
}
