/*
 * Renders tree cells in two steps: DefaultTreeCellRenderer first sets the text and default icon,
 * then the icon is replaced when the tree's "JTree.icons" client property maps the node's icon
 * name to an Icon.
 */
package view;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Dibuja cada IconNode con el icono que la propiedad "JTree.icons" del arbol guarda bajo su nombre.
 */
public class IconNodeRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Must run first, so the label is fully set up before only its icon is overridden.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        Hashtable icons = (Hashtable) tree.getClientProperty("JTree.icons");
        if (icons != null && value instanceof IconNode && ((IconNode) value).getIconName() != null) {
            Icon icon = (Icon) icons.get(((IconNode) value).getIconName());
            // A name with no entry in the table keeps the default icon instead of clearing it.
            if (icon != null) {
                setIcon(icon);
            }
        }
        return this;
    }
}
