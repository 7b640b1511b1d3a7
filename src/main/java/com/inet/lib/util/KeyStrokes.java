package com.inet.lib.util;

import com.inet.lib.core.OS;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * Help functions to handle KeyStrokes.
 */
public class KeyStrokes {

    /**
     * Register ESC and Command+W as Cmd execution for the InputMap 
     * @param inputMap The map to umpack with the new bindings
     * @param cmd The Command key for the ActionMap
     */
    public static void registerWindowCloseCommand( InputMap inputMap, String cmd ) {
        if( OS.isMac() ) {
            // The menu shortcut mask is the Command key on Mac, so this binds Command+W there
            // only.
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), cmd );
        }
        // ESC with no modifiers is bound on every platform to the same command key.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), cmd );
    }
}
