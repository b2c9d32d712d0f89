/*
 * Holds port candidates, each a Bend with a count of connections it can take, and hands them out
 * through selectors. Each selector copies the entries and sorts the copies by ascending cost.
 * Every selection lowers the chosen copy's remaining count and drops the copy at zero, so the set
 * itself is never used up and several selectors can run independently. The selector is an inner
 * class, so it calls this set's computeCost and computeBaseCost, which subclasses may override.
 */
package app.labellayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;

public class PortCandidateSet {
  public static final Object DP_KEY = "y.layout.PortCandidateSet.DP_KEY";

  static final Comparator ENTRY_COMPARATOR = new EntryComparator();
  private List candidates = new ArrayList();
  /**
   * Sum of connections over all entries, kept as a long so that large counts cannot overflow;
   * getConnectionCount clamps it to Integer.MAX_VALUE.
   */
  private long totalConnections;

  public void addCandidate(Bend candidate) {
    addCandidate(candidate, 1);
  }

  public void addCandidate(Bend candidate, int connections) {
    // Counts of zero or less are ignored, so no entry ever starts with nothing to hand out.
    if (connections > 0) {
      totalConnections += connections;
      candidates.add(new Entry(candidate, connections));
    }
  }

  public int getConnectionCount() {
    return totalConnections>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)totalConnections;
  }

  public void removeCandidate(Candidate candidate) {
    // indexOf relies on equals, which Entry does not override, so only an entry instance stored in
    // this set, such as one from iterator, is found.
    int index = candidates.indexOf(candidate);
    if (index < 0) {
      return;
    }
    candidates.remove(index);
    totalConnections -= candidate.getConnections();
  }

  public Iterator iterator() {
    return candidates.iterator();
  }

  public CandidateSelector selector() {
    return new ListCandidateSelector(candidates);
  }

  protected double computeCost(Candidate candidate, Edge e, boolean atSource,
                               double w, double h) {
    if (candidate.getCandidate().isFeasible()) {
      return candidate.getCandidate().getCost();
    } else {
      return candidate.getCandidate().getCost();
    }
  }

  protected double computeBaseCost(Candidate candidate, Edge e, boolean atSource) {
    // The cost is negated so that selectBest, which keeps the maximum, prefers the lowest cost:
    // costs 2 and 5 give -2 and -5, and cost 2 wins.
    return -candidate.getCandidate().getCost();
  }

  public interface Candidate {
    public int getConnections();

    public app.labellayout.Bend getCandidate();
  }

  static final class Entry implements Candidate {
    Bend candidate;
    int connections;

    /** Connections still left to hand out during selection. */
    int remaining;

    Entry(Bend candidate, int connections) {
      this.candidate = candidate;
      this.remaining = connections;
      this.connections = connections;
    }

    /**
     * A copy takes the other entry's remaining count as its full count; the set's own entries keep
     * remaining equal to connections.
     */
    public Entry(Entry other) {
      this(other.candidate, other.remaining);
    }

    public int getConnections() {
      return connections;
    }

    public Bend getCandidate() {
      return candidate;
    }

    public String toString() {
      return new StringBuffer().append("PortCandidateSet.Entry(candidate=").append(candidate).append(", connections=").append(connections).append(')').toString();
    }
  }

  static final class EntryComparator implements Comparator {
    /** Orders entries by ascending candidate cost. */
    public int compare(Object o1, Object o2) {
      Entry a = (Entry) o1;
      Entry b = (Entry) o2;
      double result = a.getCandidate().getCost() - b.getCandidate().getCost();
      // The difference is compared with zero rather than cast, so costs 0.3 and 0.1 order as 1
      // instead of truncating to 0.
      return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
  }

  public interface CandidateSelector {
    public Candidate selectFirst();

    public Candidate selectBest(Edge e, boolean atSource, int side);

    public Candidate selectWithThreshold(Edge e, boolean atSource,
                                         double w, double h, int side);
  }

  final class ListCandidateSelector implements CandidateSelector {
    DoublyLinkedList candidateList = new DoublyLinkedList();

    ListCandidateSelector(Collection candidates) {
      for (Iterator it = candidates.iterator(); it.hasNext();) {
        Entry entry = (Entry) it.next();
        candidateList.add(new Entry(entry));
      }
      // After this sort the head has the lowest cost, and selectFirst hands it out.
      candidateList.sort(ENTRY_COMPARATOR);
    }

    /**
     * Ignores side and takes the head, which after the sort is the cheapest entry left. An entry
     * with two connections is returned twice and then unlinked.
     */
    public Candidate selectFirst() {
      if (candidateList.isEmpty()) {
        throw new IllegalStateException("No candidates left");
      }
      Entry entry = (Entry) candidateList.getFirst();
      entry.remaining--;
      if (entry.remaining <= 0) {
        candidateList.unlink(candidateList.firstNode());
      }
      return entry;
    }

    public Candidate selectBest(Edge e, boolean atSource, int side) {
      if (candidateList.isEmpty()) {
        throw new IllegalStateException("No candidates left");
      }
      ListCell res = null;
      double cost = -Double.MAX_VALUE;
      for (ListCell current = candidateList.firstNode();
           current != null; current = current.getNext()) {
        Entry entry = (Entry) current.getValue();
        // Entries whose Bend does not accept side are skipped; if none accepts it, the exception
        // below is thrown even while entries remain.
        if (entry.candidate.accepts(side)) {
          double newCost = computeBaseCost(entry, e, atSource);
          // The strict comparison keeps the earlier entry on ties, and earlier entries have lower
          // cost.
          if (newCost > cost) {
            cost = newCost;
            res = current;
          }
        }
      }
      if (res == null) {
        throw new IllegalStateException("No candidates left");
      }
      Entry entry = (Entry) res.getValue();
      entry.remaining--;
      if (entry.remaining <= 0) {
        candidateList.unlink(res);
      }
      return entry;
    }

    public Candidate selectWithThreshold(Edge e, boolean atSource,
                                         double w, double h, int side) {
      if (candidateList.isEmpty()) {
        throw new IllegalStateException("No candidates left");
      }
      ListCell res = null;
      double cost = Double.MAX_VALUE;
      for (ListCell current = candidateList.firstNode();
           current != null; current = current.getNext()) {
        Entry entry = (Entry) current.getValue();
        if (entry.candidate.accepts(side)) {
          double newCost = computeCost(entry, e, atSource, w, h);
          // Takes the first accepting entry whose cost is not positive right away, and NaN also
          // passes because the test is negated. Otherwise the lowest positive cost wins, with the
          // earliest entry winning on ties.
          if (!(newCost > 0)) {
            res = current;
            break;
          }
          if (newCost < cost) {
            cost = newCost;
            res = current;
          }
        }
      }
      if (res == null) {
        throw new IllegalStateException("No candidates left");
      }
      Entry entry = (Entry) res.getValue();
      entry.remaining--;
      if (entry.remaining <= 0) {
        candidateList.unlink(res);
      }
      return entry;
    }

  }
}
