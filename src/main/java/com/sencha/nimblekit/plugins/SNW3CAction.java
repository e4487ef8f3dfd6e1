/*
 * The abstract base that SNEngine casts each plugin singleton to. It carries the per-call result
 * string and a hook for activity results.
 */
package com.sencha.nimblekit.plugins;

import android.content.Intent;

/**
 * Base of every plugin. The engine clears result before a call and hands it back to the page
 * after it.
 */
public abstract class SNW3CAction {

    public String result = null;

    public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);
}
