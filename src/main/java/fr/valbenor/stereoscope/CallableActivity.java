/*
 * Abstract activity whose subclasses must implement onPostExecute to receive a result string.
 */
package fr.valbenor.stereoscope;

import android.support.v7.app.ActionBarActivity;

public abstract class CallableActivity extends ActionBarActivity {

    protected abstract void onPostExecute(String result);

}
