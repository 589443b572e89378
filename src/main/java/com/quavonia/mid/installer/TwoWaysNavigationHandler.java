package com.quavonia.mid.installer;

/**
 * Navigation handler that runs the same action whether the UI navigates
 * forward or backward.
 */
public abstract class TwoWaysNavigationHandler implements NavigationHandler {

	@Override
	public void executeOnForward() {
		executeOnNavigation();

	}

	@Override
	public void exectueOnBackward() {
		executeOnNavigation();

	}

	/**
	 * Runs for both Next and Prev; WizardNavigationPanel catches what it throws.
	 */
	public abstract void executeOnNavigation();
	

}
