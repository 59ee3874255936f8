/*
 * Shows the user's scanned lottery tickets grouped by draw in an expandable list, and saves a
 * ticket that arrives in the launching intent first. In onCreate a background thread stores or
 * remembers the incoming ticket and registers for the draw-update broadcast. Unless a draw
 * download is running, it then loads the ticket groups from the database and binds them on the UI
 * thread. Otherwise the broadcast receiver loads and binds them when the download finishes. Both
 * paths then select the draw named by push-notification extras and show a dialog for it, and back
 * or up may show an interstitial ad before finishing.
 */
package vxg.lotto.ont.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vxg.lotto.ont.LottoApplication;
import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.adapters.DrawAdapter;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.data.ScannedDraw;
import vxg.lotto.ont.data.Ticket;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.tasks.SubscribeTask;

public class TicketsHistoryActivity extends AppCompatActivity {
	/**
	 * One entry per draw, in database order; its index is the group position used by
	 * setDrawPosition and setTicketPosition.
	 */
	private ArrayList<ScannedDraw> mTickets;
	private ExpandableListView mLvTickets;
	private DrawAdapter mAdapter;

	private LinearLayout progress;

	/**
	 * Constant false, so onCreate always asks the helper for its alert dialog.
	 */
	private static final boolean calLot = false;

	private boolean enableAds = true;
	private static final boolean testAd = false;
	public InterstitialAd mInterstitialAd;
	private String deviceId;

	public static final String TICKET_ID_KEY = "ticket_id_key";
	public static final String TICKET_TYPE_KEY = "ticket_type_key";
	public static final String TICKET_DATE_KEY = "ticket_date_key";
	public static final String TICKET_NUMBERS_KEY = "ticket_numbers_key";

	/**
	 * Set from the intent or from the last saved ticket; -1 means there is nothing to scroll to,
	 * and it is reset to -1 once used.
	 */
	private long newTicketId = -1;

	/**
	 * Handles the end of a draw download: clears the application's download flag, reloads every
	 * ticket group and replaces the adapter. It then reruns setDrawPosition, so the push dialog
	 * can appear here when onCreate skipped loading.
	 */
	private BroadcastReceiver updateComliteReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Registered on the main thread's looper, so onReceive runs on the UI thread and may
			// touch the views directly.
			if(intent.getAction().equals(getString(R.string.draw_update_intent))) {
				((LottoApplication)getApplication()).isDownloadUpdates = false;
				LottoDatabase db = new LottoDatabase(TicketsHistoryActivity.this).open();
				mTickets = db.getAllScannedTicketWithDraw();
				
				mAdapter = new DrawAdapter(mTickets, TicketsHistoryActivity.this);
				mLvTickets.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				
		        initDrawAdapter();
		        setDrawPosition();
		        
		        progress.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("LottoD", "TicketsHistoryActivity. OnInitUI. OnCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_recent_tickets);

		mLvTickets = (ExpandableListView)findViewById(R.id.fragment_recent_tickets_lv);
		progress = (LinearLayout)findViewById(R.id.header_progress);

		initAd();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Database work and intent parsing run off the UI thread, and only view updates are posted
		// back with runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Must run before init so a ticket saved from the intent is already in the
				// database when the groups are loaded.
				initNewTicket();

				registerReceiver(updateComliteReceiver, new IntentFilter(getString(R.string.draw_update_intent)));

				// While a download is in progress this path loads nothing, and the receiver above
				// does the loading instead.
				if(!((LottoApplication)getApplication()).isDownloadUpdates) {
					init();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLvTickets.setEmptyView(findViewById(R.id.emptyElement));
							mAdapter.setListView(mLvTickets);
							mLvTickets.setAdapter(mAdapter);

							initDrawAdapter();
							setDrawPosition();

							progress.setVisibility(View.GONE);
							// Scrolling to a new ticket happens only on this path; the receiver
							// path does not do it.
							if(newTicketId != -1) {
								setTicketPosition(newTicketId);
								newTicketId = -1;
							}
						}
					});
				}
			}
		});
		thread.start();
		if(!calLot) {
			AlertDialog.Builder builder = LottoHelper.getAlertDialog(TicketsHistoryActivity.this);
			if (builder != null) {
				builder.show();
			}
		}
	}

	/**
	 * Runs on the background thread, so it only builds the list and adapter; binding to the view
	 * is left to the UI thread.
	 */
	private void init() {
		LottoDatabase db = new LottoDatabase(this).open();
		mTickets = db.getAllScannedTicketWithDraw();
		mAdapter = new DrawAdapter(mTickets, this);
	}

	public void initUI() {
		mLvTickets.setEmptyView(findViewById(R.id.emptyElement));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Pairs with the registerReceiver call in the thread started by onCreate.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(updateComliteReceiver);
		super.onDestroy();
	}

	private void initDrawAdapter() {
		registerForContextMenu(mLvTickets);
	}

	/**
	 * Without extras nothing happens. With a ticket id the ticket already exists and is only
	 * remembered for scrolling. With no id the ticket data is saved from the extras, unless i_type
	 * is "from_push" (missing i_type reads as "undef" and is saved).
	 */
	private void initNewTicket() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			long ticketId = b.getLong(TICKET_ID_KEY, -1);
			if (ticketId == -1) {
				String type = b.getString("i_type", "undef");
				if (!type.equals("from_push")) {
					saveTicketInfoToDb();
				}
			} else {
				newTicketId = ticketId;
			}
		}
	}

	/**
	 * Reads the ticket type, date string and number string from the extras and creates one ticket
	 * per date piece, all with the same lines.
	 */
	public void saveTicketInfoToDb() {
		Bundle b = getIntent().getExtras();
		int type = b.getInt(TICKET_TYPE_KEY, 0);
		String date = b.getString(TICKET_DATE_KEY);
		String numbersStr = b.getString(TICKET_NUMBERS_KEY);

		// Parsing lines of user combinations (LottoLine objects) from
		// string
		List<Line> lines = parseLines(type, numbersStr);

		LottoDatabase db = new LottoDatabase(this).open();
		// Split several drawings to more than one ticket
		String[] dates = date.split("-");
		for (String d : dates) {
			// Parsing string containing date into long format
			long dateInMillis = LottoHelper.parseAPIDateFormat(d);
			// An unparseable piece falls back to the current time instead of being skipped.
			if (dateInMillis == -1) {
				dateInMillis = System.currentTimeMillis();
			}
			// A null result creates no subscription and leaves newTicketId unchanged.
			Ticket ticket = db.createDrawTicketLines(type, dateInMillis, lines);
			if (ticket != null) {
				newTicketId = ticket.id;

				// Subscribe for a draw, the ticket assigned to
				new SubscribeTask(getApplicationContext(), ticket)
				.execute();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Demo builds get a different menu resource.
		if(LottoHelper.isDemo(this)) {
			getMenuInflater().inflate(R.menu.menu_history_demo, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_history, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			LottoHelper.flurryParametrEvent(LottoHelper.FLURRY_EVENT_MENU_PRESSED,
					LottoHelper.FLURRY_EVENT_MENU_PRESSED_PARAMETR, LottoHelper.FLURRY_EVENT_MENU_PRESSED_HELP);
			Intent intent = new Intent(this, TutorialActivity.class);
			intent.putExtra(TutorialActivity.FROM_CAMERA_ACTIVITY, true);
			startActivity(intent);
			result = true;
		} else if (id == R.id.menu_scan) {
			LottoHelper.flurryParametrEvent(LottoHelper.FLURRY_EVENT_MENU_PRESSED,
					LottoHelper.FLURRY_EVENT_MENU_PRESSED_PARAMETR, LottoHelper.FLURRY_EVENT_MENU_PRESSED_SCAN);
			Intent scanIntent = new Intent(TicketsHistoryActivity.this, CameraActivity.class);
			scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(scanIntent);
			result = true;
		} else if (id == R.id.menu_feedback) {
			LottoHelper.flurryParametrEvent(LottoHelper.FLURRY_EVENT_MENU_PRESSED,
					LottoHelper.FLURRY_EVENT_MENU_PRESSED_PARAMETR, LottoHelper.FLURRY_EVENT_MENU_PRESSED_SEND_FEEDBACK);
			LottoHelper.sendFeedback(this);
			result = true;
		} else if(id == android.R.id.home){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );

			finish();
			result = true;
		}else if (id == R.id.menu_change_region) {
			Intent intent = new Intent(this, RegionActivity.class);
			intent.putExtra(RegionActivity.NEED_FINISH_ACTIVITY, true);
			startActivity(intent);
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if(v.getId() == R.id.fragment_recent_tickets_lv){
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			// The delete menu is offered only for child rows, so onContextItemSelected only sees
			// child positions.
			if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.context_ticket_menu, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		// The packed position is split into the group (draw) and child (ticket) indexes that the
		// adapter's deleteTicket expects.
		int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);

		int id = item.getItemId();

		boolean result = false;
		if (id == R.id.menu_ticket_delete) {
			mAdapter.deleteTicket(groupPos, childPos);
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	// Called after the first UI init and after draw updates
	public void setDrawPosition(){
		Intent intent = getIntent();
		// Only pushes carrying both a draw date and a lottery id trigger selection and a dialog.
		if(intent.hasExtra("draw_date") && intent.hasExtra("lottery_id")) {
			final String date = intent.getStringExtra("draw_date");
			final int type = intent.getIntExtra("lottery_id", -1);

			// The push date is expected as "dd-MMM-yyyy" in English, for example "05-Jan-2016". If
			// parsing fails, longDate stays 0 and is matched against draw dates as 0.
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
			Date d;
			long longDate = 0l;
			try{
				d = format.parse(date);
				longDate = d.getTime();
			} catch (ParseException e){
				e.printStackTrace();
			}

			int i = 0;
			for (ScannedDraw scDraw : mTickets) {
				// i is incremented before the test, so i - 1 is the zero-based group index of the
				// matching draw.
				i++;
				if (scDraw.getDraw().type == type &&
					scDraw.getDraw().date == longDate) {
					final int selectedPosition = i - 1;
					mLvTickets.postDelayed(new Runnable() {
						@Override
						public void run() {
							mLvTickets.setSelectedGroup(selectedPosition);
							showDialogFromPush(true, String.format("%s %s", LottoHelper.getLotteryName(type), date));
						}
					}, 100);
					// Only the first matching draw is selected, and the "participated" dialog
					// appears once, from the delayed runnable.
					return;
				}
			}
			// Reached only when no scanned draw matches the push, meaning the user had no ticket
			// for that draw.
			showDialogFromPush(false, String.format("%s %s", LottoHelper.getLotteryName(type), date));
		}
	}
	/**
	 * Chooses the demo or pro dialog layout; both receive the lottery name and date as the title.
	 */
	private void showDialogFromPush(boolean participated, String title){
		if(LottoHelper.isDemo(this)){
			showDemoDialog(participated, title);
		} else {
			showProDialog(participated, title);
		}
	}

	/**
	 * Builds a dialog whose text links to the pro package's market page. Each button removes the
	 * push extras, so later setDrawPosition calls (for example after a draw update) do not show
	 * the dialog again.
	 */
	protected void showDemoDialog(boolean participated, String title) {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final View demoView = inflater.inflate(R.layout.fragment_demo_push, null);

		final AlertDialog demoDialog = new AlertDialog.Builder(this)
				.setView(demoView)
				.setPositiveButton(R.string.demo_from_push_positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + getString(R.string.pro_package_name)));
						startActivity(intent);
						getIntent().removeExtra("draw_date");
						getIntent().removeExtra("lottery_id");
					}
				})
				.setNegativeButton(R.string.demo_from_push_negative_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getIntent().removeExtra("draw_date");
						getIntent().removeExtra("lottery_id");
					}
				})
				.setTitle(title)
				.create();

			TextView tvPro = (TextView) demoView.findViewById(R.id.from_push_buy_text);
			// The resource text is quoted, so it is matched literally rather than as a regex.
			Pattern proPattern = Pattern.compile(Pattern.quote(getString(R.string.demo_link_pattern_from_push)));
			String scheme = "market://";
			Linkify.TransformFilter marketStoreFilter = new Linkify.TransformFilter() {
				public final String transformUrl(final Matcher match, final String url) {
					String packageName = getString(R.string.pro_package_name);
					return "details?id=" + packageName;
				}
			};

			// With all lines shown and participation, the main text is hidden. Otherwise it states
			// whether the user took part.
			if(participated) {
				if(LottoHelper.isShowAllLines(this)){
					demoView.findViewById(R.id.from_push_main_text).setVisibility(View.GONE);
				} else {
					((TextView) demoView.findViewById(R.id.from_push_main_text)).setText(getString(R.string.demo_from_push_yes_participated));
				}
			} else {
				((TextView) demoView.findViewById(R.id.from_push_main_text)).setText(getString(R.string.demo_from_push_no_participated));
			}

			if(LottoHelper.isShowAllLines(this)){
				((TextView) demoView.findViewById(R.id.from_push_buy_text)).setText(getString(R.string.demo_from_push_buy_text_all_lines));
			} else {
				((TextView) demoView.findViewById(R.id.from_push_buy_text)).setText(getString(R.string.demo_from_push_buy_text));
			}

			// Runs after the buy text is set, so links are found in the final text.
			Linkify.addLinks(tvPro, proPattern, scheme, null, marketStoreFilter);

			demoDialog.show();
			((TextView) demoView.findViewById(R.id.from_push_buy_text)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The pro build shows a dialog only when the user had no ticket for the pushed draw; the OK
	 * button clears the push extras.
	 */
	protected void showProDialog(boolean participated, String title) {
		if (!participated) {
			// SHOW DIALOG
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			final View demoView = inflater.inflate(R.layout.fragment_pro_push, null);

			final AlertDialog demoDialog = new AlertDialog.Builder(this)
					.setView(demoView)
					.setPositiveButton(R.string.pro_from_push_positive_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							getIntent().removeExtra("draw_date");
							getIntent().removeExtra("lottery_id");
						}
					}).setTitle(title).create();

			demoDialog.show();
		}
	}

	/**
	 * Scans every ticket in every group and selects the group holding ticketId. With no early
	 * exit, a later matching group would post its own selection after an earlier one.
	 */
	public void setTicketPosition(long ticketId){
		int i = 0;
		for(ScannedDraw scDraw : mTickets) {
			for(Ticket t : scDraw.getTickets()) {
				if(t.id == ticketId) {
					final int groupPosition = i;
					// The selection is posted to the list with a 100 ms delay rather than applied
					// directly.
					mLvTickets.postDelayed(new Runnable() {
						@Override
						public void run() {
							mLvTickets.setSelectedGroup(groupPosition);
						}
					}, 100);
				}
			}
			i++;
		}
	}

	/**
	 * Splits the flat number string into lines of the size used by this lottery type. For example,
	 * with 6 values per line, 12 numbers give lines [0,6) and [6,12), while 13 numbers give null
	 * because 13 % 6 != 0. A null from convertStringToNumbers is passed on as null.
	 */
	private List<Line> parseLines(int type, String numberStr) {

		List<Line> lines = new ArrayList<Line>();

		int valuesPerLine = LottoHelper.getNumberOfValuesPerLine(type);
		int[] numbers = LottoHelper.convertStringToNumbers(numberStr);
		if (numbers == null) {
			return null;
		}

		if (numbers.length % valuesPerLine != 0) {
			Log.e("LottoD", "LottoD. Wrong amount of numbers on a ticket line."
					+ " Number string: " + numberStr);
			return null;
		}

		// The loop runs while the line start is inside the array; the earlier check guarantees
		// each copied range is complete.
		for (int i = 0; i * valuesPerLine < numbers.length; i++) {
			int[] lineNumbers = Arrays.copyOfRange(numbers, i * valuesPerLine, (i+1) * valuesPerLine);
			lines.add(new Line(lineNumbers));
		}
		return lines;
	}

	private void initAd(){
		// Ads stay enabled only in demo builds, since the field starts true.
		enableAds = LottoHelper.isDemo(this) && enableAds;
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		deviceId = LottoHelper.md5(android_id).toUpperCase();

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		requestNewInterstitial();

		// Closing the ad finishes the activity, so a shown ad takes the place of the direct
		// finish() in onBackPressed.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				finish();
			}
		});
	}
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	public void onBackPressed() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams. FLAG_FORCE_NOT_FULLSCREEN );

		// The ad is shown only if ads are enabled, the ad has loaded and the helper allows an ad
		// on leaving history; otherwise the activity finishes at once.
		if(enableAds && mInterstitialAd.isLoaded() && LottoHelper.isShowAdOnExitHistory(this)) {
			mInterstitialAd.show();
		}else {
			finish();
		}
	}


	private void getTickets() {
		LottoDatabase db = new LottoDatabase(this).open();
	}
}
