/*
 * Stand-in for the ROM's theme icon service client (com.vivo.framework.themeicon.ThemeIconManager),
 * which is part of the phone's system image and not of any library. It keeps the icon colour
 * state of the current theme (mode 0 = default colours, 1 and 2 = themed colours) and calls the
 * registered IIconColorChangeCallback listeners when the theme changes it.
 */
package com.vivo.framework.themeicon;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import vivo.app.themeicon.IIconColorChangeCallback;

public class ThemeIconManager {
    private static final ThemeIconManager INSTANCE = new ThemeIconManager();

    private final List<IIconColorChangeCallback> listeners = new ArrayList<>();
    private int iconColorMode;
    private int iconBackColor;
    private int iconForeColor;
    private int iconMainColor;

    public static ThemeIconManager getInstance() {
        return INSTANCE;
    }

    public synchronized int getIconColorMode() {
        return iconColorMode;
    }

    public synchronized int getIconBackColor() {
        return iconBackColor;
    }

    public synchronized int getIconMainColor() {
        return iconMainColor;
    }

    public void registerIconColorChangeListener(IIconColorChangeCallback listener) {
        synchronized (this) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterIconColorChangeListener(IIconColorChangeCallback listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * What the theme service does when the user applies a theme: the new icon colours are stored
     * and every registered listener is told (enabled = themed colours in use, changed = the
     * values differ from before).
     */
    public void applyIconColors(int mode, int backColor, int foreColor, int mainColor) {
        List<IIconColorChangeCallback> targets;
        boolean changed;
        synchronized (this) {
            changed = mode != iconColorMode || backColor != iconBackColor
                    || foreColor != iconForeColor || mainColor != iconMainColor;
            iconColorMode = mode;
            iconBackColor = backColor;
            iconForeColor = foreColor;
            iconMainColor = mainColor;
            targets = new ArrayList<>(listeners);
        }
        for (IIconColorChangeCallback listener : targets) {
            try {
                listener.onIconColorChanged(mode, backColor, foreColor, mainColor,
                        mode == 1 || mode == 2, changed);
            } catch (RemoteException e) {
                unregisterIconColorChangeListener(listener);
            }
        }
    }
}
