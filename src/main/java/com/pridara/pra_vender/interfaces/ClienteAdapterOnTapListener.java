/*
 * Callback that hands a tapped Contacts record to its implementer.
 */
package com.pridara.pra_vender.interfaces;

import com.pridara.pra_vender.database.models.Contacts;

public interface ClienteAdapterOnTapListener {
    void onTapView(Contacts contact);
}
