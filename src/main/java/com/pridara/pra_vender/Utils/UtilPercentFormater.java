package com.pridara.pra_vender.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pridara.pra_vender.interfaces.OnMaskInterface;

import java.text.NumberFormat;

/**
 * Percent mask: digits shift in from the right with one decimal place, so typing 1, 2, 5 shows
 * 12.5.
 */
public class UtilPercentFormater implements TextWatcher {

  // Serves as a reference to the EditText which will receive the input from the mask
  private EditText editText;
  private String current = "";
  private OnMaskInterface maskInterface;
  private NumberFormat numberFormat;

  public UtilPercentFormater(EditText editText) {
    this.editText = editText;

    this.numberFormat = NumberFormat.getNumberInstance();
    numberFormat.setMaximumFractionDigits(1);
    numberFormat.setMinimumFractionDigits(1);

    if (this.editText.getText().toString().isEmpty()){
      double parsed = Double.parseDouble("00");
      String formatted = numberFormat.format(parsed / 10);
      editText.setText(formatted);
    }
  }

  public OnMaskInterface getMaskInterface() {
    return maskInterface;
  }

  public void setMaskInterface(OnMaskInterface maskInterface) {
    this.maskInterface = maskInterface;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    editText.setSelection(editText.getText().length());
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    editText.setSelection(editText.getText().length());
  }

  @Override
  public void afterTextChanged(Editable s) {

    if (!s.toString().equals(current) && !s.toString().equals("NaN0")) {
      // Also strips "%"; unlike the money mask there is no catch, so text that does not parse as a
      // number throws from afterTextChanged. A cleared field counts as zero.
      String cleanString = s.toString().replaceAll("[ ,R,$,.,%]", "");
      double parsed = cleanString.isEmpty() ? 0 : Double.parseDouble(cleanString);
      String formatted = numberFormat.format(parsed / 10);

      current = formatted;
      editText.setText(current);
      if (maskInterface != null) {
        maskInterface.onMaskListener(editText.getText().toString());
      }
    }

  }
}
