/*
 * Stand-in for the IDE platform's Toolbar, which can't be had here; a plain JToolBar.
 */
package oracle.ide.controls;

import javax.swing.JToolBar;

public class Toolbar extends JToolBar {
}
