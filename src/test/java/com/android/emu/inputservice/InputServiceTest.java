package com.android.emu.inputservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Process;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InputServiceTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int MULTI_LINE = TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private InputService service;
    private InputMethod im;
    private EditText edit;
    private final List<Integer> actions = new ArrayList<>();

    @Before public void setUp() {
        System.setProperty("ldutils.config.dir", folder.getRoot().getPath());
        service = Robolectric.buildService(InputService.class).create().get();
        im = service.onCreateInputMethodInterface();
        // Robolectric's window manager has no display areas to attach the IME's window context to.
        ReflectionHelpers.setField(ReflectionHelpers.getField(service, "mController"), "mAttachedToDisplayArea", 1);
        im.attachToken(new Binder());
        im.bindInput(new InputBinding(null, null, Process.myUid(), Process.myPid()));
    }

    private void config(String lines) throws IOException {
        try (FileWriter writer = new FileWriter(new File(folder.getRoot(), "input"))) {
            writer.write(lines);
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    }

    private void start(String packageName, int inputType, int imeOptions) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        edit = new EditText(activity);
        edit.setInputType(MULTI_LINE);
        edit.setOnEditorActionListener((v, actionId, event) -> actions.add(actionId));
        activity.setContentView(edit);
        edit.requestFocus();
        EditorInfo ei = new EditorInfo();
        InputConnection ic = edit.onCreateInputConnection(ei);
        ei.packageName = packageName;
        ei.inputType = inputType;
        ei.imeOptions = imeOptions;
        im.startInput(ic, ei);
        shadowOf(getMainLooper()).idle();
    }

    private void show() {
        im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        shadowOf(getMainLooper()).idle();
    }

    private void send(int actionId, String text) {
        Intent intent = new Intent("android.intent.action.EMU_IME_ACTION");
        intent.putExtra("actionId", actionId);
        intent.putExtra("text", text);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private List<Intent> notices() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.EMU_IME_NOTICE".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String text() {
        return edit.getText().toString();
    }

    @Test public void startRegistersTheReceiver() {
        start("com.example.app", TEXT, 0);
        send(2, "hello");
        assertEquals("hello", text());
    }

    @Test public void noticeTellsInputStatus() {
        start("com.example.app", TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_GO);
        Intent notice = notices().get(0);
        assertEquals(1, notice.getIntExtra("noticeId", 0));
        assertTrue(notice.getBooleanExtra("startInput", false));
        assertTrue(notice.getBooleanExtra("password", false));
        assertEquals(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, notice.getIntExtra("inputType", 0));
        assertEquals(EditorInfo.IME_ACTION_GO, notice.getIntExtra("imeOptions", 0));
        show();
        Intent enabled = notices().get(notices().size() - 1);
        assertTrue(enabled.getBooleanExtra("enable", false));
        im.unbindInput();
        Intent disabled = notices().get(notices().size() - 1);
        assertFalse(disabled.getBooleanExtra("enable", true));
        assertFalse(disabled.getBooleanExtra("startInput", true));
    }
}
