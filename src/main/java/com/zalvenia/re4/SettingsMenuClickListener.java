/*
 * Forwards a click on a settings arrow to SettingsMenu.choiceArrowClicked, passing the menu, step,
 * selected index, options, choice and restart flag fixed at construction, plus the clicked view.
 */
package com.zalvenia.re4;

import android.view.View;

public final class SettingsMenuClickListener implements View.OnClickListener {
    public final SettingsMenu menu;

    public final int step;

    public final int selected;

    public final String[] options;

    public final SettingsMenu.Choice choice;

    public final boolean restartAfter;

    public SettingsMenuClickListener(SettingsMenu menu, int step, int selected, String[] options,
            SettingsMenu.Choice choice, boolean restartAfter) {
        this.menu = menu;
        this.step = step;
        this.selected = selected;
        this.options = options;
        this.choice = choice;
        this.restartAfter = restartAfter;
    }

    @Override
    public final void onClick(View view) {
        // The fields are final, so every click passes the same selected index; this listener never
        // changes it.
        SettingsMenu.choiceArrowClicked(menu, step, selected, options, choice, restartAfter, view);
    }
}
