package com.PelvoVia.VoiceRecorder.DataModel;

import com.PelvoVia.CallRecorder.DataModel.CRDCCHelper;

/**
 * Columns of a VoiceRecordsDataCloud row (a voice record's state in a cloud account), the same
 * columns as a CallRecordsDataCloud row.
 */
public class VRDCCHelper extends CRDCCHelper {
}
