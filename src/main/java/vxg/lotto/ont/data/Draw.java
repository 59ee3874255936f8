/*
 * Models one lottery draw: its game type code, date as a long, main and bonus number arrays, and
 * prize lists. The type code selects both the display name from getTypeName and the highest valid
 * ball from getMaxNumberByType, and each returns an empty or zero value for codes outside the five
 * constants. The two string getters format their arrays once through numbersToString and then
 * return the cached text.
 */
package vxg.lotto.ont.data;

import java.util.List;

public class Draw {

    public final static int TYPE_LOTTO_649 = 1;
    public final static int TYPE_ONTARIO_49 = 2;
    public final static int TYPE_LOTTO_MAX = 3;
    public final static int TYPE_POWERBALL = 4;
    public final static int TYPE_MEGAMILLION = 5;

    public long id;
    public int type;
    public long date;
    public int[] numbers;
    public int[] bonus;
    /**
     * Defaults to true, and none of the constructors change it.
     */
    public boolean status = true;

    public List<Winning> winnings;
    public List<LottoMaxWinning> mm_winnings;
    private String numbersStr;
    private String bonusStr;

    public Draw(long id) {
        this.id = id;
    }

    public Draw(long id, int type, long date) {
        this.id = id;
        this.type = type;
        this.date = date;
    }

    public Draw(long id, int type, long date, int[] numbers, int[] bonus) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.numbers = numbers;
        this.bonus = bonus;
    }

    public Draw(long id, int type, long date, int[] numbers, int[] bonus, List<LottoMaxWinning> mm_winnings) {
        this(id, type, date, numbers, bonus);
        this.mm_winnings = mm_winnings;
    }

    /**
     * Names are percent-encoded, with %20 for each space, so they can be placed directly into a
     * URL; an unknown type yields "".
     */
    public String getTypeName() {
        String type_name = "";
        switch (type) {
            case TYPE_LOTTO_649:
                type_name = "Lotto%206/49";
                break;
            case TYPE_ONTARIO_49:
                type_name = "Ontario%2049";
                break;
            case TYPE_LOTTO_MAX:
                type_name = "Lotto%20MAX";
                break;
            case TYPE_POWERBALL:
                type_name = "POWERBALL";
                break;
            case TYPE_MEGAMILLION:
                type_name = "MEGA%20Millions";
                break;
        }
        return type_name;
    }

    /**
     * Caches on the first call, so later edits to numbers are not reflected. While numbers is null
     * it returns null and tries again on the next call.
     */
    public String winNumbersToString() {
        if (numbersStr == null) {
            if (numbers != null) {
                numbersStr = numbersToString(numbers);
            }
        }
        return numbersStr;
    }

    /**
     * Same caching rule as winNumbersToString, applied to the bonus array.
     */
    public String bonusToString() {
        if (bonusStr == null) {
            if (bonus != null) {
                bonusStr = numbersToString(bonus);
            }
        }
        return bonusStr;
    }

    /**
     * Joins with single spaces and trims the trailing one, so {3, 17, 42} gives "3 17 42" and an
     * empty array gives "".
     */
    public String numbersToString(int[] numberArray) {
        String numberString = "";
        for (int number : numberArray) {
            numberString += String.valueOf(number) + " ";
        }
        return numberString.trim();
    }

    /**
     * Returns 0 for a type outside the constants.
     */
    public int getMaxNumberByType() {
        int max = 0;
        switch (type) {
            case TYPE_LOTTO_649:
            case TYPE_ONTARIO_49:
            case TYPE_LOTTO_MAX:
                max = 49;
                break;
            case TYPE_POWERBALL:
                max = 59;
                break;
            case TYPE_MEGAMILLION:
                max = 75;
                break;
        }
        return max;
    }

}
