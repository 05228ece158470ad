package com.pelvovo.sholawatnissasabyanterbaru;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps the running one in a single field so that it can
 * cancel it; a cancelled lookup delivers nothing. Results reach the callbacks on the UI thread.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
