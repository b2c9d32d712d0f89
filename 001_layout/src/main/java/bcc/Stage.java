/*
 * Chain with a processing step that takes an EdgeOrientation chooser.
 */
package bcc;

import app.layout.routing2.Chain;

public interface Stage extends Chain{

    public void process(EdgeOrientation chooser);
}
