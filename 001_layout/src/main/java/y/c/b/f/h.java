package y.c.b.f;

import java.util.ArrayList;

import app.labellayout.a4;
import app.routing2.ac;
import app.routing2.n;
import app.labellayout.m;
import app.core.y_2;
import app.core.z;

/**
 * Implements a splitter for edge label nodes.
 */
public class h implements ac
{
	/**
	 * Key under which the label map is registered in a(layouter, labelMap) and removed again in
	 * try_().
	 */
	public static final Object h = "EDGE_LABEL_REF";
	protected g k;
	protected y.c.i.h i;
	protected m j;
	protected y.d.j l;
	protected y.d.i g;
	protected boolean f = false;
	public h()
	{
	
	}
	
	public void a( g context )
	{
		k = context;
	}
	
	/**
	 * Initializes this instance.
	 */
	public void a(y.c.i.h layouter, y.d.k labelMap)
	{
	  i = layouter;
	  j = (m)layouter.h();
		l = j.t();
		g = j.f();
		//set edgeKeys to indicate labels ...
		j.a(h, g);

		//store the labels of those edges which have one or more labels ...
		for (z nc = j.int__3(); nc.do_(); nc.if_())
		{
			y.d.h e = nc.c();
			a4[] labels = (a4[]) labelMap.for_(e);
			if (labels != null)
			{
				// Labels are copied into a list so that a(splits, e) can append to it.
				ArrayList list = new ArrayList(labels.length);
				for (int i = 0; i < labels.length; i++)
					list.add(labels[i]);
				l.a(e, list);
			}
		}
		layouter.if__4(this);

	}
	
		
	/**
	 * Resets this instance.
	 */
	public void try_()
	{
		//free resources ...
		j.int__4(h);
		// Undoes what a(layouter, labelMap) registered, including this instance as listener.
		j.a(l);
		j.a(g);
		i.a(this);
	}


	public void byte_()
	{
		// While f is true, a(e, splits) sends the labels to do_ instead of if__2.
		f = true;

		y.d.h[] edges = j.d();
		for (int i = 0; i < edges.length; i++)
		{
			y.d.h s_i = edges[i];
			if (this.i.int_(s_i))
				continue;

			ArrayList labels = (ArrayList) l.for_(s_i);

			if (labels != null)
			{
				//there are labels for the non-split edge s_i
				int n = labels.size();
				// Empty label lists produce no call.
				if (n != 0)
					//pass the number of labels for edge s_i
					k.do__3(s_i, n);
			}
		}

		f = false;
	}


	public void new_()
	{
		//finally, set geometry information for label nodes ...
		y.d.e segment = j.b();
    while( segment.do_() )
    {
      y_2 node = segment.void_();
			a4 lp = (a4) g.for_(node);
			if (lp != null)
			{
				lp.a(j.h(node), j.void__2(node));
				k.a(node);
			}
      segment.if_();
    }    
	}

	//transfer labels from original edge to its splits ...
	public void a(y.d.h e, y.d.h[] splits)
	{
		if (f)
			do_(e, splits);
		else
			if__2(e, splits);
	}


	//put all labels of original edge e to its last split edge ...
	public void if__2(y.d.h e, y.d.h[] splits)
	{
		ArrayList list = (ArrayList) l.for_(e);
		if (list == null)
			return;

		// Requires a non-empty splits array.
		y.d.h last = splits[splits.length + 0 - 1];
		l.a(last, list);
	}


	//put labels on label nodes of the splits of original edge e ...
	public void do_(y.d.h e, y.d.h[] splits)
	{
		ArrayList labels = (ArrayList) l.for_(e);

		// Requires a list for e and at least as many splits as labels; label i goes to the target
		// node of split i.
		for (int i = 0; i < labels.size(); i++)
		{
			y.d.h split = splits[i];

			y_2 targetNode = split.h();
			this.i.byte__2(targetNode);

			a4 lp = (a4) labels.get(i);
			g.a(targetNode, lp); 

			b direction = k.case__2(e); 
			if (direction.byte_())
				j.a(targetNode, lp.for_(), lp.new_());
			else
				j.a(targetNode, lp.for_(), lp.new_());
		}
	}

	public void a(y.d.h[] splits, y.d.h e)
	{
		//connect all label lists associated to the split edges ...
		ArrayList merged = null;

		for (int i = 0; i < splits.length; i++)
		{
			ArrayList l_i = (ArrayList) l.for_(splits[i]);
			if (l_i != null)
			{
				// The first non-null list is extended in place; if every list is null, e is mapped
				// to null.
				if (merged == null)
					//take this
					merged = l_i;
				else
					merged.addAll(l_i);
			}
		}
		l.a(e, merged);
	}


	public void a(y.d.h e, n[] sources, n[] targets) { }
	public void if_(y.d.h s, n[]old, n[]targets) { }
}
