/*
 * Stand-in for SDL's Java activity, which no registry serves: it loads the libraries that
 * getLibraries() names and prints the arguments that it hands to the game.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[]{"SDL2"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * Only loads the libraries and prints, whereas SDL's real onCreate also sets up its surface
     * and starts the native main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries())
            System.loadLibrary(library);
        System.out.println("SDL: loaded " + Arrays.toString(getLibraries()));
        System.out.println("SDL: main arguments " + Arrays.toString(getArguments()));
    }
}
