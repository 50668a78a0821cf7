/*
 * A TextWatcher that keeps an EditText holding a two-decimal amount entered digit by digit from
 * the right. Each edit is stripped to its digits, read as hundredths, reformatted with the
 * locale's number format and written back, and an optional OnMaskInterface then receives the
 * field's text. The caret is pinned to the end on every change so new digits always append.
 */
package com.pridara.pra_vender.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pridara.pra_vender.interfaces.OnMaskInterface;

import java.text.NumberFormat;

public class UtilDecimalFormater implements TextWatcher {

  // Serves as a reference to the EditText which will receive the input from the mask
  private EditText editText;
  /**
   * Last text this watcher wrote. Comparing against it lets the callback caused by its own setText
   * pass without reformatting again.
   */
  private String current = "";
  private OnMaskInterface maskInterface;
  private NumberFormat numberFormat;

  public UtilDecimalFormater(EditText editText) {
    this.editText = editText;

    numberFormat = NumberFormat.getNumberInstance();
    numberFormat.setMaximumFractionDigits(2);
    numberFormat.setMinimumFractionDigits(2);

    // An empty field is seeded with zero shown with two decimals, so the mask starts from a
    // formatted value.
    if (this.editText.getText().toString().isEmpty()){
      double parsed = Double.parseDouble("000");
      String formatted = numberFormat.format(parsed / 100);
      editText.setText(formatted);
    }
  }

  public void setMaskInterface(OnMaskInterface maskInterface) {
    this.maskInterface = maskInterface;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Moving the caret to the end makes each typed digit shift the amount left, e.g. 1 → 0.01,
    // then 2 → 0.12.
    editText.setSelection(editText.getText().length());
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    editText.setSelection(editText.getText().length());
  }

  @Override
  public void afterTextChanged(Editable s) {
    try {
      // setText below triggers afterTextChanged again; the equals(current) check ends that second
      // pass and prevents endless recursion.
      if (!s.toString().equals(current) && !s.toString().equals("NaN0")) {
        // Strips spaces, commas, "R", "$" and dots, leaving only digits; "1.234,56" becomes 123456
        // and is shown again as 1,234.56 divided by 100. A cleared field counts as zero.
        String cleanString = s.toString().replaceAll("[ ,R,$,.]", "");
        double parsed = cleanString.isEmpty() ? 0 : Double.parseDouble(cleanString);
        String formatted = numberFormat.format(parsed / 100);

        current = formatted;
        // A non-focusable field is not rewritten, but the listener is still notified with its
        // unchanged text.
        if (editText.isFocusable()) {
          editText.setText(current);
        }
        if (maskInterface != null) {
          maskInterface.onMaskListener(editText.getText().toString());
        }

      }
    } catch (Exception e) {
      // Text that is not a number, for example text containing letters, is only printed here, and
      // the field keeps what was typed.
      e.printStackTrace();
    }

  }
}
