/*
 * Drives MainActivity under Robolectric and talks to the AoSpeech plugin the way the web page
 * would. post writes a bridge message into the WebView's androidBridge interface, idle drains
 * every looper so the plugin's work and its answer complete, and reply parses the last script the
 * bridge evaluated. Text-to-speech calls wait for the engine to start, so those tests post first
 * and then fire the shadow engine's start callback with init, reading the answer that start
 * released. Recognizers and engines exist only once a test registers them with the shadow package
 * manager, and voices only once a test adds them to ShadowTextToSpeech.
 */
package kz.draretor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Plays the web front end: posts Capacitor's bridge messages and reads the bridge's replies. */
@RunWith(RobolectricTestRunner.class)
public class AoSpeechPluginTest {
    /**
     * The activity under test, already through setup; the last test pauses, stops and destroys it.
     */
    private ActivityController<MainActivity> app;
    private WebView web;
    /**
     * Counts posted messages so each gets a new callback id, "1" for the first in each test, since
     * JUnit builds a fresh instance per test.
     */
    private int calls;

    @Before
    public void start() {
        // The bridge and its WebView are created while the activity is set up, so the WebView
        // package must be reported before buildActivity.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        web = app.get().getBridge().getWebView();
    }

    private void idle() {
        // Work on one looper can post more work to another, such as a plugin call that then
        // evaluates its answer on the main looper, so every looper is drained three times over.
        for (int i = 0; i < 3; i++) for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    /** Posts the front end's message for AoSpeech and returns its callback id. */
    private String post(String method, String options) {
        // options is spliced into the message raw, so it must be a JSON object literal; callback
        // ids travel as strings.
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"AoSpeech\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Idles before returning, so anything the plugin answers at once is already in the
        // WebView.
        idle();
        return id;
    }

    private JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        JSONObject reply = reply();
        // Only for methods that answer within post; a method that waits on engine start would
        // leave an earlier reply as the last one and fail here.
        assertEquals(id, reply.getString("callbackId"));
        return reply;
    }

    /** The bridge's last reply, as the WebView evaluated it. */
    private JSONObject reply() throws Exception {
        // Only the last evaluated script is kept, so a test must read each reply before the next
        // one arrives.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        // Cuts from the first parenthesis to just before the closing one, so
        // window.Capacitor.fromNative({...}) yields {...}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private ShadowTextToSpeech tts() {
        // The shadow of the last engine created, so after a test replaces an engine it refers to
        // the new one.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private JSONObject init(int status) throws Exception {
        // Plays the engine reporting its start with status; calls that waited on it answer during
        // idle, and the last of those answers is returned.
        tts().getOnInitListener().onInit(status);
        idle();
        return reply();
    }

    private void addRecognizer() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "speech.recognizer";
        info.activityInfo.name = "speech.recognizer.Dialog";
        // Makes the recognize-speech intent resolve, which available reports as true.
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
    }

    @Test
    public void startsWithBothPluginsOnTheBridge() {
        assertNotNull(app.get().getBridge().getPlugin("AoSpeech"));
        assertNotNull(app.get().getBridge().getPlugin("AoObd"));
    }

    @Test
    public void availableTellsWhetherARecognizerExists() throws Exception {
        assertFalse(call("available", "{}").getJSONObject("data").getBoolean("available"));
        addRecognizer();
        assertTrue(call("available", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void listenStartsTheRecognizerAndResolvesEveryAlternative() throws Exception {
        post("listen", "{\"language\":\"kk-KZ\",\"prompt\":\"Speak\"}");
        Intent asked = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("kk-KZ", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Speak", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // Three alternatives are asked for, and the reply passes on as many as the recognizer
        // returns, here two, in order.
        assertEquals(3, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("сәлем", "салем")));
        shadowOf(app.get()).receiveResult(asked, Activity.RESULT_OK, heard);
        idle();
        assertEquals("[\"сәлем\",\"салем\"]", reply().getJSONObject("data").getJSONArray("matches").toString());
    }

    @Test
    public void listenCancelledOrWithoutRecognizer() throws Exception {
        post("listen", "{}");
        Intent asked = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        // Without a language the plugin asks for ru-RU and leaves the prompt out.
        assertEquals("ru-RU", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertFalse(asked.hasExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(app.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled recognition still resolves, with an empty matches list.
        assertEquals(0, reply().getJSONObject("data").getJSONArray("matches").length());

        // With checkActivities on, Robolectric starts only activities that resolve; no recognizer
        // is registered, so this listen is rejected as unavailable, while the first one went
        // through.
        shadowOf(app.get().getApplication()).checkActivities(true);
        JSONObject rejected = call("listen", "{}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("unavailable", rejected.getJSONObject("error").getString("message"));
    }

    private void addEngine(String name) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name;
        info.serviceInfo.name = name + ".Service";
        info.serviceInfo.nonLocalizedLabel = name.toUpperCase();
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
    }

    /**
     * High quality shows up as 400 in the plugin's JSON, and none of these voices needs the
     * network.
     */
    private static Voice voice(String name, String lang, String... features) {
        return new Voice(name, Locale.forLanguageTag(lang), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false,
                Set.of(features));
    }

    @Test
    public void voicesListsEnginesAndInstalledVoicesOfTheLanguage() throws Exception {
        addEngine("tts.one");
        ShadowTextToSpeech.addVoice(voice("ru-a", "ru-RU"));
        ShadowTextToSpeech.addVoice(voice("ru-b", "ru-KZ"));
        ShadowTextToSpeech.addVoice(voice("ru-c", "ru-RU", TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
        ShadowTextToSpeech.addVoice(voice("kk-a", "kk-KZ"));
        post("voices", "{\"lang\":\"ru-RU\"}");
        JSONObject data = init(TextToSpeech.SUCCESS).getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals("tts.one", data.getString("engine"));
        assertEquals("[{\"name\":\"tts.one\",\"label\":\"TTS.ONE\"}]", data.getJSONArray("engines").toString());
        Set<String> voices = new HashSet<>();
        for (int v = 0; v < data.getJSONArray("voices").length(); v++) voices.add(data.getJSONArray("voices").getString(v));
        // Voices are kept by language alone, so ru-KZ matches a request for ru-RU, while kk-KZ and
        // the voice flagged not installed are dropped; compared as a set because their order isn't
        // fixed.
        assertEquals(Set.of("{\"name\":\"ru-a\",\"lang\":\"ru-RU\",\"quality\":400,\"network\":false}",
                "{\"name\":\"ru-b\",\"lang\":\"ru-KZ\",\"quality\":400,\"network\":false}"), voices);
    }

    @Test
    public void voicesStartsAnEngineOnceAndReplacesItForAnother() throws Exception {
        post("voices", "{}");
        // A failed start still resolves, with ok false and empty engine and voice lists.
        JSONObject failed = init(TextToSpeech.ERROR).getJSONObject("data");
        assertFalse(failed.getBoolean("ok"));
        assertEquals(0, failed.getJSONArray("engines").length());
        assertEquals(0, failed.getJSONArray("voices").length());
        post("voices", "{}");
        // This call starts a new engine after the failed one; the next call, posted before that
        // start is reported, waits on the same engine.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        post("voices", "{}");
        init(TextToSpeech.SUCCESS);
        assertTrue(call("voices", "{}").getJSONObject("data").getBoolean("ok"));
        // Once started, voices answers at once and reuses the engine rather than building another.
        assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
        String replaced = post("voices", "{\"engine\":\"tts.two\"}");
        // Naming another engine shuts the current one down.
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech two = ShadowTextToSpeech.getLastTextToSpeechInstance();
        post("voices", "{\"engine\":\"tts.three\"}");
        shadowOf(two).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        // tts.three superseded the tts.two engine before it reported its start, and the last reply
        // is the tts.two call's answer, with ok false.
        assertEquals(replaced, reply().getString("callbackId"));
        assertFalse(reply().getJSONObject("data").getBoolean("ok"));
        assertEquals("tts.three", init(TextToSpeech.SUCCESS).getJSONObject("data").getString("engine"));
    }

    @Test
    public void speakQueuesEveryPartWithItsId() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("kk-KZ"));
        post("voices", "{}");
        init(TextToSpeech.SUCCESS);
        List<String> done = new ArrayList<>();
        // Replaces the engine's progress listener with one that records finished utterance ids;
        // the shadow reports them when the loopers idle.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { done.add(id); }
            @Override public void onError(String id) {}
        });
        assertTrue(call("speak", "{\"lang\":\"kk-KZ\",\"parts\":[\"бір\",\"екі\",\"үш\"],\"rate\":1.5}")
                .getJSONObject("data").getBoolean("ok"));
        assertEquals(List.of("бір", "екі", "үш"), tts().getSpokenTextList());
        // Parts are queued with QUEUE_ADD, so none cuts off the one before.
        assertEquals(TextToSpeech.QUEUE_ADD, tts().getQueueMode());
        assertEquals(Locale.forLanguageTag("kk-KZ"), tts().getCurrentLanguage());
        idle();
        // Each part gets p plus its index and the last part gets last plus its index, so three
        // parts give p0, p1, last2.
        assertEquals(List.of("p0", "p1", "last2"), done);
    }

    @Test
    public void speakPrefersTheNamedVoiceAndTellsWhyItCannotSpeak() throws Exception {
        Voice named = voice("kk-x", "kk-KZ");
        ShadowTextToSpeech.addVoice(named);
        post("speak", "{\"lang\":\"kk-KZ\",\"parts\":[\"сәлем\"]}");
        // kk-KZ was never made available as a language, so the plugin answers with reason lang and
        // speaks nothing.
        assertEquals("lang", init(TextToSpeech.SUCCESS).getJSONObject("data").getString("reason"));
        assertTrue(tts().getSpokenTextList().isEmpty());
        assertTrue(call("speak", "{\"lang\":\"kk-KZ\",\"voice\":\"kk-x\",\"parts\":[\"сәлем\"]}")
                .getJSONObject("data").getBoolean("ok"));
        // Naming an installed voice lets the same request speak, with that voice set on the
        // engine.
        assertSame(named, tts().getCurrentVoice());
        post("speak", "{\"engine\":\"tts.two\",\"parts\":[\"сәлем\"]}");
        // A failed start of a named engine gives reason engine.
        assertEquals("engine", init(TextToSpeech.ERROR).getJSONObject("data").getString("reason"));
    }

    @Test
    public void ttsEndFiresAfterTheLastPartOrAnyError() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"));
        // The listener's callback id stays open, and ttsEnd events are sent back on it.
        String listener = post("addListener", "{\"eventName\":\"ttsEnd\"}");
        post("speak", "{\"parts\":[\"раз\",\"два\"]}");
        // Only ru-RU is available and the speak has no lang; after the start the shadow finishes
        // both parts, so the last reply is the event for the last part, last1, which follows the
        // speak answer.
        JSONObject end = init(TextToSpeech.SUCCESS);
        assertEquals(listener, end.getString("callbackId"));
        assertEquals("{\"id\":\"last1\"}", end.getJSONObject("data").toString());
        call("stop", "{}");
        UtteranceProgressListener progress = tts().getUtteranceProgressListener();
        progress.onDone("p0");
        idle();
        // Finishing a part that isn't the last sends no event, so the stop answer is still the
        // last reply.
        assertEquals("stop", reply().getString("methodName"));
        progress.onError("p0");
        idle();
        // An error on any part sends ttsEnd at once, with that part's id and error true.
        assertEquals("{\"id\":\"p0\",\"error\":true}", reply().getJSONObject("data").toString());
    }

    @Test
    public void stopResolvesAndDestroyShutsTheEngineDown() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"));
        post("speak", "{\"parts\":[\"раз\"]}");
        init(TextToSpeech.SUCCESS);
        assertFalse(tts().isStopped());
        assertTrue(call("stop", "{}").getBoolean("success"));
        assertTrue(tts().isStopped());
        // Destroying the activity shuts the engine down.
        app.pause().stop().destroy();
        assertTrue(tts().isShutdown());
    }
}
