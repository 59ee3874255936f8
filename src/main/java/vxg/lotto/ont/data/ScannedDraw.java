/*
 * Groups one Draw with the tickets scanned for it, plus a UI flag for showing MAX millions.
 */
package vxg.lotto.ont.data;

import java.util.ArrayList;

public class ScannedDraw {
    private Draw mDraw;
    private ArrayList<Ticket> mTickets;
    /**
     * Starts false. The MAX millions button flips it.
     */
    private boolean mExpandMaxMillions = false;

    public ScannedDraw(Draw draw) {
        mDraw = draw;
        mTickets = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so addTicket appends to the caller's list.
     */
    public ScannedDraw(Draw draw, ArrayList<Ticket> tickets) {
        mDraw = draw;
        mTickets = tickets;
    }

    public Draw getDraw() {
        return mDraw;
    }

    public void setDraw(Draw draw) {
        mDraw = draw;
    }

    public ArrayList<Ticket> getTickets() {
        return mTickets;
    }

    public void setTickets(ArrayList<Ticket> tickets) {
        mTickets = tickets;
    }

    /**
     * Throws NullPointerException if setTickets was given null.
     */
    public void addTicket(Ticket ticket) {
        mTickets.add(ticket);
    }

    public boolean isExpandMaxMillions() {
        return mExpandMaxMillions;
    }

    public void setExpandMaxMillions(boolean expand) {
        mExpandMaxMillions = expand;
    }
}
