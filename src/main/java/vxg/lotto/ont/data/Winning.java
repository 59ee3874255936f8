/*
 * One prize tier: how many main and bonus numbers matched and the amount paid, optionally linked
 * to a Draw.
 */
package vxg.lotto.ont.data;

public class Winning {

    public Draw draw;
    public int match;
    public int bonus;
    public int amount;

    public Winning(Draw draw, int match, int bonus, int amount) {
        this.draw = draw;
        this.match = match;
        this.bonus = bonus;
        this.amount = amount;
    }

    /**
     * Leaves draw null.
     */
    public Winning(int match, int bonus, int amount) {
        this.match = match;
        this.bonus = bonus;
        this.amount = amount;
    }
}
