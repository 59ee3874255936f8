/*
 * Ties a ticket id to its Draw, an integer hash and its lines.
 */
package vxg.lotto.ont.data;

import java.util.List;

public class Ticket {

    public long id;
    public Draw draw;
    /**
     * Plain int field, separate from Object.hashCode().
     */
    public int hashCode;
    /**
     * Null until the four-argument constructor or setLines sets it.
     */
    public List<Line> lines;

    public Ticket(long id) {
        this.id = id;
    }

    public Ticket(long id, Draw draw) {
        this.id = id;
        this.draw = draw;
    }

    public Ticket(long id, Draw draw, int hashCode, List<Line> lines) {
        this.id = id;
        this.draw = draw;
        this.hashCode = hashCode;
        this.lines = lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }
}
