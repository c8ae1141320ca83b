package com.zalvenia.re4;

import android.view.View;

/**
 * Holds fixed values captured at construction and passes them with the clicked view to a static
 * method on SettingsMenu.
 */
public final class SettingsMenuClickListener implements View.OnClickListener {
    public final SettingsMenu menu;

    public final int first;

    public final int second;

    public final String[] options;

    public final SettingsMenu.Choice choice;

    public final boolean flag;

    public SettingsMenuClickListener(SettingsMenu menu, int first, int second, String[] options,
            SettingsMenu.Choice choice, boolean flag) {
        this.menu = menu;
        this.first = first;
        this.second = second;
        this.options = options;
        this.choice = choice;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        SettingsMenu.choiceArrowClicked(menu, first, second, options, choice, flag, view);
    }
}
