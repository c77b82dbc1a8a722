package com.mivorio.dev335074.app440690;

import android.os.AsyncTask;

/**
 * The track-info fetches (StreamInfoTask, AssetInfoTask, HtmlTrackInfoTask) under one type, so a
 * screen can hold the running one and cancel it when its progress dialog is cancelled. A cancelled
 * task calls no listener.
 */
@SuppressWarnings("deprecation")
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
