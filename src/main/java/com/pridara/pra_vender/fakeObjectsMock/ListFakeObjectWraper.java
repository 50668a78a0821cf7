/*
 * Holds a single List<FakeObject> reference behind a getter and setter; the setter stores the list
 * it is passed, not a copy.
 */
package com.pridara.pra_vender.fakeObjectsMock;

import java.util.List;

public class ListFakeObjectWraper {

    //region Fields
    private List<FakeObject> ObjectWrapper;
    //endregion

    //region Public Methods
    public List<FakeObject> getListFakeObjectWrapper() {
        return this.ObjectWrapper;
    }

    public void setListFakeObjectWrapper(List<FakeObject> listFakeObjectWrapper) {
        this.ObjectWrapper = listFakeObjectWrapper;
    }
    //endregion
}
