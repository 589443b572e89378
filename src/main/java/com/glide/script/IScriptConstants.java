/*
 * Names shared by the script classes.
 */
package com.glide.script;

public interface IScriptConstants {
}
