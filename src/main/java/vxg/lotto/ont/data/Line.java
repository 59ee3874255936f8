/*
 * Holds one played line of numbers, optionally tied to a ticket and a stored id.
 */
package vxg.lotto.ont.data;

import vxg.lotto.ont.LottoHelper;

public class Line {

    /**
     * Stays -1 when only the numbers constructor is used.
     */
    public long id = -1;
    public Ticket ticket;
    public int[] numbers;

    public Line(long id) {
        this.id = id;
    }

    public Line(long id, Ticket ticket, int[] numbers) {
        this.id = id;
        this.ticket = ticket;
        this.numbers = numbers;
    }

    public Line(int numbers[]) {
        this.numbers = numbers;
    }

    /**
     * Hashes the helper's string form, so lines with equal strings get equal values; it does not
     * override hashCode.
     */
    public int getHashCode() {
        String line = LottoHelper.convertNumbersToString(numbers);
        return line.hashCode();
    }
}
