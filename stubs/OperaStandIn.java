/*
 * Stand-in for Opera's XML POS interface (the hotel system, which can't run here): a plain
 * TCP server on 127.0.0.1 with a small in-memory room table, enough for the proxy's jobs.
 * Start: java stubs/OperaStandIn.java [port]   (9000 by default); it runs until it is killed.
 *
 * Frames are STX (0x02) .. ETX (0x03). Each frame is parsed as XML (the parser turns numeric
 * character references back into characters), and each reply goes out framed, without an XML
 * declaration, its non-ASCII characters sent as &#x..; references.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class OperaStandIn {
    // room -> guests (last name, first name); room 103 is empty
    static final Map<String, List<String[]>> ROOMS = new LinkedHashMap<>();
    static final Map<String, Long> BALANCE = new LinkedHashMap<>();
    static {
        ROOMS.put("101", List.<String[]>of(new String[] { "Horvat", "Ivan" }));
        ROOMS.put("102", List.of(new String[] { "Kova\u010di\u0107", "Ana" }, new String[] { "Kova\u010di\u0107", "Marko" }));
        ROOMS.put("103", List.of());
        for (String room : ROOMS.keySet()) BALANCE.put(room, 0L);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Opera stand-in listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x02) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 0x03 && frame != null) {
                    String reply = answer(frame.toByteArray());
                    frame = null;
                    if (reply == null) continue;
                    out.write(0x02);
                    out.write(escape(reply).getBytes(StandardCharsets.US_ASCII));
                    out.write(0x03);
                    out.flush();
                } else if (frame != null) {
                    frame.write(b);
                }
            }
        } catch (Exception e) {
            System.out.println("Connection closed: " + e.getMessage());
        }
    }

    static String answer(byte[] frame) {
        Element req;
        try {
            req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(frame)).getDocumentElement();
        } catch (Exception e) {
            System.out.println("Unreadable frame: " + e.getMessage());
            return null;
        }
        String now = new SimpleDateFormat("ddMMyy").format(new Date());
        String time = new SimpleDateFormat("HHmmss").format(new Date());
        String kind = req.getTagName();
        System.out.println("Received " + kind);
        if (kind.equals("LinkDescription") || kind.equals("LinkStart")) {
            return "<LinkAlive Date=\"" + now + "\" Time=\"" + time + "\"/>";
        }
        String routing = " Date=\"" + now + "\" Time=\"" + time + "\"";
        for (String name : new String[] { "WorkstationId", "SequenceNumber", "RevenueCenter", "WaiterId" }) {
            if (req.hasAttribute(name)) routing += " " + name + "=\"" + attr(req.getAttribute(name)) + "\"";
        }
        String wanted = req.getAttribute("InquiryInformation");
        synchronized (ROOMS) {
            if (kind.equals("PostInquiry")) {
                String items = "";
                for (Map.Entry<String, List<String[]>> room : ROOMS.entrySet()) {
                    for (String[] guest : room.getValue()) {
                        if (room.getKey().equals(wanted) || guest[0].equalsIgnoreCase(wanted)) {
                            items += "<PostListItem RoomNumber=\"" + room.getKey() + "\" ReservationId=\"R" + room.getKey()
                                    + guest[1].charAt(0) + "\" LastName=\"" + guest[0] + "\" FirstName=\"" + guest[1] + "\"/>";
                        }
                    }
                }
                if (items.isEmpty()) return "<PostAnswer AnswerStatus=\"NG\" ResponseText=\"Nema gosta\"" + routing + "/>";
                return "<PostList" + routing + ">" + items + "</PostList>";
            }
            if (kind.equals("PostRequest")) {
                String room = req.hasAttribute("RoomNumber") ? req.getAttribute("RoomNumber") : wanted;
                List<String[]> guests = ROOMS.get(room);
                long amount;
                try {
                    amount = Long.parseLong(req.getAttribute("TotalAmount"));
                } catch (NumberFormatException e) {
                    return "<PostAnswer AnswerStatus=\"NG\" ResponseText=\"Neispravan iznos\"" + routing + "/>";
                }
                if (guests == null || guests.isEmpty()) {
                    return "<PostAnswer AnswerStatus=\"NG\" ResponseText=\"Soba nema gosta\"" + routing + "/>";
                }
                BALANCE.merge(room, amount, Long::sum);
                return "<PostAnswer AnswerStatus=\"OK\" ResponseText=\"Knji\u017eeno\" RoomNumber=\"" + room
                        + "\" Balance=\"" + BALANCE.get(room) + "\"" + routing + "/>";
            }
        }
        return "<PostAnswer AnswerStatus=\"NG\" ResponseText=\"Nepoznata poruka\"" + routing + "/>";
    }

    static String attr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // every character outside 0x20..0x7e goes as a hex character reference
    static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch >= 0x20 && ch < 0x7f) sb.append(ch);
            else sb.append("&#x").append(Integer.toHexString(ch)).append(';');
        }
        return sb.toString();
    }
}
