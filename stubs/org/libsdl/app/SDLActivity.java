package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * Stand-in for SDL's Android activity. SDL's Java side is not in this repository, and the native
 * libraries it loads are the game's engine, which is not rebuilt: this keeps only the members the
 * app's activities use. It loads getLibraries(), logging the ones that are not there, gives the
 * subclasses a layout to add their views to, and logs the arguments the native main would receive
 * when it starts (after the first resume). The main never returns by itself.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The layout the subclasses add their views to; the content view. */
    protected RelativeLayout mLayout;

    /** True once the native main has returned. */
    protected boolean mSDLMainFinished;

    private boolean mainStarted;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[0];
    }

    /** The arguments handed to the native main. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** SDL asks for an orientation that fits the window it was given. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "library " + lib + " is not there");
            }
        }
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mainStarted) {
            mainStarted = true;
            Log.i(TAG, "main starts with " + Arrays.toString(getArguments()));
        }
    }
}
