package com.PelvoVia.General.Interface;

/**
 * A tab of call or voice records, as the main screen drives it.
 */
public interface ICVRFragment {

    int getTypeFragment();

    void updateHeadActionBar();

    void finishActionMode();

    void refreshVisibleLayout();

    void updateGroupData(Boolean clearList);

    void setContentShownIsAdded(boolean is);
}
