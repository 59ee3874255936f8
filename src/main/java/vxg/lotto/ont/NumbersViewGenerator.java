/*
 * Builds the number rows of a lottery draw inside LinearLayouts. setNumbersContainer fills one
 * container with the main numbers and then any bonus numbers. When the draw has no numbers, it
 * shows a single status message instead. setMaxMillionsNumber inflates one simple ticket line for
 * each extra winning line of the draw. Every number goes through createNumberView, and
 * createBonusView reuses it with a different colour. Both public methods clear their container
 * first, so calling them again replaces the old content instead of appending to it.
 */
package vxg.lotto.ont;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.data.LottoMaxWinning;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;

public class NumbersViewGenerator {

    public static void setMaxMillionsNumber(LinearLayout winning_max_container,Draw draw,Context c){

        // Cleared before the null check, so a draw without extra winning lines leaves the
        // container empty rather than keeping earlier lines.
        winning_max_container.removeAllViews();
        List<LottoMaxWinning> wins = draw.mm_winnings;
        if (wins == null || wins.isEmpty())
            return;

        final LayoutInflater layoutInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One params object is passed to every number view of every line, giving each one the same
        // left indent from the dimension resource.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) c.getResources().getDimension(R.dimen.history_ticket_layout_text_indent), 0, 0, 0);

        for ( LottoMaxWinning line : wins){
            final View line_view = layoutInflater.inflate(R.layout.view_ticket_line_simple, null);
            final LinearLayout numberLayout = (LinearLayout) line_view.findViewById(R.id.numbers_container);

            for ( int i : line.numbers ){
                TextView v =  createNumberView( c, i, params);
                if( v != null )
                    numberLayout.addView(v);
            }
            winning_max_container.addView(line_view);
        }
    }

    private static TextView createNumberView(Context c, int number, final LinearLayout.LayoutParams params){
        TextView num_tv = new TextView(c);
        // Single-digit values get a leading zero so numbers line up as two characters: 7 shows as
        // "07", 42 as "42".
        if (number < 10)
            num_tv.setText("0" + number);
        else
            num_tv.setText(String.valueOf(number));

        num_tv.setTextSize(20f);
        num_tv.setTextColor(Color.parseColor("#FF4444"));
        num_tv.setLayoutParams(params);
        return num_tv;
    }

    public static void setNumbersContainer(LinearLayout numbersContainer, Draw draw,Context c){

        numbersContainer.removeAllViews();

        // A draw with no numbers array shows one message instead; createPendingMessage picks its
        // text.
        if (draw.numbers == null){
            createPendingMessage(numbersContainer, draw);
        }
        else{
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) c.getResources().getDimension(R.dimen.history_ticket_layout_text_indent), 0, 0, 0);

            for(int number : draw.numbers){
                TextView num_tv =  createNumberView( c, number, params);

                if( num_tv != null )
                    numbersContainer.addView(num_tv);
            }

            // Bonus numbers follow the main numbers in the same row, with their own left margin
            // from a separate dimension resource. A null or empty bonus array adds nothing.
            if ( draw.bonus != null && draw.bonus.length != 0 ) {
                LinearLayout.LayoutParams bonusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bonusParams.setMargins((int) c.getResources().getDimension(R.dimen.history_draw_bonus_numbers_left_margin), 0, 0, 0);
                for (int i =0; i < draw.bonus.length; i++){
                    int bonus = draw.bonus[i];
                    TextView bonus_tv = createBonusView(c, bonus, bonusParams);
                    numbersContainer.addView(bonus_tv);
                }
            }
        }
    }

    private static TextView createBonusView(Context c, int number, final LinearLayout.LayoutParams params){
        TextView num_tv = createNumberView(c, number, params);
        // Only the colour differs from a main number; size, two-digit format and layout params
        // come from createNumberView.
        num_tv.setTextColor(c.getResources().getColor(R.color.ha_bonus_number_text_color));
        return num_tv;
    }

    private static void createPendingMessage(LinearLayout numbersContainer,Draw draw){
        String message;

        // Connectivity is checked first, so an offline device shows "No connection" even for an
        // old draw; the date comparison runs only when online.
        if (!LottoHelper.isOnline(numbersContainer.getContext())){
            message = "No connection";
        }
        else if ( new LottoDatabase(numbersContainer.getContext()).getMaxDrawDate() > draw.date ){
            message = "No data";
        }
        else {
            message = numbersContainer.getContext().getString(R.string.draw_pending_message);
        }

        TextView m_tv = new TextView(numbersContainer.getContext());
        m_tv.setText(message);
        m_tv.setTextSize(20f);
        m_tv.setTextColor(Color.parseColor("#FF4444"));
        numbersContainer.addView(m_tv);
    }
}
