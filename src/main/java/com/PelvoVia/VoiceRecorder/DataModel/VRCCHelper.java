package com.PelvoVia.VoiceRecorder.DataModel;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;

/**
 * Columns of a VoiceRecordsComments row (a mark: its time in ms and its comment), the same
 * columns as a CallRecordsComments row.
 */
public class VRCCHelper extends CRCCHelper {
}
