/*
 * A focus listener that revalidates and then repaints the component given to its constructor on
 * both focus gain and loss, so focus-dependent drawing is refreshed.
 */
package com.quavonia.mid.installer;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class FocusRepainter implements FocusListener {

    private Component fComponent;

    public FocusRepainter(Component listenerOwner) {
        fComponent = listenerOwner;
    }

    @Override
    public void focusGained(FocusEvent e) {
        fComponent.validate();
        fComponent.repaint();
    }

    @Override
    public void focusLost(FocusEvent e) {
        fComponent.validate();
        fComponent.repaint();
    }

}
