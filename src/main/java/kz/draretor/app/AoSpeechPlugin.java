package kz.draretor.app;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Нативная речь для фронта.
 *
 * • STT = системный диалог распознавания (ACTION_RECOGNIZE_SPEECH), результат
 *   отдаётся фронту как { matches: [...] }.
 * • TTS = android.speech.tts.TextToSpeech с заданным языком, голосом и движком.
 *   speak() ставит части текста в очередь с utterance-id, а событие ttsEnd
 *   сообщает фронту, когда договорила последняя часть (или произошла ошибка).
 */
@CapacitorPlugin(name = "AoSpeech")
public class AoSpeechPlugin extends Plugin {

    private TextToSpeech tts;
    private boolean ttsReady = false;
    private String ttsEngine = "";
    // Calls waiting for the engine that is still starting; null when none is starting.
    private ArrayList<Runnable> ttsWaiting;

    private Intent intent(PluginCall call) {
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // A null call (from available) takes the defaults, so only resolvability is checked there.
        String lang = call != null ? call.getString("language", "ru-RU") : "ru-RU";
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        // The recognizer may return up to three alternatives, which all go into matches.
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        String prompt = call != null ? call.getString("prompt", "") : "";
        if (prompt != null && !prompt.isEmpty()) it.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        return it;
    }

    // Есть ли вообще обработчик ACTION_RECOGNIZE_SPEECH.
    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        boolean ok = false;
        try {
            // Only whether some activity can handle the intent is checked; any exception counts as
            // unavailable.
            ok = intent(null).resolveActivity(getContext().getPackageManager()) != null;
        } catch (Exception ignored) {}
        ret.put("available", ok);
        call.resolve(ret);
    }

    // Диалог распознавания → { matches: [...] }.
    @PluginMethod
    public void listen(PluginCall call) {
        try {
            startActivityForResult(call, intent(call), "onSpeech");
        } catch (Exception e) {
            call.reject("unavailable");
        }
    }

    @ActivityCallback
    private void onSpeech(PluginCall call, ActivityResult result) {
        // The saved call can be missing, and then there is nothing to resolve.
        if (call == null) return;
        JSObject ret = new JSObject();
        JSArray matches = new JSArray();
        // Cancel or empty data still resolves, with an empty matches array, not a rejection.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> list = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (list != null) for (String s : list) matches.put(s);
        }
        ret.put("matches", matches);
        call.resolve(ret);
    }

    // Поднять TTS с нужным движком; cb выполнится после инициализации (успешной или нет).
    private void ttsInit(String engine, final Runnable cb) {
        final String eng = engine != null ? engine : "";
        // The instance is reused only when ready and on the same engine. After a failed init,
        // ttsReady stays false, so every call builds a new instance.
        if (tts != null && ttsReady && eng.equals(ttsEngine)) { cb.run(); return; }
        // The same engine still starting: the call waits for its init.
        if (ttsWaiting != null && eng.equals(ttsEngine)) { ttsWaiting.add(cb); return; }
        // A different engine needs a new instance, so the old one is shut down first, and calls
        // still waiting for it resolve as not ready.
        if (ttsWaiting != null) for (Runnable r : ttsWaiting) r.run();
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {} tts = null; ttsReady = false; }
        ttsEngine = eng;
        // The listener runs asynchronously after construction. The waiting calls run on both
        // success and failure, so each is resolved; a replaced instance's late init is ignored.
        final ArrayList<Runnable> own = new ArrayList<>();
        own.add(cb);
        ttsWaiting = own;
        TextToSpeech.OnInitListener lis = status -> {
            if (own != ttsWaiting) return;
            ttsWaiting = null;
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (ttsReady) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) {
                        // Only the final part ends the speech. Ids look like "p0", "p1", "last2"
                        // for three parts.
                        if (id != null && id.startsWith("last")) {
                            JSObject ev = new JSObject(); ev.put("id", id);
                            notifyListeners("ttsEnd", ev);
                        }
                    }
                    // An error in any part, not just the last, ends speech for the front end.
                    @Override public void onError(String id) {
                        JSObject ev = new JSObject(); ev.put("id", id); ev.put("error", true);
                        notifyListeners("ttsEnd", ev);
                    }
                });
            }
            for (Runnable r : own) r.run();
        };
        // Если движок не указан — системный TTS по умолчанию, иначе заданный движок.
        tts = eng.isEmpty() ? new TextToSpeech(getContext(), lis) : new TextToSpeech(getContext(), lis, eng);
    }

    // Список голосов под язык (+доступные движки).
    @PluginMethod
    public void voices(PluginCall call) {
        String lang = call.getString("lang", "ru-RU");
        String engine = call.getString("engine", "");
        ttsInit(engine, () -> {
            JSObject ret = new JSObject();
            JSArray engines = new JSArray();
            JSArray vs = new JSArray();
            ret.put("ok", ttsReady);
            if (ttsReady) {
                try {
                    for (TextToSpeech.EngineInfo ei : tts.getEngines()) {
                        JSObject o = new JSObject(); o.put("name", ei.name); o.put("label", ei.label); engines.put(o);
                    }
                    // For the default engine, the actual engine name is reported, not an empty
                    // string.
                    ret.put("engine", ttsEngine.isEmpty() ? tts.getDefaultEngine() : ttsEngine);
                    // "ru-RU" becomes "ru", so voices of any region of that language match.
                    String lng = Locale.forLanguageTag(lang).getLanguage(); // ru / kk
                    Set<Voice> all = tts.getVoices();
                    if (all != null) for (Voice v : all) {
                        Locale l = v.getLocale();
                        if (l == null || !lng.equals(l.getLanguage())) continue;
                        Set<String> f = v.getFeatures();
                        // Voices whose data is not installed on the device are skipped.
                        if (f != null && f.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                        JSObject o = new JSObject();
                        o.put("name", v.getName());
                        o.put("lang", l.toLanguageTag());
                        o.put("quality", v.getQuality());
                        o.put("network", v.isNetworkConnectionRequired());
                        vs.put(o);
                    }
                } catch (Exception e) { ret.put("error", String.valueOf(e.getMessage())); }
            }
            ret.put("engines", engines);
            ret.put("voices", vs);
            call.resolve(ret);
        });
    }

    // Очередь частей текста заданным голосом/скоростью; конец речи сообщает событие ttsEnd.
    // reason диагностики: engine/lang/text (и пусто при ok).
    @PluginMethod
    public void speak(PluginCall call) {
        String lang = call.getString("lang", "ru-RU");
        JSArray parts = call.getArray("parts");
        Float rate = call.getFloat("rate", 1.0f);
        String voiceName = call.getString("voice", "");
        String engine = call.getString("engine", "");
        ttsInit(engine, () -> {
            JSObject ret = new JSObject();
            if (!ttsReady) { ret.put("ok", false); ret.put("reason", "engine"); call.resolve(ret); return; }
            // Clears whatever is still queued, so new parts added with QUEUE_ADD don't play after
            // old text.
            tts.stop();
            // Голос, выбранный по точному имени, имеет приоритет над языком. Если голос
            // не найден или setVoice не удался — язык с проверкой isLanguageAvailable.
            boolean voiceOk = false;
            if (voiceName != null && !voiceName.isEmpty()) {
                try {
                    Set<Voice> all = tts.getVoices();
                    if (all != null) for (Voice v : all) {
                        if (voiceName.equals(v.getName())) {
                            if (tts.setVoice(v) == TextToSpeech.SUCCESS) { voiceOk = true; }
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }
            if (!voiceOk) {
                Locale loc = Locale.forLanguageTag(lang);
                // A negative result means the language is missing or unsupported. Nothing is
                // queued and the reason is "lang".
                if (tts.isLanguageAvailable(loc) < 0) { ret.put("ok", false); ret.put("reason", "lang"); call.resolve(ret); return; }
                tts.setLanguage(loc);
            }
            tts.setSpeechRate(rate != null ? rate : 1.0f);
            try {
                // With no parts nothing is queued: ok is true, but no ttsEnd will follow.
                int n = (parts == null) ? 0 : parts.length();
                for (int i = 0; i < n; i++)
                    tts.speak(parts.getString(i), TextToSpeech.QUEUE_ADD, null, (i == n - 1 ? "last" : "p") + i);
            } catch (Exception e) { ret.put("ok", false); ret.put("reason", "text"); call.resolve(ret); return; }
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (tts != null) tts.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // ttsReady is reset so that a later ttsInit creates a new engine.
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; ttsReady = false; ttsWaiting = null; }
    }
}
