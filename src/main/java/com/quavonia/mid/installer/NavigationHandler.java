package com.quavonia.mid.installer;

/**
 * Hooks for moving forward, moving backward and arriving at a page.
 */
public interface NavigationHandler {
	public void executeOnForward();
	public void exectueOnBackward();
	
	/** take action on reaching a component */
	public void executeOnNavigationTo();
}
