// Stand-in for the host client's context of a panel: module, module id and contract id, requests to
// the server (new-style replies decoded into DataMap/List/values) and the module's web service ports.
// A component's context is its client property ClientContext.class or that of an ancestor, else the
// shell's current one.
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.Result;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

public class ClientContext
{
    private static ClientContext current;

    private String module;
    private int mid;
    private int cid;

    public ClientContext(String module, int mid, int cid)
    {
        this.module = module;
        this.mid = mid;
        this.cid = cid;
    }

    public static void setCurrent(ClientContext context)
    {
        current = context;
    }

    public static ClientContext getContext(Component component)
    {
        for (Component c = component; c != null; c = c.getParent())
        {
            if (c instanceof JComponent && ((JComponent)c).getClientProperty(ClientContext.class) != null)
                return (ClientContext)((JComponent)c).getClientProperty(ClientContext.class);
        }
        return current;
    }

    public int getContractId()
    {
        return cid;
    }

    public Request newRequest(String action)
    {
        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAction(action);
        return request;
    }

    public Document getDocument(Request request)
    {
        return TransferManager.getDocument(request);
    }

    /** The operation's return value; null when the reply is an error (shown to the user). */
    @SuppressWarnings("unchecked")
    public <T> T getResponse(Request request, Class<T> type)
    {
        Document doc = getDocument(request);
        return ClientUtils.checkStatus(doc) ? (T)returnValue(doc) : null;
    }

    @SuppressWarnings("unchecked")
    public <T> Result<T> getResponseResult(Request request, Class<T> type)
    {
        Document doc = getDocument(request);
        if (!ClientUtils.checkStatus(doc))
            return null;
        Object value = returnValue(doc);
        return new Result<T>(value == null ? new ArrayList<T>() : (List<T>)value);
    }

    private static Object returnValue(Document doc)
    {
        Node ret = doc.getElementsByTagName("return").item(0);
        return ret == null ? null : decode(firstElement(ret));
    }

    private static Element firstElement(Node node)
    {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
                return (Element)n;
        }
        return null;
    }

    private static Object decode(Element e)
    {
        if (e == null)
            return null;
        String name = e.getNodeName();
        String text = e.getTextContent();
        if ("int".equals(name))
            return Integer.valueOf(text);
        if ("long".equals(name))
            return Long.valueOf(text);
        if ("boolean".equals(name))
            return Boolean.valueOf(text);
        if ("string".equals(name))
            return text;
        if ("date".equals(name))
            return new Date(Long.parseLong(text));
        if ("list".equals(name))
        {
            List<Object> list = new ArrayList<Object>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                    list.add(decode((Element)n));
            }
            return list;
        }
        if ("map".equals(name))
        {
            DataMap map = new DataMap();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                    map.put(((Element)n).getAttribute("key"), decode(firstElement(n)));
            }
            return map;
        }
        return null;
    }

    /**
     * A client of the web service the server publishes at <ws URL>/<module>/<interface name>; the ws URL
     * is system property ws.url, by default the server's address with the next port.
     */
    public <T> T getPort(Class<T> type)
    {
        try
        {
            URL server = new URL(TransferManager.getServerURL());
            String base = System.getProperty("ws.url", server.getProtocol() + "://" + server.getHost() + ":" + (server.getPort() + 1));
            URL wsdl = new URL(base + "/" + module + "/" + type.getSimpleName() + "?wsdl");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element definitions = factory.newDocumentBuilder().parse(wsdl.toString()).getDocumentElement();
            Element service = (Element)definitions.getElementsByTagNameNS("*", "service").item(0);
            return Service.create(wsdl, new QName(definitions.getAttribute("targetNamespace"), service.getAttribute("name"))).getPort(type);
        }
        catch (Exception e)
        {
            throw new RuntimeException("web service " + type.getSimpleName(), e);
        }
    }
}
