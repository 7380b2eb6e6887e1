// Stand-in for the host client's transport: posts a Request as a form to the server's /executer
// and returns the reply as a DOM document (or the raw bytes of a binary reply).
package seltevo.billing.module.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.module.common.Request;

public class TransferManager
{
    private static String serverURL = "http://127.0.0.1:8080";

    public static void setServerURL(String url)
    {
        serverURL = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getServerURL()
    {
        return serverURL;
    }

    public static Document getDocument(Request request)
    {
        try
        {
            return parse(post(request));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return errorDocument("Ошибка связи с сервером: " + e);
        }
    }

    /** Binary reply; an XML reply (an error) is returned as null after the status check. */
    public static byte[] getBytes(Request request, java.awt.Component parent)
    {
        try
        {
            byte[] data = post(request);
            if(data.length > 0 && data[0] == '<')
            {
                ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(parent, parse(data));
                return null;
            }
            return data;
        }
        catch(Exception e)
        {
            ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(parent, errorDocument(e.toString()));
            return null;
        }
    }

    private static byte[] post(Request request)
        throws Exception
    {
        StringBuilder form = new StringBuilder();
        for(Map.Entry<String, String> e : request.getParams().entrySet())
        {
            if(form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection)new URL(serverURL + "/executer").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try(OutputStream out = con.getOutputStream())
        {
            out.write(form.toString().getBytes("UTF-8"));
        }
        InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if(in != null)
        {
            try(InputStream is = in)
            {
                is.transferTo(buf);
            }
        }
        if(con.getResponseCode() >= 400 && (buf.size() == 0 || buf.toByteArray()[0] != '<'))
            throw new Exception("HTTP " + con.getResponseCode() + " " + buf.toString("UTF-8"));
        return buf.toByteArray();
    }

    private static Document parse(byte[] data)
        throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    private static Document errorDocument(String text)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element data = doc.createElement("data");
            data.setAttribute("status", "error");
            data.setTextContent(text);
            doc.appendChild(data);
            return doc;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
