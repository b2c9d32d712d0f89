/*
 * Lets an object expose an integer rank and report whether it is fixed.
 */
package layout.hierarchic.sequencing;

public interface Ranked
{
    public void setRank(int rank);

    public int getRank();

    public boolean isFixed();
}
