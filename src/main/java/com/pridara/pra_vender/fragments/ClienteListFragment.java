/*
 * Shows the app's own client list, filled from Contacts.getListContact(), and links each entry to
 * the phone's contacts provider. After contacts permissions are granted on API 23 and later, the
 * views are built and a chained refresh queries the provider once per listed client, one loader at
 * a time, then reloads the list into the adapter. Picking or creating a contact in the system
 * contacts app comes back through onActivityResult, which starts a loader; its onLoadFinished
 * dispatches on the request code to add, check or update the contact. Every query goes through
 * getContactContracts, which needs contactLoaderId advanced after each load so the next call
 * builds a fresh loader.
 */
package com.pridara.pra_vender.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.activity.ClienteActivity;
import com.pridara.pra_vender.adapter.ClienteListViewAdapter;
import com.pridara.pra_vender.database.models.Contacts;
import com.pridara.pra_vender.interfaces.ClienteAdapterOnTapListener;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.helpshift.Helpshift;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * The fragment is itself the SearchView's query-text and search-click listener. It must be hosted
 * by a ClienteActivity, since setupColor casts its host to that type.
 */
public class ClienteListFragment extends DefaultFragment implements SearchView.OnQueryTextListener, View.OnClickListener, MultiplePermissionsListener {

    private static final String TAG = "PravenderAPP";

    /**
     * Each code serves two purposes: it is a startActivityForResult request code, and it is the
     * tag getContactContracts hands to onLoadFinished to choose what to do with the loaded row.
     */
    private static final int REQUEST_ADD_NEW_SEARCH_CONTACT = 1;
    private static final int REQUEST_ADD_NEW_CONTACT = 2;
    private static final int REQUEST_UPDATE_LIST_CONTACT = 3;
    private static final int REQUEST_CHECK_REMOVED_CONTACT = 4;
    private static final int REQUEST_ADD_NEW_CONTACT_AND_ENTER_VIEW_MODE = 5;
    private static final int REQUEST_UPDATE_CONTACT = 6;
    private static final int REQUEST_UPDATE_CONTACT_AND_ENTER_VIEW_MODE = 7;

    /**
     * Static so that the static setResultsMessage can reach it. It holds the view from whichever
     * fragment ran setupRecyclerView last, and is null until one has.
     */
    private static LinearLayout mViewnoResults;
    private Activity mActivity;
    /**
     * Replaced by getListContactBanco after each insert or completed refresh. updateContact edits
     * an entry's fields in place before persisting it.
     */
    private ArrayList<Contacts>  mListContact;
    private RecyclerView recyclerView;
    private FloatingActionsMenu mFloatingActionMenu;
    private FloatingActionButton mFloatingActionSearch;
    private FloatingActionButton mFloatingActionAdd;
    private SearchView mSearchView;
    private MenuItem mSearchMenu;
    private View mFragmentView;
    private ClienteListViewAdapter mAdapter;
    /**
     * Both come from the launching intent. mModeVendasCatalogo decides what a tap on a client
     * does, and together with mModeEntrega it picks the theme.
     */
    private boolean mModeVendasCatalogo;
    private boolean mModeEntrega;

    /**
     * Copies of the tutorial preference flags, read at the start of each setupTourGuide call.
     * Saving a preference later does not change these fields.
     */
    private boolean mTutorialAddClienteAlreadyShow;
    private boolean mTutorialSearchAlreadyShow;
    /**
     * Set once the search tutorial has been shown, so later layout passes skip it for the rest of
     * this instance's life.
     */
    private boolean isAlreadyOpen;
    private TourGuide mTutorialHandlerAddClient;
    private TourGuide mTutorialHandlerSearch;

    /**
     * Last query typed, kept so the filter can be reapplied after the list is reloaded.
     */
    private String mSearchString = "";
    /**
     * Kept so the step-by-step menu item can force a layout callback with dispatchOnGlobalLayout.
     */
    private ViewTreeObserver mViewTreeObserver;
    /**
     * Starts at 1 and is bumped by updateLoaderIdAndClose after each handled load. initLoader
     * reuses an existing loader that has the same id, and that loader still carries its old URI,
     * so every new request needs an unused id.
     */
    public int contactLoaderId = 1;
    /**
     * Provider contact id (getIdContact) of the contact last tapped or created. It is used to open
     * that contact in the viewer and to query it again when the viewer returns.
     */
    private long update_list_contact_mode_action_view_id = 0;
    /**
     * Index into mListContact of the next client the chained refresh will query; reset to 0 when
     * the chain ends.
     */
    private int update_list_contact_count = 0;
    /**
     * Ensures the automatic expansion of the action menu for short lists happens at most once per
     * fragment instance.
     */
    private boolean mFloatingAlreadyOpened;
    private boolean checkPermission;

    /**
     * Runs before onCreateView, so the client list and the mode flags are ready by the time the
     * views are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        initializeActivity();
    }

    /**
     * Reads the two mode flags from the host activity's intent, keyed by string resources. Each
     * flag defaults to false when its extra is absent.
     */
    private void initializeActivity(){
        Log.i(TAG, "ClienteListViewFragment: onCreate");
        mActivity = getActivity();

        Intent intent = getActivity().getIntent();
        mModeVendasCatalogo = intent.getBooleanExtra(getActivity().getResources().getString(R.string.retorno_selecao_cliente_id), false);
        mModeEntrega = intent.getBooleanExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega), false);

        // Needed for onCreateOptionsMenu to be called. That method creates the SearchView that
        // clearSearch and the search tutorial rely on.
        setHasOptionsMenu(true);
        getListContactBanco();

        setupColor();
    }

    /**
     * Both flags together give EntregaTheme, and the catalogue flag alone gives VendaTheme. Any
     * other case, including mModeEntrega alone, gives ClienteTheme. Each branch then recolors the
     * toolbar to match.
     */
    public void setupColor() {
        // Throws ClassCastException if the host is not a ClienteActivity.
        ClienteActivity clienteActivity = (ClienteActivity) mActivity;

        //Setup da Cor
        if(mModeVendasCatalogo && mModeEntrega){
            clienteActivity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(clienteActivity, clienteActivity.getToolbar());
        }else if(mModeVendasCatalogo) {
            clienteActivity.setTheme(R.style.VendaTheme);
            UtilColor.setupActivityColor(clienteActivity, clienteActivity.getToolbar());
        }else{
            clienteActivity.setTheme(R.style.ClienteTheme);
            UtilColor.setupActivityColor(clienteActivity, clienteActivity.getToolbar());
        }
    }

    /**
     * Only the field is replaced. Callers that already handed the list to the adapter follow this
     * with mAdapter.updateList, as addContactData and updateListContactView do.
     */
    public void getListContactBanco(){
        //Busca os Contatos
        mListContact = Contacts.getListContact();
    }

    /**
     * On API 23 and later the views are wired only after the permission callback reports a grant,
     * so the returned view may briefly have no listeners. Below API 23, permissions are granted at
     * install, so setup runs at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_client, container, false);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkPermission();
        }else{
            setupViews();
        }

        return mFragmentView;
    }

    /**
     * Asks Dexter for both contacts permissions in one request, and setupViews runs only when
     * every one is granted. A refusal shows a dialog that cannot be cancelled by back or by an
     * outside tap. One button closes the host activity and the other repeats the whole request, so
     * the loop continues until the user grants or leaves.
     */
    public void checkPermission(){

        Dexter.checkPermissions(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if(report.areAllPermissionsGranted()){
                    //Configura as Views
                    setupViews();
                }else{
                   AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                   builder.setTitle(mActivity.getResources().getString(R.string.permissao_title))
                    .setMessage(mActivity.getResources().getString(R.string.permissao_content))
                    .setCancelable(false)
                    .setNegativeButton(mActivity.getResources().getString(R.string.permissao_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Without both permissions the screen has nothing to show, so refusing
                            // closes the host activity.
                            mActivity.finish();
                        }
                    })
                    .setPositiveButton(mActivity.getResources().getString(R.string.permissao_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Asks again for both permissions, not only the one refused.
                            checkPermission();
                        }
                    }).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Lets the system permission prompt go ahead without showing an explanation first.
                token.continuePermissionRequest();
            }
        }, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * The order matters. setupTourGuide reads mFloatingActionMenu, which setupFloatButtons
     * assigns, and setupRecyclerView creates mAdapter before any loader callback can use it.
     */
    public void setupViews(){

        setupFloatButtons();
        setupRecyclerView();
        setupTourGuide();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {

    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

    }

    /**
     * The search icon lives in the toolbar menu and may not exist yet, so the search tutorial
     * waits in a global layout listener on the window's decor view. It needs the add tutorial
     * already seen, the search one unseen, and more than 10 clients: with 11 it can show, with 10
     * it cannot. mTutorialAddClienteAlreadyShow is not refreshed when the add tutorial below is
     * saved, so the search tutorial can only appear on a later call.
     */
    private void setupTourGuide() {

        mTutorialSearchAlreadyShow = UtilCore.readPreferences(mActivity, mActivity.getResources().getString(R.string.preferences_tutorial_client_list_fragment_search));
        mTutorialAddClienteAlreadyShow = UtilCore.readPreferences(mActivity, mActivity.getResources().getString(R.string.preferences_tutorial_client_list_fragment_add));

        mViewTreeObserver = mActivity.getWindow().getDecorView().getViewTreeObserver();

        if(mViewTreeObserver.isAlive()){
            mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Null until the options menu is inflated; the listener then just waits for a
                    // later layout pass.
                    View searchButton = mActivity.findViewById(R.id.search);

                    if(searchButton != null){

                        if(isAlreadyOpen){
                            return;
                        }

                        // Strictly more than 10 clients are needed before search is suggested.
                        if(mListContact.size() > 10){

                            if(mTutorialAddClienteAlreadyShow && !mTutorialSearchAlreadyShow){

                                ToolTip toolTipSearch = new ToolTip()
                                        .setTitle(mActivity.getResources().getString(R.string.tutorial_client_list_fragment_search_title))
                                        .setDescription(mActivity.getResources().getString(R.string.tutorial_client_list_fragment_search_description))
                                        .setBackgroundColor(mActivity.getResources().getColor(R.color.cliente_primary_color))
                                        .setTextColor(mActivity.getResources().getColor(R.color.branco))
                                        .setGravity(Gravity.LEFT | Gravity.BOTTOM)
                                        .setShadow(true);

                                // Ties the tooltip and pointer to the search icon; tapping the
                                // dark overlay clears the tutorial.
                                mTutorialHandlerSearch = TourGuide.init(mActivity).with(TourGuide.Technique.Click)
                                        .setPointer(new Pointer())
                                        .setToolTip(toolTipSearch)
                                        .setOverlay(new Overlay().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mTutorialHandlerSearch.cleanUp();
                                            }
                                        })
                                        .setEnterAnimation(UtilViews.enterAnimation())
                                        .setExitAnimation(UtilViews.exitAnimation()))
                                        .playOn(mActivity.findViewById(R.id.search));
                                        // Stored as soon as the tutorial starts, so later screens
                                        // do not offer it again, while isAlreadyOpen stops repeats
                                        // within this instance.
                                        UtilCore.saveEditPreferences(mActivity, mActivity.getResources().getString(R.string.preferences_tutorial_client_list_fragment_search), true);
                                        isAlreadyOpen = true;
                            }
                        }
                    }
                }
            });
        }

        // Opens the action menu once when the list is short. With 0, 1 or 2 clients the add
        // choices are shown; with 3 or more the menu stays closed.
        if(!mFloatingActionMenu.isExpanded() && !mFloatingAlreadyOpened && mListContact.size() < 3){

            mFloatingActionMenu.expand();
            mFloatingAlreadyOpened = true;
        }

        // A first-time user sees the add tutorial anchored on the expanded action menu. The flag
        // is saved at once, so the tutorial shows only once unless it is reset from the menu.
        if(!mTutorialAddClienteAlreadyShow){
            mFloatingActionMenu.expand();
            ToolTip toolTipAddClient = new ToolTip()
                    .setTitle(mActivity.getResources().getString(R.string.tutorial_client_list_fragment_add_title))
                    .setDescription(mActivity.getResources().getString(R.string.tutorial_client_list_fragment_add_description))
                    .setBackgroundColor(mActivity.getResources().getColor(R.color.cliente_primary_color))
                    .setTextColor(mActivity.getResources().getColor(R.color.branco))
                    .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .setShadow(true);

            mTutorialHandlerAddClient = TourGuide.init(mActivity).setToolTip(toolTipAddClient)
                    .setOverlay(new Overlay().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTutorialHandlerAddClient.cleanUp();
                        }
                    })
                    .setEnterAnimation(UtilViews.enterAnimation())
                    .setExitAnimation(UtilViews.exitAnimation()))
                    .playOn(mFloatingActionMenu);
                    // Saving here, rather than when the overlay is dismissed, marks the tutorial
                    // as seen even if the user leaves mid-way.
                    UtilCore.saveEditPreferences(mActivity, mActivity.getResources().getString(R.string.preferences_tutorial_client_list_fragment_add), true);
        }
    }

    /**
     * Each button first clears the add tutorial, if one was created, so its overlay does not stay
     * on screen once the user acts.
     */
    private void setupFloatButtons(){

        mFloatingActionMenu = (FloatingActionsMenu) mFragmentView.findViewById(R.id.multiple_actions);
        mFloatingActionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            //Remove o TouGuide do botão de Adicionar
            if(mTutorialHandlerAddClient != null){
                mTutorialHandlerAddClient.cleanUp();
            }
            }
        });

        mFloatingActionSearch = (FloatingActionButton) mFragmentView.findViewById(R.id.action_search);
        mFloatingActionSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Remove o TouGuide do botão de Adicionar
                if(mTutorialHandlerAddClient != null){
                    mTutorialHandlerAddClient.cleanUp();
                }

                // Lets the user pick an existing contact. The chosen contact's URI returns in
                // onActivityResult under REQUEST_ADD_NEW_SEARCH_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, REQUEST_ADD_NEW_SEARCH_CONTACT);

            }
        });

        mFloatingActionAdd = (FloatingActionButton) mFragmentView.findViewById(R.id.action_add);
        mFloatingActionAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Remove o TouGuide do botão de Adicionar
                if(mTutorialHandlerAddClient != null){
                    mTutorialHandlerAddClient.cleanUp();
                }

                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                // Asks the contacts editor to return here once saving completes. The new contact's
                // URI then arrives under REQUEST_ADD_NEW_CONTACT.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intent, REQUEST_ADD_NEW_CONTACT);
            }
        });
    }

    /**
     * Builds the list, its no-results view and the tap handler, then starts the chained refresh of
     * every client against the contacts provider.
     */
    private void setupRecyclerView() {

        //Configura o RecyclerView
        recyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Starts hidden; setResultsMessage shows or hides it later.
        mViewnoResults = (LinearLayout) mFragmentView.findViewById(R.id.noResults);
        mViewnoResults.setVisibility(View.GONE);

        //Evento de rolar lista
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling hides the keyboard, so an open search box does not cover the
                // list while scrolling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    //Esconde o Teclado
                    UtilViews.hideSoftKeyboard(mActivity);
                }
            }
        });


        //Configura o itens do Adapter
        mAdapter = new ClienteListViewAdapter(mActivity, mListContact);
        // In selection mode, the caller receives the client's getId() value rather than its
        // provider id, under the same key that switched the mode on, and the host activity closes.
        // Otherwise the provider id is remembered and the provider is queried first.
        // checkContactRemoved opens the viewer only when a row comes back, so a contact deleted
        // from the phone is not opened.
        mAdapter.setOnTapListener(new ClienteAdapterOnTapListener() {
            @Override
            public void onTapView(Contacts contact) {

                if(mModeVendasCatalogo){
                    //Retorna com o contato selecionado
                    //Cria um intent para passar informações de retorno ao Catalogo de Venda
                    Bundle bundle = new Bundle();
                    bundle.putLong(mActivity.getResources().getString(R.string.retorno_selecao_cliente_id), contact.getId());
                    //Cria intent de retorno
                    Intent intentSelecaoCliente = new Intent();
                    //Atribui o bundle ao intent
                    intentSelecaoCliente.putExtras(bundle);
                    //Retorna o Intent chamando o método setResult
                    mActivity.setResult(Activity.RESULT_OK, intentSelecaoCliente);
                    mActivity.finish();

                }else {

                    //Guarda o ID do contato clicado
                    update_list_contact_mode_action_view_id = contact.getIdContact();

                    //Pega o Uri através do id do Contato clicado
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, update_list_contact_mode_action_view_id);

                    //Verifica se o contato ainda existe e o abre no app de contatos
                    getContactContracts(contactUri, REQUEST_CHECK_REMOVED_CONTACT);
                }
            }
        });
        // The adapter is set before the chained refresh starts, so the final updateListContactView
        // has an adapter to update. With an empty list the chain ends at once and no reload
        // happens.
        recyclerView.setAdapter(mAdapter);

        //Atualiza a lista de contatos
        recursiveUpdateListContact();
    }

    /**
     * Clears first so the host's items and this fragment's items do not both appear. The
     * SearchView then reports text changes and icon taps back to this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        inflater.inflate(R.menu.menu_cliente, menu);
        mSearchMenu = menu.findItem(R.id.search);
        mSearchView = (SearchView) mSearchMenu.getActionView();
        mSearchView.setQueryHint("Pesquise aqui...");
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSearchClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The help item opens the Helpshift FAQ with a metadata entry naming this screen. The
     * step-by-step item marks both tutorials unseen and runs setupTourGuide again. It then fires
     * the layout listeners at once instead of waiting for the next layout pass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i("PraVenderAPP", "ProductListActivity: onOptionsItemSelected(Item: " + item + ")");
        boolean result;
        switch (item.getItemId()){
            case R.id.ajuda:
                HashMap metas = new HashMap();
                metas.put("tela", "ClienteListaFragment");
                Helpshift.showFAQs(mActivity, metas);
                result = true;
                break;
            case R.id.passo_a_passo:
                UtilCore.saveEditPreferences(mActivity, mActivity.getResources().getString(R.string.preferences_tutorial_client_list_fragment_search), false);
                UtilCore.saveEditPreferences(mActivity, mActivity.getResources().getString(R.string.preferences_tutorial_client_list_fragment_add), false);
                setupTourGuide();
                mViewTreeObserver.dispatchOnGlobalLayout();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Called when the search icon is tapped; stops the search tutorial so it does not overlap the
     * open search box.
     */
    @Override
    public void onClick(View v) {
        //Para o TourGuide da Busca
        if(mTutorialHandlerSearch != null){
            mTutorialHandlerSearch.cleanUp();
        }
    }

    /**
     * Filters on every keystroke. Returning false keeps SearchView's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        searchInAdapter(newText);
        return false;
    }

    //Modulo para fazer a busca nos itens dentro do ClienteListAdapter
    public void searchInAdapter(String search){

        // Stores the query first so updateListContactView can reapply it after a reload. Both
        // branches send the same string to the adapter's filter; an empty query is passed
        // unchanged.
        mSearchString = search;

        if (mSearchString.isEmpty()) {
            mSearchString = "";
            mAdapter.getFilter().filter(mSearchString);
        } else {
            mAdapter.getFilter().filter(mSearchString);
        }
    }

    /**
     * Collapses the search box if it is open. It uses mSearchView, set in onCreateOptionsMenu, so
     * it must not run before the menu exists.
     */
    public void clearSearch(){

        if(!mSearchView.isIconified()){
            mSearchView.setIconified(true);
        }
    }

    /**
     * Filtering already happens as the text changes, so submitting adds nothing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Static so code without a fragment reference can toggle the no-results view: true shows it
     * and false hides it. It acts on the view stored by the last setupRecyclerView, and a null
     * argument throws when unboxed.
     */
    public static void setResultsMessage(Boolean result){

        if(result){
            mViewnoResults.setVisibility(View.VISIBLE);
        }else{
            mViewnoResults.setVisibility(View.GONE);
        }
    }

    /**
     * Repeats the onCreate call each time the fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
    }

   /**
    * A successful pick or insert carries a contact URI, which is loaded and stored. A
    * REQUEST_UPDATE_CONTACT result skips the first branch even when it is OK, so the remembered
    * contact is queried again whatever the result code. A cancelled pick or insert, or one without
    * data, is ignored.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

       super.onActivityResult(requestCode, resultCode, data);
       //Verifica se o usuário acessou o contatos
       // The contact viewer's return reloads its contact whatever the result code.
       if(resultCode == Activity.RESULT_OK && requestCode != REQUEST_UPDATE_CONTACT){

           // An OK result with any other code does nothing here, because the else-if branches
           // below are not reached.
           switch (requestCode){

               case REQUEST_ADD_NEW_SEARCH_CONTACT:
                   //Evento ao se clicar em um dos contatos
                   if(data != null){
                       Uri selectedContactUri = data.getData();
                       //Através do Uri passado, conectar contentProvider
                       //e atribuir os dados a classe Contact daí adiciona no Banco de Dados
                       getContactContracts(selectedContactUri, REQUEST_ADD_NEW_SEARCH_CONTACT);
                   }
                break;

               case REQUEST_ADD_NEW_CONTACT:
                   //Evento ao inserir um NOVO CONTACT
                   if(data != null){
                       Uri selectedContactUri = data.getData();
                       //Através do Uri passado, conectar contentProvider
                       //e atribuir os dados a classe Contact daí adiciona no Banco de Dados
                       getContactContracts(selectedContactUri, REQUEST_ADD_NEW_CONTACT);
                   }
                   break;
           }

       }else if(requestCode == REQUEST_UPDATE_LIST_CONTACT){
           //Atualiza a lista de contatos
           recursiveUpdateListContact();
       }else if(requestCode == REQUEST_UPDATE_CONTACT){
           //Atualizar a lista de contatos específico
           //Pega o ID do contato do item modificado anteriormente
           Uri contactUriActionViewMode = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, update_list_contact_mode_action_view_id);
           // Reads again the contact last opened in the viewer, so edits made there reach the
           // local entry and the refreshed list.
           getContactContracts(contactUriActionViewMode, REQUEST_UPDATE_CONTACT);

       }
   }


    /**
     * Queries the provider for one listed client by its provider id. The load lands in
     * updateListContactProperties, which advances the chain.
     */
    public void updateListContact(Contacts contact){

            //Pega o Uri através do id do Contato
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getIdContact());
            getContactContracts(contactUri, REQUEST_UPDATE_LIST_CONTACT);
    }

    //Faz o Update de uma maneira recursiva
    public boolean recursiveUpdateListContact(){

        // Not recursive on the call stack: each call starts one loader and returns, and that
        // loader's callback calls this again. With 3 clients, counts 0, 1 and 2 each start a
        // query. After the third load the count is 3, this returns false, and
        // updateListContactView reloads the list and resets the count.
        boolean result = false;

        if(update_list_contact_count < mListContact.size()){
            updateListContact(mListContact.get(update_list_contact_count));
            result = true;
        }

        return result;
    }

    /**
     * Single entry point for every provider query. It creates a loader for the given URI and
     * captures requestCode in the callbacks, so onLoadFinished knows which handler to run. The try
     * covers only the loader setup; exceptions thrown later inside the callbacks fall outside it.
     */
    public void getContactContracts(final Uri contractUri, final int requestCode){

        try{

            ((FragmentActivity)mActivity).getSupportLoaderManager().initLoader(contactLoaderId, new Bundle(), new LoaderManager.LoaderCallbacks<Cursor>() {

                // The projection must keep these four columns, since getContactData and
                // getContactTelefone read each of them by name.
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    //Pega os dados do contato
                    String[] projectionFields = new String[] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER
                    };

                    // Queries the given URI directly. A single-contact URI yields at most one row,
                    // and the handlers read only the first or last row.
                    return new CursorLoader(mActivity, contractUri, projectionFields, null, null, null);
                }

                // Dispatches on the request code captured when the loader was made. Each handler
                // is responsible for closing the cursor and advancing contactLoaderId.
                // REQUEST_UPDATE_CONTACT writes the changes first and then reloads the whole list.
                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


                    if (requestCode == REQUEST_ADD_NEW_CONTACT) {
                        addNewContact(data);

                    } else if (requestCode == REQUEST_ADD_NEW_SEARCH_CONTACT) {
                        addNewContactSearch(data);

                    } else if(requestCode == REQUEST_UPDATE_LIST_CONTACT){
                        updateListContactProperties(data);

                    }else if(requestCode == REQUEST_CHECK_REMOVED_CONTACT) {
                        checkContactRemoved(data);

                    }else if(requestCode == REQUEST_ADD_NEW_CONTACT_AND_ENTER_VIEW_MODE){
                        // The contact is stored first, because addNewContact sets the remembered
                        // id that enterActionViewMode then opens.
                        addNewContact(data);
                        enterActionViewMode();
                    }else if(requestCode == REQUEST_UPDATE_CONTACT){
                        updateContact(data);
                        updateListContactView();
                    }
                }

                // Opens the remembered contact in the system viewer. Its return reaches
                // onActivityResult as REQUEST_UPDATE_CONTACT and triggers a new query.
                private void enterActionViewMode(){
                    //Entra no modo visualização do contato
                    //Pega o Uri através do id do Contato
                    Uri contactUriViewMode = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, update_list_contact_mode_action_view_id);
                    //Abrir as informações relativas ao contato clicado.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(contactUriViewMode);
                    startActivityForResult(intent, REQUEST_UPDATE_CONTACT);
                }

                // A row means the contact still exists in the provider, and it is opened. No row
                // means it is gone, and the tap only closes the cursor.
                private void checkContactRemoved(Cursor cursor){

                    //Verifica se a lista NÃO está vazia
                    if (cursor.moveToFirst()) {

                        //Atualiza o ID do loader para a próxima requisição
                        //Fecha o cursor do loader ANTERIOR
                        updateLoaderIdAndClose(cursor);

                        enterActionViewMode();
                    } else {
                        updateLoaderIdAndClose(cursor);
                    }
                }

                // Reloads the list and hands it to the adapter. It resets the chain counter so the
                // next full refresh starts at index 0, and reapplies the last query so the visible
                // filter survives the reload.
                private void updateListContactView() {
                    //Atualiza a lista de contatos
                    getListContactBanco();
                    mAdapter.updateList(mListContact);
                    //Reseta a flag
                    update_list_contact_count = 0;
                    //Atualiza a view com o teto buscado anteriormente
                    searchInAdapter(mSearchString);
                }

                public void retrieveContactRemoved(Uri contactUriToDelete){

                        //Pega o ID do Uri do contato marcado para deletar
                        long contactToDelete = ContentUris.parseId(contactUriToDelete);
                        Contacts myContact = null;

                            for (Contacts contact : mListContact) {
                                if(contactToDelete == contact.getIdContact()){
                                    myContact = contact;
                                    break;
                                }
                        }

                        if(myContact != null){

                            String newDisplayName = myContact.getName();
                            String newPhone = myContact.getPhone();
                            String newEmail = myContact.getEmail();
                            String newAddress = myContact.getAddress();
                            //Cria um novo contato
                            ArrayList <ContentProviderOperation> ops = new ArrayList<>();
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .build());
                            //Coloca o novo endereço
                            if(!TextUtils.isEmpty(newAddress)) {
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, newAddress)
                                        .build());
                            }
                            //Coloca o novo nome
                            if(!TextUtils.isEmpty(newDisplayName)){
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newDisplayName)
                                        .build());
                            }
                            //Coloca o novo telefone
                            if(!TextUtils.isEmpty(newPhone)) {
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhone)
                                        .build());
                            }
                            //Coloca o novo email
                            if(!TextUtils.isEmpty(newEmail)) {
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, newEmail)
                                        .build());
                            }
                        }
                    }

                    // Copies name, lookup key, email and phone from the fresh provider row into
                    // the list entry with the same provider id, then persists it with
                    // Contacts.updateContact. The address is not copied. With no row or no match
                    // nothing is written, but the cursor is still closed and the loader id
                    // advanced.
                    private void updateContact(Cursor cursor){

                        if (cursor.moveToFirst()) {

                            //Captura todas as informações do contato
                            Contacts contactUpdate = getContactData(cursor);

                            //Compara o ID dos contatos com o ID do item clicado atualmente
                            for(Contacts contact: mListContact){

                                //Atualiza o contato
                                if(contactUpdate.getIdContact() == contact.getIdContact()){
                                    contact.setName(contactUpdate.getName());
                                    contact.setLookupKey(contactUpdate.getLookupKey());
                                    contact.setEmail(contactUpdate.getEmail());
                                    contact.setPhone(contactUpdate.getPhone());

                                    // Stops at the first matching entry, so only one entry per
                                    // provider id is updated.
                                    Contacts.updateContact(contact);
                                    break;
                                }
                            }
                        }
                        //Atualiza o ID do loader para a próxima requisição
                        //Fecha o cursor do loader ANTERIOR
                        updateLoaderIdAndClose(cursor);
                    }

                    // Closes the cursor and bumps the loader id before asking for the next client,
                    // so the next initLoader call creates a new loader rather than reusing this
                    // one. The row is not read here: each step only advances the counter, and the
                    // end of the chain reloads the list.
                    private void updateListContactProperties(Cursor cursor) {
                        //Atualiza o ID do loader para a próxima requisição
                        //Fecha o cursor do loader ANTERIOR
                        updateLoaderIdAndClose(cursor);

                        //Contadora para fazer a contagem da execução recursiva
                        update_list_contact_count += 1;
                        //Faz a atualização de todos os contatos de maneira recursiva
                        if(!recursiveUpdateListContact()){
                            updateListContactView();
                        }
                    }

                    // Adds the picked contact unless a list entry already has the same provider
                    // id. A duplicate shows a short toast and collapses the search box instead.
                    private void addNewContactSearch(Cursor cursor) {

                        if (cursor.moveToFirst()) {

                            Contacts newContact = getContactData(cursor);
                            boolean alreadyAddToList = false;
                            //Verifica se o contato já foi adicionado
                            for(Contacts contact: mListContact){

                                if(contact.getIdContact() == newContact.getIdContact()){

                                    alreadyAddToList = true;
                                    break;
                                }
                            }

                            if(!alreadyAddToList){

                                addContactData(newContact);

                            }else{
                                Toast.makeText(mActivity, "Contato já adicionado", Toast.LENGTH_SHORT).show();
                                clearSearch();
                            }

                            //Atualiza o ID do loader para a próxima requisição
                            //Fecha o cursor do loader ATUAL
                            updateLoaderIdAndClose(cursor);
                        }
                    }

                    // For the create-and-view code it takes the last row and stores its provider
                    // id for enterActionViewMode; otherwise it takes the first row. Either way the
                    // contact is inserted through addContactData and the cursor is closed.
                    private void addNewContact(Cursor cursor){

                        //Adiciona o novo contato na lista de contatos
                        //Verifica se é o modo CRIAR NOVO, mas ir diretamente pro modo VIEW
                        if(requestCode == REQUEST_ADD_NEW_CONTACT_AND_ENTER_VIEW_MODE){

                            //Verifica se a lista NÃO está vazia e se existe a última linha (último contato)
                            if(cursor.moveToLast()){

                                //Captura todas as informações do contato
                                Contacts newContact = getContactData(cursor);
                                //Salva o último contato
                                addContactData(newContact);
                                //Salva o ID do contato para entrar no modo visualizar
                                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                //Transforma o ID em Long e joga na variável
                                update_list_contact_mode_action_view_id = new Long(contactId);
                                //Atualiza o Loader ID e fecha o cursor
                                updateLoaderIdAndClose(cursor);
                            }
                        }else {
                            //Verifica se a lista NÃO está vazia
                            if (cursor.moveToFirst()) {

                                //Captura todas as informações do contato
                                Contacts newContact = getContactData(cursor);
                                //Salva o contato
                                addContactData(newContact);
                                //Atualiza o ID do loader para a próxima requisição
                                //Fecha o cursor do loader ATUAL
                                updateLoaderIdAndClose(cursor);
                            }
                        }
                    }

                    // Builds an unsaved Contacts from the current row. A null or empty display
                    // name becomes the placeholder "(Sem nome)", and the _ID string is parsed into
                    // a Long. Email, phone and address each come from a separate provider query by
                    // that id.
                    public Contacts getContactData(Cursor cursor){

                        Contacts newContact = new Contacts();

                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        if (TextUtils.isEmpty(name))
                            name = "(Sem nome)";

                        newContact.setName(name);
                        newContact.setIdContact(new Long(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))));
                        newContact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                        newContact.setEmail(getContactEmail(newContact.getIdContact()));
                        newContact.setPhone(getContactTelefone(cursor, newContact.getIdContact()));
                        newContact.setAddress(getContactEndereco(newContact.getIdContact()));

                        return newContact;
                    }

                    // Returns the first postal address row for the contact, or an empty string
                    // when there is none. The id and MIME type are passed as selection arguments.
                    // StructuredPostal.DATA holds the formatted address.
                    private String getContactEndereco(Long idContact){

                        String    where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        String[] params = new String[] {
                                Long.toString(idContact),
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

                        Cursor addrCur = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);

                        String endereco = "";

                        try {

                            // With several addresses, only the first row in the provider's order
                            // is kept.
                            if (addrCur.moveToFirst()){
                                //Pega o endereço do contato
                                endereco = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                            }

                        } finally {
                            // Close the cursor to avoid memory leaks
                            if (addrCur != null) {
                                addrCur.close();
                            }
                        }

                        return endereco;
                    }

                    // Returns the first email row for the contact, or an empty string. The id is
                    // joined into the selection text, and since it is a Long it adds only a
                    // number. With several emails, only the first row in the provider's order is
                    // kept.
                    private String getContactEmail(Long idContact){
                        String email = "";
                        Cursor cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + idContact, null, null);
                        try {

                            if (cursor.moveToFirst()) {
                                //Verifica qual a coluna que está o DATA (DATA1)
                                int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                                //Pega o email do contato
                                email = cursor.getString(emailIdx);
                            }

                        } finally {
                            // Close the cursor to avoid memory leaks
                            if (cursor != null) {
                                cursor.close();
                            }

                        }

                        return email;
                    }

                    // HAS_PHONE_NUMBER is read from the loader row as text and parsed. The phone
                    // table is queried only when the value is above 0, and the first number found
                    // is returned. A contact without numbers gets an empty string without a second
                    // query.
                    private String getContactTelefone(Cursor cursor, Long idContact){

                        // Get all phone numbers.
                        String phone = "";

                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                            Cursor phones = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + idContact, null, null);

                            try {

                                if (phones.moveToFirst()) {
                                    //Verifica qual a coluna que está o DATA (DATA1)
                                    int idxPhone = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                                    //Pega o telefone do contato
                                    phone = phones.getString(idxPhone);
                                }

                            } finally {
                                // Close the cursor to avoid memory leaks
                                if (phones != null) {
                                    phones.close();
                                }
                            }
                        }

                        return phone;
                    }

                    // Inserts through the Contacts model, then reloads the whole list instead of
                    // appending, so the adapter shows what Contacts.getListContact() now returns.
                    // It also collapses the search box.
                    public void addContactData(Contacts contact){
                        Contacts.insertContact(contact);
                        getListContactBanco();
                        mAdapter.updateList(mListContact);
                        clearSearch();
                    }

                    // Handlers call this once per load, so the next getContactContracts call uses
                    // an unused id. With a reused id, initLoader would return the existing loader,
                    // still bound to its old URI.
                    public void updateLoaderIdAndClose(Cursor cursor){
                        //Atualiza o ID do loader para a próxima requisição
                        contactLoaderId++;
                        //Fecha o cursor
                        if(cursor != null) cursor.close();
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {

                    }
                });

        }catch (Exception e){
            // Any exception from loader setup is handed to UtilCore.crashlyticsLogException and
            // execution goes on, so that request produces no result.
            UtilCore.crashlyticsLogException(e);
        }

    }
}
