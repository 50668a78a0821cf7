/*
 * Shows a financial entry list from a Caixa in a sectioned RecyclerView, with a month picker that
 * narrows the list to one calendar month and a footer showing the final balance for that period.
 * Seven display flags arrive as fragment arguments, are read in onCreate and are reapplied to a
 * new adapter each time the list is rebuilt. onResume must run its three setup calls in order: the
 * footer views are looked up first, setupRecyclerView then creates the Caixa on first use and
 * reads those views, and setupFilterData reads the Caixa's first entry date. Choosing a month
 * stores dateMin and dateMax and rebuilds the list. Options-menu items toggle the same flags, and
 * they are shown only in debug mode.
 */
package com.pridara.pra_vender.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Caixa;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.adapter.CaixaListAdapter;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.helpshift.Helpshift;
import com.rey.material.widget.Spinner;
import com.tonicartos.superslim.LayoutManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Caixa List Fragment - Shows Financial Data
 */
public class CaixaListaFragment extends DefaultFragment implements OnFragmentListner, SearchView.OnQueryTextListener {

	/**
	 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
	 * Each flag has its own key.
	 */
	private static final String KEY_DEFAULT_LINEAR_LAYOUT = "key_default_linear_layout";
	private static final String KEY_HEADER_STICK = "key_header_stick";
	private static final String KEY_MARGINS_FIXED = "key_margins_fixed";
	private static final String KEY_IN_LINE_HEADER = "key_in_line_header";
	private static final String KEY_DEFAULT_DEBUG_MODE = "key_default_debug_mode";
	private static final String KEY_SWIPE_TO_REFRESH = "key_swipe_to_refresh";
	private static final String KEY_ENDLESS_SCROLL = "key_endless_scroll";

	/**
	 * Current state of each display flag. The setters and the menu handlers update these, and
	 * setupRecyclerView reapplies them to every new adapter.
	 */
	private boolean mDefaultLinearLayout;
	private boolean mDefaultHeaderStick;
	private boolean mDefaultMarginsFixed;
	private boolean mDefaultInLineHeader;
	private boolean mDefaultDebugMode;
	private boolean mDefaultSwipeToRefresh;
	private boolean mDefaultEndlessScroll;

	private RecyclerView.OnScrollListener mScrollListener;
	private SwipeRefreshLayout mSwipeRefresh;
	private LayoutManager mLayoutManager;
	private CaixaListAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private Fragment mFragment;
	private View mFragmentView;
	private Caixa mCaixa;

	/**
	 * Header bitmask passed to the adapter: one sticky bit plus one header mode. setHeadersSticky
	 * and setHeaderMode each change only their own part.
	 */
	private int mHeaderDisplay;
	private Menu mMenu;

	// Menu dinamico
	private MenuItem mSearchMenu;
	private SearchView mSearchView;

	public static final CaixaListaFragment newInstance(boolean headersStick, boolean marginFixed, boolean areInlineHeader,
													   boolean isSwipeToRefreshEnabled, boolean isEndlessScrollEnabled,
													   boolean isLinearLayout, boolean isDebugModeActive) {
		// The Bundle is sized for exactly the seven flags written below.
		final CaixaListaFragment f = new CaixaListaFragment();
		final Bundle args = new Bundle(7);
		args.putBoolean(KEY_HEADER_STICK, headersStick);
		args.putBoolean(KEY_MARGINS_FIXED, marginFixed);
		args.putBoolean(KEY_IN_LINE_HEADER, areInlineHeader);
		args.putBoolean(KEY_SWIPE_TO_REFRESH, isSwipeToRefreshEnabled);
		args.putBoolean(KEY_ENDLESS_SCROLL, isEndlessScrollEnabled);
		args.putBoolean(KEY_DEFAULT_LINEAR_LAYOUT, isLinearLayout);
		args.putBoolean(KEY_DEFAULT_DEBUG_MODE, isDebugModeActive);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BNC Keys
		AppCore.bncProtect(getActivity().getApplicationContext());

		// A key absent from the arguments reads as false.
		mDefaultHeaderStick = getArguments().getBoolean(KEY_HEADER_STICK);
		mDefaultMarginsFixed = getArguments().getBoolean(KEY_MARGINS_FIXED);
		mDefaultInLineHeader = getArguments().getBoolean(KEY_IN_LINE_HEADER);
		mDefaultSwipeToRefresh = getArguments().getBoolean(KEY_SWIPE_TO_REFRESH);
		mDefaultEndlessScroll = getArguments().getBoolean(KEY_ENDLESS_SCROLL);
		mDefaultLinearLayout = getArguments().getBoolean(KEY_DEFAULT_LINEAR_LAYOUT);
		mDefaultDebugMode = getArguments().getBoolean(KEY_DEFAULT_DEBUG_MODE);

		mFragment = this;

		// Initialize the Video Tutorial Preference
		mKeyPreferenceVideoTutorial = getActivity().getResources().getString(R.string.preferences_video_tutorial_caixa);
		startTutorialVideoYoutube(getActivity(), false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without this call the fragment never receives onCreateOptionsMenu or
		// onOptionsItemSelected.
		this.setHasOptionsMenu(true);

		// Only the views are looked up here. Data binding waits for onResume, which runs again
		// each time the fragment returns to the foreground.
		mFragmentView = inflater.inflate(R.layout.fragment_list_caixa, container, false);

		mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
		mSwipeRefresh = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.swipeContainer);
		return mFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// BNC Keys
		AppCore.bncProtect(getActivity().getApplicationContext());
		// Run code again to pickup new changes to config
		setupBottomLayout();
		setupRecyclerView();
		setupFilterData();
	}

	// Bottom layout with fixed info about the Caixa
	private TextView mTextViewSaldoData, mTextViewSaldoValor;

	public void setupBottomLayout() {
		// These lookups must come before setupRecyclerView, which writes the balance into
		// mTextViewSaldoValor.
		mTextViewSaldoData = (TextView) mFragmentView.findViewById(R.id.text_view_saldo_data);
		mTextViewSaldoValor = (TextView) mFragmentView.findViewById(R.id.text_view_saldo_valor);
	}

	// Filter by date
	private Spinner mSpinnerData;
	/**
	 * Period bounds shared by the spinner listener, which writes them, and setupRecyclerView,
	 * which passes them to setPeriodo. They keep their values between resumes.
	 */
	Date dateMax, dateMin;

	public void setupFilterData() {

		mSpinnerData = (Spinner) mFragmentView.findViewById(R.id.spinner_data);

		// Popula as datas de escolha
		ArrayList<String> datas = new ArrayList<>();
		// mCaixa must already exist, so setupRecyclerView has to run before this method. With no
		// entries yet, the list falls back to the current month only.
		Date primeiraData = mCaixa.contaCorrente.getPrimeiroLancamento();
		Date actualDate = new Date();
		if (primeiraData == null) {
			primeiraData = actualDate;
		}

		// Parser para mostrar só MESANO
		DateFormat formatter = new SimpleDateFormat("MMMM/yyyy");

		Calendar beginCalendar = Calendar.getInstance();
		Calendar finishCalendar = Calendar.getInstance();

		beginCalendar.setTime(primeiraData);
		// The start is moved to day 1 of the first entry's month, and the end to day 2 of the
		// current month. Because day 2 always falls after day 1, the first entry's month is still
		// listed. Example: first entry on 15 March and today 10 May gives end dates 2 May, 2 April
		// and 2 March, all after 1 March, so the list is MAY, APRIL, MARCH. At 2 February the loop
		// stops.
		beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
		beginCalendar.set(Calendar.HOUR, 0);
		beginCalendar.set(Calendar.MINUTE, 0);
		beginCalendar.set(Calendar.SECOND, 0);
		beginCalendar.set(Calendar.MILLISECOND, 0);
		finishCalendar.setTime(actualDate);
		finishCalendar.set(Calendar.DAY_OF_MONTH, 2);
		finishCalendar.set(Calendar.HOUR, 0);
		finishCalendar.set(Calendar.MINUTE, 0);
		finishCalendar.set(Calendar.SECOND, 0);
		finishCalendar.set(Calendar.MILLISECOND, 0);

		while (finishCalendar.after(beginCalendar)) {
			// Labels are added newest first, so position 0 is the current month. Each label is
			// upper-cased in the default locale.
			String date = formatter.format(finishCalendar.getTime()).toUpperCase();
			datas.add(date);
			finishCalendar.add(Calendar.MONTH, -1);
		}

		// Set up o adaptador para as datas
		ArrayAdapter<String> escolhaDataAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner_caixa_item, datas);
		escolhaDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The spinner is rebuilt on every resume, so any views it already holds are cleared before
		// the new adapter is attached.
		mSpinnerData.removeAllViews();
		mSpinnerData.setAdapter(escolhaDataAdapter);

		// Ação ao mudar a data
		mSpinnerData.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(Spinner parent, View view, int position, long id) {
				DateFormat formatter = new SimpleDateFormat("MMMM/yyyy");
				Calendar calendar = Calendar.getInstance();
				try {
					// If parsing fails, calendar keeps the current time, so the filter falls back
					// to the current month.
					calendar.setTime(formatter.parse(mSpinnerData.getSelectedItem().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The parsed label gives midnight on day 1 of that month. dateMax keeps that time
				// of day, so it points to the start of the month's last day, not its end.
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				dateMin = calendar.getTime();
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				dateMax = calendar.getTime();
				// Each selection rebuilds the adapter, layout manager and footer for the new
				// period.
				setupRecyclerView();
			}
		});
	}

	public void setupRecyclerView() {

		// A fresh LayoutManager is needed on each rebuild because it is attached again to the
		// RecyclerView below.
		mLayoutManager = new LayoutManager(getActivity());

		// On first use the period defaults to the current month. Day 1 and the last day both keep
		// the current time of day.
		if (mCaixa == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			dateMin = calendar.getTime();
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			dateMax = calendar.getTime();
			mCaixa = new Caixa();
		}

		// Seta o período correto
		mCaixa.contaCorrente.setPeriodo(dateMin, dateMax);

		// Atualiza campos fixos
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		// The balance always shows exactly two decimals, grouped in the default locale. For
		// example, 1234.5 shows as "R$ 1,234.50" in an English locale.
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		mTextViewSaldoValor.setText("R$ " + numberFormat.format(mCaixa.contaCorrente.saldoFinal));

		mAdapter = new CaixaListAdapter(this, mHeaderDisplay, mCaixa.contaCorrente.lancamentos);
		// The setters all use mAdapter, so they must run after it is created. setHeadersSticky
		// runs before setInlineHeader, and setHeaderMode then keeps the sticky bit while adding
		// the mode bit.
		setLinearLayout(mDefaultLinearLayout);
		setHeadersSticky(mDefaultHeaderStick);
		setMarginsFixed(mDefaultMarginsFixed);
		setInlineHeader(mDefaultInLineHeader);
		setSwipeToRefresh(mDefaultSwipeToRefresh);
		setEndlessScroll(mDefaultEndlessScroll);

		// The listener is created only once. On later rebuilds it is removed before it is added
		// again, so it stays registered a single time and is not called more than once per scroll.
		if (mScrollListener == null) {
			mScrollListener = new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					// The soft keyboard is hidden as soon as a drag or fling starts, for example
					// while the user is typing in the search view.
					if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        UtilViews.hideSoftKeyboard(getActivity());
                    }
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// The pull-to-refresh gesture is allowed while scrolling if either the
					// swipe-to-refresh flag or the endless-scroll flag is on.
					if (mDefaultSwipeToRefresh || mDefaultEndlessScroll) {
						mSwipeRefresh.setEnabled(true);
					} else {
						mSwipeRefresh.setEnabled(false);
					}
				}
			};
			mRecyclerView.addOnScrollListener(mScrollListener);
		} else {
			mRecyclerView.removeOnScrollListener(mScrollListener);
			mRecyclerView.addOnScrollListener(mScrollListener);
		}
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
	}

	public void setSwipeToRefresh(final boolean isSwipeToRefreshEnabled) {
		mDefaultSwipeToRefresh = isSwipeToRefreshEnabled;

		// The listener keeps the flag value from the time it was set. Calling this method again
		// replaces the listener, which updates that value.
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (isSwipeToRefreshEnabled) {
					refreshAsync(0);
				}
			}
		});
		mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.purple));
	}

	public void setLinearLayout(boolean isLinearLayout) {
		mAdapter.setIsLinearLayout(isLinearLayout);
	}

	public void setEndlessScroll(final boolean isEndlessScrollEnabled) {
		mDefaultEndlessScroll = isEndlessScrollEnabled;
	}

	public void refreshAsync(final int addToItemsCount) {
		// This only turns on the refresh indicator. addToItemsCount is not read.
		mSwipeRefresh.setRefreshing(true);
	}

	// Menu Dinamico
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so items added by another fragment do not remain next to this
		// fragment's menu.
		menu.clear();

		// Inclui o menu desse Fragmento
		inflater.inflate(R.menu.menu_caixa, menu);

		// Search Menu Adapter
		mSearchMenu = menu.findItem(R.id.search);
		// The search item is hidden, but its SearchView is still wired to the adapter's filter.
		mSearchMenu.setVisible(false);

		mSearchView = (SearchView) mSearchMenu.getActionView();
		mSearchView.setOnQueryTextListener(this);

		mSearchView.setQueryHint("Pesquise aqui...");

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// The query goes to the adapter filter unchanged, including the empty string. Returning
		// false lets the SearchView keep its default behaviour.
		String searchFilter = query.isEmpty() ? "" : query;
		mAdapter.getFilter().filter(searchFilter);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is about to be shown, so the check marks always follow the
		// current flags.
		setupDefaultListConfigurationsPopup(menu);
		super.onPrepareOptionsMenu(menu);
	}

	public void setupDefaultListConfigurationsPopup(Menu menu) {
		mMenu = menu;
		// Configurações do HeaderMenu
		final MenuItem stickyItem = mMenu.findItem(R.id.action_sticky);
		stickyItem.setChecked(mDefaultHeaderStick);

		final MenuItem fixedMarginsItem = mMenu.findItem(R.id.action_fixed_margins);
		fixedMarginsItem.setChecked(mDefaultMarginsFixed);

		final MenuItem pullToRefreshItem = mMenu.findItem(R.id.action_swipe_to_refresh);
		pullToRefreshItem.setChecked(mDefaultSwipeToRefresh);

		final MenuItem endlessScrollItem = mMenu.findItem(R.id.action_endeless_scrollview);
		endlessScrollItem.setChecked(mDefaultEndlessScroll);

		final MenuItem headerInlineItem = mMenu.findItem(R.id.action_header_inline);
		final MenuItem headerStart = menu.findItem(R.id.action_header_start);

		// The inline and start items form a pair, and only one of them is updated here, depending
		// on the flag.
		if (mDefaultInLineHeader) {
			headerInlineItem.setChecked(mDefaultInLineHeader);
		} else {
			headerStart.setChecked(mDefaultInLineHeader);
		}

		// Configuração do grupo de HeaderMenu
		final MenuItem headergroup = mMenu.findItem(R.id.menu_header_mode);

		// Define visibilidade dos botões de CONFIGURAÇÃO DE LISTA de acordo com
		// o DEBUG MODE
		if (!mDefaultDebugMode) {
			stickyItem.setVisible(false);
			fixedMarginsItem.setVisible(false);
			pullToRefreshItem.setVisible(false);
			endlessScrollItem.setVisible(false);
			headergroup.setVisible(false);
		}
	}

	public void setInlineHeader(boolean areInlineHeader) {
		mDefaultInLineHeader = areInlineHeader;
		// 1 = headers inline, 2 = headers at the start
		if (areInlineHeader) {
			setHeaderMode(LayoutManager.LayoutParams.HEADER_INLINE);
		} else {
			setHeaderMode(LayoutManager.LayoutParams.HEADER_ALIGN_START);
		}
	}

	public void setHeaderMode(int mode) {
		// Keep only the sticky bit (0x10) and apply the new mode
		mHeaderDisplay &= LayoutManager.LayoutParams.HEADER_STICKY;
		mHeaderDisplay |= mode;
		// Every header change is passed at once to the current adapter. setupRecyclerView passes
		// the stored value again to each new adapter.
		mAdapter.setHeaderDisplay(mHeaderDisplay);
	}

	public void setHeadersSticky(boolean areHeadersSticky) {
		mDefaultHeaderStick = areHeadersSticky;
		// Only the sticky bit is set or cleared, so the current header mode is kept.
		mHeaderDisplay = areHeadersSticky ? mHeaderDisplay | LayoutManager.LayoutParams.HEADER_STICKY : mHeaderDisplay & (~LayoutManager.LayoutParams.HEADER_STICKY);
		mAdapter.setHeaderDisplay(mHeaderDisplay);
	}

	public void setMarginsFixed(boolean areMarginsFixed) {
		mDefaultMarginsFixed = areMarginsFixed;
		// The change is stored in the flag first, so the next rebuild of the list keeps it.
		mAdapter.setMarginsFixed(areMarginsFixed);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		// Put a boolean with the current state of the menu
		final boolean checked = item.isChecked();

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.ajuda:
				HashMap<String, String> customMetadata = new HashMap<String, String>();
				// The screen name is sent to the help service as metadata along with the FAQ
				// request.
				customMetadata.put("tela", "CaixaListaFragment");
				Helpshift.showFAQs(getActivity(), customMetadata);
				break;
			case R.id.assistir_video_tutorial:
				startTutorialFromOverflowMenuVideoYoutube(getActivity());
				break;
			case R.id.action_header_inline:
				// The two header mode items act like radio buttons: tapping the one that is
				// already checked does nothing.
				if (!checked) {
					item.setChecked(true);
					setInlineHeader(true);
				}
				break;
			case R.id.action_header_start:
				if (!checked) {
					item.setChecked(true);
					setInlineHeader(false);
				}
				break;
			case R.id.action_fixed_margins:
				// Each checkable flag is flipped through its setter, and the menu item is then
				// given the same new state.
				setMarginsFixed(!checked);
				item.setChecked(!checked ? true : false);
				break;
			case R.id.action_sticky:
				setHeadersSticky(!checked);
				item.setChecked(!checked ? true : false);
				break;
			case R.id.action_swipe_to_refresh:
				setSwipeToRefresh(!checked);
				item.setChecked(!checked ? true : false);
				break;
			case R.id.action_endeless_scrollview:
				setEndlessScroll(!checked);
				item.setChecked(!checked ? true : false);
				break;
			default:
				// Any item not handled here goes to the parent fragment, and its result decides
				// whether the event is consumed.
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onResultListner(boolean onResult) {
		if (onResult) {
			// INVISIBLE hides the list but keeps its space in the layout, so nothing around it
			// shifts.
			mRecyclerView.setVisibility(View.INVISIBLE);
		} else {
			mRecyclerView.setVisibility(View.VISIBLE);
		}
	}
}
