package com.obnetra.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.FlagElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.LongElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.RichObject;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.TimeElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signalling packets written by Packet, read back by ReturnMessageParser, routed by ServerPacketHandler. */
@RunWith(RobolectricTestRunner.class)
public class PacketsTest {
    private static final UuidElement STREAM = new UuidElement(17, "00112233445566778899aabbccddeeff");

    private static byte[] bytes(Packet packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static Packet readBack(Packet packet) throws IOException {
        ParserResult result = ReturnMessageParser.parsePacket(new ByteQueue(bytes(packet)));
        assertEquals(ParserResult.PARSED, result.mResult);
        return result.mPacket;
    }

    /** type:name=value for each element, maps and containers opened up. */
    private static String describe(List<Element> elements) {
        StringBuilder sb = new StringBuilder();
        for (Element e : elements) {
            sb.append(e.getType()).append(':').append(e.getName()).append('=');
            if (e instanceof MapElement) {
                MapElement m = (MapElement) e;
                sb.append('{').append(describe(List.of(m.getKey(), m.getValue()))).append('}');
            } else if (e instanceof EsdElement) {
                sb.append('[').append(describe(((EsdElement) e).getElements())).append(']');
            } else if (e instanceof BlobElement) {
                sb.append(Arrays.toString(((BlobElement) e).getData()));
            } else if (!(e instanceof FlagElement)) {
                sb.append(e.str());
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    private static void assertRoundTrip(Packet packet) throws IOException {
        Packet back = readBack(packet);
        assertEquals(packet.toString(), back.toString());
        assertEquals(describe(packet.getElements()), describe(back.getElements()));
    }

    @Test
    public void requestsReadBackIntoTheSameElements() throws IOException {
        SignallingClient client = new SignallingClient();
        assertRoundTrip(client.createSessionStartRequest("session", "1.0.0", 9, "model", new int[] {3}));
        assertRoundTrip(client.createGenericRequest("method", "get_user_info"));
        assertRoundTrip(client.createStreamStartRequest(STREAM, 1, 64000, 320, 240, 15, "all", "a title",
                false, 1000, new byte[] {1, 2, 3}, 0));
        Hashtable<String, String> tags = new Hashtable<>();
        tags.put("chunk", "1");
        assertRoundTrip(client.createFileStartRequest(1, 64000, STREAM, "12", "clip.3gp", tags));
        assertRoundTrip(client.createCloseAssetConditionallyRequest(7, ParsedRLE.fromOffsets(100)));
        ArrayList<Element> children = new ArrayList<>(List.of(new StringElement(0, "size"), new LongElement(1, 5L)));
        assertRoundTrip(new Packet(8, 16, 1, new BlobElement(24, new byte[70000]), new TimeElement(2, 7L),
                new ShortElement(3, 65535), new EsdElement(18, 48, children)));

        // writeUTF's form of a NUL and of a character past the BMP is longer than UTF-8; an empty blob keeps its length
        Packet odd = readBack(new Packet(8, 16, 2, new StringElement(4, "a\u0000\uD83D\uDE00"), new BlobElement(25, null),
                new ShortElement(3, 7)));
        assertEquals(0, ((BlobElement) odd.getElements().get(1)).getDataSize());
        assertEquals(describe(List.of(new ShortElement(3, 7))), describe(odd.getElements().subList(2, 3)));
    }

    @Test
    public void referenceIdsSkipTheReservedValues() {
        SignallingClient client = new SignallingClient() {
            {
                mRefId = SPECIAL_REF_ID_GET_ALL_NETWORKS - 1;
            }
        };
        assertEquals(SignallingClient.SPECIAL_REF_ID_GET_ALL_NETWORKS - 1, client.createPingRequest().getRefId());
        assertEquals(SignallingClient.SPECIAL_REF_ID_ACTIVATION_PACKET + 1, client.createPingRequest().getRefId());
    }

    @Test
    public void incompleteOrForeignBytesAreNotPackets() throws IOException {
        byte[] whole = bytes(new SignallingClient().createGenericRequest("method", "get_all_networks"));
        ByteQueue queue = new ByteQueue();
        queue.write(whole, 0, whole.length - 3);
        assertEquals(ParserResult.NOT_PARSED, ReturnMessageParser.parsePacket(queue).mResult);
        queue.write(whole, whole.length - 3, 3);
        assertEquals(ParserResult.PARSED, ReturnMessageParser.parsePacket(queue).mResult);
        assertEquals(0, queue.available());

        byte[] foreign = whole.clone();
        foreign[0] = 2;
        assertEquals(ParserResult.PROTOCOL_ERROR, ReturnMessageParser.parsePacket(new ByteQueue(foreign)).mResult);
        byte[] overlong = whole.clone();
        overlong[overlong.length - 1 - "get_all_networks".length() - 1] = 0x7f; // string length past the end
        assertEquals(ParserResult.PROTOCOL_ERROR, ReturnMessageParser.parsePacket(new ByteQueue(overlong)).mResult);
    }

    @Test
    public void theHandlerRoutesEachPacketToItsCallback() throws IOException {
        List<String> calls = new ArrayList<>();
        Object[][] richObject = new Object[1][];
        ServerPacketHandler handler = new ServerPacketHandler((ServerPacketHandler.INetworkEventsHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ServerPacketHandler.INetworkEventsHandler.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onRichObject")) richObject[0] = args;
                    else calls.add(method.getName() + Arrays.deepToString(args));
                    return null;
                }));
        UuidElement session = new UuidElement(7, 1L, 2L);
        byte[] report = {4, 0, 0, 0, 3};
        ArrayList<Element> object = new ArrayList<>(List.of(new StringElement(0, "title"), new StringElement(1, "Clip"),
                new StringElement(2, "size"), new LongElement(3, 42L)));
        Packet[] packets = {
            new Packet(5, 0x8000, 1, session, new StringElement(0, "dev"), new IntegerElement(18, 77)),
            new Packet(5, 0x8000, 2, new MapElement(6, "user_profile_url", "http://p"),
                    new MapElement(6, "user_has_verified_phone", "true"),
                    new MapElement(6, "user_phone_verification_url", "http%3A%2F%2Fv")),
            new Packet(5, 0x8000, 3, new MapElement(6, "result", "success"), new MapElement(6, "code", "abc")),
            new Packet(5, 0x8000, 4, new MapElement(6, "result", "failure"), new MapElement(6, "errorcode", "2"),
                    new MapElement(6, "message", "taken")),
            new Packet(5, 0x8000, 5, new MapElement(6, "response", "ok"), new MapElement(6, "twitter", "1")),
            new Packet(5, 0x800C, 6, STREAM, new BlobElement(24, report)),
            new Packet(5, 0x8000, 7, new ShortElement(27, 9), new BlobElement(24, report)),
            new Packet(5, 0x8000, 8, STREAM),
            new Packet(5, 0x8002, 9, new StringElement(3, "2.0.0"), new StringElement(5, "market://x")),
            new Packet(5, 0x8001, 10),
            new Packet(5, 0x8003, 11),
            new Packet(5, 0x800D, 12),
            new Packet(5, 0x8008, 13),
            new Packet(5, 9, 14, new MapElement(6, "command", "comment"), new MapElement(6, "author", "ann"),
                    new MapElement(6, "text", "hi")),
            new Packet(8, 16, 15, new StringElement(16, "q"), new IntegerElement(32, 3), new EsdElement(18, 48, object)),
        };
        for (Packet packet : packets) {
            handler.onNetworkReaderPacketReady(readBack(packet));
        }
        assertEquals(List.of(
                "onServerTime[77]", "onSessionStart[" + session + ", dev]", "onResOk[1]",
                "onProfileURL[http://p, true, http://v]", "onResOk[2]",
                "onActivationResult[true, abc, 0]", "onResOk[3]",
                "onActivationResult[false, taken, 2]", "onResOk[4]",
                "onNetworkAvailability[twitter, 1]", "onNetworkAvailability[null, 0]", "onResOk[5]",
                "onDeliveryReport[" + STREAM + ", 1, [4, 0, 0, 0, 3]]", "onResOk[6]",
                "onDeliveryReport[9, 0, [4, 0, 0, 0, 3]]", "onResOk[7]",
                "onStreamStart[" + STREAM + ", " + STREAM + ", 8]", "onResOk[8]",
                "onUpdateAvailable[market://x, 2.0.0, true]",
                "onNetworkErrorAuthenticationFailednull",
                "onNetworkErrorAssetDoesNotExist[11]", "onNetworkErrorAssetDeleted[12]", "onNetworkError[server error]",
                "onChatMessage[ann, hi]"), calls);

        assertEquals("q", richObject[0][0]);
        assertEquals(3, richObject[0][1]);
        RichObject rich = new RichObject((EsdElement) richObject[0][2]);
        rich.log();
        assertEquals("Clip", rich.getStringValue("title"));
        assertEquals(Long.valueOf(42), rich.getLongValue("size"));
        assertNull(rich.getLongValue("title"));
    }

    @Test
    public void rangesBecomeSqlConditions() throws IOException {
        ParsedRLE rle = ParsedRLE.fromIntArray(new int[] {0, 1, 2, 5, 6});
        assertEquals("(Ref_Id >= 0 AND Ref_Id < 3) OR (Ref_Id >= 5 AND Ref_Id < 7)", rle.getSQLCondition("Ref_Id"));
        assertEquals(rle.getSQLCondition("f"), ParsedRLE.parse(rle.toByteArray()).getSQLCondition("f"));
        assertEquals("(f >= 0 AND f < 0) OR (f >= 3 AND f < 5)", ParsedRLE.fromIntArray(new int[] {3, 4}).getSQLCondition("f"));
        assertEquals("(f >= 0 AND f < 100)", ParsedRLE.fromOffsets(100).getSQLCondition("f"));
        assertNull(ParsedRLE.fromOffsets(0).getSQLCondition("f"));
        assertNull(ParsedRLE.fromIntArray(new int[0]).getSQLCondition("f"));
        assertEquals("(f >= 0 AND f < 3) OR (f >= 4 AND f < 6)",
                ParsedRLE.parse(new byte[] {2, 0, 3, 0, 1, 0, 2}).getSQLCondition("f"));
    }
}
