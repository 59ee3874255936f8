/*
 * Bundles a draw's id, text date, main and bonus numbers, status text and prize list.
 */
package vxg.lotto.ont.data;

import java.util.List;

public class Lottery {

    public int id;
    /**
     * Defaults to -1, and the constructor never sets it.
     */
    public int baseId = -1;
    public String date;
    public int[] numbers;
    public int[] bonus;
    public List<Winning> winnings;
    public String status;

    public Lottery(int id, String date, int[] numbers, int[] bonus, String status, List<Winning> winnings) {
        this.id = id;
        this.date = date;
        this.numbers = numbers;
        this.bonus = bonus;
        this.status = status;
        this.winnings = winnings;
    }


}
