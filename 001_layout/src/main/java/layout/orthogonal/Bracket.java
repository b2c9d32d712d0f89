/*
 * Describes one bracket: an interval from start to end placed at a position, typed OPEN or CLOSE,
 * and identified by a numeric key. Two link lists, one for the open side and one for the close
 * side, collect other brackets or edge segments. A data object can be attached later through
 * setData. Equality and hashing depend only on the key, so in hash-based collections such as
 * BracketDataMap, brackets with equal keys count as the same bracket whatever their coordinates.
 */
package layout.orthogonal;

import app.core.Cursor;
import app.core.DoublyLinkedList;

    class Bracket
    {
        ////	CONSTANTS
        //

        public static final byte OPEN = 8;
        public static final byte CLOSE = -8;
        
        ////	ATTRIBUTES
        //

        // start coordinate
        private double start;
        // end coordinate
        private double end;
        private double position;
        // OPEN or CLOSE
        private byte type;
        // identifies the bracket in equals and hashCode
        private long key;
        /**
         * Free-form payload set through setData; it stays null until then.
         */
        private Object data;
        
        // links on the open and on the close side
        public DoublyLinkedList openLinks;
        public DoublyLinkedList closeLinks;
        
        ////	CONSTRUCTION
        //

        public Bracket(double start, 
                       double end, 
                       double coord,
                       byte type,
                       long key)
        {
            this.start = start;
            this.end = end;
            this.position = coord;
            this.type = type;
            this.key = key;
            // Both lists exist from construction on, so the add methods never meet a null list.
            this.openLinks = new DoublyLinkedList();
            this.closeLinks = new DoublyLinkedList();
        }

        ////	IMPLEMENTATION OF Object
        //
        public boolean equals(Object o)
        {
            if (o instanceof Bracket)
               return (((Bracket)o).key == this.key);
            else
               return false;
        }
        public int hashCode()
        {
           // Folds the 64-bit key into an int by XORing its high and low halves, which keeps
           // hashCode consistent with the key-based equals; e.g. key 0x100000001 gives 1 ^ 1 = 0.
           return (int) (this.key ^ (this.key >>> 32));
        }
        
        
        ////	ACCESS
        //

        public void addBracketLink(boolean open, Bracket toLink)
        {
            // The open flag picks the list; brackets and edge segments can end up in the same
            // list, so readers must check each element's type before casting.
            if (open)
                this.openLinks.add(toLink);
            else
                this.closeLinks.add(toLink);
        }
       
        public void addEntryLink(boolean open, EdgeSegment toLink)
        {
            if (open)
            {
                this.openLinks.add(toLink);
            }
            else
            {
                this.closeLinks.add(toLink);
            }
        }
       
        /**
         * Appends toLink only if that same object, compared by identity, is not already in the
         * list; the scan is linear in the list length.
         */
        private void addUnique(DoublyLinkedList l, EdgeSegment toLink)
        {
            if (l.isEmpty())
                l.add(toLink);
            else
            {
                boolean found = false;
                Cursor eit = l.cursor();
                while(eit.ok() && !found)
                {
                    if ((EdgeSegment) eit.current() == toLink)
                        found = true;
                    eit.next();
                }
                if (!found)
                    l.add(toLink);
            }
        }
        
        ////	MUTATION
        //

        
        public void setData(Object data)
        {
            this.data = data;
        }


        ////	EVALUATION
        //

        public double getStart() { return this.start; }
        public double getEnd() { return this.end; }
        public double getPosition() { return this.position; }
        public byte getType() { return this.type; }
        public long getKey() { return this.key; }
        public Object getData() { return this.data; }
       
        public String toString()
        {
            // Any type other than OPEN prints as CLOSE.
            return (this.type == OPEN?"OPEN;":"CLOSE;") 
                + this.start +";"
                + "["+ this.end + ".."+ this.position+"]"+";"
                + "#" + this.key;
        }
   
    }
