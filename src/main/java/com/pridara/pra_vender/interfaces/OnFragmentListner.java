/*
 * Callback that delivers a single boolean result to its implementer.
 */
package com.pridara.pra_vender.interfaces;

public interface OnFragmentListner {
    public void onResultListner(boolean result);
}
