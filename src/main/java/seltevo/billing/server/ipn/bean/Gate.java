/*
 * Plain data holder for one gate. It carries the stored columns (id, type id, host, port, comment,
 * config, keyword, parent id) and object links to the gate's address, type, parent and children.
 * No setter checks its value or links objects, so whoever loads gates must keep parentId, parent
 * and children consistent and match gateType to typeId. getTitle is its only derived value.
 */
package seltevo.billing.server.ipn.bean;

import java.util.List;

/**
 * Network gate, a row of ipn_gate_<mid>; the tree links (parent, children) and the gate type are
 * attached in code. Also handed to gate scripts as "gate".
 */
public class Gate
{
    private int id;
    private int typeId;
    private String host;
    private int port;
    private String comment;
    /**
     * Free text with the gate's configuration, kept as given.
     */
    private String config;
    private String keyword;
    /**
     * Id of the parent gate as stored; the parent field is the object form of the same link and is
     * set separately.
     */
    private int parentId;
    private GateAddress address;
    /**
     * Null until code attaches the child gates, since no setter fills it on its own.
     */
    private List<Gate> children;
    private Gate parent;
    /**
     * Object form of typeId; setting one does not change the other.
     */
    private GateType gateType;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId(int typeId)
    {
        this.typeId = typeId;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig(String config)
    {
        this.config = config;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId(int parentId)
    {
        this.parentId = parentId;
    }

    public GateAddress getAddress()
    {
        return address;
    }

    public void setAddress(GateAddress address)
    {
        this.address = address;
    }

    public List<Gate> getChildren()
    {
        return children;
    }

    public void setChildren(List<Gate> children)
    {
        this.children = children;
    }

    public Gate getParent()
    {
        return parent;
    }

    public void setParent(Gate parent)
    {
        this.parent = parent;
    }

    public GateType getGateType()
    {
        return gateType;
    }

    public void setGateType(GateType gateType)
    {
        this.gateType = gateType;
    }

    /**
     * The gate has no title column: host, port and comment, as in the gate port lists.
     */
    public String getTitle()
    {
        return host + " : " + port + " [ " + comment + " ]";
    }
}
