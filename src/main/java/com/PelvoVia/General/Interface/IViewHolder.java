package com.PelvoVia.General.Interface;

/**
 * A list row's holder, telling a record row from a group header.
 */
public interface IViewHolder {

    enum TypeView {
        ITEM,
        GROUP
    }

    TypeView getTypeView();
}
