/*
 * Callback that passes one string value to its implementer.
 */
package com.pridara.pra_vender.interfaces;

public interface OnMaskInterface {
    void onMaskListener(String s);
}
