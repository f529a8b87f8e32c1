/*
 * Stand-in for the hybrid-app engine's description of the app, which it hands to each delegate
 * call (the engine is not served here). The module reads nothing from it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
