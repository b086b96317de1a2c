package com.taldetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.taldetia.shishunlogistic.AppDriver;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** What the server calls send: form fields, JSON bodies and the XML commands. */
@RunWith(RobolectricTestRunner.class)
public class RemoteHelperTest {

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void postsSendSeparateEncodedFieldsAndTheJsonBody() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = AppDriver.answering("{}", received);
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("vcmobile", "138 0000");
            params.put("vcdescribe", "a&b=c");
            boolean[] done = {false};
            RemoteHelper.httpPostInvoke(AppDriver.url(http), params, (e, result) -> done[0] = true);
            assertTrue(AppDriver.waitFor(() -> done[0], 5000));
            assertEquals("vcmobile=138%200000&vcdescribe=a%26b%3Dc", received.get(0));
            assertTrue(RemoteHelper.postJson(AppDriver.url(http), new JSONObject().put("a", 1)));
            assertEquals("{\"a\":1}", received.get(1));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void commandsKeepValuesAsTextAndDotDecimals() throws Exception {
        String password = "a</vcpassword><vcmobile>1";
        String command = (String) RemoteHelper.loginParms("13800000001", password, "1").get("userCommand");
        Document request = parse(parse("<c>" + command + "</c>").getDocumentElement().getTextContent());
        assertEquals(password, request.getElementsByTagName("vcpassword").item(0).getTextContent());

        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            String scan = (String) RemoteHelper.scanOrderParms("13800000001", "ZK24050001", 1, 116.5, 29.25, "s").get("userCommand");
            assertTrue(scan, scan.contains("116.500000"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
