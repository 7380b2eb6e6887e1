/*
 * Synchronises a DHCP server with the port list of a child gate over a plain socket. parentSync
 * takes the host and port from this worker's own gate and writes an XML sync request holding the
 * child gate's merged dhcp. settings. It then reads back tab-separated port/IP lines and compares
 * them with the child worker's user port list. From that it writes port, portMac or removePort
 * elements before closing the document and the socket. doSync does nothing, so all work happens in
 * parentSync.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.dlink.UserPortStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.xml.serializer.ToXMLStream;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Обслуживание шлюзов DHCP
 */
public class DHCPGateWorker extends GateWorker
{

    /**
     * Splits reply lines on single tabs; consecutive tabs yield empty fields.
     */
    private final static Pattern patternTab = Pattern.compile("\\t");

    @Override
    protected void doSync()
    {
        // DHCP не возвращает состояние портов, поэтому делаем все в parentSync
    }

    @Override
    public void parentSync(Gate child, GateWorker childWorker)
    {
        log.debug("parentSync");

        // Connection details come from this worker's gate field, while the ports and settings sent
        // belong to the child gate passed in.
        String host = gate.getHost();
        int port = gate.getPort();
        int gid = gate.getId();

        if (!Utils.isEmptyString(host) && port > 0)
        {
            if (log.isDebugEnabled())
                log.debug(gid + " gate: " + host + ":" + port);

            Socket socket = null;

            try
            {
                // Workers that cannot parse user port statuses get no request and nothing is
                // logged.
                if (childWorker instanceof UserPortStatus.UserPortStatusParser)
                {
                    List<UserPortStatus> userPortStatusList = ((UserPortStatus.UserPortStatusParser) childWorker).getUserList(childWorker.statusList);

                    // открыть соединение
                    socket = new Socket(host, port);
                    InputStreamReader isr = new InputStreamReader(socket.getInputStream());
                    BufferedReader in = new BufferedReader(isr);

                    ToXMLStream stream = new ToXMLStream();
                    stream.setOutputStream(socket.getOutputStream());
                    stream.setEncoding("UTF-8");
                    stream.startDocument();
                    stream.startElement("sync");
                    stream.addAttribute("type", "dhcp");

                    // From here the local name gate shadows the field and means the child, so
                    // every gateId attribute carries the child's id.
                    final Gate gate = child;
                    syncGate(gate, stream);

                    stream.startElement("list");
                    stream.addAttribute("gateId", String.valueOf(gate.getId()));
                    stream.endElement("list");
                    // Flushing pushes the request out before the blocking readLine calls below,
                    // which would otherwise wait while the request sat in the buffer.
                    stream.flushPending();
                    stream.getWriter().flush();

                    // считываем список активных портов с dhcp-сервера
                    Map<Integer, UserPortStatus> portStatusMap = new HashMap<Integer, UserPortStatus>();
                    for (String line = in.readLine(); line != null && !"".equals(line); line = in.readLine())
                    {
                        String p[] = patternTab.split(line);
                        if (p.length > 1)
                        {
                            UserPortStatus st = new UserPortStatus();
                            st.ipAddr = p[1];
                            // Utils.parseInt is given -1 as its default, so unparsable port fields
                            // all land on key -1.
                            st.port = Utils.parseInt(p[0], -1);
                            portStatusMap.put(st.port, st);
                        }
                    }

                    String gateId = String.valueOf(gate.getId());
                    for (UserPortStatus status : userPortStatusList)
                    {
                        // remove rather than get, so each server entry is matched at most once;
                        // server ports missing from the user list stay in the map and produce no
                        // output.
                        UserPortStatus s = portStatusMap.remove(status.port);
                        // A port is sent when the server lacks it or holds a different IP, unless
                        // its status code is 3. Example: user port 5 has IP A and status 1, and
                        // the server reports port 5 with IP B, so port 5 is sent with IP A.
                        if ((s == null || !s.ipAddr.equals(status.ipAddr)) && status.status.status.intValue() != 3)
                        {
                            if (status.macAddr == null)
                            {
                                stream.startElement("port");
                                stream.addAttribute("gateId", gateId);
                                stream.addAttribute("id", String.valueOf(status.port));
                                stream.addAttribute("ip", status.ipAddr);
                                stream.endElement("port");
                            }
                            else
                            {
                                stream.startElement("portMac");
                                stream.addAttribute("gateId", gateId);
                                stream.addAttribute("id", String.valueOf(status.port));
                                stream.addAttribute("ip", status.ipAddr);
                                stream.addAttribute("mac", status.macAddr);
                                stream.endElement("portMac");
                            }
                        }

                        // Status code 3 yields removePort only when the server currently lists
                        // that port, whatever IP it has there.
                        if (s != null && status.status.status.intValue() == 3)
                        {
                            stream.startElement("removePort");
                            stream.addAttribute("gateId", gateId);
                            stream.addAttribute("id", String.valueOf(status.port));
                            stream.addAttribute("ip", status.ipAddr);
                            stream.endElement("removePort");
                        }
                    }

                    // пачка ADD/DEL для порта отсылается за один сеанс
                    stream.flushPending();
                    stream.getWriter().flush();
                    // The sync element closes only after every port element, so one document
                    // carries the whole batch.
                    stream.endElement("sync");
                    stream.endDocument();
                    stream.getWriter().flush();
                }
            }
            catch (Exception e)
            {
                // Failures, including connect and socket I/O, are rethrown unchecked once finally
                // has closed the socket.
                throw new RuntimeException(e);
            }
            finally
            {
                if (socket != null)
                    try
                    {
                        socket.close();
                    }
                    catch (Exception e)
                    {}
            }
        }
        else
        {
            log.error("Can't get IP/port for BGDHCP for this gate! ");
            // The message is appended to the gate error text rather than thrown, so the caller
            // carries on.
            gateErrors.append("Не указан адрес сервера dhcp для данного шлюза!");
        }
    }

    /**
     * Writes gate as a gate element holding only its own dhcp. settings, then recurses into each
     * child inside it, so the XML nests like the tree; a SAXException is only printed.
     */
    protected void syncGates(Gate gate, ToXMLStream stream)
    {
        try
        {
            if (gate != null)
            {
                stream.startElement("gate");
                stream.addAttribute("id", String.valueOf(gate.getId()));
                stream.addAttribute("host", gate.getHost());

                Preferences gateSetup = new DefaultSetup(gate.getConfig(), "\n");
                Map<String, String> params = gateSetup.getHashValuesWithPrefix("dhcp.");

                for (Map.Entry<String, String> e : params.entrySet())
                {
                    stream.startElement("param");
                    stream.addAttribute("id", "dhcp." + e.getKey());
                    stream.addAttribute("value", e.getValue());
                    stream.endElement("param");
                }

                if (gate.getChildren() != null)
                    for (Gate g : gate.getChildren())
                        syncGates(g, stream);

                stream.endElement("gate");
            }
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes one flat gate element for gate with the dhcp. settings inherited along its parent
     * chain; a SAXException is printed, not thrown, so parentSync goes on with the rest of the
     * request.
     */
    protected void syncGate(Gate gate, ToXMLStream stream)
    {
        try
        {
            if (gate != null)
            {
                List<Gate> gateList = new ArrayList<Gate>();
                gateList.add(gate);

                // The walk starts at gate itself and follows getParent, so the list ends with the
                // root.
                for (Gate g = gate; g != null; g = g.getParent())
                    gateList.add(g);

                Map<String, String> params = new HashMap<String, String>();

                // параметры родителей перекрываются параметрами потомков
                for (int i = gateList.size() - 1; i >= 0; i--)
                {
                    // Iterating from the end applies the root first; example: root dhcp.lease=3600
                    // and child dhcp.lease=600 give 600.
                    Preferences gateSetup = new DefaultSetup(gateList.get(i).getConfig(), "\n");
                    Map<String, String> p = gateSetup.getHashValuesWithPrefix("dhcp.");

                    for (Map.Entry<String, String> e : p.entrySet())
                        params.put(e.getKey(), e.getValue());
                }

                stream.startElement("gate");
                stream.addAttribute("id", String.valueOf(gate.getId()));
                stream.addAttribute("host", gate.getHost());

                for (Map.Entry<String, String> e : params.entrySet())
                {
                    stream.startElement("param");
                    stream.addAttribute("id", "dhcp." + e.getKey());
                    stream.addAttribute("value", e.getValue());
                    stream.endElement("param");
                }

                stream.endElement("gate");
            }
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tree under root flattened in pre-order, each gate before its children, or an
     * empty list for a null root.
     */
    protected List<Gate> getGateListFromTree(Gate root)
    {
        List<Gate> result = new ArrayList<Gate>();
        getGateListFromTree(result, root);
        return result;
    }

    protected void getGateListFromTree(List<Gate> list, Gate root)
    {
        if (root == null)
            return;
        list.add(root);
        // A null children list is treated as a leaf.
        if (root.getChildren() != null)
        {
            for (Gate g : root.getChildren())
                getGateListFromTree(list, g);
        }
    }
}
