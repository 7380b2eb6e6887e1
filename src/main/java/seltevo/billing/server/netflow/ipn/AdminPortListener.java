/*
 * Runs a background thread that takes short text commands as UDP datagrams on an admin port, acts
 * on them and sends a text reply to the sender's address and port. Each datagram is trimmed and
 * split at its first space into a command word and an optional argument. The command then drives
 * the hourly data logger, a log upload, the task generator, the source selectors or a status
 * report. The constructor binds the socket and starts the thread itself. Any exception inside one
 * command is logged, and the loop goes back to waiting for the next datagram.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.util.Shutdown;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class AdminPortListener extends Thread {
    private Date startTime = new Date();
    private Logger logger = Logger.getLogger("collector");

    private NetFlowSetup setup;
    private DatagramSocket socket;
    private IPHourlyDataLogger dataLogger;
    /**
     * Kept as a plain Object: getStatus prints one line per element when it is a Collection, or a
     * single line from its toString otherwise.
     */
    private Object listeners;
    private TaskGenerator taskGenerator;
    /**
     * Holds zero or one selector, so the sourcelist loop needs no null check when no selector was
     * passed.
     */
    private List<SourceSelector> ss;
    private Processor processor;

    public AdminPortListener(Object listeners, IPHourlyDataLogger dataLogger, NetFlowSetup setup, int port, TaskGenerator taskGenerator, SourceSelector ss, Processor processor) {
        super();
        this.setup = setup;
        this.dataLogger = dataLogger;
        this.listeners = listeners;
        this.taskGenerator = taskGenerator;

        if (ss!=null) {
            this.ss = Collections.singletonList(ss);
        } else {
            this.ss = Collections.emptyList();
        }

        this.processor = processor;

        // If the port cannot be bound, the process prints to stderr and exits with status 1, so
        // the listener never runs without a socket.
        try {
            socket = new DatagramSocket(port);
        } catch (Exception ex) {
            System.err.println("Port " + port + " is busy!!! [" + ex.getMessage() + "]");
            System.exit(1);
        }
        // Called last, so run only starts after the socket and every field are set.
        start();
    }

    public void run() {
        // One 100-byte buffer is reused for every datagram; DatagramSocket drops any bytes beyond
        // the buffer length, so longer commands arrive cut to 100 bytes.
        byte buf[] = new byte[100];
        byte data[] = null;
        while (true) {
            try {
                DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
                socket.receive(inPacket);
                data = inPacket.getData();

                // Only getLength bytes are decoded, because the shared buffer can still hold bytes
                // from an earlier, longer command.
                String command = new String(data, 0, inPacket.getLength(), "ISO-8859-1").trim();
                String arg = null;
                int pos = command.indexOf(' ');
                // If there is no space, arg stays null; for example "save x" gives command "save"
                // and arg "x".
                if (pos>0) {
                    arg = command.substring(pos).trim();
                    command = command.substring(0, pos).trim();
                }

                logger.info("Admin command: " + command);

                // Registers a shutdown hook that sends the reply while the JVM exits, then blocks
                // on the flush future so buffered data is written before exit(0).
                if (command.equals("stop")) {
                    Shutdown.addOnShutdown(new Shutdown.OnShutdown() {
                        public void onShutdown() {
                            try {
                                sendResponse("OK stopping..", inPacket);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dataLogger.flush(null).get();
                    System.exit(0);
                } else if (command.equals("flush")) {
                    // Waits for the flush to finish before replying, so the OK means the data is
                    // already flushed.
                    dataLogger.flush(null).get();
                    sendResponse("OK flushing..", inPacket);
                } else if (command.equals("status")) {
                    sendResponse(getStatus(), inPacket);
                } else if (command.equals("save")) {
            		try {
						// arg may be null here; a BaseException from the constructor is sent back
						// to the sender as the reply text.
						new LogUploader(setup, arg);
						sendResponse("Saving started..", inPacket);
					} catch (BaseException e) {
						sendResponse(e.getMessage(), inPacket);
					}
                    
                } else if (command.equals("isload")) {
                	// Needs exactly two whitespace-separated tokens: a source id and an hour in
                	// yyyy-MM-dd-HH form; a missing argument gives zero tokens and the params
                	// error.
                	String[] source_time = arg == null ? new String[0] : arg.split("\\s+");
                	if (source_time.length != 2) {
						sendResponse("Params error!", inPacket);
						continue;
					}
                	
                	// 0 is the fallback when parsing fails, and it is then rejected as an
                	// incorrect source, so id 0 can never be requested; continue returns to
                	// receive without queuing a task.
                	int source = Utils.parseInt(source_time[0].trim(), 0);
                	Calendar dtime = TimeUtils.parseCalendar(source_time[1].trim(), "yyyy-MM-dd-HH");
                    if (source == 0) {
						sendResponse("Incorrect source!", inPacket);
						continue;
					} else if(dtime == null){
						sendResponse("Incorrect date!", inPacket);
						continue;
					}
                    taskGenerator.addTaskProcessAndSourceData(dtime, source);

					sendResponse("OK log is marked, process started..", inPacket);
                } else if (command.startsWith("sourcelist")) {
                    StringBuilder result = new StringBuilder();
                    for(SourceSelector selector : ss) {
                        for (Map.Entry<Long, SourceSelector.SourceEntry> me : selector.getAddressSourceMap().entrySet()) {
                            if (result.length() != 0) {
                                result.append(";");
                            }
                            result.append(IPUtils.convertLongIpToString(me.getKey()));
                            result.append(":");
                            result.append(me.getValue().source.getId());
                        }
                    }
                    sendResponse(result.toString(), inPacket);
                }else {
                    sendResponse("Unknown admin command: " + command, inPacket);
                }
            } catch (Exception ex) {
                // This also catches failures while sending replies, so one bad request never stops
                // the loop.
                logger.error("AdminPortListener error " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * ISO-8859-1 encodes each char as one byte, so cutting to 65533 chars caps the datagram
     * payload at 65533 bytes.
     */
    private void sendResponse(String responseStr, DatagramPacket inPacket) throws Exception {
        final int MAX_SIZE = 65533;
        if (responseStr.length() > MAX_SIZE) {
            responseStr = responseStr.substring(0, MAX_SIZE);
        }
        byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
        DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length, inPacket.getAddress(), inPacket.getPort());
        socket.send(response);
    }

    private String getStatus() {
        StringBuilder status = new StringBuilder();
        VersionInfo vi = VersionInfo.getVersionInfo("ipn.netflow");
        status.append("Traffic collector for IPN v ").append(vi.getVersion());
        status.append(" build ").append(vi.getBuildNumber());
        status.append(" from ").append(vi.getBuildTime());
        status.append("\n");

        // uptime is measured from startTime, which is set when this object is built.
        status.append(ServerUtils.uptimeStatus(startTime));
        status.append("\n");

        status.append(Utils.memoryStatus());
        status.append("\n");

        if(listeners != null) {
            if(listeners instanceof Collection) {
                for (Object o : ((Collection<?>) listeners)) {
                    status.append("FlowListener: ");
                    status.append(o.toString());
                    status.append("\n");
                }
            } else {
                status.append("FlowListener: ");
                status.append(listeners.toString());
                status.append("\n");
            }
        }

        status.append("Flow loader: ");
        status.append(dataLogger + "\n");

        // The processor is optional and adds a line only when one was given.
        if (processor != null) {
            status.append(processor.getStatus() + "\n");
        }

        status.append("\n");
        status.append(setup.getPoolStatus());

        return status.toString();
    }
}
