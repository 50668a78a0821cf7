/*
 * Callback that reports the integer position of a tapped item.
 */
package com.pridara.pra_vender.interfaces;

public interface SelecaoDeMarcasAdapterOnTapListener {
    void onTapView(int position);
}
