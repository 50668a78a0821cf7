/*
 * Shows the user's profile as an editable form, fills it from a Perfil object, checks the input
 * and writes the edited values back. onCreate creates the Perfil, and onCreateView reads it to
 * fill the fields. onCreateView then attaches input masks and watchers that raise one change flag
 * per field. The save button runs validate and then saveChanges, which copies only the flagged
 * fields into the Perfil before calling its save. Terms acceptance comes back from a privacy
 * dialog through onFinishDialogFragment, which can tick the checkbox that validate requires.
 */
package com.pridara.pra_vender.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.MaskEditTextChangedListner;
import com.pridara.pra_vender.Utils.Perfil;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilCpfCnpj;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the dialog listener so the privacy dialog opened by showPoliticaPrivacidadeDialog can
 * report the user's answer through onFinishDialogFragment.
 */
public class PerfilFragment extends DefaultFragment implements PoliticaPrivacidadeDialogFragment.DialogListner {
    private EditText mNomeCompletoEditText;
    private EditText mCPFEditText;
    private EditText mTelefoneEditText;
    private EditText mGeneroEditText;
    private EditText mNascimentoEditText;
    private EditText mEmailEditText;
    private EditText mCepEditText;
    private CheckBox mCheckBoxTermosDeUso;

    private Button mButtonSalvar;
    private LinearLayout mParentView;
    private LinearLayout mLayoutTermosDeUso;

    /**
     * Null until the date picker first opens. It is kept afterwards, so reopening the picker
     * starts on the last chosen date.
     */
    private Calendar mCalSeceleted;
    /**
     * Pattern used both to show the stored birthday and to format a picked date, so birthday text
     * set by this code always has the dd/MM/yyyy form.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Created in onCreate. onCreateView reads it at once, so it relies on onCreate having run
     * first.
     */
    private Perfil mPerfil = null;

    // Only fields the user actually edited are written back to the profile
    private boolean isChangedName = false;
    private boolean isChangedEmail = false;
    private boolean isChangedBirthday= false;
    private boolean isChangedPhone= false;
    private boolean isChangedGender= false;
    private boolean isChangedCPF= false;
    private boolean isChangedCEP = false;
    /**
     * Set only in onFinishDialogFragment and never reset to false.
     */
    private boolean isChangedTerms = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        setHasOptionsMenu(false);
        mPerfil = new Perfil();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
    }

    @Override
    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_perfil, container, false);
        mParentView = fragmentView.findViewById(R.id.parent_view);

        mCPFEditText = fragmentView.findViewById(R.id.cpf);
        mNomeCompletoEditText = fragmentView.findViewById(R.id.nome);
        mEmailEditText = fragmentView.findViewById(R.id.email);
        mNascimentoEditText = fragmentView.findViewById(R.id.nascimento);
        mGeneroEditText = fragmentView.findViewById(R.id.genero);
        mTelefoneEditText = fragmentView.findViewById(R.id.telefone);
        mCepEditText = fragmentView.findViewById(R.id.cep);
        mButtonSalvar = fragmentView.findViewById(R.id.botao_salvar);
        mLayoutTermosDeUso = fragmentView.findViewById(R.id.layout_termos_de_uso);
        mCheckBoxTermosDeUso = fragmentView.findViewById(R.id.check_box_termos_de_uso);
        mLayoutTermosDeUso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPoliticaPrivacidadeDialog();
            }
        });

        // When the terms are not yet accepted, the box starts unchecked and enabled. Once
        // accepted, it stays checked and disabled, so it cannot be unticked here.
        if(!mPerfil.getTermoUso()) {
            mCheckBoxTermosDeUso.setChecked(false);
            mCheckBoxTermosDeUso.setEnabled(true);
        } else {
            mCheckBoxTermosDeUso.setChecked(true);
            mCheckBoxTermosDeUso.setEnabled(false);
        }

        // Fields are filled before their TextWatchers are registered further down, so loading the
        // profile raises no change flags. Registering the watchers first would mark every field as
        // changed, and saveChanges would then write all of them.
        mNomeCompletoEditText.setText(""+mPerfil.getName());

        if(mPerfil.getEmail() != null) {
            mEmailEditText.setText(""+mPerfil.getEmail());
        }

        if(mPerfil.getBirthday() != null) {
            try {
                if (mPerfil.getBirthday() != null) {
                    String date = mSimpleDateFormat.format(mPerfil.getBirthday()).toString();
                    mNascimentoEditText.setText(date);
                }
            } catch (Exception e) {
                UtilCore.crashlyticsLogException(e);
            }
        }

        if(mPerfil.getGender() != null) {
            // Stored codes "M" and "F" are shown as their labels. Any other code leaves the field
            // empty, and validate then rejects it.
            if (mPerfil.getGender().equals("M")) {
                mGeneroEditText.setText("Masculino");
            } else if (mPerfil.getGender().equals("F")) {
                mGeneroEditText.setText("Feminino");
            }
        }

        // The stored phone is set before this mask listener is attached, so that setText passes
        // through no listener.
        MaskEditTextChangedListner phoneMask =  new MaskEditTextChangedListner("(##) ####-#####",mTelefoneEditText);
        mTelefoneEditText.setText(""+mPerfil.getPhone());
        mTelefoneEditText.addTextChangedListener(phoneMask);

        // Overridden only so that afterTextChanged raises isChangedCPF after the mask's own
        // handling. The other two overrides just forward to the parent.
        MaskEditTextChangedListner cpfMask =  new MaskEditTextChangedListner("###.###.###-##",mCPFEditText){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s,start,before,count);

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                super.beforeTextChanged(s,start,count,after);
            }

            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                isChangedCPF = true;
            }
        };
        mCPFEditText.setText(""+ mPerfil.getCPF());
        mCPFEditText.addTextChangedListener(cpfMask);


        // Same pattern as the CPF mask, raising isChangedCEP after each edit.
        MaskEditTextChangedListner cepMask =  new MaskEditTextChangedListner("#####-###",mCepEditText){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s,start,before,count);

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                super.beforeTextChanged(s,start,count,after);
            }

            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                isChangedCEP = true;
            }
        };
        mCepEditText.setText(""+mPerfil.getCep());
        mCepEditText.addTextChangedListener(cepMask);


        ScrollView scrollView = fragmentView.findViewById(R.id.scroll_view);
        // Any touch on the scroll area hides the keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UtilViews.hideSoftKeyboard(getActivity());
                return false;
            }
        });

        // Birthday and gender change only through pickers. removeFocus runs first so the keyboard
        // is closed before the picker appears.
        mNascimentoEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFocus();
                showSelecaoDeData();
            }
        });

        mGeneroEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFocus();
                showGenero(view);
            }
        });

        mButtonSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving happens only when every check in validate passes. Otherwise a toast is
                // shown and the per-field errors stay visible.
                if(validate()){
                    saveChanges();
                }else{
                    Toast.makeText(getActivity(), "Preencha os campos corretamente", Toast.LENGTH_LONG).show();
                }
            }
        });

        mNomeCompletoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                isChangedName = true;
            }
        });

        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                isChangedEmail = true;
            }
        });

        mTelefoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                isChangedPhone = true;
            }
        });

        // onDateSet fills this field with setText, so picking a date also fires this watcher and
        // marks the birthday as changed.
        mNascimentoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                isChangedBirthday = true;
            }
        });

        // Also fires when the gender popup sets the text, so choosing an item marks the gender as
        // changed.
        mGeneroEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                isChangedGender = true;
            }
        });

        return fragmentView;
    }

    /**
     * Copies only flagged fields into the Perfil, as the raw text shown. Birthday goes in as a
     * dd/MM/yyyy string, and gender as its label, for example "Feminino" rather than "F". The
     * activity closes only when save returns true. On false, no message appears and the form stays
     * open.
     */
    private void saveChanges() {
        if(isChangedName){
            mPerfil.setName(mNomeCompletoEditText.getText().toString());
        }
        if(isChangedEmail){
            mPerfil.setEmail(mEmailEditText.getText().toString());
        }
        if(isChangedGender){
            mPerfil.setGender(mGeneroEditText.getText().toString());
        }
        if(isChangedBirthday){
            mPerfil.setBirthday( mNascimentoEditText.getText().toString());
        }
        if(isChangedPhone){
            mPerfil.setPhone(mTelefoneEditText.getText().toString());
        }
        if(isChangedCPF){
            mPerfil.setCPF(mCPFEditText.getText().toString());
        }
        if(isChangedCEP){
            mPerfil.setCEP(mCepEditText.getText().toString());
        }
        if(isChangedTerms){
            mPerfil.setTermoUso(true);
        }
        if(mPerfil.save()){
            Toast.makeText(getActivity(), "Salvo", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

    }

    /**
     * Checks every field without stopping at the first failure, so each bad field gets its own
     * error in one pass. Birthday is not checked. The result is true only if no check cleared
     * valid.
     */
    public boolean validate() {
        boolean valid = true;
        String nome = mNomeCompletoEditText.getText().toString();

        String cpf = mCPFEditText.getText().toString();

        String genero = mGeneroEditText.getText().toString();
        String telefone = mTelefoneEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String cep = mCepEditText.getText().toString();

        if (TextUtils.isEmpty(nome)) {
            mNomeCompletoEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_obrigatorio));
            valid = false;
        } else {
            mNomeCompletoEditText.setError(null);
        }

        if (TextUtils.isEmpty(cpf)) {
            mCPFEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_obrigatorio));
            valid = false;
        } else {
            mCPFEditText.setError(null);
        }

        // Runs after the emptiness check on the same field, and its setError replaces the earlier
        // one. The CPF field's final error state is therefore decided by this check alone.
        if (!UtilCpfCnpj.isValidCPF(cpf)) {
            mCPFEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_cpf_invalido));
            valid = false;
        } else {
            mCPFEditText.setError(null);
        }

        if(TextUtils.isEmpty(genero)) {
            mGeneroEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_obrigatorio));
            valid = false;
        } else {
            mGeneroEditText.setError(null);
        }

        if(TextUtils.isEmpty(telefone)) {
            mTelefoneEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_obrigatorio));
            valid = false;
        } else {
            mTelefoneEditText.setError(null);
        }

        if(TextUtils.isEmpty(email)) {
            mEmailEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_obrigatorio));
            valid = false;
        } else {
            mEmailEditText.setError(null);
        }

        if (TextUtils.isEmpty(cep)) {
            mCepEditText.setError(getActivity().getResources().getString(R.string.validacao_campo_obrigatorio));
            valid = false;
        } else {
            mCepEditText.setError(null);
        }

        if(!mCheckBoxTermosDeUso.isChecked()) {
            // An empty error string is enough to put the error marker on the checkbox without a
            // message.
            mCheckBoxTermosDeUso.setError("");
            valid = false;
        } else {
            mCheckBoxTermosDeUso.setError(null);
        }

        return valid;
    }

    /**
     * The title of the chosen menu item is copied into the field as is. That text is what
     * saveChanges later stores as the gender.
     */
    public void showGenero(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mGeneroEditText.setText(item.getTitle());
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sends the current checkbox state under "termo_uso". The target fragment, set with request
     * code 300, lets the dialog reach this fragment's onFinishDialogFragment.
     */
    public void showPoliticaPrivacidadeDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        PoliticaPrivacidadeDialogFragment politicaPrivacidadeDialogFragment = new PoliticaPrivacidadeDialogFragment();
        politicaPrivacidadeDialogFragment.setTargetFragment(PerfilFragment.this, 300);
        Bundle bundle = new Bundle();
        bundle.putBoolean("termo_uso", mCheckBoxTermosDeUso.isChecked());
        politicaPrivacidadeDialogFragment.setArguments(bundle);
        politicaPrivacidadeDialogFragment.show(fm, "politicaPrivacidadeDialogFragment");
    }

    public void showSelecaoDeData() {
        // On the first opening, the calendar is seeded from the field's text. It falls back to
        // today when the text is empty or does not parse as dd/MM/yyyy. Later openings skip this
        // block and reuse the cached calendar.
        if(mCalSeceleted == null) {
            mCalSeceleted = Calendar.getInstance();
            if(mNascimentoEditText.getText().toString().isEmpty()){
                mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
            } else {
                try {
                    // Parses with a fresh formatter of the same pattern, so the shared
                    // mSimpleDateFormat is not touched here.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Date date = sdf.parse(mNascimentoEditText.getText().toString());
                    mCalSeceleted.setTime(date);
                } catch (Exception e) {
                    mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
                }
            }
        }

        android.app.DatePickerDialog dateDialog = new  android.app.DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog , new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar months are zero-based. Picking 7 September 1985 gives monthOfYear 8,
                // which this pattern formats as "07/09/1985".
                mCalSeceleted = Calendar.getInstance();
                mCalSeceleted.set(year, monthOfYear, dayOfMonth);
                String date = mSimpleDateFormat.format(UtilsDates.calendarToDate(mCalSeceleted)).toString();
                mNascimentoEditText.setText(date);
            }
        }, mCalSeceleted.get(Calendar.YEAR), mCalSeceleted.get(Calendar.MONTH), mCalSeceleted.get(Calendar.DAY_OF_MONTH));
        // The dialog window gets a transparent background, so only the themed picker content is
        // drawn.
        dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dateDialog.show();
    }

    /**
     * Moves focus to the parent layout so no text field keeps it, then hides the keyboard.
     */
    public void removeFocus() {
        mParentView.requestFocus();
        UtilViews.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onFinishDialogFragment(boolean response) {
        mCheckBoxTermosDeUso.setChecked(response);
        if(response) {
            mCheckBoxTermosDeUso.setError(null);
            isChangedTerms = true;
        }
    }
}
