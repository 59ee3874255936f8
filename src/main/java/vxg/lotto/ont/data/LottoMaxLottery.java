/*
 * Extends Lottery with a list of MAX millions prizes and a two-dimensional array of extra number
 * sets.
 */
package vxg.lotto.ont.data;

import java.util.List;

public class LottoMaxLottery extends Lottery {

    public List<LottoMaxWinning> mm_winnings;
    /**
     * Stays null after construction and must be set separately.
     */
    public int[][] mm_draw;

    public LottoMaxLottery(int id, String date, int[] numbers, int[] bonus, String status, List<Winning> winnings, List<LottoMaxWinning> mm_winnings) {
        super(id, date, numbers, bonus, status, winnings);
        this.mm_winnings = mm_winnings;
    }
}
