/*
 * Shows one ticket line's numbers against a Draw. It counts how many numbers hit the drawn and
 * bonus lists, colours each number by which list it hits, and labels the line with a prize from
 * the draw's winnings table. All of this runs once in the constructor, so the draw and numbers are
 * fixed afterward. setEdit toggles edit mode; in edit mode a tap sends the positions stored by
 * setInfo to the Callback, otherwise it shows a toast.
 */
package vxg.lotto.ont.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.data.Winning;
import vxg.lotto.ont.library.R;

public class TicketLine extends RelativeLayout {

    /**
     * parseWinning must run before setWinnings, because getWinning reads the match counts it fills
     * in; the child views must be looked up before either runs.
     */
    public TicketLine(final Context context, Draw draw, int[] numbers) {
        this(context);
        mDraw = draw;
        mNumbers = numbers;
        View v = inflate(context, R.layout.view_ticket_line, null);
        addView(v);

        mEditButton = findViewById(R.id.image_edit);
        mUnderline = findViewById(R.id.underline);
        mResultTextView = (TextView) findViewById(R.id.text_result);
        mNumberContainer = (LinearLayout) findViewById(R.id.numbers_container);
        parseWinning();
        setNumbers();
        setWinnings();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode requires setCallback to have been called first, because mCallback is
                // used without a null check.
                if (mIsEdit) {
                    mCallback.updateListView(childPosition, groupPosition, lineId);
                } else Toast.makeText(getContext(), "no_edit", Toast.LENGTH_SHORT).show();
            }
        });
    }
    public interface Callback {
        void updateListView(int childPosition, int groupPosition, int lineId);
    }

    private Callback mCallback;
    private int groupPosition;
    private int childPosition;
    private int lineId;

    /**
     * onClick passes the values back in the order they were received.
     */
    public void setInfo(int childPosition, int groupPosition, int lineId) {
        this.childPosition = childPosition;
        this.groupPosition = groupPosition;
        this.lineId = lineId;
    }
    private TicketLine(Context context) {
        super(context);
    }

    /**
     * Filled by parseWinning; both stay 0 when the draw has no numbers or no bonus list.
     */
    private int mMatches = 0, mBonusMatches = 0;
    private boolean mIsEdit = false;
    private Draw mDraw;
    private View mEditButton;
    private View mUnderline;
    private TextView mResultTextView;
    private LinearLayout mNumberContainer;
    private int[] mNumbers;

    private void setNumbers() {
        for (int number : mNumbers) {
            TextView tv = new TextView(getContext());
            // Zero-pads to two digits, so 7 shows as "07".
            tv.setText(String.format("%02d", number));
            tv.setTextColor(getNumberColor(number));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.history_ticket_layout_text_size));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.ta_line_number_indent), 0);
            tv.setLayoutParams(lp);

            mNumberContainer.addView(tv);
        }
    }

    private void setWinnings() {
        Winning winning = getWinning();
        if (winning == null) {
            // With 3 matches, a per-line count of 6 from LottoHelper and one bonus hit, this shows
            // "3/6 + Bonus"; without a bonus hit it shows "3/6 " with a trailing space.
            mResultTextView.setText(String.format("%d/%d %s", mMatches, LottoHelper.getNumberOfValuesPerLine(mDraw.type), mBonusMatches > 0 ? "+ Bonus" : ""));
            mResultTextView.setTextColor(getResources().getColor(R.color.fragment_recent_tickets_not_win));
        } else if (winning.amount == 0) {
            mResultTextView.setText("Free play");
            mResultTextView.setTextColor(getResources().getColor(R.color.fragment_recent_tickets_win));
        } else {
            // An amount of 10 shows as "Won $10".
            mResultTextView.setText(String.format("Won $%d", winning.amount));
            mResultTextView.setTextColor(getResources().getColor(R.color.fragment_recent_tickets_win));
        }
    }

    private Winning getWinning() {
        Winning result = null;
        if (mDraw.winnings == null) {
            return null;
        }
        for (Winning w : mDraw.winnings) {
            // The match count must equal the entry exactly, while the bonus hits only need to
            // reach its requirement. The last qualifying entry is kept, so list order decides
            // ties. For example, with 5 matches and 1 bonus hit, entries {5,0} and then {5,1} both
            // qualify, and {5,1} is returned.
            if (w.match == mMatches && mBonusMatches >= w.bonus) {
                result = w;
            }
        }
        return result;
    }

    // Counts how many of the line's numbers hit the drawn numbers and the bonus numbers
    private void parseWinning() {
        // When either list is null the counts stay 0, yet getWinning can still pick an entry whose
        // match is 0.
        if (mDraw.numbers == null || mDraw.bonus == null) {
            return;
        }
        for (int i : mNumbers) {
            // Each loop stops at the first hit, so a value repeated in the draw counts once. Each
            // line number is checked against the main and bonus lists independently.
            for (int w : mDraw.numbers) {
                if (i == w) {
                    mMatches++;
                    break;
                }
            }
            for (int w : mDraw.bonus) {
                if (i == w) {
                    mBonusMatches++;
                    break;
                }
            }
        }
    }

    private int getNumberColor(int i) {
        // Without both lists every number is drawn black.
        if (mDraw.bonus == null || mDraw.numbers == null) {
            return getResources().getColor(R.color.black);
        }
        // The bonus list is checked first, so a number in both lists is coloured dark red.
        for (int w : mDraw.bonus) {
            if (i == w) {
                return getResources().getColor(R.color.dark_red);
            }
        }
        for (int w : mDraw.numbers) {
            if (i == w) {
                return getResources().getColor(R.color.red);
            }
        }
        return getResources().getColor(R.color.black);
    }

    public void setEdit(boolean edit) {
        if (edit) {
            mEditButton.setVisibility(View.VISIBLE);
            mUnderline.setVisibility(View.VISIBLE);
            mIsEdit = true;
        } else {
            // INVISIBLE keeps the views' space in the layout, so the row does not change size when
            // edit mode toggles.
            mEditButton.setVisibility(View.INVISIBLE);
            mUnderline.setVisibility(View.INVISIBLE);
            mIsEdit = false;
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
