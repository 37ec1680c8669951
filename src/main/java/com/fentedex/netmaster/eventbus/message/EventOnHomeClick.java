/*
 * Carries one flag with the home-button event; receivers read showGuide to decide whether the
 * guide may show.
 */
package com.fentedex.netmaster.eventbus.message;

/** The home button was pressed; showGuide tells whether the firewall guide dialog may show. */
public class EventOnHomeClick {
    public boolean showGuide;

    public EventOnHomeClick(boolean showGuide) {
        this.showGuide = showGuide;
    }
}
