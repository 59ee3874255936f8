/*
 * Feeds an ExpandableListView of scanned tickets: each group is a ScannedDraw whose header shows
 * the draw's logo, date and numbers, plus a collapsible Max Millions section for Lotto Max draws,
 * and each child is one Ticket drawn as a stack of TicketLine rows. At most one child row is in
 * edit mode at a time, tracked by a group/child index pair that every bind compares against. In
 * edit mode a TicketLine calls back into updateListView, which opens a number picker dialog that
 * rewrites one line and saves it through LottoDatabase. Changing a ticket's date deletes and
 * recreates the ticket, reloads the whole list from the database, and then selects the group
 * holding the new ticket if setListView was called.
 */
package vxg.lotto.ont.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.NumbersViewGenerator;
import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.data.ScannedDraw;
import vxg.lotto.ont.data.Ticket;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.views.TicketDatePickerDialog;
import vxg.lotto.ont.views.TicketLine;

public class DrawAdapter extends BaseExpandableListAdapter implements TicketLine.Callback {

	/**
	 * One entry per group, in display order. deleteTicket edits this list in place, and
	 * updateTicketDate swaps it for a fresh database query, so the caller's list is no longer used
	 * after a date change.
	 */
	private ArrayList<ScannedDraw> mTickets;
	/**
	 * Besides inflating views, this context opens dialogs and is cast to Activity for the date
	 * picker, so it must be an Activity.
	 */
	private Context mContext;

	/**
	 * Together with mEditableGroupIndex, names the single child row in edit mode; -1 in both means
	 * no row is being edited.
	 */
	private int mEditableChildIndex = -1; // Editable offset controller.
	private int mEditableGroupIndex = -1; // Editable offset controller.

	// ------------------------ NUMBER PICKER
	// Processing.----------------------------------------------
	// ------------------------------------------------------------------------------------------------------
	private ArrayList<NumberPicker> numberPickers;

	/**
	 * Optional and used only by scrollToTicket; while it is null, selecting the group after a date
	 * change is skipped.
	 */
	private ExpandableListView listView;

	public DrawAdapter(ArrayList<ScannedDraw> tickets, Context context) {
		mTickets = tickets;
		mContext = context;
	}

	public void setListView(ExpandableListView listView) {
		this.listView = listView;
	}

	/**
	 * TicketLine callback; the positions arrive in the order given to setInfo in setTicketNumbers
	 * (child, group, line).
	 */
	@Override
	public void updateListView(int childPosition, int groupPosition, int lineId) {
		// display number picker.
		showNumberPickerDialog(lineId,
				mTickets.get(groupPosition).getTickets().get(childPosition));
	}

	// --------------------Override BaseExpandableListAdapter's
	// methods--------------------------------
	@Override
	public int getGroupCount() {
		return mTickets.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mTickets.get(groupPosition).getTickets().size();
	}

	@Override
	public ScannedDraw getGroup(int groupPosition) {
		return mTickets.get(groupPosition);
	}

	@Override
	public Ticket getChild(int groupPosition, int childPosition) {
		return mTickets.get(groupPosition).getTickets().get(childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds reports false, so the list view cannot keep rows
	 * matched by identity when the data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Only unique within a group: the first ticket of every group gets id 0.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View groupView = convertView;
		GroupViewHolder holder;

		// Rows are inflated once and then recycled; the holder caches the subviews, so every bind
		// below must overwrite all visible state.
		if (groupView == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			groupView = inflater
					.inflate(R.layout.listitem_group_header, null);

			holder = new GroupViewHolder();
			holder.numbersContainer = (LinearLayout) groupView
					.findViewById(R.id.nums_container);
			holder.numbersContainerMaxMillions = (LinearLayout) groupView
					.findViewById(R.id.nums_container_maxmillions);
			holder.date = (TextView) groupView.findViewById(R.id.date_tv);
			holder.logo = (ImageView) groupView.findViewById(R.id.logo_iv);
			holder.expandMaxMillionsButton = (ImageView) groupView
					.findViewById(R.id.maxmillions_tv);
			groupView.setTag(holder);
		} else {
			holder = (GroupViewHolder) groupView.getTag();
		}

		Draw draw = getGroup(groupPosition).getDraw();

		holder.logo.setImageDrawable(getLogo(draw.type));
		holder.date.setText(LottoHelper.getFormatedDateByLocale(mContext,
				draw.date));

		// set ticket numbers
		NumbersViewGenerator.setNumbersContainer(holder.numbersContainer, draw,
				mContext);

		// max million numbers; a recycled row first loses another draw's section and button.
		holder.numbersContainerMaxMillions.setVisibility(View.GONE);
		holder.expandMaxMillionsButton.setImageDrawable(null);
		// Only Lotto Max draws get the Max Millions section; for other types the reset above
		// leaves it hidden with no button.
		if (draw.type == Draw.TYPE_LOTTO_MAX) {
			setMaxMillionView(holder, groupPosition);

		}

		ExpandableListView eLV = (ExpandableListView) parent;
		// Each header bind expands its own group, so the ticket rows under it are always shown.
		eLV.expandGroup(groupPosition);
		return groupView;
	}

	/**
	 * Retrieve the logo for the draw type.
	 */
	private Drawable getLogo(int type) {
		Drawable img;
		switch (type) {
		case Draw.TYPE_LOTTO_649:
			img = mContext.getResources()
					.getDrawable(R.drawable.type_649);
			break;
		case Draw.TYPE_ONTARIO_49:
			img = mContext.getResources()
					.getDrawable(R.drawable.type_49);
			break;
		case Draw.TYPE_LOTTO_MAX:
			img = mContext.getResources()
					.getDrawable(R.drawable.type_max);
			break;
		case Draw.TYPE_POWERBALL:
			img = mContext.getResources()
					.getDrawable(R.drawable.type_pb);
			break;
		case Draw.TYPE_MEGAMILLION:
			img = mContext.getResources()
					.getDrawable(R.drawable.type_mega);
			break;
		// Unknown types yield null, and setImageDrawable(null) leaves the logo blank.
		default:
			img = null;
			break;
		}
		return img;
	}

	/**
	 * Set max million numbers view.
	 * 
	 * @param holder
	 * @param position
	 */
	private void setMaxMillionView(GroupViewHolder holder, int position) {

		// Max Millions numbers are shown only when the draw has winnings. With null or empty
		// winnings, the views stay as getGroupView reset them: hidden, with no button image.
		if (getGroup(position).getDraw().mm_winnings != null
				&& !getGroup(position).getDraw().mm_winnings.isEmpty()) {
			// The numbers are rebuilt on every bind, even when the section stays hidden, so
			// expanding later needs no rebind.
			NumbersViewGenerator.setMaxMillionsNumber(
					holder.numbersContainerMaxMillions, getGroup(position)
							.getDraw(), mContext);

			// expand or close max millions view
			if (getGroup(position).isExpandMaxMillions()) {
				holder.expandMaxMillionsButton.setImageDrawable(mContext
						.getResources().getDrawable(
								R.drawable.maxmillion_on));
				holder.numbersContainerMaxMillions
						.setVisibility(View.VISIBLE);
			} else {
				holder.expandMaxMillionsButton.setImageDrawable(mContext
						.getResources().getDrawable(
								R.drawable.maxmillion_off));
				holder.numbersContainerMaxMillions
						.setVisibility(View.GONE);
			}

			// The position is stored on the button because the listener below reads it at click
			// time, after the recycled row may have been bound to another group.
			holder.expandMaxMillionsButton.setTag(position);

			// close or expand Max Millions section.
			holder.expandMaxMillionsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int groupPosition = (Integer) v.getTag();
					// Walks three parents up from the button to the row that holds the Max
					// Millions container; this depends on the nesting in the group header layout.
					View parentView = (View) v.getParent().getParent()
							.getParent();
					View container = parentView
							.findViewById(R.id.nums_container_maxmillions);

					ScannedDraw group = getGroup(groupPosition);
					// The expanded flag lives on the ScannedDraw rather than the view, so
					// getGroupView restores the same state when the row is bound again.
					group.setExpandMaxMillions(!group.isExpandMaxMillions());
					if (!group.isExpandMaxMillions()) {
						container.setVisibility(View.GONE);
						((ImageView) v).setImageResource(R.drawable.maxmillion_off);
					} else {
						container.setVisibility(View.VISIBLE);
						((ImageView) v).setImageResource(R.drawable.maxmillion_on);
					}
				}
			});
		}
	}

	@Override
	public View getChildView(final int groupPosition,
			final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		View child = convertView;
		final ChildViewHolder holder;

		// The click listeners are attached only once per inflated row, so they read positions from
		// numberContainer tags rather than capturing groupPosition and childPosition.
		if (child == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			child = inflater.inflate(R.layout.list_item_history_ticket,
					null);

			holder = new ChildViewHolder();
			holder.numberContainer = (LinearLayout) child
					.findViewById(R.id.container2);
			holder.editButton = child
					.findViewById(R.id.history_ticket_edit_container);
			holder.doneButton = child
					.findViewById(R.id.history_ticket_done_container);

			holder.dateContainer = child.findViewById(R.id.date_container);
			holder.dateTextView = (TextView) child
					.findViewById(R.id.activity_ticket_date);

			holder.editButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks this row as the edit row; notifyDataSetChanged rebinds every row, so
					// any row that was editing before leaves edit mode.
					mEditableChildIndex = (Integer) holder.numberContainer
							.getTag(R.string.draw_position_tag);
					mEditableGroupIndex = (Integer) holder.numberContainer
							.getTag(R.string.draw_group_position_tag);
					notifyDataSetChanged();
				}
			});
			holder.doneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing both indices means no binding position matches, so every row
					// returns to view mode.
					mEditableChildIndex = -1;
					mEditableGroupIndex = -1;
					notifyDataSetChanged();
				}
			});

			holder.dateContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mEditableChildIndex = (Integer) holder.numberContainer
							.getTag(R.string.draw_position_tag);
					mEditableGroupIndex = (Integer) holder.numberContainer
							.getTag(R.string.draw_group_position_tag);
					// The dialog starts from the group's draw date, and that same value is
					// compared against the chosen date to detect "no change".
					Draw draw = mTickets.get(mEditableGroupIndex).getDraw();
					Ticket ticket = mTickets.get(mEditableGroupIndex)
							.getTickets().get(mEditableChildIndex);

					displayDateDialog(draw.date, ticket);
				}
			});

			child.setTag(holder);
		} else {
			holder = (ChildViewHolder) child.getTag();
		}

		// Refreshed on every bind so the listeners above always act on the row's current
		// positions.
		holder.numberContainer.setTag(R.string.draw_group_position_tag,
				groupPosition);
		holder.numberContainer.setTag(R.string.draw_position_tag,
				childPosition);

		// re-enable edit mode
		boolean edit = false;
		// Only the row matching both stored indices shows the done button and the date picker row;
		// all other rows show the edit button.
		if (mEditableGroupIndex == groupPosition
				&& mEditableChildIndex == childPosition) {
			holder.editButton.setVisibility(View.GONE);
			holder.doneButton.setVisibility(View.VISIBLE);
			holder.dateContainer.setVisibility(View.VISIBLE);
			edit = true;
		} else {
			holder.editButton.setVisibility(View.VISIBLE);
			holder.doneButton.setVisibility(View.GONE);
			holder.dateContainer.setVisibility(View.GONE);
		}

		// set tickets date
		holder.dateTextView.setText(LottoHelper.getFormatedDateByLocale(
				mContext, getGroup(groupPosition).getDraw().date));

		// set ticket numbers.
		setTicketNumbers(holder, groupPosition, childPosition, edit);

		// Lets the row take long presses; this adapter adds no long-press handler itself.
		child.setLongClickable(true);
		return child;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// ---------------------------------- ADVANCED METHODS
	// ------------------------------------------

	/**
	 * Set ticket numbers.
	 * 
	 * @param holder
	 * @param groupPosition
	 * @param childPosition
	 * @param edit
	 *            - Change edit mode.
	 */

	private void setTicketNumbers(ChildViewHolder holder, int groupPosition,
			int childPosition, boolean edit) {

		Ticket ticket = getChild(groupPosition, childPosition);
		Draw draw = getGroup(groupPosition).getDraw();

		// Clears the TicketLine views left over from whatever ticket this recycled row showed
		// before.
		holder.numberContainer.removeAllViews();

		for (int j = 0; j < ticket.lines.size(); j++) {
			TicketLine containerLine = new TicketLine(mContext, draw,
					ticket.lines.get(j).numbers);

			containerLine.setCallback(this);
			// The line index j is what updateListView later gets back as lineId to pick the line
			// to edit.
			containerLine.setInfo(childPosition, groupPosition, j);
			containerLine.setEdit(edit);

			holder.numberContainer.addView(containerLine);
		}
	}

	/**
	 * Display date dialog.
	 * 
	 * @param dateInMillis
	 * @param ticket
	 */
	private void displayDateDialog(final long dateInMillis,
			final Ticket ticket) {
		// The cast fails unless the adapter was built with an Activity context.
		TicketDatePickerDialog datePicker = new TicketDatePickerDialog(
				(Activity) mContext);
		datePicker.setDate(dateInMillis);
		datePicker
				.setOnClickListener(new TicketDatePickerDialog.OnClickListener() {

					@Override
					public void onPositiveButtonClick(long date) {

						// same date. do nothing
						if (dateInMillis == date) {
							// Picking the same date makes no database write and leaves edit mode
							// as it is.
							return;
						}

						updateTicketDate(date, ticket);
					}

					@Override
					public void onNegativeButtonClick() {
						// if the ticket has no date yet, give it the
						// current date.
						if (dateInMillis == -1) {
							updateTicketDate(LottoHelper.getCurrentDate(),
									ticket);
						}
					}

					@Override
					public void onDismiss() {
						// if the ticket has no date yet, give it the
						// current date.
						if (dateInMillis == -1) {
							updateTicketDate(LottoHelper.getCurrentDate(),
									ticket);
						}
					}
				});

		// Each outcome calls updateTicketDate at most once: positive with a new date, or
		// cancel/dismiss when the ticket had no date (-1).
		datePicker.show();
	}

	/**
	 * Update ticket date.
	 * 
	 * @param date
	 * @param ticket
	 */
	protected void updateTicketDate(long date, Ticket ticket) {
		// updated date
		// update tickets date.

		LottoDatabase db = new LottoDatabase(mContext).open();
		// The date is changed by deleting the ticket and creating it again with the same lines, so
		// the returned ticket is used from here on because its id may differ.
		db.deleteTicket(ticket, false);
		ticket = db.createDrawTicketLines(ticket.draw.type, date,
				ticket.lines);
		// Reloading instead of patching mTickets keeps group order and membership in step with the
		// new date.
		mTickets = db.getAllScannedTicketWithDraw();
		db.close();

		mEditableChildIndex = -1;
		mEditableGroupIndex = -1;
		notifyDataSetChanged();
		// Runs after the reload so the search sees the new list, matching on the recreated
		// ticket's id.
		scrollToTicket(ticket);
	}

	/**
	 * Display number picker dialog.
	 * 
	 * @param lineId
	 * @param ticket
	 */
	protected void showNumberPickerDialog(final int lineId, final Ticket ticket) {
		// Prepare for dialog

		// get number picker layout to attach
		LayoutInflater inflater = (LayoutInflater) mContext
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View npView = inflater.inflate(R.layout.fragment_number_picker, null);
		LinearLayout container = (LinearLayout) npView
				.findViewById(R.id.number_picker_container);

		// create
		Line line = ticket.lines.get(lineId);

		// Builds one picker per number in the line and stores them in numberPickers, which the set
		// button reads back by index.
		initNumberPickers(container, line);

		// create number picker dialog
		AlertDialog numberPickerDialog = new AlertDialog.Builder(mContext)
				.setTitle("Select numbers")
				.setView(npView)
				.setPositiveButton(R.string.picker_set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Picker i writes to slot i, so the line keeps the same length and
								// order; picker ranges come from neighbouring values when the
								// dialog opened.
								for (int i = 0; i < numberPickers.size(); i++) {
									int data = numberPickers.get(i).getValue();
									ticket.lines.get(lineId).numbers[i] = data;
								}

								// persistent data after setting.
								LottoDatabase db = new LottoDatabase(mContext)
										.open();
								// The database is written after the in-memory line changes, then
								// the list rebinds to show the new numbers.
								db.saveLine(null, ticket.lines.get(lineId),
										true); // update
								db.close();

								notifyDataSetChanged();
							}
						})
				// cancel button - do nothing.
				.setNegativeButton(R.string.picker_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();

		numberPickerDialog.show();
	}

	// -------------------------- NUMBER PICKER METHODS
	// --------------------------------------

	private void initNumberPickers(LinearLayout container, Line line) {
		// Replaced on each dialog, so the field always holds the pickers of the most recently
		// opened picker dialog.
		numberPickers = new ArrayList<NumberPicker>();

		for (int i = 0; i < line.numbers.length; i++) {
			int number = line.numbers[i];

			NumberPicker numberPicker = new NumberPicker(mContext);
			numberPicker.setMaxValue(getNumberPickerMaxValue(line.numbers, i,
					line.ticket));
			numberPicker.setMinValue(getNumberPickerMinValue(line.numbers, i,
					line.ticket));
			numberPicker.setValue(number);
			// Without wrapping, scrolling stops at the ends of the range instead of jumping from
			// max to min.
			numberPicker.setWrapSelectorWheel(false);

			// if type is Calotto, make last number with red color.
			if (LottoHelper.isCalotto(line.ticket.draw.type)
					&& i == line.numbers.length - 1) {
				setNumberPickerTextColor(numberPicker, Color.RED);
			} else {
				setNumberPickerTextColor(numberPicker, Color.BLACK);
			}

			container.addView(numberPicker);
			numberPickers.add(numberPicker);
		}
	}

	/**
	 * Keeps numbers ascending: a regular number can go up to one below its right neighbour, e.g.
	 * with numbers {3, 10, 22, 40} index 1 gets max 21. The last regular number gets the draw's
	 * maximum; for Calotto types the last slot is a bonus number with its own maximum, so the slot
	 * before it takes the draw maximum.
	 */
	private int getNumberPickerMaxValue(int[] numbers, int index, Ticket ticket) {
		if (index == numbers.length - 1) {
			return LottoHelper.isCalotto(ticket.draw.type) ? LottoHelper
					.getDrawMaxBonusNumber(ticket.draw.type) : LottoHelper
					.getDrawMaxNumber(ticket.draw.type);
		} else if (LottoHelper.isCalotto(ticket.draw.type)
				&& index == numbers.length - 2) {
			return LottoHelper.getDrawMaxNumber(ticket.draw.type);
		} else {
			return numbers[index + 1] - 1;
		}
	}

	/**
	 * Minimum value is one above the previous number; the first number and
	 * the Calotto bonus number start at 1.
	 * 
	 * @param numbers
	 * @param index
	 * @param ticket
	 * @return
	 */
	private int getNumberPickerMinValue(int[] numbers, int index, Ticket ticket) {
		// && binds tighter than ||, so this reads (last index and Calotto) or first index; e.g.
		// {3, 10, 22, 40} gives index 2 a minimum of 11.
		if (index == numbers.length - 1
				&& LottoHelper.isCalotto(ticket.draw.type) || index == 0) {
			return 1; // get from first.
		} else {
			return numbers[index - 1] + 1;
		}
	}

	// -----------------------------------------------------------------------------------------------------

	/*
	 * Use this method to update the Number Picker color: selected text and
	 * divider cannot be set via API android.
	 */
	void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = numberPicker.getChildAt(i);
			if (child instanceof EditText) {
				try {
					// Reaches NumberPicker's private selector wheel paint by field name; if the
					// field is missing or not readable, the exception is printed and the wheel
					// keeps its previous colour.
					Field selectorWheelPaintField = numberPicker.getClass()
							.getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker))
							.setColor(color);
					((EditText) child).setTextColor(color);
					// Redraws so the new paint colour is used at once.
					numberPicker.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delete ticket in database and then in the list.
	 * 
	 * @param groupPosition
	 * @param childPosition
	 */
	public void deleteTicket(int groupPosition, int childPosition) {
		LottoDatabase db = new LottoDatabase(mContext).open();
		// The database row goes first; then the in-memory list is trimmed so it matches without a
		// reload.
		db.deleteTicket(getChild(groupPosition, childPosition), false);
		db.close();
		getGroup(groupPosition).getTickets().remove(childPosition);
		// Leaves no empty header behind: if a group's only ticket is deleted, the group goes and
		// later groups move up one position.
		if (getGroup(groupPosition).getTickets().isEmpty()) {
			mTickets.remove(groupPosition);
		}
		notifyDataSetChanged();
	}

	/**
	 * Select the group containing the ticket.
	 * 
	 * @param ticket
	 */
	private void scrollToTicket(Ticket ticket) {
		// Linear search by ticket id; the first match selects its group and the search stops. If
		// no ticket matches, nothing changes.
		for (int i = 0; i < mTickets.size(); i++) {
			for (int j = 0; j < mTickets.get(i).getTickets().size(); j++) {
				if (mTickets.get(i).getTickets().get(j).id == ticket.id) {
					if (listView != null) {
						listView.setSelectedGroup(i);
					}
					return;
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * view holder class for quick access to the elements for each row
	 */
	static class ChildViewHolder {
		/**
		 * Holds one TicketLine per ticket line; its two position tags tell the row's click
		 * listeners which ticket they act on.
		 */
		public LinearLayout numberContainer;
		public View editButton;
		public View doneButton;
		public TextView dateTextView;
		public View dateContainer;
	}

	static class GroupViewHolder {
		public LinearLayout numbersContainer;
		public LinearLayout numbersContainerMaxMillions;
		public TextView date;
		public ImageView logo;
		public ImageView expandMaxMillionsButton;
	}
}
