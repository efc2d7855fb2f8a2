/*
 * Tree node that also carries a name, which IconNodeRenderer looks up in the tree's icon table; a
 * null name keeps the default icon.
 */
package view;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Nodo del arbol de certificados que recuerda el nombre de su icono.
 */
public class IconNode extends DefaultMutableTreeNode {

    private String iconName;

    public IconNode(Object userObject) {
        super(userObject);
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
