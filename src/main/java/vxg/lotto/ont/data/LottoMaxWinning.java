/*
 * Pairs one set of prize numbers with its amount, optionally linked to a Draw.
 */
package vxg.lotto.ont.data;

public class LottoMaxWinning {

    public Draw draw;
    public int[] numbers;
    public int amount;

    public LottoMaxWinning(Draw draw, int[] numbers, int amount) {
        this.draw = draw;
        this.numbers = numbers;
        this.amount = amount;
    }

    /**
     * Leaves draw null.
     */
    public LottoMaxWinning(int[] numbers, int amount) {
        this.numbers = numbers;
        this.amount = amount;
    }
}
