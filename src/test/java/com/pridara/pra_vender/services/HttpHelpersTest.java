package com.pridara.pra_vender.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Looper;

import com.pridara.pra_vender.API.Retrofit.RestAdapterSingleton;
import com.pridara.pra_vender.API.Retrofit.RetrofitService;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** services.HttpLayer, ShortServices + RequestHttp and servicesAid against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class HttpHelpersTest {

    /**
     * Static because the callback is a static method looked up by reflection; a copy-on-write list
     * lets the callback add from any thread while awaitReply reads and removes.
     */
    static final List<String> replies = new CopyOnWriteArrayList<>();
    HttpServer server;

    /** The static callback HttpLayer invokes with the "RESPONSE" text. */
    public static void onReply(String response) {
        // String.valueOf turns a null response into the text "null", which is why the failure test
        // compares with "null" instead of using assertNull.
        replies.add(String.valueOf(response));
    }

    /** /echo answers "METHOD content-type body-or-query"; /fail answers 500; /text answers its query. */
    @Before
    public void startServer() throws Exception {
        replies.clear();
        // Port 0 lets the OS pick a free port, and url() reads the real port back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns 0 or -1, so the request body is drained even when the reply
            // uses only the query.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // /text returns the decoded query, so "/text?Warning:%20sem%20dados" answers "Warning:
            // sem dados"; other paths use the raw query, for example "body=x+y", before the body,
            // and a missing Content-Type prints as "null" through string concatenation.
            String text = path.equals("/text") ? ex.getRequestURI().getQuery()
                    : ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + (query != null ? query : body.toString("UTF-8"));
            byte[] out = text.getBytes("UTF-8");
            // /fail sends the same text but with status 500; the length is known up front, so the
            // response has a fixed length.
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so that
     * callbacks posted there run; removing index 0 returns replies in arrival order.
     */
    static String awaitReply() throws Exception {
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no reply reached the callback", replies.isEmpty());
        return replies.remove(0);
    }

    @Test
    public void sendPostAndDoInBackgroundReturnTheBodyOrNullOnFailure() throws Exception {
        HttpLayer layer = new HttpLayer();
        assertEquals("POST application/json;charset=UTF-8 {\"a\":1}", layer.sendPost(url("/echo"), "{\"a\":1}"));
        // Relies on nothing listening on loopback port 1, so the connection fails and sendPost
        // yields null.
        assertNull(layer.sendPost("http://127.0.0.1:1/echo", "{}"));

        // Sends the same post through execute and blocks on its result for at most 10 seconds.
        String viaTask = new HttpLayer().execute(url("/echo"), "{\"b\":2}").get(10, TimeUnit.SECONDS);
        assertEquals("POST application/json;charset=UTF-8 {\"b\":2}", viaTask);
    }

    @Test
    public void sendPostCallBackAndSendGetDeliverTheResponseToTheStaticCallback() throws Exception {
        Method reply = HttpHelpersTest.class.getMethod("onReply", String.class);
        HttpLayer layer = new HttpLayer();
        layer.setContentType("application/json");

        layer.sendPostCallBack(url("/echo"), "{\"a\":1}", reply);
        assertEquals("POST application/json;charset=UTF-8 {\"a\":1}", awaitReply());

        layer.sendGet(url("/echo"), "x y");
        // sendGet takes no callback, yet its reply reaches onReply after this layer was given it;
        // the text is sent as a "body" query parameter ("x y" becomes "x+y"), and no Content-Type
        // is sent.
        assertEquals("GET null body=x+y", awaitReply());
    }

    @Test
    public void callbackGetsNullForAnErrorStatusOrNoServer() throws Exception {
        HttpLayer layer = new HttpLayer();
        layer.sendPostCallBack(url("/fail"), "{}", HttpHelpersTest.class.getMethod("onReply", String.class));
        assertEquals("null", awaitReply());
        layer.sendGet("http://127.0.0.1:1/echo", "");
        assertEquals("null", awaitReply());
    }

    @Test
    public void restAdapterServiceGetsTheServerDateTimeFromTheStandIn() throws Exception {
        // The Retrofit service call below needs Backend started first.
        Backend.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RetrofitService service = RestAdapterSingleton.getService(activity);
        retrofit2.Response<okhttp3.ResponseBody> answer = service.getServerDateTime().execute();
        assertEquals(200, answer.code());
        // The body must have the "yyyy-MM-dd HH:mm:ss" shape that isDBDate accepts.
        assertTrue(servicesAid.isDBDate(answer.body().string()));

        // With no active network, getService still returns the same cached service and shows the
        // "Sem internet" toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertSame(service, RestAdapterSingleton.getService(activity));
        assertEquals("Sem internet", ShadowToast.getTextOfLatestToast());
    }

    /** Starts ShortServices the way a caller does and runs the intent it was started with. */
    Intent runShortService(String tipo, String metodo, String url, String upstr) {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing earlier broadcasts means the list read at the end holds only what this run
        // sent.
        shadowOf(app).clearBroadcastIntents();
        Intent request = new Intent(app, ShortServices.class).putExtra("broad", "test.sync")
                .putExtra("tipo", tipo).putExtra("metodo", metodo).putExtra("url", url).putExtra("upstr", upstr);
        // Fails early if the service cannot be resolved for this intent.
        assertNotNull(app.getPackageManager().resolveService(request, 0));
        app.startService(request);
        // startService only records the intent under Robolectric; getNextStartedService takes it
        // back and handleIntent runs the work synchronously.
        Robolectric.buildIntentService(ShortServices.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.size() <= 1);
        // Null means nothing was broadcast, which is the quiet success path.
        return sent.isEmpty() ? null : sent.get(0);
    }

    @Test
    public void shortServicesSendsAndTransfersQuietlyOnSuccess() {
        assertNull(runShortService("send", "Post", url("/echo"), "{\"a\":1}"));
        // State is reset so the assertions below show what a successful transfer sets: rhttp and a
        // percentage of 50.
        servicesAid.state = servicesAid.sincroState.desconhecido;
        assertNull(runShortService("trans", "Get", url("/text?dados"), null));
        assertEquals(servicesAid.sincroState.rhttp, servicesAid.state);
        assertEquals(50, servicesAid.getPct());

        // A reply starting with "Warning:" is broadcast with the action given in the "broad" extra
        // and the reply as "msg".
        Intent warning = runShortService("trans", "Get", url("/text?Warning:%20sem%20dados"), null);
        assertEquals("test.sync", warning.getAction());
        assertEquals("Warning: sem dados", warning.getStringExtra("msg"));
    }

    @Test
    public void shortServicesBroadcastsFailuresWithMsg() {
        assertEquals("Erro: Status 500 recebido do servidor",
                runShortService("send", "Post", url("/fail"), "{}").getStringExtra("msg"));
        // Only the 38-character prefix is compared, because the rest of the message carries
        // exception details.
        assertEquals("Exception: Obtendo resposta do Service", runShortService("trans", "Post",
                "http://127.0.0.1:1/x", null).getStringExtra("msg").substring(0, 38));
        // The upper-case "GET" is answered with an error string, while ShortServices is driven
        // with "Get" and "Post".
        assertEquals("Erro: Metodo invalido", new RequestHttp().request(url("/echo"), "GET", null));
    }

    @Test
    public void servicesAidDatesAndProgress() {
        // Swaps dd/MM/yyyy to yyyy-MM-dd and keeps the time; a date alone, such as 05/01/2021,
        // becomes 2021-01-05.
        assertEquals("2020-12-31 10:00:00", servicesAid.toDBDate("31/12/2020 10:00:00"));
        assertEquals("31/12/2020 10:00:00", servicesAid.toBRDate("2020-12-31 10:00:00"));
        assertEquals("2021-01-05", servicesAid.toDBDate("05/01/2021"));
        assertTrue(servicesAid.isBRDate("31/12/2020 10:00:00"));
        assertFalse(servicesAid.isBRDate("2020-12-31 10:00:00"));
        assertFalse(servicesAid.isBRDate("31/12/2020"));
        assertTrue(servicesAid.isDBDate("2020-12-31 10:00:00"));
        assertFalse(servicesAid.isDBDate("31/12/2020 10:00:00"));

        Intent progress = new Intent(servicesAid.receiver).putExtra("etapa", "rdown")
                .putExtra("tipo", "Progresso").putExtra("resp", "40");
        assertEquals("40", servicesAid.processaRespostas(null, progress).second);
        // getPct depends on both the static state and curpct, so these values hold only in this
        // order of assignments.
        servicesAid.curpct = 50;
        assertEquals(75, servicesAid.getPct());
        servicesAid.state = servicesAid.sincroState.puplo;
        assertEquals(15, servicesAid.getPct());
        assertEquals("Excecao", servicesAid.processaRespostas(null, new Intent().putExtra("etapa", "puplo")
                .putExtra("tipo", "Exception").putExtra("resp", "x")).first);
        assertEquals("Completo", servicesAid.processaRespostas(null, new Intent().putExtra("etapa", "rhttp")
                .putExtra("tipo", "Final")).second);
        assertEquals(100, servicesAid.getPct());
        // An unknown etapa gives null instead of a pair.
        assertNull(servicesAid.processaRespostas(null, new Intent().putExtra("etapa", "outra")));
    }

    @Test
    public void sincroReceiverTakesBroadcastsWithoutAKnownEtapaOrTipo() {
        Application app = RuntimeEnvironment.getApplication();
        // onReceive must accept a missing etapa, an unknown etapa, a missing tipo and an unknown
        // tipo without throwing; after the last broadcast, which names rhttp, the state is rhttp.
        servicesAid.sincroReceiver.onReceive(app, new Intent(servicesAid.receiver));
        servicesAid.sincroReceiver.onReceive(app, new Intent(servicesAid.receiver).putExtra("etapa", "outra"));
        servicesAid.sincroReceiver.onReceive(app, new Intent(servicesAid.receiver).putExtra("etapa", "rdown"));
        servicesAid.sincroReceiver.onReceive(app, new Intent(servicesAid.receiver).putExtra("etapa", "rhttp").putExtra("tipo", "Outro"));
        assertEquals(servicesAid.sincroState.rhttp, servicesAid.state);
    }
}
