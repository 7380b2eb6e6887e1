/*
 * A tree-table row for a gate: host, port, type, address and comment, plus a flag that marks it as
 * already in use. getValueAt supplies the text for columns 0 to 3 and greys and strikes it out
 * through HTML when the flag is set. getIcon picks one of three icons from the type id and type
 * name. equals and hashCode rest solely on the inherited id.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.table.tree.TreeNode;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class GateTreeTableNode extends TreeNode<GateTreeTableNode>
{
    protected static final Icon folderIcon = ClientUtils.getIcon("folder2");
    protected static final Icon serverIcon = ClientUtils.getIcon("server");
    protected static final Icon leafIcon = ClientUtils.getIcon("server_connect");
    private String host, port, comment, typeUseLD;
    private int typeGateLD;
    private boolean isUse = false;

    public Object getValueAt(int columnIndex)
    {
	// Column 0 shows host:port for a nonzero type id and only the host for type 0, which getIcon
	// draws as a folder. String.valueOf turns a null host into the text "null". Any index other
	// than 0 to 3 returns null.
	String resStr = null;
        switch (columnIndex) {
            case 0:
        	if (typeGateLD != 0)
        	    resStr = host + ":" + port;
        	else
        	    resStr = String.valueOf(host);
        	break;
            case 1:
        	resStr = typeUseLD;
        	break;
            case 2:
        	resStr = address;
        	break;
            case 3:
            	resStr = comment;
                break;
        }
        // Only non-null text is wrapped, so an empty column stays empty instead of becoming an
        // HTML fragment.
        if (resStr != null && isUse) //значит эта нода уже используется.
        	resStr = "<html><span style=\"color: #CCCCCC; text-decoration: line-through;\">" + resStr + "</span></html>";

        return resStr;
    }

    public String toString()
    {
        return host + ":" + port;
    }

    public Icon getIcon()
    {
        // Type id 0 always gets the folder icon, whatever typeName holds; among other types, an
        // empty type name gives the server icon and a set one the connected-server icon.
        if (typeGateLD == 0)
            return folderIcon;
        if (Utils.isEmptyString(typeName))
            return serverIcon;
        return leafIcon;
    }

    private String typeName;
    private String address = "";

    public GateTreeTableNode()
    {
    }

    public void removeFromParent()
    {
        GateTreeTableNode parent = getParent();
        if (parent != null)
        {
            // When the inherited child value is present, it is handed to the parent's insertChilds
            // with the index this node was removed from, so the parent receives it at that same
            // position.
            int index = parent.removeChild(this);

            if (child != null)
            {
                parent.insertChilds(index, child);
            }
        }
    }

    public boolean equals(Object object)
    {
        // Any TreeNode with the same id counts as equal, not just a GateTreeTableNode; hashCode
        // returns that same id, so the two stay consistent.
        if (object instanceof TreeNode)
        {
            if (this.id == ((TreeNode) object).id)
                return true;
            else
                return false;
        }
        return false;
    }

    public int hashCode()
    {
        return this.id;
    }

    public final void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public void setComment(String comment){
	this.comment = comment;
    }

    public final void setHost(String host)
    {
        this.host = host;
    }

    public final void setPort(String port)
    {
        this.port = port;
    }

    public void setType(String typeUse){
	this.typeUseLD = typeUse;
    }

    public void setTypeId(int typeGate){
	this.typeGateLD = typeGate;
    }

    public int getTypeId() {
        return typeGateLD;
    }

    //устанавливает флаг isUse, если эта нода используется. true - уже используется.
    public void setIsUsed(boolean isU) {
        isUse = isU;
    }

    public boolean isUsed() {
        return isUse;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
